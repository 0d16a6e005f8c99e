package ctrip.android.imbridge.helper;

import android.widget.ImageView;

import androidx.annotation.IdRes;

import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imbridge.callback.CTIMDrawableLoadCallback;
import ctrip.android.imbridge.model.image.CTIMImageDisplayOption;

import java.io.File;

/**
 * Image display helper
 */
public abstract class CTIMImageDisplayHelper {

    public abstract File getFileFromCache(String url);

    /**
     * Load image with the given display option
     * @param imageDisplayOption
     * @param callback
     */
    public abstract void displayImage(CTIMImageDisplayOption imageDisplayOption, CTIMDrawableLoadCallback callback);

    public abstract boolean isInDiskCache(String uri);

    /**
     * Display common image which regardless of circle image or round image
     * @param displayUri
     * @param displayView
     */
    public void displayCommonImage(String displayUri, ImageView displayView) {
        // Uses the helper registered in CTIMHelperHolder, not this instance. When none is
        // registered, the call does nothing and raises no error.
        CTIMImageDisplayHelper helper = CTIMHelperHolder.getImageDisplayHelper();
        if(helper != null) {
            CTIMImageDisplayOption option = new CTIMImageDisplayOption(displayUri, displayView);
            // No load listener is passed, so the caller gets no completion or failure signal.
            helper.displayImage(option, null);
        }
    }

    /**
     * Display common image which regardless of circle image or round image
     * @param displayUri
     * @param displayView
     */
    public void displayCommonImage(String displayUri, ImageView displayView, @IdRes int failResId, @IdRes int loadingResId) {
        CTIMImageDisplayHelper helper = CTIMHelperHolder.getImageDisplayHelper();
        if(helper != null) {
            CTIMImageDisplayOption option = new CTIMImageDisplayOption(displayUri, displayView);
            // Both resource ids go on the option before displayImage, so the loader receives them
            // with the request.
            option.setFailResId(failResId);
            option.setLoadingResId(loadingResId);
            helper.displayImage(option, null);
        }
    }

}
