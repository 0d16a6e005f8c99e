/*
 * Sends the chat client's REST requests: image metadata and image and voice uploads, read
 * receipts, group info and paged group members, partner and own-user profiles, group nicknames,
 * quitting and muting groups, blocking partners, message threads and message deletion. Most
 * methods build a JSON body, usually with the common request head, post it asynchronously, and
 * handle the reply in an anonymous callback. That callback logs the call's timing with a 0 or 1
 * success flag, writes the result into the local record stores, and reports to the caller's result
 * callback where one is given. The read-receipt path shares two static fields that stop the same
 * newest message id from being sent twice. Fetching group info starts a background thread that
 * pages through the members with chained requests.
 */
package com.ctrip.im.rest;

import android.content.Context;
import android.text.TextUtils;

import com.ctrip.im.callback.CTChatResultCallBack;
import com.ctrip.im.callback.CtripHTTPCallback;
import com.ctrip.im.chatenum.ConversationType;
import com.ctrip.im.exception.CTChatMessageException;
import com.ctrip.im.files.CtripFileUploader;
import com.ctrip.im.group.GroupInfo;
import com.ctrip.im.group.UserGroupInfo;
import com.ctrip.im.model.CTChatGroupInfo;
import com.ctrip.im.model.CTChatThreadInfo;
import com.ctrip.im.model.CommonModel;
import com.ctrip.im.model.GSModel;
import com.ctrip.im.orm.ChatThreadRecord;
import com.ctrip.im.orm.ConversationRecord;
import com.ctrip.im.orm.GroupMessageRecord;
import com.ctrip.im.orm.GroupRecord;
import com.ctrip.im.orm.UserGroupRecord;
import com.ctrip.im.orm.UserMessageRecord;
import com.ctrip.im.orm.UserRecord;
import com.ctrip.im.service.CTConversationInfo;
import com.ctrip.im.user.UserInfo;
import com.ctrip.im.utils.CTChatLogWriteUtil;
import com.ctrip.im.utils.CommonUtil;
import com.ctrip.im.utils.GroupManager;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.util.LogUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, and the only shared mutable state is the pair of read-receipt fields
 * further down.
 */
public class CTChatRequestAPI {


    /**
     * Asks the image service for a thumbnail of fixed size (ThumbWidth and ThumbHeight 100,
     * MaxBytes 100) and hands the raw reply straight to httpCallback without parsing it here.
     */
    public static void requestImageInfo(String imageUrl, String blackBytes, CtripHTTPCallback httpCallback) {

        HashMap<String, Object> bodyInfo = new HashMap<>();
        bodyInfo.put("ThumbWidth", 100);
        bodyInfo.put("ThumbHeight", 100);
        bodyInfo.put("MaxBytes", 100);
        bodyInfo.put("head", CtripHttpClient.buildRequestHead(null));
        JSONObject requestWithTimeOutObject = CtripHttpClient.mapToJsonObject(bodyInfo);
        String bodyString = requestWithTimeOutObject.toString();
        // Splices the file bytes in as text: the serialized object's closing brace is cut off and
        // ,"FileBytes": plus blackBytes plus } is appended. For example {"a":1} becomes
        // {"a":1,"FileBytes":X}, so blackBytes is inserted verbatim and must already be a valid
        // JSON value.
        bodyString = bodyString.substring(0, bodyString.length() - 1) + ",\"FileBytes\":" + blackBytes + "}";
        CtripHttpClient.asyncPostJson(imageUrl, bodyString, httpCallback);
    }


    /**
     * Builds one image option per path, each with channel "im", public, no EXIF and maxSize 200 *
     * 1024 = 204800, then uploads the list through a new uploader with concurrency switched off.
     * An empty path list still reaches the uploader as an empty option list.
     */
    public static void uploadImageFileList(List<String> filePaths, final CtripFileUploader.UploadFileListCallBack callBack) {

        CtripFileUploader fileUploader = new CtripFileUploader();
        List<CtripFileUploader.ImageUploadOption> fileUploadOptionList = new ArrayList<>();

        for (String path : filePaths) {
            CtripFileUploader.ImageUploadOption imageUploadOption = new CtripFileUploader.ImageUploadOption();
            imageUploadOption.channel = "im";
            imageUploadOption.maxSize = 200 * 1024;
            imageUploadOption.isPublic = true;
            imageUploadOption.needExif = false;
            imageUploadOption.filePath = path;
            fileUploadOptionList.add(imageUploadOption);
        }

        CtripFileUploader.ExtraConfig config = new CtripFileUploader.ExtraConfig();
        config.isConcurrent = false;

        // The target URL is set on this uploader instance before the upload call, so this upload
        // goes to the image endpoint.
        fileUploader.setUrl(ChatRestConfig.getNewImageUploadUrl());
        fileUploader.uploadImageFileList(fileUploadOptionList, config, callBack);

    }

