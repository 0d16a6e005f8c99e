/*
 * Turns incoming IM messages into system notifications or in-app banners, and cancels them later.
 * isAllowNotification decides whether a message may notify at all. notificationChatMessage then
 * either posts a system notification or hands the same URI to the push helper's in-app display.
 * The tap target is a scheme URI taken from the thread's stored links or from
 * ChatDetailStartManager. Each posted id is kept in the shared static notifyIDs list so that
 * cancelNotification and cancelAll can remove it.
 */
package ctrip.android.imkit.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import ctrip.android.bus.Bus;
import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatUserManager;
import ctrip.android.imkit.manager.ChatDetailStartManager;
import ctrip.android.imkit.mbconfig.ShowPushConfig;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.constant.MessageType;
import ctrip.android.imlib.sdk.db.store.CTChatConversationDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatGroupInfoDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatThreadDbStore;
import ctrip.android.imlib.sdk.manager.MessageCenter;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMCustomSysMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMSystemMessage;
import ctrip.android.imlib.sdk.model.IMThreadInfo;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.kit.utils.IMChannelUtil;
import ctrip.android.kit.utils.IMDialogActivity;
import ctrip.android.kit.utils.StringResUtil;

import java.util.ArrayList;
import java.util.List;

public class NotificationUtil {
    /**
     * Holds the ids posted by sendNotification. It is null after cancelAll and is recreated on the
     * next send. Each send adds its id again, even for a partner whose id is already listed.
     */
    public static List<Integer> notifyIDs = new ArrayList();

