/*
 * Fetches, caches and deletes message-center entries for the current account and works out which
 * entries are pinned to the top. getMessageCenterInfo can replay the cached list first, then posts
 * to the server and stores its MessageList and ConfigList under per-account SharedPreferences
 * keys. Each message is returned as a ChatListModel. parseTopMessageID later reads the stored
 * ConfigList, records the pinned IDs in mTopMessageID and adds them to Constants.mTops.
 * deleteMessageCenterInfo deletes an entry on the server and then removes it from the top list and
 * the cached MessageList.
 */
package ctrip.android.imkit.manager;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import ctrip.android.imkit.utils.Constants;
import ctrip.android.imkit.viewmodel.ChatListModel;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.config.IMUrlConfig;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;
import ctrip.foundation.sp.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息中心管理类
 */

public class MessageCenterManager {

    /**
     * Holds the IDs this class added to Constants.mTops, so the next parseTopMessageID call can
     * remove exactly those before it recomputes the list.
     */
    public static ArrayList<String> mTopMessageID = new ArrayList<>();
    /**
     * Read once when the class loads, so MESSAGE_INFO_KEY and MESSAGE_TOP_KEY keep the account
     * current at that moment. This class itself uses the private key methods below, which read the
     * account on every call.
     */
    private static String currentUid = IMSDK.getService(IMLoginService.class).currentAccount();

    public static final String MESSAGE_INFO_KEY = currentUid + "message_center_info";
    public static final String MESSAGE_TOP_KEY = currentUid + "message_center_top";

    /**
     * For example, account "u1" gives the key "u1message_center_info".
     */
    private static String messageInfoKey() {
        return IMSDK.getService(IMLoginService.class).currentAccount() + "message_center_info";
    }

    private static String messageTopKey() {
        return IMSDK.getService(IMLoginService.class).currentAccount() + "message_center_top";
    }

