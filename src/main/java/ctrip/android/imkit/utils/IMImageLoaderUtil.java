/*
 * Routes IM image loading through the image display helper that CTIMHelperHolder supplies. Each
 * call becomes either a displayCommonImage call or a CTIMImageDisplayOption, with display type,
 * image type, border and loading flags set, that is handed to displayImage. When no helper is
 * registered, loads are skipped without error, cache lookups return null or false, and
 * displayGifImage reports false. The avatar methods and displayCommonImg(url, iv) first ask
 * checkSameImg whether to skip, and that check clears the view's tag whenever a load goes ahead.
 * pauseLoad and resumeLoad act on the Fresco pipeline directly rather than through the helper.
 */
package ctrip.android.imkit.utils;

import android.text.TextUtils;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;

import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imbridge.callback.CTIMDrawableLoadCallback;
import ctrip.android.imbridge.helper.CTIMImageDisplayHelper;
import ctrip.android.imbridge.model.image.CTIMImageDisplayOption;
import ctrip.android.imbridge.model.image.DisplayType;
import ctrip.android.imbridge.model.image.ImageType;
import ctrip.android.imkit.viewmodel.ChatListModel;
import ctrip.android.imkit.widget.IMGifImageView;

import java.io.File;

public class IMImageLoaderUtil {
    /**
     * The body is empty, so the calls to it before each load have no effect, and any loader setup
     * must come from the registered helper.
     */
    public static void checkAndInitImageLoader() {
    }

    /**
     * Passes the loading-status flag and failure resource straight to the helper's
     * displayCommonImage, with no option object and no same-url check, so every call reloads.
     */
    public static void displayImage(String url, ImageView imageView, int needLoadingStatus,
                                    int failResId) {
        CTIMImageDisplayHelper helper = CTIMHelperHolder.getImageDisplayHelper();
        if (helper != null) {
            helper.displayCommonImage(url, imageView, needLoadingStatus, failResId);
        }
    }

    /**
     * Round display with a failure fallback and the loading status turned off; there is no
     * same-url check here, unlike the avatar methods.
     */
    public static void displayRoundImage(String url, ImageView imageView, int failResId) {
        CTIMImageDisplayHelper helper = CTIMHelperHolder.getImageDisplayHelper();
        if (helper != null) {
            CTIMImageDisplayOption option = new CTIMImageDisplayOption(url, imageView);
            option.setFailResId(failResId);
            option.setNeedLoadingStatus(false);
            option.setDisplayType(DisplayType.ROUND);
            helper.displayImage(option, null);
        }
    }

    /**
     * Same as displayRoundImage except that no display type is set, so the option keeps whatever
     * default CTIMImageDisplayOption has.
     */
    public static void displayImage(String url, ImageView imageView, int failResId) {
        CTIMImageDisplayHelper helper = CTIMHelperHolder.getImageDisplayHelper();
        if (helper != null) {
            CTIMImageDisplayOption option = new CTIMImageDisplayOption(url, imageView);
            option.setFailResId(failResId);
            option.setNeedLoadingStatus(false);
            helper.displayImage(option, null);
        }
    }

    /**
     * A null model returns before the view is touched; the "ChatListAdapter" string only labels
     * the debug log lines written by checkSameImg.
     */
    public static void displayGroupAvatar(ChatListModel chatListModel, ImageView iv) {
        if (chatListModel == null) return;

        String url = chatListModel.getAvatarUrl();
        if (checkSameImg("ChatListAdapter", iv, url)) return;

        checkAndInitImageLoader();
        CTIMImageDisplayHelper helper = CTIMHelperHolder.getImageDisplayHelper();
        if (helper != null) {
            CTIMImageDisplayOption option = new CTIMImageDisplayOption(url, iv);
            option.setDisplayType(DisplayType.ROUND);
            option.setImageType(ImageType.GROUP_CHAT);
            helper.displayImage(option, null);
        }
    }

    public static void displaySingleAvatar(ChatListModel chatListModel, ImageView iv) {
        if (chatListModel == null) return;

        String url = chatListModel.getAvatarUrl();
        if (checkSameImg("ChatListAdapter", iv, url)) return;

        checkAndInitImageLoader();
        CTIMImageDisplayHelper helper = CTIMHelperHolder.getImageDisplayHelper();
        if (helper != null) {
            CTIMImageDisplayOption option = new CTIMImageDisplayOption(url, iv);
            option.setDisplayType(DisplayType.ROUND);
            option.setImageType(ImageType.SINGLE_USER);
            helper.displayImage(option, null);
        }
    }

