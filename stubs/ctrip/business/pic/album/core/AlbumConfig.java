/* Stand-in for the host app's ctrip.business.pic.album.core.AlbumConfig (not part of this module): settings of the album screen; the system picker that the stand-in opens takes only how many may be picked. */
package ctrip.business.pic.album.core;

public class AlbumConfig {

    public enum ViewMode {
        IMG, VIDEO, IMG_AND_VIDEO
    }

    public enum AlbumTheme {
        BLUE
    }

    public int maxCount = 1;

    public AlbumConfig showViewMode(ViewMode viewMode) {
        return this;
    }

    public AlbumConfig setAlbumTheme(AlbumTheme theme) {
        return this;
    }

    public AlbumConfig setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public AlbumConfig setNextText(String nextText) {
        return this;
    }

    public AlbumConfig setFilterConfig(AlbumFilterConfig filterConfig) {
        return this;
    }

    public AlbumConfig setBUChannel(String channel) {
        return this;
    }

    public AlbumConfig canClickSelect() {
        return this;
    }

    public AlbumConfig setImageTakePreConfig(ImageTakePreConfig config) {
        return this;
    }
}
