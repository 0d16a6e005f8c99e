/*
 * Reports whether app notifications are enabled, delegating to NotificationManagerCompat.
 */
package ctrip.android.imkit.permission;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * 检查通知权限是否打开 {@link NotificationManagerCompat}
 */
public class NotificationPermissionUtils {

    /**
     * 检查通知权限是否打开，context 为空时视为已打开
     */
    public static boolean areNotificationsEnabled(Context context) {
        // A null context returns true instead of throwing, so callers see notifications as
        // enabled.
        if (context == null) {
            return true;
        } else {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
    }
}
