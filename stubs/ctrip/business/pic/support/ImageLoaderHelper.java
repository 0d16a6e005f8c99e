/* Stand-in for the host app's ctrip.business.pic.support.ImageLoaderHelper (not part of this module): shows an image through the shared ImageLoader, initializing it first when needed. */
package ctrip.business.pic.support;

import android.widget.ImageView;

import com.ctrip.android.asyncimageloader.core.DisplayImageOptions;
import com.ctrip.android.asyncimageloader.core.ImageLoader;
import com.ctrip.android.asyncimageloader.core.listener.ImageLoadingListener;

import ctrip.android.imlib.sdk.utils.ImageLoaderInitUtil;

public class ImageLoaderHelper {

    public static void displayImage(String url, ImageView imageView, DisplayImageOptions options, ImageLoadingListener listener) {
        ImageLoaderInitUtil.checkAndInitImageLoader();
        ImageLoader.getInstance().displayImage(url, imageView, options, listener);
    }
}
