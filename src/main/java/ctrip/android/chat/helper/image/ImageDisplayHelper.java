/*
 * Turns the bridge's display option into loader options and hands the load to the CtripImageLoader
 * singleton, passing loader events on to an optional callback. Placeholders are resolved in order:
 * an avatar image type overrides everything, then the option's own ids, then a generic default.
 * Successful loads tag the view with the URL, and failures or empty results clear the tag, so the
 * tag holds the URL last loaded into the view. The cache methods query the loader's disk cache.
 */
package ctrip.android.chat.helper.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import ctrip.android.imbridge.callback.CTIMDrawableLoadCallback;
import ctrip.android.imbridge.helper.CTIMImageDisplayHelper;
import ctrip.android.imbridge.model.image.CTIMImageDisplayOption;
import ctrip.android.imbridge.model.image.DisplayType;
import ctrip.android.imbridge.model.image.ImageType;
import ctrip.android.imlib.R;
import ctrip.business.imageloader.CtripImageLoader;
import ctrip.business.imageloader.DisplayImageOptions;
import ctrip.business.imageloader.RoundParams;
import ctrip.business.imageloader.listener.DrawableLoadListener;

import java.io.File;

/**
 * 使用图片组件加载图片
 */
public class ImageDisplayHelper extends CTIMImageDisplayHelper {

    /**
     * 显示图片
     */
    @Override
    public void displayImage(CTIMImageDisplayOption imageDisplayOption, final CTIMDrawableLoadCallback callback) {

        // A null option loads nothing and never calls the callback.
        if (imageDisplayOption == null){
            return;
        }
        int defaultImageResource = R.drawable.imkit_image_default;
        int errorImageResource = imageDisplayOption.getFailResId();
        int loadingImageResource = imageDisplayOption.getLoadingResId();
        ImageType imageType = imageDisplayOption.getImageType();
        if (imageType!=null){
            // For the three avatar types, a single per-type drawable replaces both the fail and
            // loading ids, whatever the option set.
            switch (imageType){
                case SINGLE_USER:
                    errorImageResource = loadingImageResource =  ctrip.android.imkit.R.drawable.chat_user_icon_default;
                    break;
                case GROUP_CHAT:
                    errorImageResource = loadingImageResource =  ctrip.android.imkit.R.drawable.chat_group_default;
                    break;
                case AI_ROBOT:
                    errorImageResource = loadingImageResource = ctrip.android.imkit.R.drawable.imkit_avatar_robot;
                    break;
                default:
                    //nothing to do
                    break;
            }
        }
        // A non-positive id counts as unset. For example, a type with no override and a fail id of
        // 0 falls back to imkit_image_default.
        if (errorImageResource <= 0){
            errorImageResource = defaultImageResource;
        }
        if (loadingImageResource <= 0){
            loadingImageResource = defaultImageResource;
        }
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // The error image is also used for an empty URI. Images are cached in memory and on disk
        // and decoded as RGB_565, which has no alpha channel.
        builder.showImageOnFail(errorImageResource)
                .showImageForEmptyUri(errorImageResource)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .setTapToRetryEnabled(false)
                .setBitmapConfig(Bitmap.Config.RGB_565);
        // A loading placeholder is shown only when the option asks for it; otherwise only the fail
        // image is configured.
        if (imageDisplayOption.isNeedLoadingStatus()){
            builder.showImageOnLoading(loadingImageResource);
        }
        DisplayType displayType = imageDisplayOption.getDisplayType();
        if (displayType == DisplayType.ROUND || displayType == DisplayType.ROUND_BORDER){
            // Both ROUND and ROUND_BORDER use this fixed radius; border width and color come from
            // the option in either case.
            float radius = 1000.0F;
            RoundParams roundParams = new RoundParams(radius, imageDisplayOption.getBorderWidth(),
                    imageDisplayOption.getBorderColor()).setIgnoreFade(true);
            builder.setRoundParams(roundParams);
        }
        CtripImageLoader.getInstance().displayImage(imageDisplayOption.getImageUrl(), imageDisplayOption.getImageView(),
                builder.build(), new DrawableLoadListener() {
            @Override
            public void onLoadingStarted(String imageLoadUrl, ImageView view) {
                if (callback!=null){
                    callback.onLoadingStarted(imageLoadUrl,view);
                }
            }

            @Override
            public void onLoadingFailed(String imageLoadUrl, ImageView view, Throwable exception) {
                if(view != null){
                    // Clearing the tag keeps a failed view from still pointing at an earlier URL.
                    view.setTag(null);
                }
                if (callback!=null){
                    callback.onLoadingFailed(imageLoadUrl,view,exception);
                }
            }

            @Override
            public void onLoadingComplete(String imageLoadUrl, ImageView view, Drawable drawable) {
                if(view != null){
                    // A null drawable counts as not loaded, so the tag is set to the URL only when
                    // an image was actually delivered.
                    view.setTag(drawable == null ? null : imageLoadUrl);
                }
                if (callback!=null){
                    callback.onLoadingComplete(imageLoadUrl,view,drawable);
                }
            }
        });
    }

    @Override
    public File getFileFromCache(String key) {
        File file = null;

        // An empty or null key returns null without querying the loader, and a file is fetched
        // only after the cache reports the key present.
        if (!TextUtils.isEmpty(key)) {
            if (CtripImageLoader.getInstance().isInDiskCache(key)) {
                file = CtripImageLoader.getInstance().getFileFromDiskCache(key);
            }
        }

        return file;
    }

    @Override
    public boolean isInDiskCache(String key) {
        // Unlike getFileFromCache, no empty-key check is done here, so the loader receives the key
        // as given.
        return CtripImageLoader.getInstance().isInDiskCache(key);
    }

}
