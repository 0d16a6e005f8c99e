/*
 * Displays a GIF from a path that exists as a local file through IMImageLoaderUtil and reports
 * whether it was shown.
 */
package ctrip.android.imkit.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imlib.sdk.utils.FileUtil;

@SuppressLint("AppCompatCustomView")
public class IMGifImageView extends ImageView {

    public IMGifImageView(Context context) {
        super(context);
    }

    public IMGifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IMGifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean showImage(String imageUrl) {
        // Empty paths and paths that FileUtil reports as missing return false without touching the
        // view.
        if(!TextUtils.isEmpty(imageUrl) && FileUtil.isFileExist(imageUrl)) {
            imageUrl = imageUrl.startsWith("/")?"file://"+imageUrl:imageUrl;//以"/"开头的本地路径需要拼接file://
            // The loader's result is returned as is.
            return IMImageLoaderUtil.displayGifImage(imageUrl, this);
        }else{
            return false;
        }
    }
}