    /**
     * Returns null when the push helper supplies no activity class for the scheme, and
     * buildNotification then drops the notification.
     */
    private static PendingIntent buildChatIntent(Context context, String partnerJId, String bizType, String groupLearderUid, String threadId, String url) {
        String schema = getChatSchema(context, partnerJId, bizType, groupLearderUid, threadId, url);
        LogUtil.d("PushReceiver url:" + schema);
        Class<?> handleClass = CTIMHelperHolder.getPushHelper().handlePushSchemeClass();
        if (handleClass == null) {
            return null;
        }
        Intent actionIntent = new Intent(context, handleClass);
        actionIntent.setData(Uri.parse(schema));
        // The request code is always 0, so pending intents are told apart only by their data URI.
        return PendingIntent.getActivity(context, 0, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * A thread id whose stored link is non-empty wins. Otherwise the generic chat schema is built
     * from business type, partner, group leader uid and URL.
     */
    private static String getChatSchema(Context context, String partnerJId, String bizType, String groupLearderUid, String threadId, String url) {
        String originUrl = "";
        if (!TextUtils.isEmpty(threadId)) {
            originUrl = getThreadUrl(context, threadId);
        }
        if (TextUtils.isEmpty(originUrl)) {
            originUrl = ChatDetailStartManager.getChatSchema(bizType, partnerJId, groupLearderUid, url);
        }
        return originUrl;
    }

    /**
     * Works like buildChatIntent but resolves the URI through getGroupChatSchema. A null result
     * again means there is no handler class.
     */
    private static PendingIntent buildGroupChatIntent(Context context, String partnerJId, String bizType, String groupLearderUid, String threadId, String url) {
        String schema = getGroupChatSchema(context, partnerJId, bizType, groupLearderUid, threadId, url);
        Class<?> handleClass = CTIMHelperHolder.getPushHelper().handlePushSchemeClass();
        if (handleClass == null) {
            return null;
        }
        Intent actionIntent = new Intent(context, handleClass);
        actionIntent.setData(Uri.parse(schema));
        return PendingIntent.getActivity(context, 0, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private static String getGroupChatSchema(Context context, String partnerJId, String bizType, String groupLearderUid, String threaId, String url) {
        String originUrl;
        // Business types in overrideBizType skip the thread lookup entirely and use the override
        // schema with the push channel.
        if (ChatDetailStartManager.overrideBizType.contains(bizType)) {
            originUrl = ChatDetailStartManager.getOverrideSchema(bizType, partnerJId, groupLearderUid, IMChannelUtil.getPushChannel(), url);
        } else {
            if (TextUtils.isEmpty(threaId)) {
                originUrl = "";
            } else {
                originUrl = getThreadUrl(context, threaId);
            }
            if (TextUtils.isEmpty(originUrl)) {
                originUrl = ChatDetailStartManager.getGroupChatSchema(bizType, partnerJId, groupLearderUid, IMChannelUtil.getPushChannel(), url);
            }
        }
        return originUrl;
    }

    /**
     * Picks the first non-empty link in the order native, hybrid, H5. An unknown thread yields
     * null. A known thread with no native or hybrid link yields its H5 link as is, possibly empty,
     * so callers test with TextUtils.isEmpty.
     */
    private static String getThreadUrl(Context context, String threadId) {
        IMThreadInfo thread = CTChatThreadDbStore.instance().threadForId(threadId);
        if (thread != null) {
            String link = thread.getNativeLink();
            if (TextUtils.isEmpty(link)) {
                link = thread.getHybridLink();
            }
            if (TextUtils.isEmpty(link)) {
                return thread.getH5Link();
            }
            return link;
        }
        return null;
    }

    /**
     * Returns null when the push helper gives no builder, or when a CHAT or GROUP_CHAT tap intent
     * cannot be built. For other conversation types, only MUC_INVITE, MUC_QUIT or MUC_KICK system
     * messages and any custom system message get a group chat tap intent. Any other message still
     * gets a notification, but without a content intent.
     */
    private static Notification buildNotification(Context context, IMMessage imMessage, String appName, String alert, String groupLearderUid, String url) {
        IMMessageContent messageContent = imMessage.getContent();
        NotificationCompat.Builder mBuilder = CTIMHelperHolder.getPushHelper().getNotifyBuildWithChannel(context);
        if (mBuilder == null) {
            return null;
        }
        String partnerJId = imMessage.getPartnerJId();
        mBuilder.setTicker(alert);
        if (TextUtils.isEmpty(appName)) {
            appName = StringResUtil.getString(context, R.string.chat_ctrip);
        }
        mBuilder.setContentTitle(appName);
        mBuilder.setContentText(alert);
        mBuilder.setAutoCancel(true);
        if (imMessage.getConversationType() == ConversationType.CHAT) {
            PendingIntent pendingIntent = buildChatIntent(context, partnerJId, imMessage.getBizType(), groupLearderUid, imMessage.getThreadId(), url);
            if (pendingIntent == null) {
                return null;
            }
            mBuilder.setContentIntent(pendingIntent);
        } else if (imMessage.getConversationType() == ConversationType.GROUP_CHAT) {
            PendingIntent pendingIntent2 = buildGroupChatIntent(context, partnerJId, imMessage.getBizType(), groupLearderUid, imMessage.getThreadId(), url);
            if (pendingIntent2 == null) {
                return null;
            }
            mBuilder.setContentIntent(pendingIntent2);
        } else if (messageContent != null && ((messageContent instanceof IMSystemMessage) || (messageContent instanceof IMCustomSysMessage))) {
            boolean showNotification = false;
            if (messageContent instanceof IMSystemMessage) {
                MessageType type2 = ((IMSystemMessage) messageContent).getType();
                if (type2 == MessageType.MUC_INVITE || type2 == MessageType.MUC_QUIT || type2 == MessageType.MUC_KICK) {
                    showNotification = true;
                }
            } else if (messageContent instanceof IMCustomSysMessage) {
                showNotification = true;
            }
            if (showNotification) {
                mBuilder.setContentIntent(buildGroupChatIntent(context, partnerJId, imMessage.getBizType(), groupLearderUid, imMessage.getThreadId(), url));
            }
        }
        return mBuilder.build();
    }

    /**
     * Adds the LED settings and optional default sound, then records the id before posting.
     * Posting an id that is already shown replaces that notification, as
     * NotificationManager.notify does.
     */
    private static void sendNotification(NotificationManager notificationManager, int notifyId, Notification build, boolean playSound) {
        // -16776961 is 0xFF0000FF, opaque blue, blinking one second on and one second off.
        build.ledARGB = -16776961;
        build.ledOnMS = 1000;
        build.ledOffMS = 1000;
        build.flags |= Notification.FLAG_SHOW_LIGHTS;
        if (playSound) {
            build.sound = Uri.parse(Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        }
        // cancelAll leaves the list null, so it has to be recreated here before adding.
        if (notifyIDs == null) {
            notifyIDs = new ArrayList();
        }
        notifyIDs.add(Integer.valueOf(notifyId));
        notificationManager.notify(notifyId, build);
    }

    /**
     * System notifications are used only when isInApp is false. Inside the app, the resolved
     * scheme goes to the push helper's in-app display instead, built with an empty group leader
     * uid.
     */
    public static void notificationChatMessage(Context context, IMMessage message, String appName, String alert, boolean isInApp, String groupLearderUid, String url) {
        if (!isInApp) {
            // The id comes from the partner JID, the same way cancelNotification derives it, so
            // the notification can later be cancelled by that uid.
            int notifyId = MessageCenter.getNotifyId(message.getPartnerJId());
            NotificationManager manager = ctrip.business.notification.NotificationUtil.createNotificationManager(context);
            Notification notification = buildNotification(context, message, appName, alert, groupLearderUid, url);
            if (notification != null) {
                // This branch runs only when isInApp is false, so playSound is always true and
                // system notifications carry the default sound.
                sendNotification(manager, notifyId, notification, !isInApp);
                return;
            }
            return;
        }
        String schema = null;
        // Only CHAT uses the chat schema. Every other conversation type takes the group chat
        // schema.
        if (message.getConversationType() == ConversationType.CHAT) {
            schema = getChatSchema(context, message.getPartnerJId(), message.getBizType(), "", message.getThreadId(), url);
        } else {
            schema = getGroupChatSchema(context, message.getPartnerJId(), message.getBizType(), "", message.getThreadId(), url);
        }
        LogUtil.d("IMPlusManager notificationUtil", "url = " + schema);
        CTIMHelperHolder.getPushHelper().showInAPPNotify(context, appName, alert, schema);
    }

    /**
     * Checks run in a fixed order and the first failure returns false: not logged in, the special
     * custom system action, no push permission, a business type configured for no push, a group
     * with isPush 0, an invisible message, a blocked conversation. The last three apply only when
     * isNeedNotify is set. The block check is skipped for batch notifications, and a missing
     * conversation counts as not blocked.
     */
    public static boolean isAllowNotification(Context context, String partnerJid, boolean isGroupChat, boolean isBatchNotify, boolean isNeedNotify, IMMessageContent messageContent, String bizType, boolean isNeedCheckBizType) {
        if (!ChatUserManager.isLogin()) {
            return false;
        }
        // A custom system message with this action triggers the call/registerP2PCall bus route
        // with a from_im source instead, and no notification is shown.
        if ((messageContent instanceof IMCustomSysMessage) && TextUtils.equals(((IMCustomSysMessage) messageContent).getAction(), "CBZ02")) {
            LogUtil.d("-----from voip custom system message");
            Bus.callData(context, "call/registerP2PCall", new Object[]{"from_im", true});
            return false;
        } else if (!CTIMHelperHolder.getPushHelper().hasPushPermission()) {
            return false;
        } else {
            if (isNeedCheckBizType && ShowPushConfig.isNoPush(bizType)) {
                return false;
            }
            if (isGroupChat && isNeedNotify && CTChatGroupInfoDbStore.instance().getGroupInfoByGroupId(partnerJid).getIsPush() == 0) {
                return false;
            }
            if (isNeedNotify && !MessageCenter.isVisibleMessage(messageContent)) {
                return false;
            }
            if (!isBatchNotify && isNeedNotify) {
                IMConversation conversation = CTChatConversationDbStore.instance().conversationInfo(partnerJid, false);
                if (conversation != null ? conversation.getIsBlock() : false) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Does nothing for a null context or an empty uid. The system notification is cancelled even
     * when its id was never recorded in notifyIDs.
     */
    public static void cancelNotification(Context context, String uid) {
        if (context != null && !TextUtils.isEmpty(uid)) {
            int notifyId = MessageCenter.getNotifyId(uid);
            List<Integer> list = notifyIDs;
            if (list != null && list.size() > 0) {
                // Integer.valueOf selects remove(Object), so this removes one matching entry by
                // value instead of treating the id as an index.
                notifyIDs.remove(Integer.valueOf(notifyId));
            }
            ctrip.business.notification.NotificationUtil.createNotificationManager(context).cancel(notifyId);
        }
    }

    /**
     * A null context falls back to the application context. Only ids recorded in notifyIDs are
     * cancelled. Afterwards the list is set to null, and sendNotification recreates it.
     */
    public static void cancelAll(Context context) {
        if (context == null) {
            context = BaseContextUtil.getApplicationContext();
        }
        if (context != null && notifyIDs != null && notifyIDs.size() > 0) {
            NotificationManager notify = ctrip.business.notification.NotificationUtil.createNotificationManager(context);
            for (Integer notifyId : notifyIDs) {
                if (notifyId != null) {
                    notify.cancel(notifyId.intValue());
                }
            }
            notifyIDs.clear();
            notifyIDs = null;
        }
    }

    /**
     * Returns true when uid is empty, or when it matches the logged-in uid ignoring case.
     * Otherwise, including when nobody is logged in, it opens IMDialogActivity for that uid and
     * returns false.
     */
    public static boolean checkSelfMessage(Context activity, String uid) {
        if (!TextUtils.isEmpty(uid)) {
            String myUid = ChatUserManager.getLoginUid();
            if (!ChatUserManager.isLogin() || !StringUtil.equalsIgnoreCase(uid, myUid)) {
                IMDialogActivity.start(activity, uid);
                return false;
            }
            return true;
        }
        return true;
    }
}
