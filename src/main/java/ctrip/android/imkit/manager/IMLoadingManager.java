/*
 * Shows and hides a full-screen loading dialog through one process-wide instance. A show call
 * builds a new dialog and keeps it in a field, and a hide call hands that same field to
 * refreshDialog, so a hide targets the dialog from the latest show. The dialog work is posted to
 * the UI thread, and both entry points do nothing on API 22 and below, where a trace event is
 * logged.
 */
package ctrip.android.imkit.manager;

import android.content.Context;
import android.os.Build;

import ctrip.android.imkit.R;
import ctrip.android.imkit.widget.LoadingDialogFragment;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;

import java.util.HashMap;
import java.util.Map;

public class IMLoadingManager {
    /**
     * The dialog from the latest show call; a later show replaces it without dismissing the older
     * one.
     */
    private LoadingDialogFragment mLoadingDialog;/*加载弹窗*/

    private static IMLoadingManager loadingManager;

    public static IMLoadingManager instance() {
        if (loadingManager == null) {
            synchronized (IMLoadingManager.class) {
                if (loadingManager == null) {
                    loadingManager = new IMLoadingManager();
                }
            }
        }
        return loadingManager;
    }

    public void refreshLoadingDialog(final Context context, final boolean show) {
        // Skipped entirely on old SDKs, so neither show nor hide reaches the dialog there.
        if (!canShowLoading()) return;
        if (context != null) {
            if (show) {
                mLoadingDialog = new LoadingDialogFragment(context);
            }
            // The runnable reads mLoadingDialog when it runs, so a show made before it runs swaps
            // in the newer dialog.
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Failures from refreshDialog are printed and swallowed.
                        LoadingDialogFragment.refreshDialog(context, mLoadingDialog, show);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
        return;
    }

    public void refreshLoadingDialogWithoutDim(final Context context, final boolean show) {
        if (!canShowLoading()) return;
        if (context != null) {
            if (show) {
                // Same flow as refreshLoadingDialog; only the dialog style differs.
                mLoadingDialog = new LoadingDialogFragment(context, R.style.Theme_LoadingDialogNoDim);
            }

            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        LoadingDialogFragment.refreshDialog(context, mLoadingDialog, show);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });

        }
        return;
    }

    /**
     * 判断是否支持loading，sdk版本是否支持
     */
    public static boolean canShowLoading() {
        // SDK 22 and below returns false and logs a trace with the version on every call.
        if (Build.VERSION.SDK_INT <= 22) { // Android 5.1 及以下版本不支持
            Map<String, String> extension = new HashMap<>();
            extension.put("Version", String.valueOf(Build.VERSION.SDK_INT));
            IMActionLogUtil.logDevTrace("dev_implus_loading_hit_lowSdkVersion", extension);
            return false;
        }
        return true;
    }
}
