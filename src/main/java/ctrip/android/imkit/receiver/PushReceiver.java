/*
 * Handles offline push broadcasts for a logged-in user. For the one push action it accepts, it
 * asks the connection service to connect, rebuilds an IMMessage from the push body and its JSON
 * ext, and posts a notification if NotificationUtil allows it. Each helper parses the ext JSON
 * separately: one for the message fields, one for the metrics parameters and one for the target
 * user. onReceive is overridden without calling the parent, so none of MessageReceiver's action
 * dispatch runs for these pushes.
 */
package ctrip.android.imkit.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import ctrip.android.imkit.dependent.ChatUserManager;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.utils.NotificationUtil;
import ctrip.android.imkit.utils.PackageManagerUtil;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.imlib.sdk.socket.IMConnectionService;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class PushReceiver extends MessageReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (ChatUserManager.isLogin() && intent != null) {
            String action = intent.getAction();
            LogUtil.d("ChatPushReceiver", "receive action = " + action);
            // Any other action, or a logged-out user, is ignored.
            if (TextUtils.equals(action, "ctrip.business.push.receiver.1.2043")) {
                try {
                    // The connect request is made before the push is parsed, so it runs even for
                    // pushes that are dropped later.
                    IMSDK.getService(IMConnectionService.class).connect(true, null);
                    String pushMsgTitle = intent.getStringExtra("PARAM_PUSH_MSG_TITLE");
                    String pushMsgBody = intent.getStringExtra("PARAM_PUSH_MSG_BODY");
                    String pushMsgExt = intent.getStringExtra("PARAM_PUSH_MSG_EXT");
                    intent.getStringExtra("PARAM_PUSH_MSG_MID");
                    IMMessage chatMessage = jsonToChatMessage(pushMsgBody, pushMsgExt);

                    // Null means the push was addressed to another user or its ext could not be
                    // parsed. Such pushes log no metrics.
                    if (chatMessage == null)
                        return;

                    LogUtil.d("PushReceiver messageBody:" + pushMsgBody + "-ext-" + pushMsgExt);

                    HashMap<String, String> monitorParam = initUBTMonitorParam(pushMsgExt);
                    boolean runningForeground = PackageManagerUtil.isRunningForeground(context);
                    boolean isGroupChat = chatMessage.getConversationType() == ConversationType.GROUP_CHAT;
                    // Offline pushes pass false for the fourth and fifth flags, and the push title
                    // and body are shown as received.
                    if (NotificationUtil.isAllowNotification(context, chatMessage.getPartnerJId(), isGroupChat, false,
                            false, chatMessage.getContent(), chatMessage.getBizType(), runningForeground)) {
                        NotificationUtil.notificationChatMessage(context,
                                chatMessage,
                                pushMsgTitle,
                                pushMsgBody,
                                runningForeground,
                                "offlinepush",
                                getTargetUser(pushMsgExt));
                        IMActionLogUtil.logMetrics("o_im_push_display", 0.0, monitorParam);
                    }

                    // Arrival is logged for every parsed push, whether or not it was displayed.
                    IMActionLogUtil.logMetrics("o_im_push_arrived", 0.0, monitorParam);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the metrics map from ext. Missing keys yield "", and a missing "_biztype" yields "0".
     * If ext fails to parse, the map comes back empty, because the constructor throws before any
     * put.
     */
    private HashMap<String, String> initUBTMonitorParam(String pushMsgExt) {
        HashMap<String, String> params = new HashMap<String, String>();
        JSONObject ext;
        try {
            ext = new JSONObject(pushMsgExt);
            params.put("msgId", ext.optString("_mid"));
            params.put("bizType", ext.optInt("_biztype") + "");
            params.put("msgFrom", ext.optString("_from"));
            params.put("msgTo", ext.optString("_to"));
            params.put("threadId", ext.optString("_threadid"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    private IMMessage jsonToChatMessage(String pushMsgBody, String pushMsgExt) {
        IMMessage message = null;
        try {
            message = new IMMessage();
            JSONObject ext = new JSONObject(pushMsgExt);
            String target = ext.optString("_to");
            // A push with an empty or missing "_to" is accepted. One addressed to another uid,
            // compared case-insensitively, is dropped.
            if (!TextUtils.isEmpty(target) && !target.equalsIgnoreCase(ChatUserManager.getLoginUid())) {
                message = null;
            } else {
                IMTextMessage textMessage = IMTextMessage.obtain(pushMsgBody);
                // "_type" defaults to 1, which means CHAT; any other value, such as 2, becomes
                // GROUP_CHAT.
                ConversationType chatSessionType = ext.optInt("_type", 1) == 1 ? ConversationType.CHAT : ConversationType.GROUP_CHAT;
                message.setContent(textMessage);
                message.setSenderJId(ext.optString("_from"));
                // Sender and partner are both set from "_from", and the partner id is what the
                // notification check receives.
                message.setPartnerJId(ext.optString("_from"));
                message.setMessageId(ext.optString("_mid"));
                message.setConversationType(chatSessionType);
                message.setBizType(ext.optInt("_biztype") + "");
                message.setThreadId(ext.optString("_threadid"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse error yields null, so onReceive drops the push.
            message = null;
        }
        return message;
    }

    private String getTargetUser(String pushMsgExt) {
        String target = "";
        try {
            JSONObject ext = new JSONObject(pushMsgExt);
            // A missing "_to" returns the empty string; only a parse failure falls back to the
            // current SDK account.
            target = ext.optString("_to");
        } catch (Exception e) {
            e.printStackTrace();
            target = IMSDK.getService(IMLoginService.class).currentAccount();
        }
        return target;
    }
}
