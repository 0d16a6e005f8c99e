package ctrip.android.imbridge.callback;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Listener for CTIMImageDisplayHelper.displayImage. The displayCommonImage shortcuts pass null
 * here, so none of these methods are called for them.
 */
public interface CTIMDrawableLoadCallback {
    /**
     * when image load started
     *
     * @param imageUri
     * @param view
     */
    void onLoadingStarted(String imageUri, ImageView view);

    /**
     * when image load finished
     *
     * @param imageUri
     * @param view
     * @param loadedImage
     */
    void onLoadingComplete(String imageUri, ImageView view, Drawable loadedImage);

    /**
     * when image load failed
     *
     * @param imageUri
     * @param view
     * @param failReason
     */
    void onLoadingFailed(String imageUri, ImageView view, Throwable failReason);

}
