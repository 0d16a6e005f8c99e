/*
 * Shows toasts for chat screens by routing to the base toast utility, moving String-message calls
 * onto the main thread when needed. It also offers a Handler wrapper that swallows exceptions
 * thrown while a message is dispatched.
 */
package ctrip.android.imkit.dependent;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;

import ctrip.android.basebusiness.utils.CommonUtil;
import ctrip.android.imkit.R;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.StringResUtil;

import java.lang.reflect.Field;

public class ChatCommonUtil {

    private static Field sField_TN;
    private static Field sField_TN_Handler;
    private static Toast sToast;

    public static void showCommonErrorToast() {
        ChatCommonUtil.showToast(R.string.key_common_network_error_try_later);
    }

    public static void showToast(final String msg) {
        // Comparing the current looper with the main looper decides whether the toast is shown
        // directly or posted to the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show(msg);
        } else {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    show(msg);
                }
            });
        }
    }

    public static void showToast(@StringRes final int string) {
        // The resource id is resolved to text here and handed straight to show, which itself uses
        // the utility's UI-thread variant.
        String msg = StringResUtil.getString2(string);
        show(msg);

    }

    public static void showToast(final String msg, @LayoutRes final int layoutId) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            CommonUtil.showToast(msg, layoutId);
        } else {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CommonUtil.showToast(msg, layoutId);
                }
            });
        }
    }

    private static void show(String msg) {
        CommonUtil.showToastOnUiThread(msg);
    }

    private static void hook(Toast toast) {
    }

    /**
     * Messages dispatched through this wrapper take the normal Handler dispatch path, which ends
     * in handleMessage forwarding to impl; any exception raised along the way is caught and
     * dropped.
     */
    public static class SafelyHandlerWrapper extends Handler {

        private Handler impl;

        public SafelyHandlerWrapper(Handler impl) {
            this.impl = impl;
        }

        @Override
        public void dispatchMessage(Message msg) {
            try {
                super.dispatchMessage(msg);
            } catch (Exception e) {
            }
        }

        @Override
        public void handleMessage(Message msg) {
            impl.handleMessage(msg);
        }

    }
}
