/* Stand-in for the host app's ctrip.business.pic.album.core.ImageTakePreConfig (not part of this module): labels of the photo-taking screen, which the stand-in's system picker has no use for. */
package ctrip.business.pic.album.core;

public class ImageTakePreConfig {

    public void setFinishText(String finishText) {
    }
}
