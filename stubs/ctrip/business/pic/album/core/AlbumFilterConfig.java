/* Stand-in for the host app's ctrip.business.pic.album.core.AlbumFilterConfig (not part of this module): settings of the camera/filter screen. */
package ctrip.business.pic.album.core;

public class AlbumFilterConfig {
    public String bizType;
    public ImageTakePreConfig imageTakePreConfig;

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public void setImageTakePreConfig(ImageTakePreConfig config) {
        this.imageTakePreConfig = config;
    }
}
