/*
 * Fetches the message center list from the server, caches the raw JSON per account in shared
 * preferences, and turns it into a MessageCenterInfoModel. getOnlineMessageInfo and
 * getCachedMessageInfo both go through parseMessageCenterInfo, which keeps lastMessage only when
 * it is newer than the message the user last dismissed and its service still has unread items, and
 * which also logs a trace. removeLastMessage stores the dismissed message that effectiveMessage
 * later compares against, and every storage key is prefixed with the current account ID.
 */
package ctrip.android.imkit.manager;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.MessageCenterInfoModel;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.config.IMUrlConfig;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.ubt.CtripActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;
import ctrip.business.messagecenter.CtripMessageCenterManager;
import ctrip.foundation.sp.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MessageCenterManagerV2 {


    /**
     * Read once at class load, so the two public constants below carry the account that was
     * current then, while the private key methods read the account again on every call.
     */
    private static String currentUid = IMSDK.getService(IMLoginService.class).currentAccount();

    public static final String MESSAGE_INFO_KEY = currentUid + "message_center_infoV2";
    public static final String LAST_MESSAGE_INFO_KEY = currentUid + "last_message_center_infoV2";

    /**
     * Key for the cached server response; it is rebuilt on each call, so a different current
     * account reads and writes a different entry.
     */
    private static String messageInfoKey() {
        return IMSDK.getService(IMLoginService.class).currentAccount() + "message_center_infoV2";
    }

    /**
     * Key for the dismissed message, written by removeLastMessage and read by effectiveMessage.
     */
    private static String lastMessageInfoKey() {
        return IMSDK.getService(IMLoginService.class).currentAccount() + "last_message_center_infoV2";
    }


    /**
     * Posts ChannelType=APP with a 15 000 ms timeout and reports through callback, which may be
     * null. On success the response is cached before parsing, so getCachedMessageInfo returns the
     * same data afterwards. A non-success code, a null response or a body that parses to null all
     * end in FAILED with the request exception, which may itself be null.
     */
    public static void getOnlineMessageInfo(final IMResultCallBack<MessageCenterInfoModel> callback) {
        String url = IMUrlConfig.getMessageCenterList();
        Map<String, Object> params = new HashMap<>();
        params.put("ChannelType", "APP");
        IMHttpClientManager.instance().asyncPostRequestWithExtension(false, url, params, MessageCenterManager.getExtension(), new IMResultCallBack<JSONObject>() {
            @Override
            public void onResult(ErrorCode errorCode, JSONObject response, Exception exception) {
                handleResult(errorCode, response, exception);
            }

            public void handleResult(ErrorCode errorCode, JSONObject response, Exception exception) {
                if (errorCode == ErrorCode.SUCCESS) {
                    if (response != null) {
                        // Converts the org.json response to fastjson by reserialising it, because
                        // the save and parse helpers take the fastjson type.
                        com.alibaba.fastjson.JSONObject result = com.alibaba.fastjson.JSONObject.parseObject(response.toString());
                        if (result != null) {
                            saveMessageCenterData(result);
                            MessageCenterInfoModel responseJSON = parseMessageCenterInfo(result);
                            if (callback != null) {
                                callback.onResult(ErrorCode.SUCCESS, responseJSON, null);
                            }
                            return;
                        }

                    }
                }

                if (callback != null) {
                    callback.onResult(ErrorCode.FAILED, null, exception);
                }
            }
        }, 15 * 1000);
    }

    /**
     * Returns null when nothing is cached for the current account. Otherwise it parses the stored
     * text, which applies the dismissal filter again and sends the trace again.
     */
    public static MessageCenterInfoModel getCachedMessageInfo() {
        String content = String.valueOf(SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), messageInfoKey(), ""));
        if (TextUtils.isEmpty(content)) {
            return null;
        } else {
            com.alibaba.fastjson.JSONObject result = com.alibaba.fastjson.JSONObject.parseObject(content);
            return parseMessageCenterInfo(result);
        }
    }

    /**
     * Logs the close action, then stores the message as JSON under the last-message key. Returns
     * false for null or when serialisation does not yield a JSON object, and in those cases the
     * stored value is left unchanged.
     */
    public static boolean removeLastMessage(MessageCenterInfoModel.Message message) {
        if (message == null) {
            return false;
        }

        Map<String, Object> subMap = new HashMap<>();
        subMap.put("MsgServiceID", String.valueOf(message.MsgServiceID));
        subMap.put("MessageCode", String.valueOf(message.BizType));
        CtripActionLogUtil.logCode("c_msglist_closenewmsg", subMap);

        Object messageInfo = JSON.toJSON(message);
        if (messageInfo != null && messageInfo instanceof com.alibaba.fastjson.JSONObject) {
            SharedPreferencesUtil.put(BaseContextUtil.getApplicationContext(), lastMessageInfoKey(), ((com.alibaba.fastjson.JSONObject) messageInfo).toString());
            return true;
        }

        return false;
    }

    private static void saveMessageCenterData(com.alibaba.fastjson.JSONObject result) {
        SharedPreferencesUtil.put(BaseContextUtil.getApplicationContext(), messageInfoKey(), result.toString());
    }

    private static MessageCenterInfoModel parseMessageCenterInfo(com.alibaba.fastjson.JSONObject result) {
        if (result == null) {
            return null;
        } else {

            // A missing array leaves messageInfoList or lastMessage null, and only the first
            // element of LastMessageList is ever considered.
            JSONArray messageArray = result.getJSONArray("MessageList");
            JSONArray lastMessageArray = result.getJSONArray("LastMessageList");
            MessageCenterInfoModel model = new MessageCenterInfoModel();
            if (messageArray != null) {
                model.messageInfoList = JSON.parseArray(messageArray.toString(), MessageCenterInfoModel.MessageInfo.class);
            }

            if (lastMessageArray != null && lastMessageArray.size() > 0) {
                com.alibaba.fastjson.JSONObject lastMessageJSON = lastMessageArray.getJSONObject(0);
                if (lastMessageJSON != null) {
                    model.lastMessage = JSON.parseObject(lastMessageJSON.toString(), MessageCenterInfoModel.Message.class);
                    if (!effectiveMessage(model.lastMessage)) {
                        model.lastMessage = null;
                    }
                }
            }

            if (model.lastMessage != null) {
                // Runs before the unread check below, so the access state is set even when that
                // check then clears lastMessage.
                CtripMessageCenterManager.getInstance().setUserAccessState(model.lastMessage.PostTime, String.valueOf(model.lastMessage.MsgID), "0");
                if (model.messageInfoList != null && model.messageInfoList.size() > 0) {
                    // only the first entry of the same service decides
                    Iterator<MessageCenterInfoModel.MessageInfo> iterator = model.messageInfoList.iterator();
                    while (iterator.hasNext()) {
                        MessageCenterInfoModel.MessageInfo info = iterator.next();
                        // Example: lastMessage has MsgServiceID 7 and the first list entry with ID
                        // 7 has NewCount 0, so lastMessage becomes null; with NewCount 3 it stays,
                        // and it also stays when no entry has ID 7.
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
                Map<String, Object> subMap = new HashMap<>();
                // Collects the IDs of services with NewCount above zero as badge IDs; the trace is
                // sent only if there is at least one badge or a surviving lastMessage.
                if (!Utils.emptyList(model.messageInfoList)) {
                    List<String> tempList = new ArrayList<>();
                    for (MessageCenterInfoModel.MessageInfo info : model.messageInfoList) {
                        if (info == null) {
                            continue;
                        }

                        if (info.NewCount > 0) {
                            tempList.add(String.valueOf(info.MsgServiceID));
                        }
                    }

                    if (!Utils.emptyList(tempList)) {
                        subMap.put("badgeMsgServiceID", tempList);
                    }
                }

                if (model.lastMessage != null) {
                    subMap.put("newMsgServiceID", String.valueOf(model.lastMessage.MsgServiceID));
                    subMap.put("MessageCode", String.valueOf(model.lastMessage.BizType));
                }

                if (subMap != null && !subMap.isEmpty()) {
                    CtripActionLogUtil.logTrace("o_msglist_notice", subMap);
                }
            }

            return model;
        }
    }


    /**
     * Returns false when the candidate has no PostTime or has the same MsgID as the stored
     * dismissed message. Returns true when nothing usable is stored or the stored message has no
     * PostTime. Otherwise it returns true only if the candidate's PostTime sorts strictly after
     * the stored one.
     */
    private static boolean effectiveMessage(MessageCenterInfoModel.Message message) {
        if (message == null || TextUtils.isEmpty(message.PostTime)) {
            return false;
        }

        String content = String.valueOf(SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), lastMessageInfoKey(), ""));
        if (TextUtils.isEmpty(content)) {
            return true;
        } else {
            MessageCenterInfoModel.Message lastMessage = JSON.parseObject(content, MessageCenterInfoModel.Message.class);
            if (lastMessage == null) {
                return true;
            } else {
                if (message.MsgID == lastMessage.MsgID) {
                    return false;
                }

                if (TextUtils.isEmpty(lastMessage.PostTime)) {
                    return true;
                } else {
                    // This is a plain string comparison, so order is character by character, and
                    // an equal PostTime with a different MsgID counts as not newer.
                    return message.PostTime.compareTo(lastMessage.PostTime) > 0;
                }

            }
        }
    }

    /**
     * Long.parseLong throws NumberFormatException for null or non-numeric ts. The value goes to a
     * fixed key with no account prefix, through a different preferences helper than the rest of
     * this class.
     */
    public static void saveCurrentActivityTime(String ts) {
        SharedPreferenceUtil.putLong("last_conversation_activity_time", Long.parseLong(ts));
    }

}