    /**
     * Keyed by a bare url instead of a model, and logs under "ChatRecyclerAdapter"; otherwise it
     * builds the same ROUND, SINGLE_USER option as displaySingleAvatar.
     */
    public static void displayChatAvatar(String url, ImageView iv) {
        if (checkSameImg("ChatRecyclerAdapter", iv, url)) return;

        checkAndInitImageLoader();
        CTIMImageDisplayHelper helper = CTIMHelperHolder.getImageDisplayHelper();
        if (helper != null) {
            CTIMImageDisplayOption option = new CTIMImageDisplayOption(url, iv);
            option.setDisplayType(DisplayType.ROUND);
            option.setImageType(ImageType.SINGLE_USER);
            helper.displayImage(option, null);
        }
    }
    
    public static void displayChatAvatar(String url, ImageView iv, boolean isAiRobot) {
        if (checkSameImg("ChatRecyclerAdapter", iv, url)) return;

        checkAndInitImageLoader();
        CTIMImageDisplayHelper helper = CTIMHelperHolder.getImageDisplayHelper();
        if (helper != null) {
            CTIMImageDisplayOption option = new CTIMImageDisplayOption(url, iv);
            option.setDisplayType(DisplayType.ROUND);
            // AI robots get their own image type, while all other senders fall back to
            // SINGLE_USER.
            option.setImageType(isAiRobot ? ImageType.AI_ROBOT : ImageType.SINGLE_USER);
            helper.displayImage(option, null);
        }
    }

    /**
     * ROUND_BORDER needs the border settings below; width 8 and color -1 are passed unchanged, and
     * the helper decides how it reads them.
     */
    public static void displayChatAvatarWithBorder(String avatarUrl, ImageView align_left_avatar) {
        if (checkSameImg("ChatRecyclerAdapter", align_left_avatar, avatarUrl)) return;

        checkAndInitImageLoader();
        CTIMImageDisplayHelper helper = CTIMHelperHolder.getImageDisplayHelper();
        if (helper != null) {
            CTIMImageDisplayOption option = new CTIMImageDisplayOption(avatarUrl, align_left_avatar);
            option.setDisplayType(DisplayType.ROUND_BORDER);
            option.setBorderWidth(8);
            option.setBorderColor(-1);
            option.setImageType(ImageType.SINGLE_USER);
            helper.displayImage(option, null);
        }
    }

    /**
     * Same display type, border width and color as above, but the image type follows isAiRobot.
     */
    public static void displayChatAvatarWithBorder(String avatarUrl, ImageView align_left_avatar, boolean isAiRobot) {
        // The same-url skip happens before any option is built, so an AI flag change alone does
        // not reload a view that already shows this url.
        if (checkSameImg("ChatRecyclerAdapter", align_left_avatar, avatarUrl)) return;

        checkAndInitImageLoader();
        CTIMImageDisplayHelper helper = CTIMHelperHolder.getImageDisplayHelper();
        if (helper != null) {
            CTIMImageDisplayOption option = new CTIMImageDisplayOption(avatarUrl, align_left_avatar);
            option.setDisplayType(DisplayType.ROUND_BORDER);
            option.setBorderWidth(8);
            option.setBorderColor(-1);
            option.setImageType(isAiRobot ? ImageType.AI_ROBOT : ImageType.SINGLE_USER);
            helper.displayImage(option, null);
        }
    }

    /**
     * Unlike the model-based overload, a null or empty icon still goes on to the helper, and the
     * log tag is "ChatRecyclerAdapter".
     */
    public static void displayGroupAvatar(String icon, ImageView align_left_avatar) {
        if (checkSameImg("ChatRecyclerAdapter", align_left_avatar, icon)) return;

        checkAndInitImageLoader();
        CTIMImageDisplayHelper helper = CTIMHelperHolder.getImageDisplayHelper();
        if (helper != null) {
            CTIMImageDisplayOption option = new CTIMImageDisplayOption(icon, align_left_avatar);
            option.setDisplayType(DisplayType.ROUND);
            option.setImageType(ImageType.GROUP_CHAT);
            helper.displayImage(option, null);
        }
    }

