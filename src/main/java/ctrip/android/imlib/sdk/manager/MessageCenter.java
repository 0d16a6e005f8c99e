/*
 * Sends the app a broadcast for each received message, restricted to its own package. The
 * broadcast carries the message and flags under the extra keys below. getNotifyId gives one
 * notification id per partner, and isVisibleMessage sets the "visible" flag.
 */
package ctrip.android.imlib.sdk.manager;

import android.content.Context;
import android.content.Intent;

import ctrip.android.imlib.sdk.config.IMSDKConfig;
import ctrip.android.imlib.sdk.model.IMAudioMessage;
import ctrip.android.imlib.sdk.model.IMCardMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMFileMessage;
import ctrip.android.imlib.sdk.model.IMImageMessage;
import ctrip.android.imlib.sdk.model.IMLocationMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMRemindMessage;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.imlib.sdk.model.IMVideoMessage;
import ctrip.android.imlib.sdk.utils.XmppUtil;

/**
 * Tells the app about a received message with the IMSDKConfig.ACTION_CHAT_MESSAGE broadcast, which
 * the app's receivers turn into notifications and unread counts.
 */
public class MessageCenter {

    /**
     * Receivers read the extras by these key strings, so renaming one means changing every
     * receiver too.
     */
    public static final String NOTIFICATION_ID = "id";
    public static final String CHAT_MESSAGE = "message";
    public static final String CHAT_STATUS = "open";
    public static final String CHAT_BLOCK = "block";
    public static final String MESSAGE_VISIBLE = "visible";

    public static void notifyMessage(Context context, int notifyId, boolean open, boolean isBlock, IMMessage message) {
        Intent intent = new Intent();
        intent.setAction(IMSDKConfig.ACTION_CHAT_MESSAGE);
        // Limiting the intent to this package keeps other apps from receiving the message.
        intent.setPackage(context.getPackageName());
        intent.putExtra(NOTIFICATION_ID, notifyId);
        intent.putExtra(CHAT_MESSAGE, message);
        intent.putExtra(CHAT_STATUS, open);
        intent.putExtra(CHAT_BLOCK, isBlock);
        // The message must not be null because it is dereferenced here. A null content just gives
        // false.
        intent.putExtra(MESSAGE_VISIBLE, isVisibleMessage(message.getContent()));
        context.sendBroadcast(intent);
    }

    /**
     * One id per partner, so one partner reuses one notification.
     */
    public static int getNotifyId(String partnerJid) {
        String name = XmppUtil.parseBareName(partnerJid);
        // A null bare name maps to id 0. Two partners whose names hash alike share one
        // notification.
        return name == null ? 0 : name.hashCode();
    }

    /**
     * Whether a content is shown to the user as a message (system notices are not).
     */
    public static boolean isVisibleMessage(IMMessageContent content) {
        // The check is false for null content and for any content type not listed here.
        return content instanceof IMTextMessage
                || content instanceof IMImageMessage
                || content instanceof IMRemindMessage
                || content instanceof IMCardMessage
                || content instanceof IMLocationMessage
                || content instanceof IMCustomMessage
                || content instanceof IMAudioMessage
                || content instanceof IMVideoMessage
                || content instanceof IMFileMessage;
    }
}
