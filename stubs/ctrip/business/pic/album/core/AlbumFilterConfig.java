/* Stand-in for the host app's ctrip.business.pic.album.core.AlbumFilterConfig (not part of this module): settings of the camera/filter screen, which the stand-in's system picker has no use for. */
package ctrip.business.pic.album.core;

public class AlbumFilterConfig {

    public void setBizType(String bizType) {
    }

    public void setImageTakePreConfig(ImageTakePreConfig config) {
    }
}
