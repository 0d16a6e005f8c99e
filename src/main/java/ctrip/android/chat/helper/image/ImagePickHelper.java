/*
 * Opens the host camera or album picker set up for IM, with the "im" business type or channel and
 * the send-message label as the finish text. It converts the result into CTIMImageInfo entries
 * passed to callback.onChoose. The camera produces one entry; the album produces one entry per
 * selected image. Cancel, edit and video events are left empty, so the callback hears nothing when
 * the user backs out.
 */
package ctrip.android.chat.helper.image;

import android.app.Activity;

import ctrip.android.imbridge.callback.CTIMImagePickCallback;
import ctrip.android.imbridge.helper.CTIMImagePickHelper;
import ctrip.android.imbridge.model.image.CTIMImageInfo;
import ctrip.android.imlib.R;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.business.pic.album.AlbumCore;
import ctrip.business.pic.album.CameraStartManager;
import ctrip.business.pic.album.core.AlbumCallback;
import ctrip.business.pic.album.core.AlbumConfig;
import ctrip.business.pic.album.core.AlbumFilterConfig;
import ctrip.business.pic.album.core.CameraFilterCallback;
import ctrip.business.pic.album.core.ImageTakePreConfig;
import ctrip.business.pic.album.model.ImagePickerImageInfo;
import ctrip.business.pic.album.model.TakePhotoResultInfo;
import ctrip.business.pic.album.model.VideoInfo;

import java.util.ArrayList;

/**
 * 使用图片组件选取图片
 *
 */
public class ImagePickHelper extends CTIMImagePickHelper {

    /**
     * 拍照
     */
    @Override
    public void pickFromCamera(Activity activity, final CTIMImagePickCallback callback) {
        AlbumFilterConfig albumFilterConfig = new AlbumFilterConfig();
        // The camera flow is tagged with the IM business type through its filter config.
        albumFilterConfig.setBizType("im");
        ImageTakePreConfig imageTakePreConfig = new ImageTakePreConfig();
        // The capture preview's finish button uses the send-message label, so confirming reads as
        // sending.
        imageTakePreConfig.setFinishText(StringResUtil.getString2(R.string.key_common_button_hotelchat_send_msg));
        albumFilterConfig.setImageTakePreConfig(imageTakePreConfig);
        CameraStartManager.start(activity, albumFilterConfig, new CameraFilterCallback() {
            @Override
            public void onResult(TakePhotoResultInfo filterResultInfo) {
                // A null callback or null result drops the photo silently.
                if (callback!=null && filterResultInfo!=null){
                    ArrayList<CTIMImageInfo> resultList = new ArrayList<>();
                    CTIMImageInfo imInfo = new CTIMImageInfo();
                    // The camera returns one path, so it fills the large, thumbnail and original
                    // fields alike.
                    imInfo.largeImgPath = filterResultInfo.getCameraImagePath();
                    imInfo.thumbImgPath = filterResultInfo.getCameraImagePath();
                    imInfo.originImgPath = filterResultInfo.getCameraImagePath();
                    imInfo.isFromCamera = true;
                    resultList.add(imInfo);
                    callback.onChoose(resultList);
                }
            }
        });
    }

    /**
     * 选取图片
     */
    @Override
    public void pickFromAlbum(Activity activity, int maxCount, final CTIMImagePickCallback callback) {
        final AlbumConfig albumConfig = new AlbumConfig();
        // Image-only mode capped at maxCount, with tap-to-select enabled and a fresh, default
        // filter config.
        albumConfig.showViewMode(AlbumConfig.ViewMode.IMG)
                .setAlbumTheme(AlbumConfig.AlbumTheme.BLUE)
                .setMaxCount(maxCount)
                .setNextText(StringResUtil.getString2(R.string.key_common_button_hotelchat_send_msg))
                .setFilterConfig(new AlbumFilterConfig())
                .setBUChannel("im")
                .canClickSelect();

        // The album's capture preview uses the same send-message label as the camera flow.
        ImageTakePreConfig imageTakePreConfig = new ImageTakePreConfig();
        imageTakePreConfig.setFinishText(StringResUtil.getString2(R.string.key_common_button_hotelchat_send_msg));
        albumConfig.setImageTakePreConfig(imageTakePreConfig);

        AlbumCore albumCore = AlbumCore.create(albumConfig);
        albumCore.start(activity, new AlbumCallback() {

            @Override
            public void imageSelected(ArrayList<ImagePickerImageInfo> pickerImageInfoList) {
                // An empty or null selection produces no callback, just like a cancel.
                if (callback!=null && pickerImageInfoList!=null && pickerImageInfoList.size()>0) {
                    ArrayList<CTIMImageInfo> resultList = new ArrayList<>();
                    CTIMImageInfo imInfo;
                    for (ImagePickerImageInfo pickerInfo : pickerImageInfoList) {
                        imInfo = new CTIMImageInfo();
                        // Each picker field maps one-to-one: the edited or display path, the
                        // thumbnail and the untouched original.
                        imInfo.largeImgPath = pickerInfo.imagePath;
                        imInfo.thumbImgPath = pickerInfo.thumbnailPath;
                        imInfo.originImgPath = pickerInfo.originImagePath;
                        // The per-item flag is copied, so an album pick can still be marked as
                        // taken by the camera.
                        imInfo.isFromCamera = pickerInfo.isFromCamera;
                        resultList.add(imInfo);
                    }
                    callback.onChoose(resultList);
                }
            }

            // Filter or edit results are not forwarded; only imageSelected reaches the callback.
            @Override
            public void imageFilterSelected(ImagePickerImageInfo originalInfo, ImagePickerImageInfo editedInfo) {

            }

            @Override
            public void imageSelectedCancel() {

            }

            @Override
            public void videoSelectedRecord() {

            }

            // Video events are ignored because the picker is set to image-only mode.
            @Override
            public void videoSelected(VideoInfo videoInfo) {

            }

            @Override
            public void videoSelectedCancel() {

            }
        });
    }

}
