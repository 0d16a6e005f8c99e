/*
 * Helpers for sizing views, setting text with a fallback, styling price strings and loading images
 * through the async image loader. The avatar and common-image loaders share a tag scheme.
 * checkSameImg skips a load when the ImageView's tag already equals the URL and otherwise clears
 * the tag. avatarListener writes the URL back into the tag only after a non-null bitmap arrives. A
 * view already showing a URL is not reloaded, while failed, cancelled or empty loads leave the tag
 * null so the next call retries.
 */
package ctrip.android.imkit.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.IdRes;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ctrip.android.asyncimageloader.core.DisplayImageOptions;
import com.ctrip.android.asyncimageloader.core.ImageLoader;
import com.ctrip.android.asyncimageloader.core.assist.FailReason;
import com.ctrip.android.asyncimageloader.core.listener.ImageLoadingListener;

import ctrip.android.imkit.R;
import ctrip.android.imkit.viewmodel.ChatListModel;
import ctrip.android.imlib.sdk.utils.ImageLoaderInitUtil;
import ctrip.business.pic.support.ImageLoaderHelper;

/**
 * view工具
 */
public class ViewUtils {

    /**
     * Group avatar options. The placeholder is used while loading, on failure and for an empty
     * URL, and RGB_565 keeps 2 bytes per pixel with no alpha. The three shared option sets differ
     * only in this drawable.
     */
    private static DisplayImageOptions groupOption = new DisplayImageOptions.Builder()
            .showImageOnFail(R.drawable.chat_group_default)
            .showImageOnLoading(R.drawable.chat_group_default)
            .showImageForEmptyUri(R.drawable.chat_group_default)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565).build();
    /**
     * Shared by the single list avatar and the chat-screen avatar.
     */
    private static DisplayImageOptions singleOption = new DisplayImageOptions.Builder()
            .showImageOnFail(R.drawable.chat_user_icon_default)
            .showImageOnLoading(R.drawable.chat_user_icon_default)
            .showImageForEmptyUri(R.drawable.chat_user_icon_default)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565).build();
    /**
     * Used only by displayCommonImg.
     */
    private static DisplayImageOptions defaultOption = new DisplayImageOptions.Builder()
            .showImageOnFail(R.drawable.common_home_sale_default_loading)
            .showImageOnLoading(R.drawable.common_home_sale_default_loading)
            .showImageForEmptyUri(R.drawable.common_home_sale_default_loading)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565).build();

    /**
     * 宽度缩放图片
     */
    public static void scaleView(View view, int width, float rate) {
        // Skips when the view is null or width*rate is 0. Otherwise height is width*rate
        // truncated, e.g. width 300 and rate 0.75 give 300x225.
        if (view == null || width * rate == 0)
            return;
        ViewGroup.LayoutParams param = view.getLayoutParams();
        // A view without LayoutParams gets new plain ones. Existing params are changed in place,
        // so fields of a subclass such as margins are kept.
        if (param == null) {
            param = new ViewGroup.LayoutParams(width, (int) (width * rate));
        } else {
            param.width = width;
            param.height = (int) (width * rate);
        }
        view.setLayoutParams(param);
    }

    /**
     * Reverse of scaleView: height stays fixed and width is hight/rate truncated, e.g. hight 225
     * and rate 0.75 give 300x225. The zero guard also keeps rate from being 0 in the division.
     */
    public static void scaleViewHight(View view, int hight, float rate) {
        if (view == null || hight * rate == 0)
            return;
        ViewGroup.LayoutParams param = view.getLayoutParams();
        if (param == null) {
            param = new ViewGroup.LayoutParams((int) (hight / rate), hight);
        } else {
            param.width = (int) (hight / rate);
            param.height = hight;
        }
        view.setLayoutParams(param);
    }

    /**
     * 带有固定高度的缩放图片
     */
    public static void scaleViewWithFooter(View view, int width, float rate,
                                           int footerHeight) {
        // Like scaleView but adds footerHeight under the scaled part, e.g. width 300, rate 0.5 and
        // footer 40 give height 190.
        if (view == null || width * rate == 0)
            return;
        ViewGroup.LayoutParams param = view.getLayoutParams();
        if (param == null) {
            param = new ViewGroup.LayoutParams(width, (int) (width * rate)
                    + footerHeight);
        } else {
            param.width = width;
            param.height = (int) (width * rate) + footerHeight;
        }
        view.setLayoutParams(param);
    }

    /**
     * 替换泛型找到控件
     *
     * @param layout
     * @param id
     * @param <T>
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T $(View layout, @IdRes int id) {
        // Returns null for a null layout or an id that is not found. A wrong T fails with
        // ClassCastException where the result is assigned.
        return layout == null ? null : (T) layout.findViewById(id);
    }

    /**
     * 设置文本，currentText为空时显示defaultText
     *
     * @param textView
     * @param defaultText
     * @param currentText
     */
    public static boolean setMultiText(TextView textView, String defaultText, String currentText) {
        // Returns false only when textView is null; a null or empty currentText shows defaultText.
        boolean result = false;
        if (textView != null) {
            if (TextUtils.isEmpty(currentText)) {
                textView.setText(defaultText);
            } else {
                textView.setText(currentText);
            }
            result = true;
        }
        return result;
    }

    /**
     * 设置文本，currentText为空时显示defaultText
     *
     * @param textView
     * @param defaultText
     * @param currentText
     */
    public static boolean setMultiText(TextView textView, String defaultText, SpannableString currentText) {
        // Same rules as the String overload, but any spans in currentText are kept when it is
        // shown.
        boolean result = false;
        if (textView != null) {
            // A null or empty currentText falls back to defaultText.
            if (TextUtils.isEmpty(currentText)) {
                textView.setText(defaultText);
            } else {
                textView.setText(currentText);
            }
            result = true;
        }
        return result;
    }

    /**
     * 获取带样式的SpannableString
     */
    public static SpannableString getSpannablePrice(Context context, SpannableString ss, int textAppearance1, int textAppearance2, int textAppearance3) {
        // Needs at least three characters so the first, middle and last ranges are all non-empty;
        // shorter or null input gives null. For "a123", the three styles cover "a", "12" and "3".
        // The spans go onto the passed ss itself, which is also returned.
        if (ss == null || ss.length() < 3) {
            return null;
        }
        //设置第1个字符的样式
        ss.setSpan(new TextAppearanceSpan(context, textAppearance1), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        //设置头尾之间的字符样式
        ss.setSpan(new TextAppearanceSpan(context, textAppearance2), 1, ss.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        //设置最后一个字符的样式
        ss.setSpan(new TextAppearanceSpan(context, textAppearance3), ss.length() - 1, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return ss;
    }


    public static void displayImage(String url, ImageView imageView, int failid, int loadingid) {
        // Builds new options on each call, and failid also serves as the empty-URL image.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnFail(failid).showImageOnLoading(loadingid)
                .showImageForEmptyUri(failid).cacheInMemory(true)
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        // No listener is passed, so the tag scheme is not used and the same URL loads again on
        // every call.
        ImageLoaderHelper.displayImage(url, imageView, options, null);
    }

    public static void displayImage(String url, ImageView imageView, int defaultid) {
        // Unlike the four-argument overload, it sets no loading placeholder; defaultid covers only
        // failure and an empty URL.
        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnFail(defaultid).showImageForEmptyUri(defaultid).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        ImageLoaderHelper.displayImage(url, imageView, options, null);
    }

    public static void displayGroupAvatar(ChatListModel chatListModel, ImageView avatarImage) {
        if (chatListModel != null) {
            final String avatarUrl = chatListModel.getAvatarUrl();
            // Stops here when the view is null or already tagged with this URL.
            if (checkSameImg("ChatListAdapter", avatarImage, avatarUrl)) {
                return;
            }
            // Makes sure the ImageLoader singleton is initialised before getInstance() is used.
            ImageLoaderInitUtil.checkAndInitImageLoader();
            ImageLoader.getInstance().displayImage(avatarUrl, avatarImage, groupOption, avatarListener);
        }
    }

    public static void displaySingleAvatar(ChatListModel chatListModel, ImageView avatarImage) {
        if (chatListModel != null) {
            final String avatarUrl = chatListModel.getAvatarUrl();
            if (checkSameImg("ChatListAdapter", avatarImage, avatarUrl)) {
                return;
            }

            ImageLoaderInitUtil.checkAndInitImageLoader();
            ImageLoader.getInstance().displayImage(avatarUrl, avatarImage, singleOption, avatarListener);
        }

    }

    /**
     * Same flow as the list avatars but takes the URL directly, with singleOption and its own log
     * tag.
     */
    public static void displayChatAvatar(String avatarUrl, ImageView avatarImage) {
        if (checkSameImg("ChatRecyclerAdapter", avatarImage, avatarUrl)) {
            return;
        }
        ImageLoaderInitUtil.checkAndInitImageLoader();
        ImageLoader.getInstance().displayImage(avatarUrl, avatarImage, singleOption, avatarListener);

    }

    public static void displayCommonImg(String imgurl, ImageView imgview) {
        if (checkSameImg("CommonImage", imgview, imgurl)) {
            return;
        }
        ImageLoaderInitUtil.checkAndInitImageLoader();
        ImageLoader.getInstance().displayImage(imgurl, imgview, defaultOption, avatarListener);
    }

    /**
     * Returns true when the caller should skip the load.
     */
    private static boolean checkSameImg(String tag, ImageView avatarImage, String avatarUrl) {
        boolean result = true;
        if (avatarImage == null) {
            LogUtil.d(tag, "null Avatar");
        } else if (TextUtils.isEmpty(avatarUrl) || !avatarUrl.equals(avatarImage.getTag())) {
            result = false;
            avatarImage.setTag(null);
        } else {
            LogUtil.d(tag, "same Img Url");
        }
        return result;
    }

    /**
     * Shared by the four tag-based loaders to keep each view's tag in step with what it actually
     * shows.
     */
    private static ImageLoadingListener avatarListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            if (view != null)
                view.setTag(null);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (view != null) {
                if (loadedImage == null) {
                    view.setTag(null);
                } else {
                    // Only a loaded bitmap records the URL, which checkSameImg compares against on
                    // the next call.
                    view.setTag(imageUri);
                }
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            if (view != null)
                view.setTag(null);
        }
    };
}
