/*
 * Makes the window draw behind a transparent status bar and sizes a caller-supplied status bar
 * view so that content starts below the bar. Most entry points act only when the activity's class
 * name contains "imkit" and the base utility reports transparent status bar support. The bar
 * height is read once, when the class loads, and shared by every method.
 */
package ctrip.android.imkit.dependent;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorInt;

import ctrip.android.basebusiness.utils.CtripStatusBarUtil;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IM5497BugUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;

public class ChatStatusBarUtil {

    /**
     * Computed from the application context at class load and never updated, so every method uses
     * the same pixel height.
     */
    public static int statusBarHeight = DensityUtils.getStatusBarHeight(BaseContextUtil.getApplicationContext());

    public static boolean isTransparentStatusBarSupported() {
        return CtripStatusBarUtil.isTransparentStatusBarSupported();
    }

    public static boolean resumeStatusBar(Activity activity, boolean lightMode, View statusBar) {
        boolean ret = false;
        // The class-name check limits these changes to chat activities; a null activity or view,
        // or lack of support, leaves everything untouched and returns false.
        if (null != activity
                && null != statusBar
                && activity.getClass().getName().contains("imkit")
                && isTransparentStatusBarSupported()) {
            CtripStatusBarUtil.setTransparentForWindow(activity);
            IM5497BugUtil.assistActivity(activity);
            CtripStatusBarUtil.setStatusBarLightMode(activity, lightMode);
            // only if the status bar padding has not been applied yet
            if (statusBar.getPaddingTop() <= 0) {
                // Padding pushes the content below the bar and the height grows by the same
                // amount, so the content area keeps its size: with a bar height of 72 and a view
                // height of 48, padding top becomes 72 and height becomes 120. A second call sees
                // padding 72, skips this block and returns false.
                statusBar.setPadding(statusBar.getPaddingLeft(), statusBarHeight, statusBar.getPaddingRight(), statusBar.getPaddingBottom());
                ViewGroup.LayoutParams layoutParams = statusBar.getLayoutParams();
                layoutParams.height += statusBarHeight;
                statusBar.setLayoutParams(layoutParams);

                ret = true;
            }
        }
        return ret;
    }

    /**
     * Same as the three-argument form but without the assistActivity step; when the view is first
     * padded, it also sets additionalView's height to the bar height and makes it visible.
     */
    public static boolean resumeStatusBar(Activity activity, boolean lightMode, View statusBar, View additionalView) {
        boolean ret = false;
        if (null != activity
                && null != statusBar
                && activity.getClass().getName().contains("imkit")
                && isTransparentStatusBarSupported()) {
            CtripStatusBarUtil.setTransparentForWindow(activity);
            CtripStatusBarUtil.setStatusBarLightMode(activity, lightMode);
            // only if the status bar padding has not been applied yet
            if (statusBar.getPaddingTop() <= 0) {
                statusBar.setPadding(statusBar.getPaddingLeft(), statusBarHeight, statusBar.getPaddingRight(), statusBar.getPaddingBottom());
                ViewGroup.LayoutParams layoutParams = statusBar.getLayoutParams();
                layoutParams.height += statusBarHeight;
                statusBar.setLayoutParams(layoutParams);

                if (additionalView != null) {
                    ViewGroup.LayoutParams layoutParams1 = additionalView.getLayoutParams();
                    layoutParams1.height = statusBarHeight;
                    additionalView.setLayoutParams(layoutParams1);
                    additionalView.setVisibility(View.VISIBLE);
                }

                ret = true;
            }
        }
        return ret;
    }

    /**
     * Changes only the light-mode flag, under the same class-name and support guard, without
     * touching transparency or any view.
     */
    public static boolean setStatusBarLightMode(Activity activity, boolean lightMode) {
        boolean ret = false;
        if (null != activity
                && activity.getClass().getName().contains("imkit")
                && isTransparentStatusBarSupported()) {
            CtripStatusBarUtil.setStatusBarLightMode(activity, lightMode);
            ret = true;
        }
        return ret;
    }

    public static boolean resumeStatusBarWithExtraView(Activity activity, boolean lightMode, View statusBar) {
        boolean ret = false;
        if (null != activity
                && null != statusBar
                && activity.getClass().getName().contains("imkit")
                && isTransparentStatusBarSupported()) {
            CtripStatusBarUtil.setTransparentForWindow(activity);
            IM5497BugUtil.assistActivity(activity);
            CtripStatusBarUtil.setStatusBarLightMode(activity, lightMode);

            // Here the view itself becomes the bar spacer: its height is set to the bar height
            // rather than increased by it, so repeated calls give the same result and return true
            // once the guard passes.
            ViewGroup.LayoutParams layoutParams = statusBar.getLayoutParams();
            layoutParams.height = statusBarHeight;
            statusBar.setLayoutParams(layoutParams);
            statusBar.setVisibility(View.VISIBLE);

            ret = true;
        }
        return ret;
    }

    public static boolean resumeStatusBarForTabList(Activity activity, boolean lightMode, View statusBar) {
        // Unlike the other view methods, this one has no class-name check, so it applies to any
        // activity.
        boolean ret = false;
        if (null != activity
                && null != statusBar
                && isTransparentStatusBarSupported()) {
            CtripStatusBarUtil.setTransparentForWindow(activity);
            CtripStatusBarUtil.setStatusBarLightMode(activity, lightMode);
            ViewGroup.LayoutParams layoutParams = statusBar.getLayoutParams();
            layoutParams.height = statusBarHeight;
            statusBar.setLayoutParams(layoutParams);
            statusBar.setVisibility(View.VISIBLE);

            ret = true;
        }
        return ret;
    }

    public static boolean resumeStatusBar(Activity activity, boolean lightMode) {
        boolean ret = false;
        if (null != activity
                && activity.getClass().getName().contains("imkit")
                && isTransparentStatusBarSupported()) {
            CtripStatusBarUtil.setTransparentForWindow(activity);
            CtripStatusBarUtil.setStatusBarLightMode(activity, lightMode);

            ret = true;
        }

        return ret;
    }

    /**
     * Sets a solid status bar color instead of transparency, which needs API 21 or later and
     * support. Any exception, including one from a null activity, is printed and the method
     * returns false.
     */
    public static boolean resumeStatusBarColor(Activity activity,@ColorInt  int color, boolean lightMode){
        boolean ret = false;
        if (isTransparentStatusBarSupported()){
            try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(color);
                CtripStatusBarUtil.setStatusBarLightMode(activity, lightMode);
                return true;
            }
           } catch(Exception e) {
                e.printStackTrace();
           }
        }
        return ret;
    }
}