    //删除消息中心记录
    public static void deleteMessageCenterInfo(final int messageSerivceId, final String chatTime, final IMResultCallBack callBack) {
        String url = IMUrlConfig.deleteMessageCenterInfo();
        HashMap<String, Object> params = new HashMap<>();
        params.put("MsgServiceID", messageSerivceId);
        params.put("Timestamp", chatTime);
        IMHttpClientManager.instance().asyncPostRequest(url, params, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorCode, Object t, Exception exception) {
                handleResult(errorCode, (JSONObject) t, exception);
            }

            public void handleResult(ErrorCode code, JSONObject result, Exception exception) {
                if (code == ErrorCode.SUCCESS && result != null) {
                    // The caller is told of success before the top list and cache are updated, and
                    // whether or not those updates succeed.
                    if (callBack != null) {
                        callBack.onResult(ErrorCode.SUCCESS, null, null);
                    }

                    //如果会话是Top的话删除
                    Constants.removeTopConversationID("" + messageSerivceId);

                    deleteLocalCache(messageSerivceId);

                } else {
                    if (callBack != null) {
                        callBack.onResult(ErrorCode.FAILED, null, exception);
                    }
                }
            }
        }, 15 * 1000);
    }

    private static void deleteLocalCache(int messageSerivceId) {

        // JSONArray.remove exists only from KITKAT onward. On older devices the cached list is
        // left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final String infoKey = messageInfoKey();
            // When nothing is cached, parsing the default value fails inside the try, and storage
            // is left untouched.
            String localCacheMsgInfo = String.valueOf(SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), infoKey, ""));
            try {
                JSONArray msgListJson = new JSONArray(localCacheMsgInfo);
                if (msgListJson != null && msgListJson.length() > 0) {
                    for (int i = 0; i < msgListJson.length(); i++) {
                        JSONObject messageObj = msgListJson.optJSONObject(i);
                        // Only the first matching entry is removed before the array is written
                        // back. optInt returns 0 for a missing MsgServiceID, so an ID of 0 also
                        // matches entries that lack one.
                        if (messageObj != null && messageObj.optInt("MsgServiceID") == messageSerivceId) {
                            msgListJson.remove(i);
                            SharedPreferencesUtil.put(BaseContextUtil.getApplicationContext(), infoKey, msgListJson.toString());
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void getMessageCenterInfo(final Context mContext, boolean returnCache, final IMResultCallBack callBack) {

        final String infoKey = messageInfoKey();
        final String topKey = messageTopKey();
        // With returnCache set, the callback may run twice: first with cached models, then with
        // the server result. The cached call is skipped when the cache is empty or cannot be
        // parsed.
        if (returnCache) {
            String localCacheMsgInfo = String.valueOf(SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), infoKey, ""));
            try {
                JSONArray msgListJson = new JSONArray(localCacheMsgInfo);
                // Passing false leaves unread counts unset, so stale counts from the cache are
                // never shown.
                List<ChatListModel> cacheChatModels = parseMessageCenterInfo(mContext, false, msgListJson);
                if (cacheChatModels != null) {
                    if (callBack != null) {
                        callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, cacheChatModels, null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String url = IMUrlConfig.getMessageCenterList();
        HashMap<String, Object> params = new HashMap<>();
        params.put("ChannelType", "APP");
        // The extension map comes from getExtension, which is always empty.
        IMHttpClientManager.instance().asyncPostRequestWithExtension(false, url, params, getExtension(), new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorCode, Object t, Exception exception) {
                handleResult(errorCode, (JSONObject) t, exception);
            }

            public void handleResult(ErrorCode code, JSONObject result, Exception exception) {
                if (code == ErrorCode.SUCCESS && result != null) {

                    JSONArray configList = result.optJSONArray("ConfigList");
                    JSONArray messageList = result.optJSONArray("MessageList");
                    // Each list is stored only when the reply contains it, so a reply that lacks
                    // one keeps the previously stored copy.
                    if (messageList != null) {
                        SharedPreferencesUtil.put(BaseContextUtil.getApplicationContext(), infoKey, messageList.toString());
                    }
                    if (configList != null) {
                        SharedPreferencesUtil.put(BaseContextUtil.getApplicationContext(), topKey, configList.toString());
                    }

                    // Passing true makes the parser copy NewCount into each model's unread count.
                    List<ChatListModel> datas = parseMessageCenterInfo(mContext, true, messageList);
                    if (callBack != null) {
                        // An empty MessageList gives null from the parser and is reported as
                        // SUCCESS; only a reply without a MessageList is reported as FAILED.
                        callBack.onResult(datas != null || messageList != null ? ErrorCode.SUCCESS : ErrorCode.FAILED, datas, null);
                    }
                } else {
                    if (callBack != null) {
                        callBack.onResult(ErrorCode.FAILED, null, exception);
                    }
                }
            }
        }, 15 * 1000);
    }

    /**
     * Returns null for a null or empty array, and otherwise one model per element. An element that
     * is not an object makes obj null, and the resulting exception ends the loop, so only the
     * models built so far are returned.
     */
    private static List<ChatListModel> parseMessageCenterInfo(Context context, boolean realTime, JSONArray messageList) {
        List<ChatListModel> data = null;
        if (messageList != null && messageList.length() > 0) {
            data = new ArrayList<>();
            try {
                for (int i = 0; i < messageList.length(); i++) {
                    JSONObject obj = messageList.optJSONObject(i);

                    ChatListModel model = new ChatListModel();
                    model.setType("message_center");
                    // MsgServiceID goes through optInt, so a missing ID becomes "0".
                    // parseTopMessageID compares pinned IDs against this string form.
                    model.setPartnerId(String.valueOf(obj.optInt("MsgServiceID")));
                    model.setServiceTitle(obj.optString("MsgServiceTitle"));
                    model.setTitle(obj.optString("MsgServiceTitle"));
                    if (realTime) {
                        model.setUnReadCount(obj.optInt("NewCount"));
                    }
                    model.setAvatarUrl(obj.optString("MsgServiceIcon"));

                    // Only the first entry of Items supplies the preview fields. With no items,
                    // those fields stay unset.
                    JSONArray array = obj.optJSONArray("Items");
                    if (array != null && array.length() > 0) {
                        JSONObject item = array.optJSONObject(0);
                        if (item != null) {
                            model.setBatchCode(item.optString("BatchCode"));
                            model.setRequestID(item.optString("RequestID"));
                            model.setBizType(item.optString("MsgType"));
                            model.setLinkUrl(item.optString("RedirectUrl"));
                            // A missing MsgID becomes "0".
                            model.setMsgID(String.valueOf(item.optLong("MsgID", 0)));
                            model.setMessage(item.optString("Content"));
                            String postTime = item.optString("PostTime", "0");
                            model.setPostTime(postTime);
                            // The text between the first "(" and the offset's "+" (or else the
                            // first "-") becomes the activity time. For example, "x(123-0)" and
                            // "x(123+0)" give "123". Other values pass through unchanged.
                            if (!TextUtils.isEmpty(postTime) && postTime.contains("(") && (postTime.contains("-") || postTime.contains("+"))) {
                                postTime = postTime.substring(postTime.indexOf("(") + 1, postTime.contains("+") ? postTime.indexOf("+") : postTime.indexOf("-"));
                            }
                            model.setLastActivityTime(postTime);
                        }
                    }


                    model.setTrace_code("");

                    data.add(model);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * synchronized keeps concurrent calls from interleaving their updates to mTopMessageID and
     * Constants.mTops. Passing null or an empty list clears every pin this class added.
     */
    public static synchronized void parseTopMessageID(List<ChatListModel> datas) {

        List<String> messagesData = new ArrayList<>();
        if (datas != null && datas.size() > 0) {
            for (ChatListModel model : datas) {
                if (model != null) {
                    messagesData.add(model.getPartnerId());
                }
            }
        }

        String localCacheMsgInfo = String.valueOf(SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), messageTopKey(), ""));

        // The order matters here. Clearing mTopMessageID first would lose track of which IDs to
        // take back out of Constants.mTops.
        Constants.mTops.removeAll(mTopMessageID);
        mTopMessageID.clear();

        try {
            // When no config is stored, parsing fails here, the exception is caught and no pins
            // are set.
            JSONArray topListArray = new JSONArray(localCacheMsgInfo);
            if (topListArray != null && topListArray.length() > 0) {
                for (int i = 0; i < topListArray.length(); i++) {
                    JSONObject object = topListArray.optJSONObject(i);
                    if (object != null) {
                        String category = object.optString("ConfigCategory");
                        // ConfigContent is itself a JSON array held as a string, so it is parsed a
                        // second time.
                        if ("top_messages".equalsIgnoreCase(category)) {
                            String content = object.optString("ConfigContent");
                            if (!TextUtils.isEmpty(content)) {
                                JSONArray array = new JSONArray(content);
                                if (array != null && array.length() != 0) {
                                    for (int j = 0; j < array.length(); j++) {
                                        JSONObject jsonObject = array.optJSONObject(j);
                                        if (jsonObject != null) {
                                            String msgServiceID = jsonObject.optString("MsgServiceID");
                                            if (!TextUtils.isEmpty(msgServiceID)) {
                                                // An ID is pinned only if it is both listed in the
                                                // config and present in datas. For example, partner
                                                // IDs "5" and "7" with a config listing "7" and "9"
                                                // pin only "7".
                                                if (messagesData.contains(msgServiceID)) {
                                                    mTopMessageID.add(msgServiceID);
                                                    Constants.mTops.add(msgServiceID);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Parsing stops at the first JSONException, and any IDs pinned before it stay in
            // place.
            e.printStackTrace();
        }
    }

    public static void saveCurrentActivityTime(String currentActivityTime) {
        // Long.parseLong throws NumberFormatException for null or non-numeric text, and nothing
        // here catches it. A value such as "123", as produced by the PostTime parsing, is stored
        // as 123.
        SharedPreferenceUtil.putLong("last_conversation_activity_time", Long.parseLong(currentActivityTime));
    }

    public static Map<String, Object> getExtension() {
        // A new empty map is returned on every call, so the list request never carries extension
        // fields.
        return new HashMap<>();
    }
}