    /**
     * The "CommonImage" tag only labels the log; a view already showing this url keeps its current
     * drawable.
     */
    public static void displayCommonImg(String url, ImageView iv) {
        if (checkSameImg("CommonImage", iv, url)) return;

        checkAndInitImageLoader();
        CTIMImageDisplayHelper helper = CTIMHelperHolder.getImageDisplayHelper();
        if (helper != null) {
            helper.displayCommonImage(url, iv);
        }
    }

    /**
     * A common image with its corners rounded by {@code cornerRadius} pixels (the view is clipped to a rounded outline).
     */
    public static void displayCommonImg(String url, ImageView iv, final int cornerRadius) {
        // A radius of zero or less sets no outline, so any provider set earlier on the view stays
        // in place. The rectangle is computed whenever the outline is queried, from the view's
        // current size; for example, a 200x100 view with radius 16 gets the rounded rect (0, 0,
        // 200, 100) with 16-pixel corners, and it follows later resizes.
        if (iv != null && cornerRadius > 0) {
            iv.setOutlineProvider(new android.view.ViewOutlineProvider() {
                @Override
                public void getOutline(android.view.View view, android.graphics.Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                }
            });
            iv.setClipToOutline(true);
        }
        // Clipping is applied even when this delegated call then skips the load because the url is
        // unchanged.
        displayCommonImg(url, iv);
    }

    /**
     * The listener goes to the helper as is; this overload neither checks for the same url nor
     * clears the tag.
     */
    public static void displayCommonImg(String url, ImageView iv, CTIMDrawableLoadCallback listener) {
        CTIMImageDisplayHelper helper = CTIMHelperHolder.getImageDisplayHelper();
        if (helper != null) {
            CTIMImageDisplayOption option = new CTIMImageDisplayOption(url, iv);
            helper.displayImage(option, listener);
        }
    }

    /**
     * True only means the request was handed to a helper, not that the GIF has loaded; false means
     * no helper is registered.
     */
    public static boolean displayGifImage(String url, final IMGifImageView iv) {
        checkAndInitImageLoader();
        CTIMImageDisplayHelper helper = CTIMHelperHolder.getImageDisplayHelper();
        if (helper != null) {
            CTIMImageDisplayOption option = new CTIMImageDisplayOption(url, iv);
            option.setImageType(ImageType.GIF);
            option.setNeedLoadingStatus(false);
            helper.displayImage(option, null);
            return true;
        }
        return false;
    }

    // Returns true when loading should be skipped: no view, or the view already shows this url
    private static boolean checkSameImg(String tag, ImageView iv, String url) {
        if (iv == null) {
            LogUtil.d(tag, "null Avatar");
            return true;
        } else if (iv.getDrawable() != null) {
            // A null or empty url never counts as the same image, so it always reaches the helper.
            if (!TextUtils.isEmpty(url)) {
                Object viewtag = iv.getTag();
                // This matches only when the view tag is the url String itself; any other tag type
                // fails equals. This class only clears the tag, when a new load goes on.
                if (url.equals(viewtag)) {
                    LogUtil.d(tag, "same Img Url");
                    return true;
                }
            }
        }
        // Runs on every path that loads, so an older url left in the tag cannot match a later
        // call; this class never writes the url into the tag itself.
        iv.setTag(null);
        return false;
    }

    public static File getFileFromCache(String url) {
        CTIMImageDisplayHelper helper = CTIMHelperHolder.getImageDisplayHelper();
        // Null covers both a missing helper and whatever the helper returns for an uncached url.
        return helper != null ? helper.getFileFromCache(url) : null;
    }

    public static boolean isInDiskCache(String uri) {
        CTIMImageDisplayHelper helper = CTIMHelperHolder.getImageDisplayHelper();
        // False for both "no helper" and "not cached"; callers cannot tell the two apart.
        return helper != null && helper.isInDiskCache(uri);
    }

    public static void pauseLoad() {
        // Goes to Fresco directly, skipping the helper, so it relies on Fresco having been
        // initialized elsewhere; resumeLoad undoes it.
        Fresco.getImagePipeline().pause();
        LogUtil.d("ImageLoader_setFresco", "pauseLoad");
    }

    public static void resumeLoad() {
        Fresco.getImagePipeline().resume();
        LogUtil.d("ImageLoader_setFresco", "resumeLoad");
    }
}
