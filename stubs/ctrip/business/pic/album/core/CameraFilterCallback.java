/* Stand-in for the host app's ctrip.business.pic.album.core.CameraFilterCallback (not part of this module): the photo the camera screen took. */
package ctrip.business.pic.album.core;

import ctrip.business.pic.album.model.TakePhotoResultInfo;

public interface CameraFilterCallback {
    void onResult(TakePhotoResultInfo filterResultInfo);
}
