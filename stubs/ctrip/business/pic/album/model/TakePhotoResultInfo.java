/* Stand-in for the host app's ctrip.business.pic.album.model.TakePhotoResultInfo (not part of this module): the photo the camera took. */
package ctrip.business.pic.album.model;

public class TakePhotoResultInfo {
    private final String cameraImagePath;

    public TakePhotoResultInfo(String cameraImagePath) {
        this.cameraImagePath = cameraImagePath;
    }

    public String getCameraImagePath() {
        return cameraImagePath;
    }
}
