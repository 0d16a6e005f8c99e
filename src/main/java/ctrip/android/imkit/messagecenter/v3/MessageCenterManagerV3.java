/*
 * Keeps the message center's main list in step between the server and a per-account local cache.
 * sendGetMainList fetches the list, stores the whole response and its LastMessage in shared
 * preferences, and turns it into a NotifyInfo whose non-service entries become ChatListModel rows.
 * The delete and clear methods then edit that cached response in place and write it back. Every
 * preference key is prefixed with the current account, set once at class load and again by
 * parseListParams, which also reloads the pinned typeIDs that isNotifyTop and notifyTopChanged
 * share. Server calls go through IMHttpClientManager and report back through IMResultCallBack.
 */
package ctrip.android.imkit.messagecenter.v3;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;

import ctrip.android.imkit.messagecenter.v3.API.ClearMessageAPI;
import ctrip.android.imkit.messagecenter.v3.API.ClearUnreadAPI;
import ctrip.android.imkit.messagecenter.v3.API.MessageMainListAPI;
import ctrip.android.imkit.messagecenter.v3.API.SetStatusAPI;
import ctrip.android.imkit.messagecenter.v3.model.MsgItem;
import ctrip.android.imkit.messagecenter.v3.model.NotifyInfo;
import ctrip.android.imkit.messagecenter.v3.model.ServiceMessage;
import ctrip.android.imkit.messagecenter.v3.model.TagMessage;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.ChatListModel;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.config.IMUrlConfig;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class MessageCenterManagerV3 {
    /**
     * Account id read when the class loads; the keys below are built from it, so until
     * parseListParams runs again they keep pointing at that account's entries even after the
     * logged-in account changes.
     */
    private static String currentUid = getCurrentUid();
    public static String MESSAGE_INFO_KEY_V3 = currentUid + "message_center_info_v3";
    public static String MESSAGE_TOP_KEY_V3 = currentUid + "message_center_top_v3";
    public static String MESSAGE_LATEST_KEY_V3 = currentUid + "message_latest_v3";
    /**
     * Pinned typeIDs as strings, read by isNotifyTop while rows are built and changed by
     * notifyTopChanged, which persists it under MESSAGE_TOP_KEY_V3.
     */
    public static List<String> mTopMessageIDV3 = new ArrayList<>();

    /**
     * Rebuilds the account-prefixed keys and reloads the pinned list from them; call it after the
     * account changes and before the cache or pin methods, or those methods read and write the
     * previous account's entries. An empty stored value leaves the pinned list empty.
     */
    public static void parseListParams() {
        currentUid = getCurrentUid();
        MESSAGE_INFO_KEY_V3 = currentUid + "message_center_info_v3";
        MESSAGE_TOP_KEY_V3 = currentUid + "message_center_top_v3";
        MESSAGE_LATEST_KEY_V3 = currentUid + "message_latest_v3";
        mTopMessageIDV3 = new ArrayList<>();
        String spTopJson = SharedPreferencesUtil.getCPString(MESSAGE_TOP_KEY_V3, "");
        if (!TextUtils.isEmpty(spTopJson)) {
            mTopMessageIDV3 = JSON.parseArray(spTopJson, String.class);
        }
    }

    private static String getCurrentUid() {
        IMLoginService imLoginService = IMSDK.getService(IMLoginService.class);
        return imLoginService.currentAccount();
    }


    /**
     * Reports to the callback up to twice: when fetchCache is true, once from a worker thread with
     * the cached list if a cache exists, and always once with the network result; the shown code
     * does not fix which arrives first.
     */
    public static void sendGetMainList(boolean fetchCache, final IMResultCallBack<NotifyInfo> callback) {
        if(fetchCache) {
            ThreadUtils.threadWork(new Runnable() {
                @Override
                public void run() {
                    NotifyInfo notifyInfo = parseNotifyInfo(getCacheResult());
                    if(callback != null && notifyInfo != null) {
                        callback.onResult(IMResultCallBack.ErrorCode.SUCCESS, notifyInfo, null);
                    }
                }
            });
        }
        // The network request is sent whether or not the cache was read, so the cache only gives
        // an early result.
        MessageMainListAPI.MainListRequest request = new MessageMainListAPI.MainListRequest(null);
        IMHttpClientManager.instance().sendRequest(request, MessageMainListAPI.MainListResponse.class, new IMResultCallBack<MessageMainListAPI.MainListResponse>() {
            @Override
            public void onResult(IMResultCallBack.ErrorCode errorCode, MessageMainListAPI.MainListResponse mainListResponse, Exception e) {
                handleResult(errorCode, mainListResponse, e);
            }

            public void handleResult(IMResultCallBack.ErrorCode errorCode, MessageMainListAPI.MainListResponse mainListResponse, Exception e) {
                // Only a successful response replaces the stored latest message and the cached
                // list; on failure the cache is kept and the callback gets whatever
                // parseNotifyInfo makes of the response, which is null when the response is null.
                if(errorCode == IMResultCallBack.ErrorCode.SUCCESS) {
                    saveLatestMsg(mainListResponse);
                    saveResult(mainListResponse);
                }
                NotifyInfo notifyInfo = parseNotifyInfo(mainListResponse);
                if(callback != null) {
                    callback.onResult(errorCode, notifyInfo, e);
                }
            }
        });
    }

    /**
     * Writes the whole response as JSON under the account's info key; a null response writes an
     * empty string, which getCacheResult treats as no cache. Errors are printed and swallowed.
     */
    private static void saveResult(MessageMainListAPI.MainListResponse mainListResponse) {
        try {
            String json = mainListResponse != null ? JSON.toJSONString(mainListResponse) : "";
            SharedPreferencesUtil.put(BaseContextUtil.getApplicationContext(), MESSAGE_INFO_KEY_V3, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing or an empty string is stored; otherwise each call parses a new
     * object, so callers that edit it must pass it back to saveResult for the change to last.
     */
    private static MessageMainListAPI.MainListResponse getCacheResult() {
        String cacheResult = String.valueOf(SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), MESSAGE_INFO_KEY_V3, ""));
        if(TextUtils.isEmpty(cacheResult)) {
            return null;
        }
        return JSON.parseObject(cacheResult, MessageMainListAPI.MainListResponse.class);
    }

    /**
     * Marks on the server as previewed every non-null item whose status is not already PREVIEWED;
     * a missing or unknown status parses as NEW and is included. Nothing is sent when no item
     * qualifies, and the server's answer is ignored.
     */
    public static void setMessagePreview(List<MsgItem> msgItems, long typeID) {
        if(Utils.emptyList(msgItems)) {
            return;
        }
        List<MsgItem> needSetPreviewList = new ArrayList<>();
        for(MsgItem item : msgItems) {
            if(item != null) {
               MsgStatus msgStatus = MsgStatus.parseStatus(item.Status);
                if(msgStatus != MsgStatus.PREVIEWED) {
                    needSetPreviewList.add(item);
                }
            }
        }
        if(Utils.emptyList(needSetPreviewList)) {
            return;
        }
        SetStatusAPI.SetStatusRequest request = new SetStatusAPI.SetStatusRequest(typeID, needSetPreviewList);
        IMHttpClientManager.instance().sendRequest(request, SetStatusAPI.SetStatusResponse.class, new IMResultCallBack<SetStatusAPI.SetStatusResponse>() {
            @Override
            public void onResult(IMResultCallBack.ErrorCode errorCode, SetStatusAPI.SetStatusResponse setStatusResponse, Exception e) {
                handleResult(errorCode, setStatusResponse, e);
            }

            public void handleResult(IMResultCallBack.ErrorCode errorCode, SetStatusAPI.SetStatusResponse setStatusResponse, Exception e) {
            }
        });
    }

    /**
     * Asks the server to clear one item under the service's typeID; serviceMessage must be
     * non-null since its typeID is read at once. The callback gets only the error code and
     * exception, never a payload.
     */
    public static void removePreviewedMsg(ServiceMessage serviceMessage, MsgItem msgItem, final IMResultCallBack callback) {
        ClearMessageAPI.ClearMsgRequest request = new ClearMessageAPI.ClearMsgRequest(serviceMessage.typeID, Arrays.asList(msgItem));
        IMHttpClientManager.instance().sendRequest(request, ClearMessageAPI.ClearMsgResponse.class, new IMResultCallBack<ClearMessageAPI.ClearMsgResponse>() {
            @Override public void onResult(IMResultCallBack.ErrorCode errorCode, ClearMessageAPI.ClearMsgResponse s, Exception e) {
                handleResult(errorCode, s, e);
            }

            public void handleResult(IMResultCallBack.ErrorCode errorCode, ClearMessageAPI.ClearMsgResponse s, Exception e) {
                if(callback != null) {
                    callback.onResult(errorCode, null, e);
                }
            }
        });
    }

    /**
     * Chooses between two clears by notifyUnread. Above zero, the message center's unread is
     * cleared using the last stored LastMessage (null if none was saved), and the callback later
     * gets "message_center". At zero or below, the callback gets SUCCESS with "chat" at once,
     * before the chat clear request is even sent, and that request's outcome is not reported.
     */
    public static void clearAllUnread(int typeID, int notifyUnread, final IMResultCallBack<String> callback) {
        IMResultCallBack innerCallBack = new IMResultCallBack<String>() {
            @Override public void onResult(IMResultCallBack.ErrorCode errorCode, String s, Exception e) {
                handleResult(errorCode, s, e);
            }

            public void handleResult(IMResultCallBack.ErrorCode errorCode, String s, Exception e) {
                if(callback != null) {
                    callback.onResult(errorCode, s, e);
                }
            }
        };
        if(notifyUnread > 0) {
            clearAllNotifyUnread(getLatestMsg(), innerCallBack);
        } else {
            if(callback != null) {
                callback.onResult(IMResultCallBack.ErrorCode.SUCCESS, "chat", null);
            }
            clearAllChatUnread(null);
        }
    }

    /**
     * Posts only the TypeID to the delete endpoint with a timeout of 15000. Success needs both a
     * SUCCESS code and a non-null body; any other outcome reaches the callback as FAILED with the
     * exception. On success the callback runs before the entry is dropped from the cache.
     */
    public static void deleteMessageCenterInfoV3(final int typeId, String batchCode, final IMResultCallBack callback) {
        String url = IMUrlConfig.deleteMessageCenterInfoV3();
        HashMap<String, Object> params = new HashMap<>();
        params.put("TypeID", typeId);
        IMHttpClientManager.instance().asyncPostRequest(url, params, new IMResultCallBack<JSONObject>() {
            @Override
            public void onResult(IMResultCallBack.ErrorCode errorCode, JSONObject result, Exception exception) {
                handleResult(errorCode, result, exception);
            }

            public void handleResult(IMResultCallBack.ErrorCode errorCode, JSONObject result, Exception exception) {
                if (errorCode == IMResultCallBack.ErrorCode.SUCCESS && result != null) {
                    if(callback != null) {
                        callback.onResult(IMResultCallBack.ErrorCode.SUCCESS, null, null);
                    }
                    deleteLocalService(typeId);
                } else {
                    if(callback != null) {
                        callback.onResult(IMResultCallBack.ErrorCode.FAILED, null, exception);
                    }
                }
            }
        }, 15000);
    }

    /**
     * Clears chat unread counts on the server and reports "chat" with the request's own error
     * code; when passed null, the result is dropped.
     */
    private static void clearAllChatUnread(final IMResultCallBack<String> callback) {
        ClearMessageAPI.ClearChatRequest request = new ClearMessageAPI.ClearChatRequest();
        IMHttpClientManager.instance().sendRequest(request, ClearMessageAPI.ClearChatResponse.class, new IMResultCallBack<ClearMessageAPI.ClearChatResponse>() {
            @Override
            public void onResult(IMResultCallBack.ErrorCode errorCode, ClearMessageAPI.ClearChatResponse clearChatResponse, Exception e) {
                handleResult(errorCode, clearChatResponse, e);
            }

            public void handleResult(IMResultCallBack.ErrorCode errorCode, ClearMessageAPI.ClearChatResponse clearChatResponse, Exception e) {
                if(callback != null) {
                    callback.onResult(errorCode, "chat", e);
                }
            }
        });
    }

    /**
     * Clears the message center's unread counts on the server, sending the given latest message.
     * The callback runs first; the local follow-up happens only on success.
     */
    private static void clearAllNotifyUnread(TagMessage tagMessage, final IMResultCallBack<String> callback) {
        ClearUnreadAPI.ClearUnreadRequest request = new ClearUnreadAPI.ClearUnreadRequest(tagMessage);
        IMHttpClientManager.instance().sendRequest(request, ClearUnreadAPI.ClearUnreadResponse.class, new IMResultCallBack<ClearUnreadAPI.ClearUnreadResponse>() {
            @Override
            public void onResult(IMResultCallBack.ErrorCode errorCode, ClearUnreadAPI.ClearUnreadResponse clearUnreadResponse, Exception e) {
                handleResult(errorCode, clearUnreadResponse, e);
            }

            public void handleResult(IMResultCallBack.ErrorCode errorCode, ClearUnreadAPI.ClearUnreadResponse clearUnreadResponse, Exception e) {
                if(callback != null) {
                    callback.onResult(errorCode, "message_center", e);
                }
                /**清空所有消息中心的消息*/
                if(errorCode == IMResultCallBack.ErrorCode.SUCCESS) {
                    // Follow-up runs in this order: cached service items are emptied, listeners
                    // are told via broadcast, and chat unread is cleared on the server without
                    // reporting back.
                    MessageCenterManagerV3.deleteALLServiceMsg();
                    MessageCenterManagerV3.postUpdateNotification();
                    MessageCenterManagerV3.clearAllChatUnread(null);
                }
            }
        });
    }

    /**
     * Returns null for a null response; otherwise the service section is passed through as is and
     * the non-service list is turned into rows, which also refreshes the service section's
     * other-unread counts.
     */
    private static NotifyInfo parseNotifyInfo(MessageMainListAPI.MainListResponse response) {
        NotifyInfo notifyInfo = null;
        if(response == null) {
            return notifyInfo;
        }
        notifyInfo = new NotifyInfo();
        notifyInfo.serviceMessage = response.ServiceMessages;
        notifyInfo.nonServiceList = parseNotifyList(notifyInfo.serviceMessage, response.NonServiceMessages);
        return notifyInfo;
    }

    /**
     * Builds one "message_center" row per non-null entry, using the first element of its Items as
     * the latest message. The service section's two counters are reset and then summed: an entry
     * whose UnreadCountNotificationTypeID is false shows a dot and adds to otherUnreadDotCount,
     * otherwise it adds to otherUnreadNumCount. Example: entries with 3 unread (flag true) and 2
     * unread (flag false) give num 3 and dot 2. An empty or null list returns null before the
     * reset, leaving the counts as parsed.
     */
    private static List<ChatListModel> parseNotifyList(ServiceMessage serviceMessage, List<ServiceMessage> nonServiceList) {
        if(Utils.emptyList(nonServiceList)) {
            return null;
        }
        List<ChatListModel> modelInfoList = new ArrayList<>();
        if(serviceMessage != null) {
            serviceMessage.otherUnreadNumCount = 0;
            serviceMessage.otherUnreadDotCount = 0;
        }
        for(int i = 0; i < nonServiceList.size(); i++) {
            ServiceMessage item = nonServiceList.get(i);
            if(item != null) {
                ChatListModel modelInfo = new ChatListModel();
                modelInfo.setType("message_center");
                String typeId = String.valueOf(item.typeID);
                modelInfo.setPartnerId(typeId);
                modelInfo.setServiceTitle(item.Title);
                modelInfo.setTitle(item.Title);
                modelInfo.setUnReadCount(item.UnreadCount);
                modelInfo.setShowUnreadDot(!item.UnreadCountNotificationTypeID);
                if(serviceMessage != null) {
                    if(modelInfo.isShowUnreadDot()) {
                        serviceMessage.otherUnreadDotCount += item.UnreadCount;
                    } else {
                        serviceMessage.otherUnreadNumCount += item.UnreadCount;
                    }
                }
                modelInfo.setAvatarUrl(item.Icon);
                // Pinned state matches the typeID as a string against mTopMessageIDV3, so
                // parseListParams must have loaded the list first.
                modelInfo.setTop(isNotifyTop(typeId));
                if(!Utils.emptyList(item.Items)) {
                    MsgItem lastMsgItem = item.Items.get(0);
                    if(lastMsgItem != null) {
                        modelInfo.setBatchCode(lastMsgItem.BatchCode);
                        modelInfo.setBizType(lastMsgItem.MsgType);
                        modelInfo.setLinkUrl(lastMsgItem.RedirectUrl);
                        modelInfo.setMsgID(lastMsgItem.MsgID);
                        modelInfo.setMessage(lastMsgItem.Content);

                        // A null PostTime becomes the text "null", which has no "(" and so is
                        // stored unchanged as both post time and activity time.
                        String postTimeObj = String.valueOf(lastMsgItem.PostTime);
                        modelInfo.setPostTime(postTimeObj);
                        // keep only the text between "(" and the offset's "+" or "-" as the activity time
                        if(!TextUtils.isEmpty(postTimeObj) && postTimeObj.contains("(") && (postTimeObj.contains("-") || postTimeObj.contains("+"))) {
                            // Example: "/Date(1600000000000-0800)/" or "/Date(1600000000000+0800)/"
                            // gives "1600000000000". Values without "(" and a sign are stored unchanged.
                            int indexUnix = postTimeObj.indexOf("(") + 1;
                            int indexPlus = postTimeObj.contains("+") ? postTimeObj.indexOf("+") : postTimeObj.indexOf("-");
                            postTimeObj = postTimeObj.substring(indexUnix, indexPlus);
                        }
                        modelInfo.setLastActivityTime(postTimeObj);

                        // Falls back to the latest item's service title only when the entry has no
                        // title of its own.
                        if(TextUtils.isEmpty(modelInfo.getTitle())) {
                            modelInfo.setTitle(lastMsgItem.MsgServiceTitle);
                        }
                    }
                }
                modelInfo.setTrace_code("");
                modelInfoList.add(modelInfo);
            }
        }
        return modelInfoList;
    }

    /**
     * Removes the first cached non-service entry with this typeID and rewrites the cache; with no
     * cache, no entries or no match, nothing is written.
     */
    public static void deleteLocalService(long typeId) {
        MessageMainListAPI.MainListResponse cacheResult = getCacheResult();
        if(cacheResult == null || Utils.emptyList(cacheResult.NonServiceMessages)) {
            return;
        }
        boolean needResave = false;
        ServiceMessage deletedMsg = null;
        for(ServiceMessage item : cacheResult.NonServiceMessages) {
            if(item == null) {
                continue;
            }
            if(item.typeID == typeId) {
                deletedMsg = item;
                needResave = true;
                break;
            }
        }
        if(deletedMsg != null) {
            cacheResult.NonServiceMessages.remove(deletedMsg);
        }
        if(needResave) {
            saveResult(cacheResult);
        }
    }

    /**
     * False for an empty id or a null list.
     */
    private static boolean isNotifyTop(String typeId) {
        return !TextUtils.isEmpty(typeId) && mTopMessageIDV3 != null
                && mTopMessageIDV3.contains(typeId);
    }

    /**
     * Adds the id once or removes it, then always rewrites the stored list, even if nothing
     * changed; an empty id is ignored.
     */
    public static void notifyTopChanged(String parseObjectId, boolean top) {
        if(TextUtils.isEmpty(parseObjectId)) {
            return;
        }
        if(top) {
            if(mTopMessageIDV3 == null) {
                mTopMessageIDV3 = new ArrayList<>();
            }
            if(!mTopMessageIDV3.contains(parseObjectId)) {
                mTopMessageIDV3.add(parseObjectId);
            }
        } else {
            if(!Utils.emptyList(mTopMessageIDV3) && mTopMessageIDV3.contains(parseObjectId)) {
                mTopMessageIDV3.remove(parseObjectId);
            }
        }
        saveTopNotify();
    }

    /**
     * An empty or null list is stored as an empty string, which parseListParams reads back as no
     * pins.
     */
    private static void saveTopNotify() {
        String topListJson = "";
        if(!Utils.emptyList(mTopMessageIDV3)) {
            topListJson = JSON.toJSONString(mTopMessageIDV3);
        }
        SharedPreferencesUtil.putCPString(MESSAGE_TOP_KEY_V3, topListJson);
    }

    /**
     * Empties the cached service items and zeroes their unread count; the cache is rewritten only
     * if there were items to clear.
     */
    public static void deleteALLServiceMsg() {
        MessageMainListAPI.MainListResponse cacheResult = getCacheResult();
        if(cacheResult != null && cacheResult.ServiceMessages != null &&
                !Utils.emptyList(cacheResult.ServiceMessages.Items)) {
            cacheResult.ServiceMessages.UnreadCount = 0;
            cacheResult.ServiceMessages.Items = new ArrayList<>();
            saveResult(cacheResult);
        }
    }

    /**
     * Broadcasts the update first, before any check, so listeners are notified even for an empty
     * id or a miss. Then removes the first cached service item with this MsgID and lowers
     * UnreadCount by one, never below zero: 2 becomes 1, 0 stays 0.
     */
    public static void deleteLocalMsg(String msgId) {
        postUpdateNotification();
        if(TextUtils.isEmpty(msgId)) {
            return;
        }
        MessageMainListAPI.MainListResponse cacheResult = getCacheResult();
        if(cacheResult != null && cacheResult.ServiceMessages != null &&
                !Utils.emptyList(cacheResult.ServiceMessages.Items)) {
            boolean needResave = false;
            MsgItem deletedMsg = null;
            for(MsgItem item : cacheResult.ServiceMessages.Items) {
                if(item == null) {
                    continue;
                }
                if(TextUtils.equals(item.MsgID, msgId)) {
                    deletedMsg = item;
                    needResave = true;
                    break;
                }
            }
            if(deletedMsg != null) {
                cacheResult.ServiceMessages.Items.remove(deletedMsg);
                if(cacheResult.ServiceMessages.UnreadCount > 0) {
                    cacheResult.ServiceMessages.UnreadCount --;
                }
            }
            if(needResave) {
                saveResult(cacheResult);
            }
        }
    }

    /**
     * A response without LastMessage writes an empty string, wiping the earlier value so
     * getLatestMsg then returns null.
     */
    public static void saveLatestMsg(MessageMainListAPI.MainListResponse mainListResponse) {
        String json = "";
        if(mainListResponse != null && mainListResponse.LastMessage != null) {
            json = JSON.toJSONString(mainListResponse.LastMessage);
        }
        SharedPreferencesUtil.putCPString(MESSAGE_LATEST_KEY_V3, json);
    }

    /**
     * Returns null when nothing is stored or the stored JSON fails to parse; the parse error is
     * printed.
     */
    public static TagMessage getLatestMsg() {
        TagMessage msgItem = null;
        String json = SharedPreferencesUtil.getCPString(MESSAGE_LATEST_KEY_V3, "");
        if(!TextUtils.isEmpty(json)) {
            try {
                msgItem = JSON.parseObject(json, TagMessage.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return msgItem;
    }

    /**
     * Sends the update action through LocalBroadcastManager, so only receivers registered in this
     * app's process see it; the intent carries no extras.
     */
    private static void postUpdateNotification() {
        Intent messageCenterIntent = new Intent("com.ctrip.messagebox.update");
        LocalBroadcastManager.getInstance(BaseContextUtil.getApplicationContext()).sendBroadcast(messageCenterIntent);
    }
}
