/* Stand-in for the host app's ctrip.business.imageloader.listener.DrawableLoadListener (not part of this module): progress of one CtripImageLoader display. */
package ctrip.business.imageloader.listener;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public interface DrawableLoadListener {
    void onLoadingStarted(String imageLoadUrl, ImageView view);

    void onLoadingFailed(String imageLoadUrl, ImageView view, Throwable exception);

    void onLoadingComplete(String imageLoadUrl, ImageView view, Drawable drawable);
}
