/*
 * Wraps the chat backend's REST endpoints in static methods that each build a JSON body, post it
 * asynchronously through CtripHttpClient and handle the reply in an anonymous CtripHTTPCallback.
 * Most replies are judged by ResponseStatus.Ack; the parsed data is written into the local stores
 * (group info, group members, conversations, user info, threads, message audio paths) and then
 * reported to the caller's CTChatResultCallBack. Image and voice uploads go through
 * CtripFileUploader, and audio preloading goes through CtripFileDownload. The static
 * lastAdviceMsgId is shared by all read-receipt calls. Most calls record their timing and outcome
 * with CTChatLogWriteUtil.logApiPerformance or CtripActionLogUtil.logMonitor.
 */
package ctrip.android.imlib.network.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import ctrip.android.imlib.CTChatClient;
import ctrip.android.imlib.callback.CTChatAudioPlayCallback;
import ctrip.android.imlib.callback.CTChatResultCallBack;
import ctrip.android.imlib.callback.CtripHTTPCallback;
import ctrip.android.imlib.chatenum.ConversationType;
import ctrip.android.imlib.exception.CTChatMessageException;
import ctrip.android.imlib.sdk.db.entity.GroupInfo;
import ctrip.android.imlib.framework.chatdb.store.CTChatConversationDbStore;
import ctrip.android.imlib.framework.chatdb.store.CTChatGroupInfoDbStore;
import ctrip.android.imlib.framework.chatdb.store.CTChatGroupMemberDbStore;
import ctrip.android.imlib.framework.chatdb.store.CTChatMessageDbStore;
import ctrip.android.imlib.framework.chatdb.store.CTChatThreadDbStore;
import ctrip.android.imlib.framework.chatdb.store.CTChatUserInfoDbStore;
import ctrip.android.imlib.manager.CtripFileDownload;
import ctrip.android.imlib.manager.CtripFileUploader;
import ctrip.android.imlib.manager.GroupManager;
import ctrip.android.imlib.model.CTChatAudioMessage;
import com.ctrip.im.model.CTChatGroupMember;
import ctrip.android.imlib.model.CTChatThreadInfo;
import ctrip.android.imlib.model.CTChatUserInfo;
import ctrip.android.imlib.model.CTConversationInfo;
import ctrip.android.imlib.network.CtripHttpClient;
import ctrip.android.imlib.service.CTChatMessage;
import ctrip.android.imlib.utils.CTChatLogWriteUtil;
import ctrip.android.imlib.utils.CommonUtil;
import ctrip.android.imlib.utils.CtripActionLogUtil;
import ctrip.android.imlib.utils.LogUtils;
import ctrip.android.imlib.utils.StringUtils;
import ctrip.foundation.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members. Every method except judgeAndCacheIMUser and saveIMUserToSP returns
 * before its network or file work finishes, so results arrive later through the callback passed
 * in, or only through logs when no callback is taken.
 */
public class CTChatRequestAPI {

    /**
     * Id of the last message whose read receipt the server acknowledged with Success. It is one
     * value for all conversations, so it suppresses only a repeat receipt for the same latest
     * message; receipts for any other message id are still sent.
     */
    private static String lastAdviceMsgId = null;

    private static boolean REQUEST_GROUPINFO_DOING = false;

    /**
     * Upload channel placed on every image option built by uploadImageFileList.
     */
    private static final String CHANNEL_IMAGE = "im";

    /**
     * Upload channel placed on every voice option built by uploadVoiceFileList.
     */
    private static final String CHANNEL_MEDIA = "imedia";

    /**
     * Compared with ResponseStatus.Ack. Some handlers ignore case, but updateGroupMemberNick,
     * muteConversation, deleteMessage and getChatList use equals, so only the exact text "Success"
     * passes there.
     */
    private static final String SUCCESS = "Success";

    /**
     * Posts an image to fileUrl together with fixed thumbnail parameters (100 by 100, MaxBytes
     * 100) and the common request head. The reply is handed unparsed to the caller's callback.
     */
    public static void requestImageInfo(String fileUrl, String base64Str, final CtripHTTPCallback callback) {
        HashMap<String, Object> fastData = new HashMap<String, Object>();
        fastData.put("ThumbWidth", 100);
        fastData.put("ThumbHeight", 100);
        fastData.put("MaxBytes", 100);
        fastData.put("head", CtripHttpClient.buildRequestHead(null));
        //直接拼接 FileBytes json 片段
        String emptyString = CtripHttpClient.mapToJsonObject(fastData).toString();
        // The serialized map's closing brace is cut off, the FileBytes field is appended and the
        // brace is restored, so the body is built as text rather than through the map. This relies
        // on the serialized object ending in "}". base64Str is inserted verbatim, so the caller
        // must pass a complete JSON value; for a map serializing to {"a":1} the body becomes
        // {"a":1,"FileBytes":<base64Str>}.
        String postStr = emptyString.substring(0, emptyString.length() - 1)
                + ",\"FileBytes\":"
                + base64Str +
                "}";
        CtripHttpClient.asyncPostJson(fileUrl, postStr, callback);
    }

    /**
     * Builds one ImageUploadOption per path, keeping the list order, and hands the whole batch to
     * a fresh CtripFileUploader aimed at the new image upload URL. The outcome reaches callBack
     * through the uploader; an empty path list is passed on as an empty option list.
     */
    public static void uploadImageFileList(List<String> filePathList, final CtripFileUploader.UploadFileListCallBack callBack) {
        CtripFileUploader fileUpLoader = new CtripFileUploader();
        ArrayList<CtripFileUploader.ImageUploadOption> optionList = new ArrayList<>();
        for (String filePath : filePathList) {
            CtripFileUploader.ImageUploadOption option = new CtripFileUploader.ImageUploadOption();
            option.channel = CHANNEL_IMAGE;
            // 200 * 1024 = 204800 is passed as the uploader's maxSize; the uploader decides how to
            // enforce it.
            option.maxSize = 200 * 1024;
            option.isPublic = true;
            option.needExif = false;
            option.filePath = filePath;
            optionList.add(option);
        }
        CtripFileUploader.ExtraConfig extraConfig = new CtripFileUploader.ExtraConfig();
        // Concurrent upload is turned off for the batch; the same setting is used for voice
        // uploads.
        extraConfig.isConcurrent = false;
        fileUpLoader.setUrl(ChatRestConfig.getNewImageUploadUrl());
        fileUpLoader.uploadImageFileList(optionList, extraConfig, callBack);
    }

