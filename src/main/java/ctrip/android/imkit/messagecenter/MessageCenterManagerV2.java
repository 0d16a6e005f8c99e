/*
 * Fetches the message center list from the server, caches the raw response per logged-in account
 * in shared preferences, and turns it into a MessageCenterInfoModel. Fresh and cached data both go
 * through parseMessageCenterInfo. That method keeps the latest message only if it is newer than
 * the one stored by removeLastMessage and its service still has new items. Dismissing a message
 * therefore hides it, and anything not posted later, on every following parse, which also logs
 * badge and new-message traces.
 */
package ctrip.android.imkit.messagecenter;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import ctrip.android.imkit.utils.Utils;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.config.IMUrlConfig;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.business.messagecenter.CtripMessageCenterManager;
import ctrip.foundation.sp.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MessageCenterManagerV2 {
    // These public keys are scoped to the account that was logged in when this class was loaded;
    // reads and writes below use the account that is logged in at the time of the call
    private static String currentUid = IMSDK.getService(IMLoginService.class).currentAccount();
    public static final String MESSAGE_INFO_KEY = currentUid + "message_center_infoV2";
    public static final String LAST_MESSAGE_INFO_KEY = currentUid + "last_message_center_infoV2";

    /**
     * Built on each call so reads and writes follow whichever account is logged in now; if the
     * account has not changed, it equals MESSAGE_INFO_KEY.
     */
    private static String messageInfoKey() {
        return IMSDK.getService(IMLoginService.class).currentAccount() + "message_center_infoV2";
    }

    private static String lastMessageInfoKey() {
        return IMSDK.getService(IMLoginService.class).currentAccount() + "last_message_center_infoV2";
    }

    public static Map<String, Object> getExtension() {
        return new HashMap<>();
    }

    /**
     * Posts ChannelType APP to the message center list URL, passing 15000 as the last argument of
     * the request. The callback gets SUCCESS with the parsed model, or FAILED with a null model
     * and the request's exception.
     */
    public static void getOnlineMessageInfo(final IMResultCallBack<MessageCenterInfoModel> callback) {
        String url = IMUrlConfig.getMessageCenterList();
        HashMap<String, Object> body = new HashMap<>();
        body.put("ChannelType", "APP");
        IMHttpClientManager.instance().asyncPostRequestWithExtension(false, url, body, getExtension(), new IMResultCallBack<JSONObject>() {
            @Override
            public void onResult(IMResultCallBack.ErrorCode code, JSONObject response, Exception exception) {
                handleResult(code, response, exception);
            }

            public void handleResult(IMResultCallBack.ErrorCode code, JSONObject response, Exception exception) {
                // The org.json response is reparsed as a fastjson object through its string form;
                // if that yields null, the code falls through to the FAILED branch.
                if (code == IMResultCallBack.ErrorCode.SUCCESS && response != null) {
                    com.alibaba.fastjson.JSONObject result = com.alibaba.fastjson.JSONObject.parseObject(response.toString());
                    if (result != null) {
                        // Caching happens before parsing, so getCachedMessageInfo can rebuild the
                        // model later, with the last-message filter run again against whatever was
                        // dismissed since.
                        MessageCenterManagerV2.saveMessageCenterData(result);
                        MessageCenterInfoModel model = MessageCenterManagerV2.parseMessageCenterInfo(result);
                        if (callback != null) {
                            callback.onResult(IMResultCallBack.ErrorCode.SUCCESS, model, null);
                        }
                        // Returning here keeps the failure callback below from also firing.
                        return;
                    }
                }
                if (callback != null) {
                    callback.onResult(IMResultCallBack.ErrorCode.FAILED, null, exception);
                }
            }
        }, 15000);
    }

    /**
     * Returns null when nothing is cached for the current account; otherwise the stored JSON is
     * parsed again, so filtering and trace logging repeat on every read.
     */
    public static MessageCenterInfoModel getCachedMessageInfo() {
        String result = String.valueOf(SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), messageInfoKey(), ""));
        return TextUtils.isEmpty(result) ? null : parseMessageCenterInfo(com.alibaba.fastjson.JSONObject.parseObject(result));
    }

    /**
     * Marks a message as dismissed by storing it as JSON under the last-message key, which
     * effectiveMessage compares against. It logs a close action first and returns true only when
     * fastjson turns the message into a JSON object; a null message returns false without logging.
     */
    public static boolean removeLastMessage(MessageCenterInfoModel.Message message) {
        if (message == null) {
            return false;
        }
        Map<String, Object> extra = new HashMap<>();
        extra.put("MsgServiceID", String.valueOf(message.MsgServiceID));
        extra.put("MessageCode", String.valueOf(message.BizType));
        IMActionLogUtil.logCode("c_msglist_closenewmsg", extra);
        Object messageObj = com.alibaba.fastjson.JSONObject.toJSON(message);
        if (messageObj != null && (messageObj instanceof com.alibaba.fastjson.JSONObject)) {
            SharedPreferencesUtil.put(BaseContextUtil.getApplicationContext(), lastMessageInfoKey(), ((com.alibaba.fastjson.JSONObject) messageObj).toString());
            return true;
        }
        return false;
    }

    private static void saveMessageCenterData(com.alibaba.fastjson.JSONObject model) {
        SharedPreferencesUtil.put(BaseContextUtil.getApplicationContext(), messageInfoKey(), model.toString());
    }

    private static MessageCenterInfoModel parseMessageCenterInfo(com.alibaba.fastjson.JSONObject result) {
        if (result == null) {
            return null;
        }
        // Either array may be absent; a missing MessageList leaves messageInfoList null, and only
        // the first LastMessageList entry is ever considered.
        JSONArray messageArray = result.getJSONArray("MessageList");
        JSONArray lastMessageArray = result.getJSONArray("LastMessageList");
        MessageCenterInfoModel model = new MessageCenterInfoModel();
        if (messageArray != null) {
            model.messageInfoList = JSON.parseArray(messageArray.toString(), MessageCenterInfoModel.MessageInfo.class);
        }
        if (lastMessageArray != null && lastMessageArray.size() > 0) {
            com.alibaba.fastjson.JSONObject item = lastMessageArray.getJSONObject(0);
            if (item != null) {
                model.lastMessage = JSON.parseObject(item.toString(), MessageCenterInfoModel.Message.class);
                // A message that fails effectiveMessage, such as one just dismissed, is dropped
                // here.
                if (!effectiveMessage(model.lastMessage)) {
                    model.lastMessage = null;
                }
            }
        }
        if (model.lastMessage != null) {
            CtripMessageCenterManager.getInstance().setUserAccessState(model.lastMessage.PostTime, String.valueOf(model.lastMessage.MsgID), "0");
            if (model.messageInfoList != null && model.messageInfoList.size() > 0) {
                // Drop the last message if its service has no new messages
                Iterator<MessageCenterInfoModel.MessageInfo> it = model.messageInfoList.iterator();
                while (it.hasNext()) {
                    MessageCenterInfoModel.MessageInfo info = it.next();
                    // Because of the break, only the first entry with the same service ID is
                    // checked, and if no entry matches, the last message is kept. Example: a last
                    // message for service 7 and an entry for service 7 with NewCount 0 clears it.
                    if (info != null && info.MsgServiceID == model.lastMessage.MsgServiceID) {
                        if (info.NewCount <= 0) {
                            model.lastMessage = null;
                        }
                        break;
                    }
                }
            }
        }
        if (model != null) {
            Map<String, Object> extra = new HashMap<>();
            // Collects the IDs of services with NewCount above zero; the trace is logged only when
            // there is at least one such ID or a last message.
            if (!Utils.emptyList(model.messageInfoList)) {
                List<String> badgeMsgServiceID = new ArrayList<>();
                Iterator<MessageCenterInfoModel.MessageInfo> it2 = model.messageInfoList.iterator();
                while (it2.hasNext()) {
                    MessageCenterInfoModel.MessageInfo info2 = it2.next();
                    if (info2 != null && info2.NewCount > 0) {
                        badgeMsgServiceID.add(String.valueOf(info2.MsgServiceID));
                    }
                }
                if (!Utils.emptyList(badgeMsgServiceID)) {
                    extra.put("badgeMsgServiceID", badgeMsgServiceID);
                }
            }
            if (model.lastMessage != null) {
                extra.put("newMsgServiceID", String.valueOf(model.lastMessage.MsgServiceID));
                extra.put("MessageCode", String.valueOf(model.lastMessage.BizType));
            }
            if (extra != null && !extra.isEmpty()) {
                IMActionLogUtil.logTrace("o_msglist_notice", extra);
            }
        }
        return model;
    }

    /**
     * A message without PostTime is never shown, and with nothing stored, or stored text that
     * parses to null, it always is. An equal MsgID means it was dismissed, so the result is false.
     * Otherwise the PostTime values are compared as strings: candidate "1500" against stored
     * "1400" gives true, while "1400" against "1400" gives false.
     */
    private static boolean effectiveMessage(MessageCenterInfoModel.Message message) {
        if (message == null || TextUtils.isEmpty(message.PostTime)) {
            return false;
        }
        String result = String.valueOf(SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), lastMessageInfoKey(), ""));
        if (TextUtils.isEmpty(result)) {
            return true;
        }
        MessageCenterInfoModel.Message lastMessage = JSON.parseObject(result, MessageCenterInfoModel.Message.class);
        if (lastMessage == null) {
            return true;
        }
        if (message.MsgID == lastMessage.MsgID) {
            return false;
        }
        // A stored message without PostTime cannot be compared, so any other message counts as
        // newer.
        if (TextUtils.isEmpty(lastMessage.PostTime)) {
            return true;
        }
        return message.PostTime.compareTo(lastMessage.PostTime) > 0;
    }

    /**
     * Stores the time as a long under a fixed key through the foundation preference helper, so
     * unlike the cache keys it carries no account prefix.
     */
    public static void saveCurrentActivityTime(String time) {
        SharedPreferenceUtil.putLong("last_conversation_activity_time", StringUtil.toLong(time));
    }
}
