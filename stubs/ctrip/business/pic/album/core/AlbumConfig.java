/* Stand-in for the host app's ctrip.business.pic.album.core.AlbumConfig (not part of this module): settings of the album screen (what it shows, how many may be picked). */
package ctrip.business.pic.album.core;

public class AlbumConfig {

    public enum ViewMode {
        IMG, VIDEO, IMG_AND_VIDEO
    }

    public enum AlbumTheme {
        BLUE
    }

    public ViewMode viewMode = ViewMode.IMG;
    public AlbumTheme albumTheme = AlbumTheme.BLUE;
    public int maxCount = 1;
    public String nextText;
    public String buChannel;
    public boolean clickSelect;
    public AlbumFilterConfig filterConfig;
    public ImageTakePreConfig imageTakePreConfig;

    public AlbumConfig showViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
        return this;
    }

    public AlbumConfig setAlbumTheme(AlbumTheme theme) {
        this.albumTheme = theme;
        return this;
    }

    public AlbumConfig setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public AlbumConfig setNextText(String nextText) {
        this.nextText = nextText;
        return this;
    }

    public AlbumConfig setFilterConfig(AlbumFilterConfig filterConfig) {
        this.filterConfig = filterConfig;
        return this;
    }

    public AlbumConfig setBUChannel(String channel) {
        this.buChannel = channel;
        return this;
    }

    public AlbumConfig canClickSelect() {
        this.clickSelect = true;
        return this;
    }

    public AlbumConfig setImageTakePreConfig(ImageTakePreConfig config) {
        this.imageTakePreConfig = config;
        return this;
    }
}