    /**
     * Same flow as uploadImageFileList, but with FileUploadOption on the media channel, an audio
     * media type, the voice upload URL and uploadAudioFileList. No size limit or EXIF flag is set.
     */
    public static void uploadVoiceFileList(List<String> filePathList, final CtripFileUploader.UploadFileListCallBack callBack) {
        CtripFileUploader fileUpLoader = new CtripFileUploader();
        ArrayList<CtripFileUploader.FileUploadOption> optionList = new ArrayList<>();
        for (String filePath : filePathList) {
            CtripFileUploader.FileUploadOption option = new CtripFileUploader.FileUploadOption();
            option.channel = CHANNEL_MEDIA;
            option.isPublic = true;
            option.filePath = filePath;
            // FileUploadOption.mediaType takes an okhttp3.MediaType, so the client's audio
            // multipart type is converted by parsing its string form.
            option.mediaType = okhttp3.MediaType.parse(CtripHttpClient.MULTIPART_DATA_AUDIO.toString());
            optionList.add(option);
        }
        CtripFileUploader.ExtraConfig extraConfig = new CtripFileUploader.ExtraConfig();
        extraConfig.isConcurrent = false;
        fileUpLoader.setUrl(ChatRestConfig.getVoiceUploadUrl());
        fileUpLoader.uploadAudioFileList(optionList, extraConfig, callBack);
    }