    /**
     * Same shape as the image upload, but each option uses channel "imedia" and the audio
     * multipart media type, and the list goes to the voice upload URL through the audio upload
     * call.
     */
    public static void uploadVoiceFileList(List<String> filePaths, final CtripFileUploader.UploadFileListCallBack callBack) {

        CtripFileUploader fileUploader = new CtripFileUploader();
        List<CtripFileUploader.FileUploadOption> fileUploadOptionList = new ArrayList<>();

        for (String path : filePaths) {

            CtripFileUploader.FileUploadOption fileUploadOption = new CtripFileUploader.FileUploadOption();
            fileUploadOption.channel = "imedia";
            fileUploadOption.isPublic = true;
            fileUploadOption.filePath = path;
            fileUploadOption.mediaType = CtripHttpClient.MULTIPART_DATA_AUDIO;
            fileUploadOptionList.add(fileUploadOption);
        }

        CtripFileUploader.ExtraConfig config = new CtripFileUploader.ExtraConfig();
        config.isConcurrent = false;

        fileUploader.setUrl(ChatRestConfig.getVoiceUploadUrl());
        fileUploader.uploadAudioFileList(fileUploadOptionList, config, callBack);

    }



    //
    // ** 回执数据发送 **
    //
    private static Set<String> pendingMessageIds = new HashSet<>();
    /**
     * lastMessageId is the newest receipt id already sent. It is read and written both from the
     * calling thread and from HTTP callbacks, hence volatile. pendingMessageIds holds ids whose
     * receipt request has not finished, and every access to it locks on the set itself.
     */
    private static volatile String lastMessageId = null;

    /**
     * Sends a read receipt for the newest stored message of one conversation. The id is taken from
     * the user or group message table, depending on type. Any other type leaves the id null, so
     * the method returns before building a request, and the callback is never called on these
     * early returns.
     */
    public static void updateMessageReceiptStatus(final ConversationType type, final String partnerJid, final CTChatResultCallBack callback) {

        String messageId = null;
        if(type == ConversationType.chat) {
            messageId = UserMessageRecord.getMaxMessageId(CommonUtil.getContext(), CommonUtil.getUserId(), partnerJid);
        } else if (type == ConversationType.group_chat) {
            messageId = GroupMessageRecord.getMaxMessageId(CommonUtil.getContext(), CommonUtil.getUserId(), partnerJid);
        }
        // An id equal to the last one sent (ignoring case) means nothing new has arrived, so
        // repeated calls for an unchanged conversation produce a single request.
        if (TextUtils.isEmpty(messageId) || messageId.equalsIgnoreCase(lastMessageId)) {

            return;
        }

        // Recorded before posting, so a call made while this request is in flight sees the same id
        // and returns early.
        lastMessageId = messageId;
        final String sentId = messageId;

        synchronized (pendingMessageIds) {

            pendingMessageIds.add(sentId);
        }
        String url = ChatRestConfig.getAdviceOfReadUrl();
        HashMap<String, Object> bodyInfo = new HashMap<>();

        bodyInfo.put("head",CtripHttpClient.buildRequestHead(null));
        bodyInfo.put("partnerJid", partnerJid);
        bodyInfo.put("msgId", messageId);
        // Only chat and group_chat can reach this point, because any other type has already
        // returned with a null id. They map to "chat" and "groupchat".
        if(type == ConversationType.chat) {
            bodyInfo.put("type", "chat");
        } else if (type == ConversationType.group_chat) {
            bodyInfo.put("type", "groupchat");
        }

        JSONObject jsonObject = CtripHttpClient.mapToJsonObject(bodyInfo);
        // Start time for the performance log, shared by both callback paths.
        long sTime = System.currentTimeMillis();
        CtripHttpClient.asyncPostJson(url, jsonObject.toString(), new CtripHTTPCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                CTChatLogWriteUtil.logApiPerformance("putAdviceOfReadByMsgId", sTime, 0);
                synchronized (pendingMessageIds) {

                    pendingMessageIds.remove(sentId);
                    // Cleared only if it still holds this request's id, so a failed send can be
                    // retried by the next call, while a newer id recorded in the meantime keeps
                    // blocking its own duplicates.
                    if (sentId.equals(lastMessageId)) {
                        lastMessageId = null;
                    }
                }
                if(null != callback) {
                    callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, new CTChatMessageException("updateMessageReceiptStatus onFailure:" + e.getMessage()));
                }
            }

