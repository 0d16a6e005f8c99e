/*
 * Abstract chat notification bridge. isAllowNotification decides from the partner, group flag,
 * repeat and first-message flags, content, biz type and foreground state whether to notify.
 * notificationChatMessage posts the notification, and the cancel methods remove one pair's or all
 * notifications.
 */
package ctrip.android.imbridge.helper;

import android.content.Context;

import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;

public abstract class CTIMNotificationHelper {

    public abstract boolean isAllowNotification(final Context context, final String partnerJId, final boolean isGroupMsg, final boolean isRepeat, final boolean isFirstMsg, final IMMessageContent content, final String bizType, final boolean isForeground);

    public abstract void notificationChatMessage(Context context, IMMessage message, String messageTitle, String messageBody, boolean isForeground, String source, String receiverId);

    public abstract void cancelNotification(Context context, final String pairId);

    public abstract void cancelAll(Context context);
}
