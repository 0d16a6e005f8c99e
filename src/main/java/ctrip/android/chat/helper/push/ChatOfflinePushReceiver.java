/*
 * Handles an offline chat push broadcast for a logged-in user. It asks the IM SDK to connect,
 * rebuilds an IM text message from the push body and its JSON extra string, and asks the push
 * helper whether to show a notification. It shows one when allowed and logs push metrics. The same
 * extra string is parsed separately by each of the three private helpers. Parse and runtime
 * failures are printed and swallowed, so a bad push ends quietly.
 */
package ctrip.android.chat.helper.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imkit.dependent.ChatUserManager;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.imlib.sdk.socket.IMConnectionService;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class ChatOfflinePushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Pushes are dropped when no user is logged in, which also guarantees a login uid for the
        // recipient check in buildChatMessage.
        boolean isLogin = ChatUserManager.isLogin();
        if (!isLogin) {
            return;
        }

        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        LogUtil.d("ChatPushReceiver", "receive action = " + action);

        // Only this one action string is handled; any other action is logged and then ignored.
        if (TextUtils.equals(action, "ctrip.business.push.receiver.1.2043")) {
            try {
                // The connect request comes before any parsing, so a push that buildChatMessage
                // later rejects still triggers a connection attempt.
                IMSDK.getService(IMConnectionService.class).connect(true, null);
                final String messageTitle = intent.getStringExtra("PARAM_PUSH_MSG_TITLE");
                final String messageBody = intent.getStringExtra("PARAM_PUSH_MSG_BODY");
                // The extra is a JSON object string whose keys _to, _from, _mid, _type, _biztype
                // and _threadid are read by the helpers below.
                final String contentIOS = intent.getStringExtra("PARAM_PUSH_MSG_EXT");
                intent.getStringExtra("PARAM_PUSH_MSG_MID");
                IMMessage message = buildChatMessage(messageBody, contentIOS);
                // Null when the push's _to names a different uid or its ext is malformed.
                if (message == null) {
                    return;
                }
                LogUtil.d("ChatOfflinePushReceiver messageBody:" + messageBody + "-ext-" + contentIOS);
                // Metrics parameters come from a second parse of the same extra, which has already
                // parsed once in buildChatMessage to get this far.
                HashMap<String, String> extraParams = parseExtraParams(contentIOS);
                final boolean isForeground = CTIMHelperHolder.getAppInfoHelper().isAPPForeground(context);
                final boolean isGroupMsg = message.getConversationType() == ConversationType.GROUP_CHAT;
                // The two false arguments fill isRepeat and isFirstMsg of
                // CTIMNotificationHelper.isAllowNotification; the partner id and biz type come
                // from the rebuilt message.
                if (CTIMHelperHolder.getPushHelper().isAllowNotification(context, message.getPartnerJId(), isGroupMsg, false, false, message.getContent(), message.getBizType(), isForeground)) {
                    // The source tag is "offlinepush", and the receiver id is the extra's _to
                    // value.
                    CTIMHelperHolder.getPushHelper().notificationChatMessage(context, message, messageTitle, messageBody, isForeground, "offlinepush", getReceiverId(contentIOS));
                    IMActionLogUtil.logMetrics("o_im_push_display", 0.0, extraParams);
                }

                // Arrival is logged for every message that was built, whether or not it was shown;
                // display is logged only when a notification was posted.
                IMActionLogUtil.logMetrics("o_im_push_arrived", 0.0, extraParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * If the JSON does not parse, the map comes back empty. A missing string key becomes an empty
     * string through optString, and a missing _biztype becomes "0" because optInt defaults to 0.
     */
    private HashMap<String, String> parseExtraParams(String pushExtra) {
        HashMap<String, String> extraParams = new HashMap<>();
        try {
            JSONObject extra = new JSONObject(pushExtra);
            extraParams.put("msgId", extra.optString("_mid"));
            extraParams.put("bizType", extra.optInt("_biztype") + "");
            extraParams.put("msgFrom", extra.optString("_from"));
            extraParams.put("msgTo", extra.optString("_to"));
            extraParams.put("threadId", extra.optString("_threadid"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return extraParams;
    }

    /**
     * A parse failure returns null. Uid matching ignores case, and an empty _to is accepted.
     */
    private IMMessage buildChatMessage(String messageBody, String pushExtra) {
        IMMessage message = null;
        try {
            message = new IMMessage();
            JSONObject extra = new JSONObject(pushExtra);
            String toUid = extra.optString("_to");
            // Example: _to "ABC" with login uid "abc" passes, _to "xyz" returns null, and an
            // absent _to reads as empty and passes.
            if (!TextUtils.isEmpty(toUid) && !toUid.equalsIgnoreCase(ChatUserManager.getLoginUid())) {
                return null;
            }
            IMTextMessage textMessage = IMTextMessage.obtain(messageBody);
            // A _type of 1, or a missing _type, gives a one-to-one chat; any other value, such as
            // 2, gives a group chat.
            ConversationType conversationType = extra.optInt("_type", 1) == 1 ? ConversationType.CHAT : ConversationType.GROUP_CHAT;
            message.setContent(textMessage);
            // Sender and partner are both taken from _from, so the notification is keyed by
            // whoever sent the push.
            message.setSenderJId(extra.optString("_from"));
            message.setPartnerJId(extra.optString("_from"));
            message.setMessageId(extra.optString("_mid"));
            message.setConversationType(conversationType);
            message.setBizType(extra.optInt("_biztype") + "");
            message.setThreadId(extra.optString("_threadid"));
        } catch (Exception e) {
            e.printStackTrace();
            message = null;
        }
        return message;
    }

    /**
     * Returns _to, which is an empty string when the key is absent. Only a JSON parse failure
     * falls back to the login service's current account.
     */
    private String getReceiverId(String pushExtra) {
        try {
            JSONObject extra = new JSONObject(pushExtra);
            return extra.optString("_to");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return IMSDK.getService(IMLoginService.class).currentAccount();
    }
}
