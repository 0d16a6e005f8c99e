/* Stand-in for the host app's ctrip.business.pic.album.core.ImageTakePreConfig (not part of this module): labels of the photo-taking screen. */
package ctrip.business.pic.album.core;

public class ImageTakePreConfig {
    public String finishText;

    public void setFinishText(String finishText) {
        this.finishText = finishText;
    }
}
