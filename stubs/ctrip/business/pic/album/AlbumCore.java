/* Stand-in for the host app's album screen ctrip.business.pic.album.AlbumCore (not part of this module; the host's album UI is not rebuilt): picks images with the system's image picker (AlbumPickActivity) and reports them as files. */
package ctrip.business.pic.album;

import android.app.Activity;

import ctrip.business.pic.album.core.AlbumCallback;
import ctrip.business.pic.album.core.AlbumConfig;

public class AlbumCore {

    private final AlbumConfig config;

    private AlbumCore(AlbumConfig config) {
        this.config = config;
    }

    public static AlbumCore create(AlbumConfig config) {
        return new AlbumCore(config);
    }

    public void start(Activity activity, AlbumCallback callback) {
        AlbumPickActivity.startAlbum(activity, config.maxCount, callback);
    }
}
