/*
 * Connects chat screens to image picking, the in-chat gallery and saving a viewed image. Picking
 * goes to the bridge's image pick helper, and the gallery is filled from a list of image infos.
 * Saving copies the image's cached file into the media folder and reports the outcome with a
 * toast.
 */
package ctrip.android.imkit.dependent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imbridge.callback.CTIMImagePickCallback;
import ctrip.android.imbridge.model.image.CTIMImageInfo;
import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.widget.gallery.ImageItem;
import ctrip.android.imlib.sdk.utils.FileUtil;
import ctrip.android.kit.widget.IMGalleryView;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

public class ChatImageManager {
    public static void doImage(Activity activity, CTIMImagePickCallback imagePickCallback) {
        // Both pick methods call the helper without a null check, so a pick helper must be
        // registered before they are used.
        CTIMHelperHolder.getImagePickHelper().pickFromAlbum(activity, 3, imagePickCallback);
    }

    public static void doCamera(Activity activity, CTIMImagePickCallback imagePickCallback) {
        CTIMHelperHolder.getImagePickHelper().pickFromCamera(activity, imagePickCallback);
    }

    public static void showImagesGallery(IMGalleryView mGalleryLayout, View mGalleryImage, List<CTIMImageInfo> mImageItemList, int currentPosition) {
        // Nothing is shown when the gallery view is null or the list is null or empty;
        // mGalleryImage and currentPosition are passed as given.
        if (null != mGalleryLayout && null != mImageItemList && mImageItemList.size() > 0) {
            mGalleryLayout.initIMData(mGalleryImage, mImageItemList, currentPosition);
        }
    }

    public static void savePhotoAction(Context context, ImageItem imageItem) {
        // A null imageItem does nothing at all, not even a failure toast.
        if (null != imageItem) {
            // The copy source is the loader's cache entry for the large url; if it is null or
            // absent on disk, saveResult stays false and the failure toast is shown.
            File currfFeeCache = IMImageLoaderUtil.getFileFromCache(imageItem.largeUrl);
            boolean saveResult = false;
            if (null != currfFeeCache && currfFeeCache.exists()) {
                String targetFolder = FileUtil.IM_SAVE_MEDIA_FOLDER;
                File directory = new File(targetFolder);
                if (!directory.exists()) {
                    directory.mkdirs();
                }

                String timestmp = System.currentTimeMillis() + "";

                // Names come from the current time in milliseconds, so a time of 123456 gives
                // image_name_123456.jpg; two saves in the same millisecond target the same path.
                String targetPath = targetFolder + File.separator + "image_name_"+ timestmp +".jpg";
                File targetFeeCache = new File(targetPath);

                FileInputStream in = null;
                FileOutputStream out = null;
                try {
                    in = new FileInputStream(currfFeeCache);
                    out = new FileOutputStream(targetFeeCache);
                    boolean copied = FileUtil.copyFile(in, out);
                    if (copied) {

                        String url = "file://" + targetFeeCache.getAbsolutePath();
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(url));
                        context.sendBroadcast(intent);
                        // only counts as saved once the media scan broadcast went out
                        saveResult = true;

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Both streams are closed here whether the copy succeeded, returned false or
                    // threw, and each close is attempted even if the other one fails.
                    closeQuietly(in);
                    closeQuietly(out);
                }
            }

            if (saveResult) {
                ChatCommonUtil.showToast(R.string.imkit_image_save_success);
            } else {
                ChatCommonUtil.showToast(R.string.imkit_image_save_failed);
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
