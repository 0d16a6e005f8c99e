/*
 * Callback for image loads, reporting start, failure with its cause, and completion with the
 * bitmap.
 */
package ctrip.android.imbridge.callback;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface CTIMImageLoadCallback {
    void onLoadingStarted(String imageUri, ImageView view);

    void onLoadingFailed(String imageUri, ImageView view, Throwable e);

    void onLoadingComplete(String imageUri, ImageView view, Bitmap loadedImage);
}