    /**
     * 更新消息回执状态
     *
     * @param conversationType
     * @param cid
     * @param back
     * @param callback
     */
    public static void updateMessageReceiptStatus(final ConversationType conversationType, final String cid, final boolean back, final CTChatResultCallBack callback) {
        // Only the id of the conversation's newest stored message is sent. The server is told the
        // conversation is read up to that message.
        CTChatMessage lastMessage = CTChatMessageDbStore.instance().latestMessageForConversation(cid);
        final String msgId = lastMessage != null ? lastMessage.getMessageId() : null;
        // The request is skipped, and no callback is made, when there is no latest message, its id
        // is empty, or it equals lastAdviceMsgId ignoring case. For example, after m1 was
        // acknowledged, a second call while m1 is still the latest message does nothing.
        if (!TextUtils.isEmpty(msgId) && !msgId.equalsIgnoreCase(lastAdviceMsgId)) {
            String adviceOfReadUrl = ChatRestConfig.getAdviceOfReadUrl();
            HashMap<String, Object> request = new HashMap<>();
            request.put("head", CtripHttpClient.buildRequestHead(null));
            request.put("partnerJid", cid);
            request.put("msgId", msgId);
            // Only chat and group_chat set the type field; for any other conversation type the
            // request is sent without it.
            if (conversationType == ConversationType.chat) {
                request.put("type", "chat");
            } else if (conversationType == ConversationType.group_chat) {
                request.put("type", "groupchat");
            }
            JSONObject jsonObject = CtripHttpClient.mapToJsonObject(request);
            // One monitoring map per attempt, filled by whichever of onFailure or onResponse runs.
            // Both log it under the same event name.
            final Map logMetrics = new HashMap<>();
            logMetrics.put("request", jsonObject.toString());
            final long startTime = System.currentTimeMillis();
            CtripHttpClient.asyncPostJson(adviceOfReadUrl, jsonObject.toString(), new CtripHTTPCallback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    CTChatLogWriteUtil.logApiPerformance("putAdviceOfReadByMsgId", startTime, 0);
                    logMetrics.put("resultState", "Fail"); // 返回结果
                    // Records whether this attempt was still allowed a retry, i.e. the back flag.
                    logMetrics.put("needRetry", back + ""); // 是否是重试请求
                    CtripActionLogUtil.logMonitor("o_message_read_response", 0, logMetrics);

                    // With back true a failed request is retried once with back false, so each
                    // call sends at most two requests. The retry re-reads the latest message, so
                    // if a newer message arrived in between, the receipt goes out for that one. A
                    // second failure reports FAILED with the IO message.
                    if (back) {
                        //再来一次
                        updateMessageReceiptStatus(conversationType, cid, false, callback);
                    } else {
                        if (callback != null) {
                            callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, new CTChatMessageException("updateMessageReceiptStatus onFailure:" + e.getMessage()));
                        }
                    }
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    CTChatLogWriteUtil.logApiPerformance("putAdviceOfReadByMsgId", startTime, 1);
                    // The body is decoded as UTF-8 outside the try, so a read error escapes
                    // onResponse as an IOException.
                    String content = new String(response.body().bytes(), "utf-8");
                    String ack = "";
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        // Only an Ack of Success (any case) updates lastAdviceMsgId and reports
                        // SUCCESS. Any other Ack, or a parse error, produces no callback at all,
                        // only the monitor log in the finally block. The SUCCESS callback carries
                        // a non-null exception object, so callers must judge by the error code.
                        ack = jsonObject.optJSONObject("ResponseStatus").getString("Ack");
                        if (SUCCESS.equalsIgnoreCase(ack)) {
                            // Remembering the id is what makes later calls with the same latest
                            // message skip the network.
                            lastAdviceMsgId = msgId;
                            if (callback != null) {
                                callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, null, new CTChatMessageException("updateMessageReceiptStatus SUCCESS:"));
                            }
                        }
                    } catch (Exception e) {

                    } finally {

                        // Runs for every response. ack stays an empty string when parsing failed
                        // before it was assigned, and the raw content is always logged.
                        logMetrics.put("resultState", ack);
                        logMetrics.put("response", content);
                        CtripActionLogUtil.logMonitor("o_message_read_response", 0, logMetrics);

                    }

                }
            });
        }
    }

    /**
     * 获取群信息 + 自己的群信息
     */
    public static void getGroupSettingInfo(String cid, int size, final CTChatResultCallBack callback) {
        // An empty cid is reported synchronously as EXCEPTION, before any request is built.
        if (TextUtils.isEmpty(cid)) {
            if (callback != null) {
                callback.onResult(CTChatResultCallBack.ErrorCode.EXCEPTION, null, null);
            }
            return;
        }

        // Asks for the group's settings, the current user's own settings in it and up to size
        // members, all in one groupchat request.
        String serviceUrl = ChatRestConfig.getGroupSettingInfoURL();
        String postBody = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("head", CtripHttpClient.buildRequestHead(null));
            jsonObject.put("partnerId", cid);
            jsonObject.put("chatType", "groupchat");
            jsonObject.put("size", size);
            postBody = jsonObject.toString();
        } catch (Exception e) {
            if (callback != null) {
                callback.onResult(CTChatResultCallBack.ErrorCode.EXCEPTION, null, null);
            }
            return;
        }
        CtripHttpClient.asyncPostJson(serviceUrl, postBody, new CtripHTTPCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // This method passes 0 as the start time to logApiPerformance in every branch.
                CTChatLogWriteUtil.logApiPerformance("getGroupSettingInfo", 0, 0);
                if (callback != null) {
                    callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String content = null;
                try {
                    content = new String(response.body().bytes(), "utf-8");
                    JSONObject jsonObject = new JSONObject(content);
                    // optJSONObject returns null when ResponseStatus is absent; the chained
                    // getString then throws, the catch below takes it, and the caller gets FAILED.
                    String ack = jsonObject.optJSONObject("ResponseStatus").getString("Ack");
                    if (SUCCESS.equalsIgnoreCase(ack)) {
                        CTChatLogWriteUtil.logApiPerformance("getGroupSettingInfo", 0, 1);
                        // groupInfo describes the group, partnerSetting holds the current user's
                        // own settings in it, and groupMembers lists the members. The code below
                        // requires groupInfo and partnerSetting to be present; a missing one
                        // throws into the catch and reports FAILED.
                        JSONObject groupInfoObject = jsonObject.optJSONObject("groupInfo");
                        JSONObject itemInfoObject = jsonObject.optJSONObject("partnerSetting");
                        JSONArray membersArray = jsonObject.optJSONArray("groupMembers");

                        // The stored row is reused when present, so fields this method does not
                        // set keep their stored values in the object written back.
                        GroupInfo group = CTChatGroupInfoDbStore.instance().getGroupInfoByGroupId(cid);
                        if (group == null) {
                            group = new GroupInfo();
                        }
                        group.setConversationID(cid);
                        group.setGroupName(groupInfoObject.optString("name"));
                        // An absent or empty gtype is stored as group type "0".
                        if (!TextUtils.isEmpty(groupInfoObject.optString("gtype"))) {
                            group.setGroupType(groupInfoObject.getString("gtype"));
                        } else {
                            group.setGroupType("0");
                        }

                        group.setMemberCount(groupInfoObject.optInt("memberNum"));
                        group.setGroupAvatar(groupInfoObject.optString("avatar"));
                        group.setSummary(groupInfoObject.optString("summary"));
                        group.setBulletin(groupInfoObject.optString("bulletinText"));
                        group.setBulletinTitle(groupInfoObject.optString("bulletinTitle"));
                        // extPropertys must be present. When buType is non-empty it is copied into
                        // extPropertys under the lowercase key butype before the whole object is
                        // stored as the extend string, e.g. buType "x" with extPropertys {} gives
                        // {"butype":"x"}.
                        JSONObject extPropertys = groupInfoObject.optJSONObject("extPropertys");
                        String buType = groupInfoObject.optString("buType");
                        if (!TextUtils.isEmpty(buType)) {
                            extPropertys.put("butype", buType);
                        }
                        group.setExtend(extPropertys.toString());
                        // isPush is stored as 1 or 0; when the field is missing it counts as
                        // false, which gives 0.
                        group.setIsPush(groupInfoObject.optBoolean("isPush", false) ? 1 : 0);
                        CTChatGroupInfoDbStore.instance().insertGroupInfoWithEntity(group);

                        // The current user's member row is keyed by the lowercased user id and is
                        // created if missing, so partnerSetting always has a row to land in.
                        CTChatGroupMember cctripGroupMember = CTChatGroupMemberDbStore.instance().getGrogupMember(cid, CommonUtil.getUserId().toLowerCase());
                        if (cctripGroupMember == null) {
                            cctripGroupMember = new CTChatGroupMember();
                            cctripGroupMember.setGroupId(cid);
                            cctripGroupMember.setUserId(CommonUtil.getUserId().toLowerCase());

                        }
                        //单独更新 itemInfo
                        cctripGroupMember.setNick(itemInfoObject.optString("nickName"));
                        // The user's isBlock setting from partnerSetting is stored as this member
                        // row's msgBlock, defaulting to 0 when absent.
                        cctripGroupMember.setMsgBlock(itemInfoObject.optInt("isBlock"));
                        CTChatGroupMemberDbStore.instance().insertGroupMember(cctripGroupMember);

                        List<CTChatGroupMember> groupMemberItems = new ArrayList<>();
                        // Each listed member is upserted under its userJid exactly as returned,
                        // without lowercasing, marked with kick state 1 and collected for the
                        // callback. An empty array stores nothing and returns an empty list.
                        for (int j = 0; j < membersArray.length(); j++) {
                            JSONObject memberObject = membersArray.getJSONObject(j);
                            String userJid = memberObject.optString("userJid");
                            CTChatGroupMember existItem = CTChatGroupMemberDbStore.instance().getGrogupMember(cid, userJid);
                            if (existItem == null) {
                                existItem = new CTChatGroupMember();
                            }
                            existItem.setUserId(userJid);
                            existItem.setGroupId(cid);
                            existItem.setPortraitUrl(memberObject.optString("avatar"));
                            existItem.setUserRole(memberObject.optInt("role"));
                            existItem.setUserJoinTime(memberObject.optString("createAt"));
                            existItem.setNick(memberObject.optString("nickName"));
                            existItem.setUserWeight(memberObject.optInt("sortNo"));
                            existItem.setKickState(1);
                            //保存进数据库
                            CTChatGroupMemberDbStore.instance().insertGroupMember(existItem);
                            groupMemberItems.add(existItem);
                        }

                        // The success payload is a map with "groupInfo" holding the GroupInfo and
                        // "membersArray" holding the List of CTChatGroupMember, both already
                        // saved.
                        Map<String, Object> dataMap = new HashMap<String, Object>();
                        dataMap.put("groupInfo", group);
                        dataMap.put("membersArray", groupMemberItems);
                        if (callback != null) {
                            callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, dataMap, null);
                        }
                    } else {
                        if (callback != null) {
                            callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                        }
                        CTChatLogWriteUtil.logApiPerformance("getGroupSettingInfo", 0, 0);
                    }
                    // Reached after both a Success and a non-Success Ack, but not after an
                    // exception.
                    CTChatLogWriteUtil.logSynchronizetime(0, "getGroupSettingInfo");
                } catch (Exception e) {
                    LogUtils.e("getGroupSettingInfo error; message = " + e.getMessage());
                    if (callback != null) {
                        callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                    }
                }
            }
        });
    }

    /**
     * 获取群成员列表
     *
     * @param groupJid
     * @param index
     * @param size
     * @param callback
     */
    public static void getGroupMembersSOA(final String groupJid, final int index, final int size, final CTChatResultCallBack callback) {
        // Pages are 1-based. An empty groupJid, an index below 1 or a negative size returns
        // silently without calling the callback; size 0 is still sent.
        if (TextUtils.isEmpty(groupJid) || index < 1 || size < 0) {
            return;
        }
        final long startTime = System.currentTimeMillis();
        String serviceUrl = ChatRestConfig.getGroupMembersUrl();
        String postBody = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("head", CtripHttpClient.buildRequestHead(null));
            jsonObject.put("groupJid", groupJid);
            JSONObject pageObject = new JSONObject();
            pageObject.put("pageIndex", index);
            pageObject.put("pageSize", size);
            jsonObject.put("paging", pageObject);
            postBody = jsonObject.toString();
        } catch (Exception e) {

        }
        CtripHttpClient.asyncPostJson(serviceUrl, postBody, new CtripHTTPCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LogUtils.d("getGroupMembersSOA--onFailure--");
                CTChatLogWriteUtil.logApiPerformance("GetGroupMembers", startTime, 0);
                if (callback != null) {
                    callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String content = null;
                try {
                    content = new String(response.body().bytes(), "utf-8");
                    JSONObject jsonObject = new JSONObject(content);
                    String ack = jsonObject.optJSONObject("ResponseStatus").getString("Ack");
                    if (SUCCESS.equalsIgnoreCase(ack)) {
                        CTChatLogWriteUtil.logApiPerformance("GetGroupMembers", startTime, 1);

                        // pageResult must be present, or the chained optInt throws into the catch
                        // and reports FAILED. pageCount defaults to 0, and totalCount is read but
                        // not used.
                        JSONObject pageResult = jsonObject.optJSONObject("pageResult");
                        int pageCount = pageResult.optInt("pageCount", 0); //一共有多少页
                        int totalCount = pageResult.optInt("totalCount", 0); //一共有多少条
                        JSONArray arMem = jsonObject.optJSONArray("members");

                        // Every page is saved before the decision to fetch the next one, so pages
                        // already fetched stay stored even if a later page fails.
                        GroupManager.saveGroupMemberAndUserInfo(CommonUtil.getContext(), arMem, groupJid);

                        //如果有下一页，还要请求下一页
                        if (pageCount > 1 && index < pageCount) {
                            getGroupMembersSOA(groupJid, index + 1, size, callback);
                        }
                        // With pageCount 0 or 1 no further page is requested, and the first call
                        // already reports SUCCESS.
                        if (index >= pageCount) {
                            if (callback != null) {
                                callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, null, null);
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                        }
                        // Each page has its own startTime, so the performance log covers only the
                        // request that just failed.
                        CTChatLogWriteUtil.logApiPerformance("GetGroupMembers", startTime, 0);
                    }
                    CTChatLogWriteUtil.logSynchronizetime(startTime, "groupMembers");
                } catch (Exception e) {
                    LogUtils.e("getGroupMembersSOA error; message = " + e.getMessage());
                    if (callback != null) {
                        callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                    }
                }
            }
        });
    }

    /**
     * 获取对方信息
     *
     * @param type
     * @param partnerJid
     * @param callback
     */
    public static void requestPartnerInfo(final String type, final String partnerJid, final CTChatResultCallBack<Object> callback) {
        // A null type or empty partnerJid returns silently without calling the callback.
        if (type == null || TextUtils.isEmpty(partnerJid)) {
            return;
        }
        String serviceUrl = ChatRestConfig.getUserInfoUrl();
        HashMap<String, Object> request = new HashMap<>();
        request.put("head", CtripHttpClient.buildRequestHead(null));
        request.put("type", type);
        request.put("partnerJid", partnerJid);
        JSONObject jsonObject = CtripHttpClient.mapToJsonObject(request);
        final long startTime = System.currentTimeMillis();
        CtripHttpClient.asyncPostJson(serviceUrl, jsonObject.toString(), new CtripHTTPCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                CTChatLogWriteUtil.logApiPerformance("GetPartnerInfo", startTime, 0);
                if (callback != null) {
                    callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, new CTChatMessageException("requestPartnerInfo-onFailure-"));
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read outside the try, so a read failure escapes as an IOException
                // instead of reaching the callback.
                String content = new String(response.body().bytes(), "utf-8");
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    JSONObject responseStatus = jsonObject.optJSONObject("ResponseStatus");
                    if (jsonObject != null && SUCCESS.equalsIgnoreCase(responseStatus.getString("Ack"))) {
                        CTChatLogWriteUtil.logApiPerformance("GetPartnerInfo", startTime, 1);

                        // Missing fields default to empty avatar and name, which are then not
                        // written, and to isBlock true.
                        String avatar = jsonObject.optString("avatar", "");
                        String name = jsonObject.optString("name", "");
                        boolean isBlock = jsonObject.optBoolean("isBlock", true);

                        // The conversation row is updated only if it already exists. An empty name
                        // or avatar never overwrites the stored one, but isBlock is always
                        // written.
                        CTConversationInfo conversationInfo = CTChatConversationDbStore.instance().conversationForId(partnerJid);

                        if (conversationInfo != null) {
                            if (!TextUtils.isEmpty(avatar)) {
                                conversationInfo.setAvatarUrl(avatar);
                            }
                            if (!TextUtils.isEmpty(name)) {
                                conversationInfo.setTitle(name);
                            }
                            conversationInfo.setIsBlock(isBlock);
                            CTChatConversationDbStore.instance().insertConversation(conversationInfo);
                        }

                        // A type of "groupchat" in any case updates the group store; every other
                        // type updates the user store, creating the user row under partnerJid when
                        // absent.
                        if ("groupchat".equalsIgnoreCase(type)) { // 如果是群聊
                            GroupInfo group = CTChatGroupInfoDbStore.instance().getGroupInfoByGroupId(partnerJid);
                            if (group == null) {
                                group = new GroupInfo();
                            }
                            if (!TextUtils.isEmpty(name)) {
                                group.setGroupName(name);
                            }
                            if (!TextUtils.isEmpty(avatar)) {
                                group.setGroupAvatar(avatar);
                            }
                            CTChatGroupInfoDbStore.instance().insertGroupInfoWithEntity(group);
                        } else { // 单聊
                            CTChatUserInfo userInfo = CTChatUserInfoDbStore.instance().userForID(partnerJid);
                            if (userInfo == null) {
                                userInfo = new CTChatUserInfo();
                                userInfo.setUserID(partnerJid);
                            }
                            if (!TextUtils.isEmpty(name)) {
                                userInfo.setNick(name);
                            }

                            if (!TextUtils.isEmpty(avatar)) {
                                userInfo.setPortraitUrl(avatar);
                            }

                            CTChatUserInfoDbStore.instance().insertUserInfo(userInfo);
                        }

                        // The result depends only on whether a local conversation existed: SUCCESS
                        // with that conversation, otherwise FAILED, even though the group or user
                        // record above was already saved. Both carry a non-null exception object.
                        if (conversationInfo != null) {
                            if (callback != null)
                                callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, conversationInfo, new CTChatMessageException("requestPartnerInfo-Success-"));
                        } else {
                            if (callback != null)
                                callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, new CTChatMessageException("requestPartnerInfo-onFailure-"));
                        }
                    } else {
                        if (callback != null)
                            callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, new CTChatMessageException("requestPartnerInfo-onFailure-"));
                        CTChatLogWriteUtil.logApiPerformance("GetPartnerInfo", startTime, 0);
                    }
                } catch (Exception e) {
                    // Any parse or store error is reported as EXCEPTION, unlike the other handlers
                    // in this file, which report FAILED.
                    if (callback != null)
                        callback.onResult(CTChatResultCallBack.ErrorCode.EXCEPTION, null, new CTChatMessageException("requestPartnerInfo-exception-"));
                }
            }
        });
    }

    /**
     * 更新群成员昵称
     */
    public static void updateGroupMemberNick(String groupId, String userId, String nick, final CTChatResultCallBack callback) {
        // Sends the group id and the new nick with the common head; userId is not part of the
        // body. The local member row is not changed here.
        String serviceUrl = ChatRestConfig.getSetMyNickNameInGroupUrl();
        HashMap<String, Object> request = new HashMap<>();
        request.put("head", CtripHttpClient.buildRequestHead(null));
        request.put("gid", groupId);
        request.put("nick", nick);

        JSONObject jsonObject = CtripHttpClient.mapToJsonObject(request);
        // An empty string is posted if the map could not be turned into JSON.
        String bodyStr = jsonObject != null ? jsonObject.toString() : "";
        CtripHttpClient.asyncPostJson(serviceUrl, bodyStr, new CtripHTTPCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                if (callback != null) {
                    callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, e);
                }

            }

            @Override
            public void onResponse(Response response) throws IOException {
                String content = new String(response.body().bytes(), "utf-8");
                try {
                    JSONObject responseObject = new JSONObject(content);
                    // A missing Ack counts as "Fail", and the comparison is exact, so only
                    // "Success" succeeds. Only a JSONException from parsing is turned into a
                    // FAILED callback by the catch below.
                    String ack = responseObject.optJSONObject("ResponseStatus").optString("Ack", "Fail");
                    if (ack.equals(SUCCESS)) {
                        if (callback != null) {
                            callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, null, null);
                        }

                    } else {
                        if (callback != null) {
                            callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, e);
                    }
                }
            }
        });
    }

    /**
     * 退群
     *
     * @param cid
     * @param callback
     */
    public static void quitGroup(String cid, final CTChatResultCallBack callback) {

        // The endpoint URL is built from cid. The body names the current user, lowercased, both as
        // kicker and as the single member to remove, and carries no request head.
        String url = ChatRestConfig.getRestKickURL(cid);
        String userJid = CommonUtil.getUserId();
        HashMap<String, Object> reqMap = new HashMap<>();
        reqMap.put("kicker", userJid.toLowerCase());
        JSONArray memberJsonArray = new JSONArray();
        try {
            // Setting index 0 of the empty array makes it a one-element array.
            memberJsonArray.put(0, userJid.toLowerCase());
        } catch (Exception e) {
        }
        reqMap.put("members", memberJsonArray);
        JSONObject jsonObject = CtripHttpClient.mapToJsonObject(reqMap);
        final long startTime = System.currentTimeMillis();
        // The callback is used without a null check in every branch, so callers must pass one.
        CtripHttpClient.asyncPostJson(url, jsonObject.toString(), new CtripHTTPCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                CTChatLogWriteUtil.logApiPerformance("kick", startTime, 0);
                callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Success is judged only by the HTTP status being in the 2xx range, not by any Ack
                // in the body.
                if (response.isSuccessful()) {
                    CTChatLogWriteUtil.logApiPerformance("kick", startTime, 1);
                    callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, null, null);
                } else {
                    CTChatLogWriteUtil.logApiPerformance("kick", startTime, 0);
                    callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                }
            }
        });
    }

    /**
     * 群设置屏蔽/消息免打扰
     *
     * @param groupId
     * @param isBlock
     */
    public static void muteGroup(String groupId, boolean isBlock, final CTChatResultCallBack callback) {
        // Sends the shared mute request with chat type groupchat.
        muteConversation(groupId, "groupchat", isBlock, callback);
    }

    /**
     * 私聊设置屏蔽/消息免打扰
     *
     * @param userId
     * @param isBlock
     */
    public static void mutePrivate(String userId, boolean isBlock, CTChatResultCallBack callback) {
        // Sends the shared mute request with chat type chat.
        muteConversation(userId, "chat", isBlock, callback);
    }

    /**
     * Posts the block flag for one conversation and reports SUCCESS only on an exact "Success"
     * Ack, defaulting to "Fail" when Ack is missing. The local conversation and group records are
     * not updated here.
     */
    private static void muteConversation(String conversationId, String type, boolean isBlock, final CTChatResultCallBack callback) {
        String serviceUrl = ChatRestConfig.getMuteConversationStatusUrl();
        HashMap<String, Object> request = new HashMap<>();
        request.put("head", CtripHttpClient.buildRequestHead(null));
        request.put("partnerId", conversationId);
        request.put("chatType", type);
        request.put("isBlock", isBlock);

        JSONObject jsonObject = CtripHttpClient.mapToJsonObject(request);
        String bodyStr = jsonObject != null ? jsonObject.toString() : "";
        CtripHttpClient.asyncPostJson(serviceUrl, bodyStr, new CtripHTTPCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                if (callback != null) {
                    callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, e);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String content = new String(response.body().bytes(), "utf-8");
                try {
                    JSONObject responseObject = new JSONObject(content);
                    String ack = responseObject.optJSONObject("ResponseStatus").optString("Ack", "Fail");
                    if (ack.equals(SUCCESS)) {
                        if (callback != null) {
                            callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, null, null);
                        }
                    } else {
                        if (callback != null) {
                            callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, e);
                    }
                }
            }
        });
    }

    /**
     * Creates a thread on the server and, on success, stores the server's threadId into the
     * caller's threadInfo object itself before saving it. The callback is used without null
     * checks, so it must be supplied.
     */
    public static void createMessageThread(final CTChatThreadInfo threadInfo, final CTChatResultCallBack<CTChatThreadInfo> callback) {
        String serviceUrl = ChatRestConfig.getCreateThreadUrl();
        String postBody = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("head", CtripHttpClient.buildRequestHead(null));
            JSONObject threadObject = new JSONObject();
            threadObject.put("threadId", threadInfo.getThreadId());
            threadObject.put("subject", threadInfo.getSubject());
            threadObject.put("nativeLink", threadInfo.getNativeLink());
            threadObject.put("h5Link", threadInfo.getH5Link());
            // The key is spelled hybirdLink, the same key requestMessageThreadInfo reads back.
            threadObject.put("hybirdLink", threadInfo.getHybridLink());
            // getExtend must be a JSON object string. If it is not, the exception is swallowed,
            // postBody stays empty and the empty body is still posted.
            threadObject.put("extPropertys", new JSONObject(threadInfo.getExtend()));
            jsonObject.put("thread", threadObject);
            postBody = jsonObject.toString();
        } catch (Exception e) {

        }
        final long startTime = System.currentTimeMillis();
        CtripHttpClient.asyncPostJson(serviceUrl, postBody, new CtripHTTPCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, threadInfo, new CTChatMessageException("createMessageThread failure:" + (e != null ? e.getMessage() : "")));
                CTChatLogWriteUtil.logApiPerformance("CreateThread", startTime, 0);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    String content = new String(response.body().bytes(), "utf-8");
                    // An empty response body ends here with no callback and no performance log.
                    if (!TextUtils.isEmpty(content)) {

                        JSONObject resObject = new JSONObject(content);
                        // Success is signalled by a top-level threadId in the reply, not by a
                        // ResponseStatus Ack.
                        if (resObject.has("threadId")) {
                            CTChatLogWriteUtil.logApiPerformance("CreateThread", startTime, 1);
                            String threadId = resObject.getString("threadId");
                            threadInfo.setThreadId(threadId);
                            // The caller is told of success before the thread is written to the
                            // local store.
                            callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, threadInfo, null);
                            CTChatThreadDbStore.instance().insertThread(threadInfo);
                        } else {
                            callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, threadInfo, new CTChatMessageException("createMessageThread failure:" + content));
                            CTChatLogWriteUtil.logApiPerformance("CreateThread", startTime, 0);
                        }
                    }
                } catch (Exception e) {
                    //失败
                    callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, threadInfo, new CTChatMessageException(e.getMessage()));
                    CTChatLogWriteUtil.logApiPerformance("CreateThread", startTime, 0);
                }
            }
        });
    }

    /**
     * Fetches one thread by id and builds a fresh CTChatThreadInfo from the reply's thread object,
     * keeping the requested threadId. The callback is used without null checks.
     */
    public static void requestMessageThreadInfo(final String threadId, final CTChatResultCallBack<CTChatThreadInfo> callback) {
        String serviceUrl = ChatRestConfig.getThreadInfoUrl();
        HashMap<String, Object> request = new HashMap<>();
        request.put("head", CtripHttpClient.buildRequestHead(null));
        request.put("threadId", threadId);
        JSONObject jsonObject = CtripHttpClient.mapToJsonObject(request);
        final long startTime = System.currentTimeMillis();
        CtripHttpClient.asyncPostJson(serviceUrl, jsonObject.toString(), new CtripHTTPCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                CTChatLogWriteUtil.logApiPerformance("GetThread", startTime, 0);
                callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, new CTChatMessageException("createMessageThread failure:" + (e != null ? e.getMessage() : "")));

            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    // The call is logged as successful as soon as any response arrives, before its
                    // content is checked.
                    CTChatLogWriteUtil.logApiPerformance("GetThread", startTime, 1);
                    String content = new String(response.body().bytes(), "utf-8");
                    // An empty body ends here with no callback.
                    if (!TextUtils.isEmpty(content)) {

                        JSONObject resObject = new JSONObject(content);
                        if (resObject.has("thread")) {
                            JSONObject attrObject = resObject.optJSONObject("thread");
                            CTChatThreadInfo obj = new CTChatThreadInfo();
                            obj.setThreadId(threadId);
                            obj.setSubject(attrObject.optString("subject", ""));
                            obj.setNativeLink(attrObject.optString("nativeLink", ""));
                            obj.setH5Link(attrObject.optString("h5Link", ""));
                            obj.setHybridLink(attrObject.optString("hybirdLink", ""));
                            // The extend field gets the text form of extPropertys, or an empty
                            // string when it is absent.
                            obj.setExtend(attrObject.optString("extPropertys", ""));

                            // The callback gets the new object before it is inserted into the
                            // thread store.
                            callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, obj, null);

                            CTChatThreadDbStore.instance().insertThread(obj);
                        } else {
                            callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, new CTChatMessageException("createMessageThread failure:" + content));
                        }

                    }
                } catch (Exception e) {
                    //失败
                    callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, new CTChatMessageException(e.getMessage()));
                }
            }
        });
    }

    /**
     * 删除消息接口
     *
     * @param msgId
     */
    public static void deleteMessage(final String msgId, final String type) {
        // Requests server-side deletion of one message. There is no callback: the outcome is only
        // logged, and the local message store is not touched here.
        String url = ChatRestConfig.getDeleteMessageUrl();
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("head", CtripHttpClient.buildRequestHead(null));
        data.put("msgId", msgId);
        data.put("type", type);
        final long startTime = System.currentTimeMillis();
        JSONObject jsonObject = CtripHttpClient.mapToJsonObject(data);

        CtripHttpClient.asyncPostJson(url, jsonObject.toString(), new CtripHTTPCallback() {

            @Override
            public void onFailure(Request request, IOException e) {
                CTChatLogWriteUtil.logApiPerformance("deleteMessage", startTime, 0);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String content;
                try {
                    content = new String(response.body().bytes(), "utf-8");
                    // An empty body is ignored. A missing ResponseStatus throws into the catch,
                    // which logs it as a failure.
                    if (!TextUtils.isEmpty(content)) {
                        JSONObject jsonObject = new JSONObject(content);
                        String ack = jsonObject.optJSONObject("ResponseStatus").getString("Ack");
                        if (SUCCESS.equals(ack)) {
                            LogUtils.d("delete message " + msgId + " successful");
                            CTChatLogWriteUtil.logApiPerformance("deleteMessage", startTime, 1);
                        } else {
                            LogUtils.d("delete message " + msgId + " failed");
                            CTChatLogWriteUtil.logApiPerformance("deleteMessage", startTime, 0);
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e("deleteMessage error; message = " + e.getMessage());
                    CTChatLogWriteUtil.logApiPerformance("deleteMessage", startTime, 0);
                }
            }

        });
    }

    /**
     * 获取会话列表
     */
    public static void getChatList(final CTChatResultCallBack callBack) {

        // Posts an empty JSON object with no request head. Each conversation returned carries only
        // type, avatar, name and block state; no id is set.
        String url = ChatRestConfig.getChatListUrl();
        HashMap<String, Object> data = new HashMap<String, Object>();

        JSONObject jsonObject = CtripHttpClient.mapToJsonObject(data);
        final long startTime = System.currentTimeMillis();
        CtripHttpClient.asyncPostJson(url, jsonObject.toString(), new CtripHTTPCallback() {

            @Override
            public void onFailure(Request request, IOException e) {
                // The IO exception is passed straight to the callback as its error.
                CTChatLogWriteUtil.logApiPerformance("getMessageCenterInfo", startTime, 0);
                if (callBack != null)
                    callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String content;
                try {
                    content = new String(response.body().bytes(), "utf-8");
                    // An empty body produces no callback.
                    if (!TextUtils.isEmpty(content)) {
                        JSONObject jsonObject = new JSONObject(content);
                        String ack = jsonObject.optJSONObject("ResponseStatus").getString("Ack");
                        if (SUCCESS.equals(ack)) {
                            LogUtils.d("getMessageCenterInfo successful");
                            CTChatLogWriteUtil.logApiPerformance("getMessageCenterInfo", startTime, 1);

                            List<CTConversationInfo> messageCenterInfoList = new ArrayList<>();
                            JSONArray messageCenterArray = jsonObject.optJSONArray("chatArray");
                            // A missing or empty chatArray still reports SUCCESS, with an empty
                            // list.
                            if (messageCenterArray != null && messageCenterArray.length() > 0) {
                                for (int i = 0; i < messageCenterArray.length(); i++) {
                                    CTConversationInfo messageCenterInfo = new CTConversationInfo();
                                    JSONObject messageCenter = messageCenterArray.optJSONObject(i);
                                    // Entries that are not JSON objects are skipped, so the list
                                    // can be shorter than the array.
                                    if (messageCenter == null) {
                                        continue;
                                    }
                                    messageCenterInfo.setType("chat");
                                    // optString returns an empty string when type is absent, so
                                    // the value set here always replaces the "chat" set on the
                                    // line before.
                                    messageCenterInfo.setType(messageCenter.optString("type"));
                                    messageCenterInfo.setAvatarUrl(messageCenter.optString("avatar"));
                                    messageCenterInfo.setTitle(messageCenter.optString("name"));
                                    messageCenterInfo.setIsBlock(messageCenter.optBoolean("isBlock"));

                                    messageCenterInfoList.add(messageCenterInfo);
                                }
                                // 返回数据
                                if (callBack != null)
                                    callBack.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, messageCenterInfoList, null);
                            } else {
                                if (callBack != null)
                                    callBack.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, messageCenterInfoList, null);
                            }
                        } else {
                            // A non-Success Ack reports FAILED with a generic exception rather
                            // than the server's status.
                            if (callBack != null)
                                callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, new Exception("responseStatus error"));
                            LogUtils.d("getMessageCenterInfo failed");
                            CTChatLogWriteUtil.logApiPerformance("getMessageCenterInfo", startTime, 0);
                        }
                    }
                } catch (Exception e) {
                    if (callBack != null)
                        callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, e);
                    LogUtils.e("getMessageCenterInfo error; message = " + e.getMessage());
                    CTChatLogWriteUtil.logApiPerformance("getMessageCenterInfo", startTime, 0);
                }
            }
        });
    }

    /**
     * Tells the server the conversation's last activity time, id and partner id. There is no
     * request head, and the reply is only logged, never parsed.
     */
    public static void setMessageCenterAccessState(CTConversationInfo messageCenterInfo) {
        String setMsgCenterObserverUrl = ChatRestConfig.setMessageCenterAccessState();
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("PostTime", messageCenterInfo.getLastActivityTime());
        hashMap.put("MsgID", messageCenterInfo.getId());
        hashMap.put("MsgServiceID", messageCenterInfo.getPartnerId());
        CtripHttpClient.asyncPostJson(setMsgCenterObserverUrl, CtripHttpClient.mapToJsonObject(hashMap).toString(), new CtripHTTPCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LogUtils.d("setMessageCenterAccessState onFailure");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                LogUtils.d("setMessageCenterAccessState response");
            }
        });
    }

    /**
     * Runs synchronously on the calling thread. A user counts as an IM user when the local store
     * holds at least one conversation.
     */
    public static void judgeAndCacheIMUser(Context context) {

        if (CTChatConversationDbStore.instance().hasConversation()) {
            // is a IM user
            // save the result into sp
            saveIMUserToSP(context, true);
            // invoke the IM interface.
            CTChatClient.mayBeInitConnnect(null);
        } else {
            saveIMUserToSP(context, false);
        }
    }

    /**
     * Stores the flag under key bIMUser in the private preferences file IMUser. commit writes
     * synchronously and blocks until the write completes.
     */
    public static void saveIMUserToSP(Context context, boolean bIMUser) {
        LogUtil.d("enter saveIMUserToSP method; bIMUser = " + bIMUser);
        SharedPreferences sp = context.getSharedPreferences("IMUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("bIMUser", bIMUser);
        editor.commit();
    }

    /**
     * Downloads a message's audio ahead of playback when it has a URL but no existing local file.
     * On success the new path goes into fileMessage and into the message store, keyed by the
     * message's partner jid and message id.
     */
    public static void preLoadAudioFile(final CTChatMessage message, final CTChatAudioMessage fileMessage) {
        final String audioUrl = fileMessage.getUrl();
        String localPath = fileMessage.getPath();
        // Local callback in which only onDownloadComplete does any work; the playback and start
        // hooks are empty.
        final CTChatAudioPlayCallback callback = new CTChatAudioPlayCallback() {

            @Override
            public void onAudioStarted() {
            }

            @Override
            public void onAudioStop() {
            }

            @Override
            public void onAudioFinished() {
            }

            @Override
            public void onDownloadStarted() {
            }

            @Override
            public void onDownloadComplete(boolean success, String filePath) {
                // Only a successful download with a non-empty path updates the message; a failed
                // result leaves the stored path unchanged.
                if (success && !TextUtils.isEmpty(filePath)) {
                    fileMessage.setPath(filePath);
                    CTChatMessageDbStore.instance().updateAudioLocalPathForConversationAndMsgId(message.getPartnerJId(), message.getMessageId(), fileMessage);
                }
            }
        };
        // An empty URL means nothing is downloaded or logged.
        if (!TextUtils.isEmpty(audioUrl)) {
            File localFile = null;
            if (!TextUtils.isEmpty(localPath)) {
                localFile = new File(localPath);
            }
            // A local file that already exists ends the method before any download or monitoring
            // event.
            if (localFile != null && localFile.exists()) {
                return;
            }
            if (callback != null) {
                callback.onDownloadStarted();
            }
            // The same metrics map is logged at start and then extended with size or failure
            // details by the download handler.
            final Map logMetrics = new HashMap();
            logMetrics.put("audioUrl", audioUrl);
            // 日志收集开始下载音频
            CtripActionLogUtil.logMonitor("o_im_audio_download", 0, logMetrics);
            // st is the start time; cost in the handler is the elapsed milliseconds from here to
            // the result.
            final long st = System.currentTimeMillis();

            CtripFileDownload.downloadFile(audioUrl, new CTChatResultCallBack() {
                @Override
                public void onResult(ErrorCode errCode, Object data, Exception e) {
                    handleDownloadResult(errCode, (CtripFileDownload.DownResultInfo) data, e);
                }

                public void handleDownloadResult(CTChatResultCallBack.ErrorCode errCode, CtripFileDownload.DownResultInfo result, Exception exception) {
                    boolean success = false;
                    // The path is read from the result before errCode is checked, and that path is
                    // also what the failure branch logs.
                    String audioPath = result.localFilePath;

                    long cost = System.currentTimeMillis() - st;
                    // Success needs both the SUCCESS code and a non-empty path. The file size is
                    // added to the metrics only if the file exists, and a failure reading the size
                    // is only printed.
                    if (errCode == CTChatResultCallBack.ErrorCode.SUCCESS && !StringUtils.isEmpty(audioPath)) {
                        // 音频缓存本地成功
                        File audioFile = new File(audioPath);
                        if (audioFile != null && audioFile.exists()) {
                            try {
                                logMetrics.put("audioSize", audioFile.length() + "");
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                        CtripActionLogUtil.logMonitor("o_im_audio_download_success", cost, logMetrics);
                        success = true;

                        if (callback != null) {
                            // Hands the path to onDownloadComplete, which records it on the
                            // message and persists it.
                            callback.onDownloadComplete(success, audioPath);
                        }
                    } else {
                        // 音频缓存本地失败
                        logMetrics.put("audioPath", audioPath);
                        logMetrics.put("failReason", exception == null ? "" : exception.toString());
                        CtripActionLogUtil.logMonitor("o_im_audio_download_fail", cost, logMetrics);
                        if (callback != null) {
                            callback.onDownloadComplete(success, result.localFilePath);
                        }
                    }
                }
            });
        }
    }
}
