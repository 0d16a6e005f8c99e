/* Stand-in for the host app's ctrip.business.pic.album.core.AlbumCallback (not part of this module): outcome of the album screen. */
package ctrip.business.pic.album.core;

import ctrip.business.pic.album.model.ImagePickerImageInfo;
import ctrip.business.pic.album.model.VideoInfo;

import java.util.ArrayList;

public interface AlbumCallback {
    void imageSelected(ArrayList<ImagePickerImageInfo> pickerImageInfoList);

    void imageFilterSelected(ImagePickerImageInfo originalInfo, ImagePickerImageInfo editedInfo);

    void imageSelectedCancel();

    void videoSelectedRecord();

    void videoSelected(VideoInfo videoInfo);

    void videoSelectedCancel();
}
