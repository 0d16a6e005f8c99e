/*
 * Handles a broadcast that carries an IMMessage under the "message" extra and decides whether to
 * show a local notification for it. Custom system messages and custom messages are first sent on
 * by their action code to the call bus, the event bus or audio preloading, and one action ends
 * handling there. Plain system messages stop after that step. For unread or revoked messages, the
 * extras are rebroadcast locally. NotificationUtil then decides whether to post a notification,
 * titled with the partner's display name or the group name.
 */
package ctrip.android.imkit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ctrip.android.bus.Bus;
import ctrip.android.imkit.utils.ChatMessageHandlerUtil;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.utils.NotificationUtil;
import ctrip.android.imkit.utils.PackageManagerUtil;
import ctrip.android.imkit.viewmodel.events.ForwardCustomEvent;
import ctrip.android.imkit.viewmodel.events.TransferCustomEvent;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.constant.MessageReceivedStatus;
import ctrip.android.imlib.sdk.group.IMGroupService;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMAudioMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMCustomSysMessage;
import ctrip.android.imlib.sdk.model.IMGroupInfo;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMRemindMessage;
import ctrip.android.imlib.sdk.model.IMSystemMessage;
import ctrip.android.imlib.sdk.model.IMUserInfo;
import ctrip.android.imlib.sdk.support.IMAudioDownloader;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.user.IMUserService;
import ctrip.android.imlib.sdk.utils.MessageUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends BroadcastReceiver {

    public static final int NOTIFYCATION_LATEST_TYPE = 11;

    @Override
    public void onReceive(Context context, Intent intent) {
        // An exception from the parcel, the SDK services or the notification calls ends handling
        // here instead of escaping onReceive.
        try {
            boolean isAtMe = false;
            if (intent != null) {
                IMMessage chatMessage = intent.getParcelableExtra("message");
                if (chatMessage != null) {
                    IMMessageContent messageContent = chatMessage.getContent();
                    if (messageContent instanceof IMCustomSysMessage) {
                        // A true result stops all further handling, so no message box broadcast or
                        // notification follows. Only action "CBZ02" returns true, and it hands off
                        // to the call bus.
                        boolean hasAction = actionCustomSystemMessage(context, chatMessage, (IMCustomSysMessage) messageContent);
                        if (hasAction)
                            return;
                    } else if (messageContent instanceof IMCustomMessage) {
                        IMCustomMessage customMessage = (IMCustomMessage) messageContent;
                        actionCustomMessage(chatMessage, customMessage);
                    }

                    // Audio content is preloaded for every audio message, whether or not a
                    // notification is shown later.
                    if (messageContent instanceof IMAudioMessage) {
                        IMAudioDownloader.preLoadAudioFile(chatMessage, true, (IMAudioMessage) messageContent);
                    }

                    // Any content that is an IMSystemMessage ends here, with no message box
                    // broadcast and no notification.
                    if ((messageContent instanceof IMSystemMessage))
                        return;

                    /*
                     *根据app是否在前台显示不同的通知消息
                     */
                    boolean runningForeground = PackageManagerUtil.isRunningForeground(context);

                    // Only unread messages and revoke messages go on. A revoke skips the message
                    // box broadcast below but can still produce a notification.
                    if (chatMessage.getReceivedStatus() == MessageReceivedStatus.UNREAD || MessageUtil.isRevokeMessage(chatMessage)) {
                        String targetId = chatMessage.getPartnerJId();
                        String title = null;
                        if (!MessageUtil.isRevokeMessage(chatMessage)) {
                            // The local rebroadcast happens before the permission check, so in-app
                            // listeners still get unread messages when the notification itself is
                            // suppressed.
                            notifyMessageBox(context, intent);
                        }
                        if (chatMessage.getConversationType() == ConversationType.CHAT) {
                            // For one-to-one chats the check passes false for the third and fourth
                            // flags. A false answer ends handling with no notification.
                            if (!NotificationUtil.isAllowNotification(context, targetId, false, false, true, chatMessage.getContent(), chatMessage.getBizType(), runningForeground)) {
                                return;
                            }

                            IMUserInfo userInfo = IMSDK.getService(IMUserService.class).userInfo(targetId);
                            String disPlayPersonName = userInfo != null ? userInfo.getDisPlayPersonName() : "";
                            // The title falls back to StringUtil.encryptUID of the partner id when
                            // the user is unknown or has an empty display name.
                            title = TextUtils.isEmpty(disPlayPersonName) ? StringUtil.encryptUID(targetId) : disPlayPersonName;
                        } else if (chatMessage.getConversationType() == ConversationType.GROUP_CHAT) {
                            if (chatMessage.getContent() instanceof IMRemindMessage) {
                                // Only a remind message can mark the user as mentioned; other
                                // group messages keep isAtMe false.
                                isAtMe = ChatMessageHandlerUtil.isAtMe(chatMessage);
                            }

                            if (!NotificationUtil.isAllowNotification(context, targetId, true, isAtMe, true, chatMessage.getContent(), chatMessage.getBizType(), runningForeground)) {
                                return;
                            }

                            IMGroupInfo groupInfo = IMSDK.getService(IMGroupService.class).groupInfoById(targetId);
                            // The title stays null when the group is not found. It also stays null
                            // for any conversation type other than CHAT or GROUP_CHAT, since
                            // neither branch runs and the permission check is skipped as well.
                            title = groupInfo != null ? groupInfo.getGroupName() : null;
                        }

                        // The log code tells private and group pushes apart; any non-group type is
                        // logged as private.
                        String tmpLogTitle = "im_privatechat_localpush";
                        if (chatMessage.getConversationType() == ConversationType.GROUP_CHAT) {
                            tmpLogTitle = "im_groupchat_localpush";
                        }
                        IMActionLogUtil.logCode(tmpLogTitle);

                        // The body text comes from checkMessageType, the source is tagged
                        // "onlinepush", and the current logged-in account is passed as the target.
                        NotificationUtil.notificationChatMessage(context, chatMessage, title, ChatMessageHandlerUtil.checkMessageType(chatMessage), runningForeground, "onlinepush", IMSDK.getService(IMLoginService.class).currentAccount());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 返回 true 不显示
    private boolean actionCustomSystemMessage(Context context, IMMessage chatMessage, IMCustomSysMessage customSysMessage) {
        // needReturn becomes true only for "CBZ02". Every other recognised action just posts an
        // event and lets onReceive go on to the notification path, and unknown actions do nothing.
        boolean needReturn = false;
        if (customSysMessage != null) {
            String action = customSysMessage.getAction();
            if (TextUtils.equals(action, "CBZ02")) {//语音通话
                LogUtil.e("-----from voip custom system message");
                // The call bus gets "from_im" and true as its arguments.
                Bus.callData(context, "call/registerP2PCall", new Object[]{"from_im", true});
                needReturn = true;
            } else if (TextUtils.equals(action, "NBZ10")) {
                LogUtil.e("-----from AIChat false custom system message");
                // ForwardCustomEvent carries the raw action, so subscribers can tell "NBZ10",
                // "NBZ11", "NBZ12" and "NBZ17" apart.
                EventBusManager.post(new ForwardCustomEvent(customSysMessage.getAction(), chatMessage));
            }else if (TextUtils.equals(action, "NBZ12")) {
                LogUtil.e("-----from AIChat true custom system message");
                EventBusManager.post(new ForwardCustomEvent(customSysMessage.getAction(), chatMessage));
            }else if (TextUtils.equals(action, "NBZ17")) {
                LogUtil.e("-----from AIChat true custom system message");
                EventBusManager.post(new ForwardCustomEvent(customSysMessage.getAction(), chatMessage));
            }else if (TextUtils.equals(action, "NBZ11")) {
                LogUtil.e("-----from transfer result custom system message");
                EventBusManager.post(new ForwardCustomEvent(customSysMessage.getAction(), chatMessage));
            }else if (TextUtils.equals(action, "NBZ25")) {//转接开始
                LogUtil.e("-----from transfer start custom system message");
                // TransferCustomEvent is used for "NBZ25", "NBZ26" and "NBZ64" to "NBZ67", and it
                // also carries the raw action.
                EventBusManager.post(new TransferCustomEvent(customSysMessage.getAction(), chatMessage));
            }else if (TextUtils.equals(action, "NBZ26")) {//取消转接
                LogUtil.e("-----from transfer cancel custom system message");
                EventBusManager.post(new TransferCustomEvent(customSysMessage.getAction(), chatMessage));
            }else if (TextUtils.equals(action, "NBZ64") ||
                    TextUtils.equals(action, "NBZ65") ||
                    TextUtils.equals(action, "NBZ66") ||
                    TextUtils.equals(action, "NBZ67")) {//转接结果消息
                LogUtil.e("-----from transfer result custom system message");
                EventBusManager.post(new TransferCustomEvent(customSysMessage.getAction(), chatMessage));
            }
        }

        return needReturn;
    }

    private void actionCustomMessage(IMMessage chatMessage, IMCustomMessage customMessage) {
        if (customMessage != null) {
            // The content is expected to be a JSON object whose "action" field holds the code, as
            // in the inline example.
            String contentJson = customMessage.getContent(); //{"action":"CBZ09"}

            JSONObject jsonObject = null;
            String actionType = "";
            try {
                jsonObject = new JSONObject(contentJson);
                actionType = jsonObject.optString("action", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (TextUtils.equals("CBZ09", actionType)) { //预加载语音文件
                // "CBZ09" preloads a speech file for the message, and "CBZ19" is forwarded as a
                // ForwardCustomEvent.
                IMAudioDownloader.preLoadSpeechFile(chatMessage, true, customMessage);
            } else if (TextUtils.equals("CBZ19", actionType)) {
                EventBusManager.post(new ForwardCustomEvent(actionType, chatMessage));
            }
        }
    }

    /**
     * Copies all extras of the incoming intent, including the "message" parcel, into a new
     * fixed-action intent. It sends that intent through LocalBroadcastManager, so only receivers
     * registered in this app process get it.
     */
    public static void notifyMessageBox(Context context, Intent intent) {
        Intent newIntent = new Intent("com.ctrip.im.message.rec");
        newIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(context).sendBroadcast(newIntent);
    }
}
