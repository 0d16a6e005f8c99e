package ctrip.android.imbridge.helper;

import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * Hooks supplied by the host. handlePushSchemeClass returns a raw Class, so callers get no
 * compile-time type check.
 */
public abstract class CTIMPushHelper extends CTIMNotificationHelper {

    /**
     * 处理Push跳转
     */
    public abstract Class handlePushSchemeClass();

    /**
     * 发送推送消息
     *
     * @param context
     * @param title
     * @param text
     * @param sound
     */
    public abstract void showInAPPNotify(Context context, String title, String text, String sound);

    /**
     * @param context
     * @return
     */
    public abstract NotificationCompat.Builder getNotifyBuildWithChannel(Context context);

    public abstract boolean hasPushPermission();
}
