/* Stand-in for the host app's camera screen ctrip.business.pic.album.CameraStartManager (not part of this module; the host's camera UI is not rebuilt): takes a photo with the system camera (AlbumPickActivity) and reports it as a file. */
package ctrip.business.pic.album;

import android.app.Activity;

import ctrip.business.pic.album.core.AlbumFilterConfig;
import ctrip.business.pic.album.core.CameraFilterCallback;

public class CameraStartManager {

    public static void start(Activity activity, AlbumFilterConfig config, CameraFilterCallback callback) {
        AlbumPickActivity.startCamera(activity, callback);
    }
}