            @Override
            public void onResponse(Response response) {
                // Success is logged as soon as any HTTP response arrives, before the body is
                // checked. The callback fires only when ResponseStatus.Ack equals "Success"
                // (ignoring case). Other acks or parse errors end silently, and lastMessageId
                // stays set, so the same id is not resent.
                CTChatLogWriteUtil.logApiPerformance("putAdviceOfReadByMsgId", sTime, 1);
                byte[] responseBytes = new byte[0];
                String resultJson;
                JSONObject result;
                try {
                    responseBytes = response.body().bytes();
                    resultJson = new String(responseBytes, "utf-8");
                    try {
                        result = new JSONObject(resultJson);
                        if ("Success".equalsIgnoreCase(result.getJSONObject("ResponseStatus").getString("Ack"))) {
                            if(null != callback) {
                                callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, null, new CTChatMessageException("updateMessageReceiptStatus SUCCESS:"));
                            }
                        }
                    } catch (Exception e) {

                    }finally {

                        // The finally block clears the pending entry whether or not the body
                        // parsed. It is not reached when reading the body itself throws.
                        synchronized (pendingMessageIds) {

                            pendingMessageIds.remove(sentId);
                        }
                    }
                } catch (IOException e) {
                    // A body read failure is rethrown unchecked out of the HTTP callback, and the
                    // result callback is not invoked.
                    throw sneakyThrow(e);
                }
            }
        });
    }

    /**
     * Fetches one group's info, stores it, reports it and then loads its members. An empty groupId
     * returns without calling back.
     */
    public static void requesetGroupInfo(final String groupId, final CTChatResultCallBack callback) {

        if(TextUtils.isEmpty(groupId)) {
            return;
        }

        // Two timestamps: stimeSyn feeds the overall synchronize-time log, and sTime feeds the
        // per-call performance log.
        final long stimeSyn = System.currentTimeMillis();
        final String restURL = ChatRestConfig.getGroupInfoURL(groupId, 0);

        HashMap<String, Object> bodyInfo = new HashMap<>();
        bodyInfo.put("head",CtripHttpClient.buildRequestHead(null));

        JSONObject jsonObject = CtripHttpClient.mapToJsonObject(bodyInfo);
        final long sTime = System.currentTimeMillis();

        CtripHttpClient.asyncPostJson(restURL, jsonObject.toString(), new CtripHTTPCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                CTChatLogWriteUtil.logApiPerformance("getGroupInfo", sTime, 0);
                if(null != callback) {
                    callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, new CTChatMessageException("requesetGroupInfo onFailure:" + e.getMessage()));
                }
            }

            @Override
            public void onResponse(Response response) {
                try {
                    byte[] responseBytes;
                    responseBytes = response.body().bytes();
                    String info = new String(responseBytes, "utf-8");

                    if (!TextUtils.isEmpty(info)) {
                        final JSONObject allJson = new JSONObject(info);
                        int errorCode = allJson.optInt("error", 0);
                        // An error code of 1 or 2 removes the current user's membership record for
                        // this group and logs a failure. No callback is made in this branch,
                        // though the synchronize time is still logged below.
                        if (errorCode == 1 || errorCode == 2) {
                            UserGroupRecord.delUserGroupInfo(CommonUtil.getContext(), null, CommonUtil.getUserId(), groupId);
                            CTChatLogWriteUtil.logApiPerformance("getGroupInfo", sTime, 0);
                        } else {
                            CTChatLogWriteUtil.logApiPerformance("getGroupInfo", sTime, 1);
                            // Both getters throw when their key is missing, so a reply without
                            // bulletin or members goes to the catch block and a FAILED callback.
                            final String bulletin = allJson.getString("bulletin");
                            allJson.getJSONArray("members");
                            // totalmember arrives as a string that defaults to "0". A non-numeric
                            // value makes parseInt throw, which also ends in the FAILED callback.
                            String totalmember = allJson.optString("totalmember", "0");
                            GroupInfo guildInfo = GroupManager.decodeGroupInfo(info, groupId, Integer.parseInt(totalmember));

                            GroupRecord.insertGroupInfo(CommonUtil.getContext(), "", guildInfo);
                            //遍历所有群成员
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs off the HTTP callback thread. If the stored group has a
                                    // non-empty bulletin that differs from the fetched one and its
                                    // config is 0, the config is set to 1. Member paging then
                                    // starts at page 1 with 100 members per page.
                                    GroupInfo guild = GroupRecord.getGroupInfo(CommonUtil.getContext(), CommonUtil.getUserId(), groupId);
                                    if (guild != null && !TextUtils.isEmpty(guild.getBulletin()) && !guild.getBulletin().equals(bulletin)) {

                                        if (guild.getGroupConfig() == 0) {

                                            GroupRecord.insertGroupInfoConfig(CommonUtil.getContext(), CommonUtil.getUserId(), groupId, 1);
                                        }
                                    }

                                    loadGroupMembers(groupId, 1, 100);
                                }
                            }).start();

                            // The callback runs alongside the background thread, so the caller may
                            // receive the group info before any member pages have been saved.
                            if(null != callback) {
                                CTChatGroupInfo ctChatGroupInfo = GroupManager.toCTChatGroupInfo(guildInfo);
                                callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, ctChatGroupInfo, new CTChatMessageException("requesetGroupInfo onResponse success"));
                            }
                        }
                    }

                    // Reached for the error-code branch, for success and for an empty body. An
                    // empty body produces no callback at all.
                    CTChatLogWriteUtil.logSynchronizetime(stimeSyn, "groupInfo");
                } catch (Exception e) {
                    LogUtils.e("throw exception; message = " + e.getMessage());
                    if(null != callback) {
                        callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, new CTChatMessageException("requesetGroupInfo onResponse error:" + e.getMessage()));
                    }
                }
            }
        });
    }


    //
    // ** GetGroupMembers 获取所有群成员 迭代调用 **
    //
    static void loadGroupMembers(String groupJid, final int pageIndex, final int pageSize) {

        // A missing group, a page index below 1 or a negative page size returns silently. A page
        // size of 0 passes the guard.
        if (TextUtils.isEmpty(groupJid) || pageIndex < 1 || pageSize < 0) {
            return;
        }

        final long startTime = System.currentTimeMillis();
        String url = ChatRestConfig.getGroupMembersUrl();
        // If building the JSON throws, requestJson stays empty and that empty body is still
        // posted.
        String requestJson = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("head", CtripHttpClient.buildRequestHead(null));
            jsonObject.put("groupJid", groupJid);
            JSONObject pagingJsonObj = new JSONObject();
            pagingJsonObj.put("pageIndex", pageIndex);
            pagingJsonObj.put("pageSize", pageSize);
            jsonObject.put("paging", pagingJsonObj);
            requestJson = jsonObject.toString();
        } catch (Exception e) {
        }

        // A failed page is only logged. No retry is made, and later pages are never requested.
        CtripHttpClient.asyncPostJson(url, requestJson, new CtripHTTPCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LogUtils.d("getGroupMembersSOA--onFailure--");
                CTChatLogWriteUtil.logApiPerformance("GetGroupMembers", startTime, 0);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    ResponseBody body = response.body();
                    byte[] responseBytes = body.bytes();
                    String string = new String(responseBytes, "utf-8");
                    JSONObject obj = new JSONObject(string);
                    if("Success".equalsIgnoreCase(obj.getJSONObject("ResponseStatus").getString("Ack"))) {
                        CTChatLogWriteUtil.logApiPerformance("GetGroupMembers", startTime, 1);
                        JSONObject pageJSONobject = obj.getJSONObject("pageResult");
                        int pageCount = pageJSONobject.optInt("pageCount", 0);
                        pageJSONobject.optInt("totalCount", 0);
                        JSONArray arrays = obj.getJSONArray("members");
                        // Each page's members are saved before the next page is requested, so
                        // stored members grow page by page.
                        GroupManager.saveGroupMemberAndUserInfo(CommonUtil.getContext(), arrays, groupJid);
                        // The next page is requested from inside this callback, so pages run one
                        // after another and every later page uses size 100. With pageCount 3 the
                        // chain is page 1, 2, 3, and page 3 stops because 3 < 3 is false. With
                        // pageCount 1 only the first page is fetched.
                        if(pageCount > 1 && pageIndex < pageCount) {
                            loadGroupMembers(groupJid, pageIndex + 1, 100);
                        }
                    } else {
                        CTChatLogWriteUtil.logApiPerformance("GetGroupMembers", startTime, 0);
                    }
                    CTChatLogWriteUtil.logSynchronizetime(startTime, "groupMembers");
                } catch (Exception e) {
                    LogUtils.e("getGroupMembersSOA error; message = " + e.getMessage());
                }
            }
        });
    }

    /**
     * Refreshes a partner's name, avatar and block flag in the local conversation, user or group
     * records. A null type or empty partnerJid returns without calling back.
     */
    public static void requestPartnerInfo(final String type, final String partnerJid, final CTChatResultCallBack<Object> callback) {

        if(null == type || TextUtils.isEmpty(partnerJid)) {

            return;
        }

        String url = ChatRestConfig.getUserInfoUrl();
        HashMap<String, Object> bodyInfo = new HashMap<>();

        bodyInfo.put("head",CtripHttpClient.buildRequestHead(null));
        bodyInfo.put("type", type);
        bodyInfo.put("partnerJid", partnerJid);

        JSONObject jsonObject = CtripHttpClient.mapToJsonObject(bodyInfo);
        final long startTime = System.currentTimeMillis();
        CtripHttpClient.asyncPostJson(url, jsonObject.toString(), new CtripHTTPCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                CTChatLogWriteUtil.logApiPerformance("GetPartnerInfo", startTime, 0);
                if(null != callback) {
                    callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, new CTChatMessageException("requestPartnerInfo-onFailure-"));
                }
            }

            @Override
            public void onResponse(Response response) {
                byte[] responseBytes;
                String responseString;

                try {
                    responseBytes = response.body().bytes();
                    responseString = new String(responseBytes, "utf-8");
                    try {
                        JSONObject responsejson = new JSONObject(responseString);
                        JSONObject ResponseStatus = responsejson.getJSONObject("ResponseStatus");
                        if (responsejson != null && "Success".equalsIgnoreCase(ResponseStatus.getString("Ack"))) {
                            CTChatLogWriteUtil.logApiPerformance("GetPartnerInfo", startTime, 1);
                            String avatar = responsejson.optString("avatar", "");
                            String name = responsejson.optString("name", "");
                            // A missing isBlock key counts as blocked (true).
                            boolean isBlock = responsejson.optBoolean("isBlock", true);

                            CTConversationInfo conversationInfo = ConversationRecord.queryConversationInfo(CommonUtil.getContext(), CommonUtil.getUserId(), partnerJid);
                            if(null != conversationInfo) {
                                // An empty name or avatar never overwrites a stored value. The
                                // block flag on the next lines is always written.
                                if(!TextUtils.isEmpty(avatar)) {
                                    conversationInfo.setAvatarUrl(avatar);
                                }
                                if(!TextUtils.isEmpty(name)) {
                                    conversationInfo.setTitle(name);
                                }
                                conversationInfo.setIsBlock(isBlock);
                                ConversationRecord.updateConversationInfo(CommonUtil.getContext(), conversationInfo);

                                // The SUCCESS callback fires only when a conversation record
                                // already exists. Without one, the records are still updated but
                                // the caller gets no callback.
                                if(null != callback) {
                                    callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, conversationInfo, new CTChatMessageException("requestPartnerInfo-onFailure-"));
                                }
                            }

                            // Only "chat" (ignoring case) updates a user record. Any other type is
                            // handled as a group. In both cases a missing record is created keyed
                            // by partnerJid.
                            if("chat".equalsIgnoreCase(type)) {
                                UserInfo info = UserRecord.getUserInfo(CommonUtil.getContext(), CommonUtil.getUserId(), partnerJid);

                                if(null == info) {
                                    info = new UserInfo(partnerJid);
                                }

                                if(!TextUtils.isEmpty(name)) {
                                    info.setNickName(name);
                                }
                                if(!TextUtils.isEmpty(avatar)) {
                                    info.setAvatar(avatar);
                                }

                                UserRecord.insertUserInfo(CommonUtil.getContext(), CommonUtil.getUserId(), info);

                            } else {

                                GroupInfo guildInfo = GroupRecord.getGroupInfo(CommonUtil.getContext(), CommonUtil.getUserId(), partnerJid);
                                if (guildInfo == null) {
                                    guildInfo = new GroupInfo(partnerJid);
                                }
                                if (!TextUtils.isEmpty(name)) {
                                    guildInfo.setGName(name);
                                }
                                if (!TextUtils.isEmpty(avatar)) {
                                    guildInfo.setGAvatar(avatar);
                                }

                                GroupRecord.insertGroupInfo(CommonUtil.getContext(), CommonUtil.getUserId(), guildInfo);
                            }

                        } else {
                            // A non-success ack logs a failure and gives no callback.
                            CTChatLogWriteUtil.logApiPerformance("GetPartnerInfo", startTime, 0);
                        }
                    } catch (Exception e) {
                        // JSON errors, a missing ResponseStatus and store errors all arrive here
                        // as a FAILED callback with the exception message.
                        if(null != callback) {
                            callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, new CTChatMessageException("requestPartnerInfo-onResponse-" + e.getMessage()));
                        }
                    }
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
            }
        });
    }

    /**
     * Refreshes the current user's own profile, choosing the endpoint by the bizType in the stored
     * record. A bizType of 1 goes to the merchant lookup, and any other value goes to the user
     * lookup, which passes bizType on. Without a stored record for the current user, no request is
     * made.
     */
    public static void requestUserInfo(String uId, CTChatResultCallBack callback) {

        final UserInfo userInfo = UserRecord.getUserInfo(CommonUtil.getContext(), CommonUtil.getUserId(), CommonUtil.getUserId());
        if (userInfo != null) {
            final int bizType = userInfo.getBizType();
            if (bizType == 1) {
                loadMerchantInfo(CommonUtil.getContext(), CommonUtil.getUserId());
            } else {
                loadUserInfo(CommonUtil.getContext(), CommonUtil.getUserId(), bizType);
            }
        }
    }

    /**
     * Fetches a profile by uid and stores it under the current user only when the decoded model
     * reports success and holds a valid user. Nothing is reported back, and any response counts as
     * success in the performance log.
     */
    private static void loadUserInfo(final Context ctx, final String userUid, final int bizType) {

        HashMap<String, Object> bodyInfo = new HashMap<>();

        bodyInfo.put("uid", userUid);

        bodyInfo.put("head",CtripHttpClient.buildRequestHead(null));

        JSONObject jsonObject = CtripHttpClient.mapToJsonObject(bodyInfo);
        // The endpoint name is appended to the shared user-info prefix, as in loadMerchantInfo.
        String url = ChatRestConfig.getUserInfoUrlPrefix() + "GetUserInfoByUid.json";
        final long sTime = System.currentTimeMillis();
        CtripHttpClient.asyncPostJson(url, jsonObject.toString(), new CtripHTTPCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                CTChatLogWriteUtil.logApiPerformance("GetUserInfoByUid", sTime, 0);
            }

            @Override
            public void onResponse(Response response) {
                CTChatLogWriteUtil.logApiPerformance("GetUserInfoByUid", sTime, 1);
                byte[] responseBytes;
                String str;
                try {
                    responseBytes = response.body().bytes();
                    str = new String(responseBytes, "utf-8");
                    CommonModel model = CommonModel.decode(str);
                    if(null != model && model.isSuccessful()) {

                        CommonModel.CommonUser user = model.getUser();
                        if(null != user && user.isValidUser()) {

                            UserRecord.insertUserInfo(ctx, CommonUtil.getUserId(), user.bindUserInfo(bizType));
                        }
                    }

                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
            }
        });
    }


    /**
     * Looks up merchants for a one-element uid list and stores every merchant returned as a user
     * record under the current user. If building the list throws, the request is abandoned after
     * logging.
     */
    private static void loadMerchantInfo(final Context ctx, final String merchantUid) {

        HashMap<String, Object> bodyInfo = new HashMap<>();
        JSONArray uidList = new JSONArray();
        try {
            uidList.put(0, merchantUid);
        } catch (JSONException e) {
            LogUtils.e("getGSUserInfo throw exception; message = " + "");
            return;
        }
        bodyInfo.put("uidList", uidList);
        bodyInfo.put("head",CtripHttpClient.buildRequestHead(null));

        JSONObject jsonObject = CtripHttpClient.mapToJsonObject(bodyInfo);
        String uid = ChatRestConfig.getUserInfoUrlPrefix() + "GetNativeMerchantListByUidList.json";
        final long sTime = System.currentTimeMillis();
        CtripHttpClient.asyncPostJson(uid, jsonObject.toString(), new CtripHTTPCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                CTChatLogWriteUtil.logApiPerformance("GetNativeMerchantListByUidList", sTime, 0);
            }

            @Override
            public void onResponse(Response response) {
                CTChatLogWriteUtil.logApiPerformance("GetNativeMerchantListByUidList", sTime, 1);
                byte[] responseBytes;
                String str;
                try {
                    responseBytes = response.body().bytes();
                    str = new String(responseBytes, "utf-8");
                    // A null or unsuccessful decoded model stores nothing, and there is no
                    // callback in either case.
                    GSModel gsModel = GSModel.decode(str);
                    if(null != gsModel && gsModel.isSuccessful()) {
                        final List<GSModel.Merchant> merchantList = gsModel.getMerchantList();
                        for (GSModel.Merchant merchant:merchantList) {

                            UserRecord.insertUserInfo(ctx, CommonUtil.getUserId(), merchant.bindUserInfo());
                        }
                    }

                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
            }
        });
    }


    /**
     * Sends the current user's id and the new nick to the edit URL for groupJid. On error 0 it
     * stores the nick echoed by the server into uId's membership record for that group, creating
     * the record if absent. The callback receives the nick that was requested.
     */
    public static void updateGroupMemberNick(String groupJid, final String uId, String nick, final CTChatResultCallBack callback) {

        final String restURL = ChatRestConfig.getUserNickNameEditUrl(groupJid);

        HashMap<String, Object> bodyInfo = new HashMap<>();
        bodyInfo.put("uid", CommonUtil.getUserId());
        bodyInfo.put("nick", nick);
        bodyInfo.put("head", CtripHttpClient.buildRequestHead(null));

        JSONObject jsonObject = CtripHttpClient.mapToJsonObject(bodyInfo);
        final long startTime = System.currentTimeMillis();
        CtripHttpClient.asyncPostJson(restURL, jsonObject.toString(), new CtripHTTPCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                CTChatLogWriteUtil.logApiPerformance("confignick", startTime, 0);
                if(null != callback) {
                    callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                }
            }

            @Override
            public void onResponse(Response response) {
                String s = "";
                byte[] resBytes;
                try {
                    if(response.isSuccessful()) {
                        resBytes = response.body().bytes();
                        s = new String(resBytes, "utf-8");
                        // An HTTP success with an empty body produces neither a callback nor a
                        // performance log.
                        if (!TextUtils.isEmpty(s)) {
                            JSONObject allJson = new JSONObject(s);
                            // getInt throws when "error" is missing, which leads to the FAILED
                            // callback in the catch, without a performance log.
                            if (allJson.getInt("error") == 0) {
                                CTChatLogWriteUtil.logApiPerformance("confignick", startTime, 1);
                                //保存到数据库中

                                UserGroupInfo userGroupInfo = UserGroupRecord.getUserGroupInfo(CommonUtil.getContext(), null, uId, groupJid);
                                if (userGroupInfo == null) {
                                    userGroupInfo = new UserGroupInfo();
                                    userGroupInfo.set_uid(uId);
                                    userGroupInfo.set_gid(groupJid);
                                }
                                userGroupInfo.set_usergname(allJson.getString("nick"));

                                UserGroupRecord.insertUserGroupInfo(CommonUtil.getContext(), uId, userGroupInfo);
                                if(null != callback) {
                                    callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, nick, null);
                                }
                            } else {
                                if(null != callback) {
                                    callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                                }
                                CTChatLogWriteUtil.logApiPerformance("confignick", startTime, 0);
                            }
                        }
                    } else {
                        if(null != callback) {
                            callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                        }
                        CTChatLogWriteUtil.logApiPerformance("confignick", startTime, 0);
                    }
                } catch (Exception e) {
                    if(null != callback) {
                        callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                    }
                }
            }
        });
    }


    /**
     * Removes the current user from the group by posting the kick URL with the user's lower-cased
     * id as both kicker and the single member. No request head is added. Success is judged only by
     * HTTP status, and the body is not read. callback is used without a null check, so callers
     * must pass one.
     */
    public static void quitGroup(final String groupJid, final CTChatResultCallBack callback) {

        final String url = ChatRestConfig.getRestKickURL(groupJid);
        String kicker = CommonUtil.getUserId();
        HashMap<String, Object> bodyInfo = new HashMap<>();
        bodyInfo.put("kicker",kicker.toLowerCase());
        JSONArray ids = new JSONArray();
        try {
            ids.put(0, kicker.toLowerCase());
        } catch (Exception e) {
        }
        bodyInfo.put("members", ids);

        JSONObject jsonObject = CtripHttpClient.mapToJsonObject(bodyInfo);
        final long startTime = System.currentTimeMillis();
        CtripHttpClient.asyncPostJson(url, jsonObject.toString(), new CtripHTTPCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                CTChatLogWriteUtil.logApiPerformance("kick", startTime, 0);
                callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
            }

            @Override
            public void onResponse(Response response) {
                if(response.isSuccessful()) {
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
     * Sets or clears the group mute flag, sent as the string "1" or "0". Any response logs success
     * before the body is checked. An empty body ends without a callback, and callback must be
     * non-null.
     */
    public static void muteGroup(final String gid, boolean mute, final CTChatResultCallBack callback) {

        final String url = ChatRestConfig.getBlockMUCUrl();
        final int blocked = mute? 1:0;
        HashMap<String, Object> bodyInfo = new HashMap<>();
        bodyInfo.put("head",CtripHttpClient.buildRequestHead(null));
        bodyInfo.put("gid", gid);
        bodyInfo.put("isblocked", Integer.toString(blocked));

        JSONObject jsonObject = CtripHttpClient.mapToJsonObject(bodyInfo);
        final long startTime = System.currentTimeMillis();
        CtripHttpClient.asyncPostJson(url, jsonObject.toString(), new CtripHTTPCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                CTChatLogWriteUtil.logApiPerformance("blockmuc", startTime, 0);
                callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
            }

            @Override
            public void onResponse(Response response) {
                CTChatLogWriteUtil.logApiPerformance("blockmuc", startTime, 1);
                byte[] res;
                String s;
                JSONObject allJson;
                try {
                    res = response.body().bytes();
                    s = new String(res, "utf-8");
                    if (!TextUtils.isEmpty(s)) {
                        allJson = new JSONObject(s);
                        if (allJson.getInt("error") == 0) {
                            // On error 0 the membership record takes its shield value from the
                            // server's isblocked. A new record takes its gid from the reply. The
                            // conversation's block state follows the requested flag, not the
                            // reply.
                            UserGroupInfo userGroupInfo = UserGroupRecord.getUserGroupInfo(CommonUtil.getContext(), null, CommonUtil.getUserId(), gid);
                            if (userGroupInfo == null) {
                                userGroupInfo = new UserGroupInfo();
                                userGroupInfo.set_uid(CommonUtil.getUserId());
                                userGroupInfo.set_gid(allJson.getString("gid"));
                            }
                            // A non-numeric isblocked makes parseInt throw, which reaches the
                            // FAILED callback with the exception message.
                            userGroupInfo.set_shield(Integer.parseInt(allJson.getString("isblocked")));
                            UserGroupRecord.insertUserGroupInfo(CommonUtil.getContext(), CommonUtil.getUserId(), userGroupInfo);
                            ConversationRecord.updateBlockState(CommonUtil.getContext(), blocked == 1?true:false, CommonUtil.getUserId(), gid);
                            callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, null, null);
                        } else {
                            callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                        }
                    }
                } catch (Exception e) {
                    callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, new CTChatMessageException(e.getMessage()));
                }
            }
        });
    }

    /**
     * Adds the partner to, or removes them from, the user's blacklist with a GET to a URL built
     * from both ids. The method name doubles as the performance-log key. callback must be
     * non-null.
     */
    public static void mutePrivate(String partnerJid, boolean mute, final CTChatResultCallBack callback) {

        final String forUrl;

        final String methodName;
        if (mute) {
            methodName = "blacklistAdd";
            forUrl = ChatRestConfig.getAddUserBlackList(CommonUtil.getUserId(), partnerJid);
        } else {
            methodName = "blacklistRemove";
            forUrl = ChatRestConfig.getRemoveUserBlackList(CommonUtil.getUserId(), partnerJid);
        }

        final long startTime = System.currentTimeMillis();

        CtripHttpClient.asyncGet(forUrl, null, new CtripHTTPCallback() {

            @Override
            public void onFailure(Request request, IOException e) {
                CTChatLogWriteUtil.logApiPerformance(methodName, startTime, 0);
                callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    if (response.isSuccessful()) {
                        byte[] res = response.body().bytes();
                        String s = new String(res, "utf-8");
                        JSONObject allJson = new JSONObject(s);
                        // optInt returns 0 when "error" is absent, so a successful HTTP reply
                        // without that key counts as success.
                        if (allJson.optInt("error") == 0) {
                            CTChatLogWriteUtil.logApiPerformance(methodName, startTime, 1);
                            callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, null, null);
                        } else {
                            CTChatLogWriteUtil.logApiPerformance(methodName, startTime, 0);
                            callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                        }
                    } else {
                        CTChatLogWriteUtil.logApiPerformance(methodName, startTime, 0);
                        callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                    }
                } catch (Exception e) {
                    CTChatLogWriteUtil.logApiPerformance(methodName, startTime, 0);
                    callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                }
            }
        });
    }


    /**
     * Creates a thread on the server from threadInfo and, on success, writes the server's thread
     * id back into the same threadInfo object, which is both reported and stored.
     */
    public static void createMessageThread(final CTChatThreadInfo threadInfo, final CTChatResultCallBack<CTChatThreadInfo> callback) {

        String createThreadUrl = ChatRestConfig.getCreateThreadUrl();
        String postParms = "";
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("head",CtripHttpClient.buildRequestHead(null));

            JSONObject threadjsonobj = new JSONObject();
            threadjsonobj.put("threadId", threadInfo.getThreadId());
            threadjsonobj.put("subject", threadInfo.getSubject());
            threadjsonobj.put("nativeLink", threadInfo.getNativeLink());
            threadjsonobj.put("h5Link", threadInfo.getH5Link());
            // The key spelling hybirdLink matches the key requestMessageThreadInfo reads back.
            threadjsonobj.put("hybirdLink", threadInfo.getHybridLink());
            // getExtend must be JSON object text. Invalid or null text throws here, leaving
            // postParms empty, and that empty body is still posted.
            JSONObject extJsonObj = new JSONObject(threadInfo.getExtend());
            threadjsonobj.put("extPropertys", extJsonObj);

            jsonObj.put("thread", threadjsonobj);
            postParms = jsonObj.toString();
        } catch (Exception e) {
        }

        final long startTime = System.currentTimeMillis();
        CtripHttpClient.asyncPostJson(createThreadUrl, postParms, new CtripHTTPCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, threadInfo, new CTChatMessageException("createMessageThread failure:" + (null != e?e.getMessage():"")));
                CTChatLogWriteUtil.logApiPerformance("CreateThread", startTime, 0);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    byte[] res = response.body().bytes();
                    String s = new String(res, "utf-8");
                    if (!TextUtils.isEmpty(s)) {
                        JSONObject result = new JSONObject(s);
                        // Success means the reply carries threadId. The caller is notified before
                        // the thread is written to the local store. An empty body produces no
                        // callback.
                        if (result.has("threadId")) {

                            CTChatLogWriteUtil.logApiPerformance("CreateThread", startTime, 1);
                            String threadId = result.getString("threadId");
                            threadInfo.setThreadId(threadId);
                            callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, threadInfo, null);
                            ChatThreadRecord.insertThreadInfo(CommonUtil.getContext(), threadInfo);
                        } else {

                            callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, threadInfo, new CTChatMessageException("createMessageThread failure:" + s));
                            CTChatLogWriteUtil.logApiPerformance("CreateThread", startTime, 0);
                        }
                    }
                } catch (Exception e) {

                    callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, threadInfo, new CTChatMessageException(e.getMessage()));
                    CTChatLogWriteUtil.logApiPerformance("CreateThread", startTime, 0);
                }
            }
        });
    }


    /**
     * Loads one thread by id into a new info object, reports it and stores it. Missing fields
     * become empty strings, and the id comes from the argument rather than the reply.
     */
    public static void requestMessageThreadInfo(final String threadId, final CTChatResultCallBack<CTChatThreadInfo> callback) {

        String url = ChatRestConfig.getThreadInfoUrl();
        HashMap<String, Object> bodyInfo = new HashMap<>();
        bodyInfo.put("head",CtripHttpClient.buildRequestHead(null));
        bodyInfo.put("threadId", threadId);

        JSONObject jsonObject = CtripHttpClient.mapToJsonObject(bodyInfo);
        final long startTime = System.currentTimeMillis();
        CtripHttpClient.asyncPostJson(url, jsonObject.toString(), new CtripHTTPCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                CTChatLogWriteUtil.logApiPerformance("GetThread", startTime, 0);
                callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, new CTChatMessageException("createMessageThread failure:" + (null != e?e.getMessage():"")));
            }

            @Override
            public void onResponse(Response response) {
                try {
                    // Success is logged for any response, before the body is parsed.
                    CTChatLogWriteUtil.logApiPerformance("GetThread", startTime, 1);
                    byte[] res = response.body().bytes();
                    String s = new String(res, "utf-8");
                    if (!TextUtils.isEmpty(s)) {
                        JSONObject result = new JSONObject(s);
                        if (result.has("thread")) {

                            JSONObject threadInfoObject = result.getJSONObject("thread");
                            CTChatThreadInfo threadInfo = new CTChatThreadInfo();
                            threadInfo.setThreadId(threadId);
                            threadInfo.setSubject(threadInfoObject.optString("subject", ""));
                            threadInfo.setNativeLink(threadInfoObject.optString("nativeLink", ""));
                            threadInfo.setH5Link(threadInfoObject.optString("h5Link", ""));
                            threadInfo.setHybridLink(threadInfoObject.optString("hybirdLink", ""));
                            // optString turns a nested extPropertys object into its JSON text, the
                            // same form createMessageThread parses back into an object.
                            threadInfo.setExtend(threadInfoObject.optString("extPropertys", ""));
                            callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, threadInfo, null);
                            ChatThreadRecord.insertThreadInfo(CommonUtil.getContext(), threadInfo);

                        } else {

                            callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, new CTChatMessageException("createMessageThread failure:" + s));
                        }
                    }
                } catch (Exception e) {
                    callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, new CTChatMessageException(e.getMessage()));
                }
            }
        });
    }





    /**
     * Deletes a message on the server and keeps no local state. The outcome is only logged, and no
     * callback exists.
     */
    public static void deleteMessage(final String msgId, final String type) {

        String url = ChatRestConfig.getDeleteMessageUrl();
        HashMap<String, Object> bodyInfo = new HashMap<>();
        bodyInfo.put("head",CtripHttpClient.buildRequestHead(null));
        bodyInfo.put("msgId", msgId);
        bodyInfo.put("type", type);

        JSONObject jsonObject = CtripHttpClient.mapToJsonObject(bodyInfo);
        final long startTime = System.currentTimeMillis();
        CtripHttpClient.asyncPostJson(url, jsonObject.toString(), new CtripHTTPCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                CTChatLogWriteUtil.logApiPerformance("deleteMessage", startTime, 0);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    byte[] res = response.body().bytes();
                    String s = new String(res, "utf-8");
                    if (!TextUtils.isEmpty(s)) {
                        JSONObject result = new JSONObject(s);
                        String ack = result.getJSONObject("ResponseStatus").getString("Ack");
                        // Unlike the other handlers, the ack is compared case-sensitively here, so
                        // only an exact "Success" is logged as successful.
                        if ("Success".equals(ack)) {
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

    // Rethrows a checked exception from callbacks that cannot declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original checked exception propagates
        // unwrapped. Callers write throw sneakyThrow(e) so the compiler treats the call as ending
        // the path.
        throw (T) thrown;
    }
}
