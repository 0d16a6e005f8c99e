/*
 * Hides and shows the soft keyboard through InputMethodManager, guesses whether it is showing from
 * the window's visible frame, and nulls a fixed set of InputMethodManager fields by reflection.
 * The hide and is-showing checks both treat an Activity whose softInputMode is exactly
 * SOFT_INPUT_STATE_HIDDEN as having no keyboard and return false for it.
 */
package ctrip.android.imkit.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import ctrip.android.imlib.sdk.utils.ThreadUtils;

import java.lang.reflect.Field;

public class InputMethodUtils {

    /* 隐藏软键盘 */
    public static boolean hideSoftKeyboard(final View view) {
        // Defaults to the non-instant path, which posts the hide to the UI thread.
        return hideSoftKeyboard(view, false);
    }

    public static boolean hideSoftKeyboard(final View view, boolean isInstant) {
        if (view == null) {
            return false;
        }
        Context context = view.getContext();
        boolean canKeyboard = false;
        // 软键盘状态为隐藏的Activity不处理
        if (context != null) {
            canKeyboard = true;
            if (context instanceof Activity) {
                // softInputMode is compared by equality, so only a mode of exactly
                // SOFT_INPUT_STATE_HIDDEN, with no adjust flags combined, is skipped.
                canKeyboard = !(((Activity) context).getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }

        }
        if (!canKeyboard) {
            return false;
        }
        final InputMethodManager imm =
                (InputMethodManager) view.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        // The instant path returns the manager's own result; the posted path returns true at once,
        // before the hide runs and whatever its outcome.
        if (isInstant) {
            return imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            });
            return true;
        }

    }

    /**
     * 显示软键盘
     *
     * @param view
     */
    public static void showSoftKeyboard(View view) {
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        if (context == null) {
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 makes this an explicit show request for the given view.
        inputManager.showSoftInput(view, 0);
    }

    public static boolean isSoftKeyboardShowing(Context context) {

        boolean canKeyboard = false;
        // 软键盘状态为隐藏的Activity不处理
        if (context != null) {
            canKeyboard = true;
            if (context instanceof Activity) {
                canKeyboard = !(((Activity) context).getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        }
        // Non-Activity contexts and hidden-state activities report false without measuring.
        if (!canKeyboard || !(context instanceof Activity)) {
            return false;
        }
        boolean res = false;
        // context is cast to Activity, so other contexts return false above. The keyboard counts as
        // showing when the visible bottom lies above two thirds of the decor height, e.g. height
        // 1800 → 1200, so bottom 1000 means showing.
        int windowHeight = ((Activity) context).getWindow().getDecorView().getHeight();
        Rect r = new Rect();
        //获取屏幕的可见区域
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        // Integer arithmetic: 1000 × 2 / 3 gives 666.
        int dis = windowHeight * 2 / 3;
        res = dis > r.bottom;
        return res;
    }

    /**
     * 防止InputMethodManager 软键盘内存泄漏
     *
     * @param context
     */
    public static void fixInputMethodManagerLeak(Context context) {
        if (context == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }

        // Each field is cleared on its own. A name missing on the runtime class throws, is logged,
        // and the loop goes on to the next name; getDeclaredField looks only at the manager's own
        // class, not its superclasses.
        String[] arr = new String[]{"mCurRootView", "mServedView", "mNextServedView", "mLastSrvView"};
        Field f = null;
        for (int i = 0; i < arr.length; i++) {
            String param = arr[i];

            try {
                f = imm.getClass().getDeclaredField(param);
                if (f == null) {
                    f = imm.getClass().getDeclaredField(param);
                }
                if (f != null) {
                    f.setAccessible(true);
                    f.set(imm, null);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }
}
