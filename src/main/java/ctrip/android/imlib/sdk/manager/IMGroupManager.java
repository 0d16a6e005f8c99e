/*
 * Manages IM groups for the SDK by combining local database stores for group info, members and
 * conversations with asynchronous HTTP POST calls to the server, each sent with a timeout argument
 * of 15000. Remote results are parsed from JSONObject responses and written into
 * CTChatGroupInfoDbStore and CTChatGroupMemberDbStore before the caller's callback runs, so a
 * callback that reads the database again sees the synced rows. Quitting a group clears local
 * history, group info, the current user's member row and the conversation, but only after the
 * server confirms. Muting goes through IMConversationManager and then stores the block flag.
 * Member syncs fetch the list in pages of 100 and call back once after the last page. Most public
 * methods reject empty ids, and several also require an initialized SDK and a logged-in user.
 */
package ctrip.android.imlib.sdk.manager;

import android.content.Context;
import android.text.TextUtils;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.config.IMUrlConfig;
import ctrip.android.imlib.sdk.db.entity.ContactInfo;
import ctrip.android.imlib.sdk.db.entity.GroupInfo;
import ctrip.android.imlib.sdk.db.entity.GroupMember;
import ctrip.android.imlib.sdk.db.store.CTChatConversationDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatGroupInfoDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatGroupMemberDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;
import ctrip.android.imlib.sdk.group.IMGroupService;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMGroupInfo;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.msg.MessageBuilderException;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.imlib.sdk.utils.UserRoleV2Util;
import ctrip.android.imlib.sdk.utils.XmppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description :IM Group Manager
 * IM 群相关管理接口
 */
public class IMGroupManager extends IMManager implements IMGroupService {
    private CTChatLogger logger = CTChatLogger.getLogger(IMGroupManager.class);
    /**
     * Eager singleton built when the class loads; instance() hands out this one object.
     */
    private static IMGroupManager inst = new IMGroupManager();


    public static IMGroupManager instance() {
        return inst;
    }

    /**
     * Lifecycle hook from IMManager; the fields here are the logger and the singleton, so there is
     * nothing to start.
     */
    @Override
    public void doOnStart() {

    }

    /**
     * Lifecycle hook from IMManager; it does nothing because this manager keeps no per-session
     * data to clear.
     */
    @Override
    public void reset() {

    }

    /**
     * Reads the database only and never calls the server; it returns null for an empty id, before
     * the SDK is initialized, or while no user is logged in.
     */
    @Override
    public IMGroupInfo groupInfoById(String groupJid) {
        IMGroupInfo groupInfo = null;
        if (!TextUtils.isEmpty(groupJid) && IMSDK.isInited() && IMLoginManager.instance().isLogined()) {
            groupInfo = CTChatGroupInfoDbStore.instance().recordForGroupId(groupJid);
        }
        return groupInfo;
    }


    /**
     * Answers from the local member table only, so the result is only as fresh as the last member
     * sync; empty ids count as not in the group.
     */
    @Override
    public boolean isInGroup(String groupId, String userId) {
        // Starts true and is set to false by any check that fails; a stored row with a kick state
        // other than 2 (syncs write 1) counts as in the group.
        boolean isInGroup = true;
        if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(userId)) {
            IMGroupMember member = CTChatGroupMemberDbStore.instance().getGrogupMember(groupId, userId);
            // kick state 2 means the member has left the group
            if (null == member || member.getKickState() == 2) {
                isInGroup = false;
            }
        } else {
            isInGroup = false;
        }
        return isInGroup;
    }

    /**
     * Validates the id and login state, hands the server call to ThreadUtils.threadWork, and on
     * server success removes all local traces of the group before reporting. A conversation-remove
     * event fires for every server outcome, with the same code the callback gets.
     */
    @Override
    public void quitGroup(final String groupJid, final IMResultCallBack callBack) {
        if (TextUtils.isEmpty(groupJid)) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, null);
            }
        } else {

            // An uninitialized SDK or a missing login reports EXCEPTION at once, and no request is
            // sent.
            if (!IMSDK.isInited() || !IMLoginManager.instance().isLogined()) {
                if (callBack != null) {
                    callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, null);
                }
                return;
            }
            ThreadUtils.threadWork(new Runnable() {
                @Override
                public void run() {
                    sendQuitGroup(groupJid, new IMResultCallBack() {
                        @Override
                        public void onResult(ErrorCode errorCode, Object respose, Exception ex) {
                            if (errorCode == ErrorCode.SUCCESS) {
                                /**
                                 * 退群成功 本地清除历史记录和群资料
                                 * Clear group chat history and data
                                 */
                                CTChatMessageDbStore.instance().deleteAllMessagesForConversation(groupJid);
                                CTChatGroupInfoDbStore.instance().deleteInfoForGroupId(groupJid);
                                // The current account is passed so that only this user's member
                                // row is deleted; rows for the other members are not touched by
                                // this call.
                                String currentPartnerId = IMLoginManager.instance().currentAccount();
                                CTChatGroupMemberDbStore.instance().deleteMemberForGroupId(groupJid, currentPartnerId);
                                // The callback result depends on the conversation delete alone; by
                                // this point messages, group info and the member row are already
                                // gone, so a FAILED here still leaves them removed.
                                if (CTChatConversationDbStore.instance().deleteConversationForId(groupJid)) {
                                    if (callBack != null) {
                                        callBack.onResult(ErrorCode.SUCCESS, null, null);
                                    }
                                    // The caller's callback runs first, and the change is then
                                    // broadcast to conversation listeners.
                                    IMConversationManager.instance().triggerConversationRemoveEvent(groupJid, ErrorCode.SUCCESS);
                                } else {
                                    if (callBack != null) {
                                        callBack.onResult(ErrorCode.FAILED, null, new MessageBuilderException("delete local conversation fail"));
                                    }
                                    IMConversationManager.instance().triggerConversationRemoveEvent(groupJid, ErrorCode.FAILED);
                                }
                            } else {
                                // The server refused or the request failed, so no local data is
                                // deleted, but listeners still get a FAILED remove event.
                                if (callBack != null) {
                                    callBack.onResult(ErrorCode.FAILED, null, new MessageBuilderException("quit group fail"));
                                }
                                IMConversationManager.instance().triggerConversationRemoveEvent(groupJid, ErrorCode.FAILED);
                            }
                        }
                    });

                }
            });
        }
    }

    /**
     * Posts {"groupId": groupJid} to the quit URL and turns the HTTP result into SUCCESS or FAILED
     * with no payload. Success needs a transport SUCCESS, a non-null body and status.code equal to
     * 0.
     */
    private static void sendQuitGroup(String groupJid, final IMResultCallBack callBack) {
        String urlProfile = IMUrlConfig.getQuitGroupUrl();
        HashMap<String, Object> map = new HashMap<>();
        map.put("groupId", groupJid);

        IMHttpClientManager.instance().asyncPostRequest(urlProfile, map, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorCode, final Object respose, Exception ex) {
                onQuitResult(errorCode, (JSONObject) respose, ex);
            }

            public void onQuitResult(ErrorCode errorCode, final JSONObject respose, Exception ex) {

                if (errorCode == ErrorCode.SUCCESS && respose != null) {
                    JSONObject status = respose.optJSONObject("status");

                    // The code defaults to -1, so a missing code counts as failure:
                    // {"status":{"code":0}} gives SUCCESS, while {"status":{"code":5}} or a body
                    // without "status" gives FAILED.
                    if (status != null && status.optInt("code", -1) == 0) {
                        if (callBack != null) {
                            callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, null, null);
                        }
                    } else if (callBack != null) {
                        callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, null);
                    }
                } else {
                    if (callBack != null) {
                        callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, null);
                    }
                }

            }

        }, 15000);
    }


    /**
     * Delegates to IMConversationManager.muteConversation with the chat type "groupchat". Only on
     * success does it store the block flag, report, and broadcast a change event; a failure passes
     * the server's exception on and leaves local data unchanged.
     */
    @Override
    public void muteGroup(final String groupId, final boolean block, final IMResultCallBack callBack) {
        if (TextUtils.isEmpty(groupId)) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, null);
            }
        } else {
            IMConversationManager.instance().muteConversation(groupId, "groupchat", block, new IMResultCallBack() {
                @Override
                public void onResult(ErrorCode errorCode, Object respose, Exception ex) {
                    if (errorCode == ErrorCode.SUCCESS) {
                        CTChatConversationDbStore.instance().updateBlockForConversationId(groupId, block);
                        if (callBack != null) {
                            callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, null, null);
                        }

                        // The conversation is read back and its block flag set again, so the event
                        // carries the new value whatever the read returned.
                        IMConversation imConversation = CTChatConversationDbStore.instance().conversationInfo(groupId, true);
                        imConversation.setIsBlock(block);
                        // The change event takes a list; here it holds just the one conversation.
                        ArrayList<IMConversation> imConversationList = new ArrayList<>();
                        imConversationList.add(imConversation);
                        IMConversationManager.instance().triggerConversationChangeEvent(imConversationList);
                    } else {
                        if (callBack != null) {
                            callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, ex);
                        }
                    }
                }
            });
        }
    }

    /**
     * partnerId and nickName must be non-empty, but partnerId only gates the call and is not sent;
     * an empty string goes to the helper in its place. groupId is not checked here.
     */
    @Override
    public void updateMyNickNameInGroup(String partnerId, String nickName, String groupId, IMResultCallBack callBack) {

        if (TextUtils.isEmpty(partnerId)) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, null);
            }
        } else if (TextUtils.isEmpty(nickName)) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, null);
            }
        } else {
            updateGroupMemberNick(groupId, "", nickName, callBack);
        }

    }

    /**
     * Posts gid and nick to the nickname URL; the partnerId parameter is not put into the request.
     * Success depends only on the transport error code, the response body is not inspected, and no
     * local member row is updated.
     */
    private static void updateGroupMemberNick(String groupId, String partnerId, String myNickName, final IMResultCallBack callBack) {
        String urlProfile = IMUrlConfig.getSetMyNickNameInGroupUrl();
        HashMap<String, Object> map = new HashMap<>();
        map.put("gid", groupId);
        map.put("nick", myNickName);

        IMHttpClientManager.instance().asyncPostRequest(urlProfile, map, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorCode, Object respose, Exception ex) {
                onNickResult(errorCode, (JSONObject) respose, ex);
            }

            public void onNickResult(ErrorCode errorCode, JSONObject respose, Exception ex) {
                if (errorCode == ErrorCode.SUCCESS) {
                    if (callBack != null) {
                        callBack.onResult(ErrorCode.SUCCESS, null, null);
                    }
                } else {
                    if (callBack != null) {
                        callBack.onResult(ErrorCode.FAILED, null, ex);
                    }
                }
            }

        }, 15000);
    }

    /**
     * Syncs with size 0. A fresh result is returned when the server call succeeds; otherwise the
     * cached local record is returned as SUCCESS, and FAILED comes only when there is no cache
     * either.
     */
    @Override
    public void fetchGroupInfo(final String groupId, final IMResultCallBack<IMGroupInfo> callBack) {
        if (TextUtils.isEmpty(groupId)) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, null);
            }
        } else {
            getGroupSettingInfo(groupId, 0, new IMResultCallBack() {
                @Override
                public void onResult(ErrorCode errorCode, Object respose, Exception ex) {
                    if (errorCode == ErrorCode.SUCCESS && respose != null) {
                        if (callBack != null) {
                            callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, (IMGroupInfo) respose, null);
                        }
                    } else {
                        // Fallback to the cached record, so callers cannot tell fresh data from
                        // stale data by the error code.
                        IMGroupInfo imGroupInfo = CTChatGroupInfoDbStore.instance().recordForGroupId(groupId);
                        if (null != imGroupInfo && callBack != null) {
                            callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, imGroupInfo, null);
                        } else {
                            if (callBack != null) {
                                callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, new MessageBuilderException("getGroupInfo error"));
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Posts partnerId set to the group id, chatType "groupchat" and size, then stores three parts
     * of the response: groupInfo into the group table, partnerSetting into the current user's
     * member row, and each entry of groupMembers into the member table. The callback gets the
     * stored GroupInfo, which callers cast to IMGroupInfo.
     */
    private static void getGroupSettingInfo(final String groupId, int size, final IMResultCallBack callBack) {
        if (TextUtils.isEmpty(groupId)) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, null);
            }
            return;
        }
        String urlProfile = IMUrlConfig.getGroupSettingInfoURL();

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("partnerId", groupId);
        map.put("chatType", "groupchat");
        map.put("size", size);

        IMHttpClientManager.instance().asyncPostRequest(urlProfile, map, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorCode, final Object respose, Exception respositsx) {
                onSettingResult(errorCode, (JSONObject) respose, respositsx);
            }

            public void onSettingResult(ErrorCode errorCode, final JSONObject respose, Exception ex) {

                // Any exception in the block below is reported as EXCEPTION. For example, if
                // groupInfo, partnerSetting or groupMembers is absent, the opt call returns null
                // and the dereference throws; rows written before the throw stay stored.
                if (errorCode == ErrorCode.SUCCESS && respose != null) {
                    try {
                        JSONObject groupInfo = respose.optJSONObject("groupInfo");
                        JSONObject partnerSetting = respose.optJSONObject("partnerSetting");
                        JSONArray groupMembers = respose.optJSONArray("groupMembers");
                        /**
                         * groupInfo
                         */
                        GroupInfo chatGroupInfo = CTChatGroupInfoDbStore.instance().getGroupInfoByGroupId(groupId);
                        if (chatGroupInfo == null) {
                            chatGroupInfo = new GroupInfo();
                        }

                        chatGroupInfo.setConversationID(groupId);
                        chatGroupInfo.setGroupName(groupInfo.optString("name"));
                        // An empty or missing gType is stored as "0".
                        if (!TextUtils.isEmpty(groupInfo.optString("gType"))) {
                            chatGroupInfo.setGroupType(groupInfo.getString("gType"));
                        } else {
                            chatGroupInfo.setGroupType("0");
                        }
                        chatGroupInfo.setMemberCount(groupInfo.optInt("memberNum"));
                        chatGroupInfo.setGroupAvatar(groupInfo.optString("avatar"));
                        chatGroupInfo.setSummary(groupInfo.optString("summary"));
                        chatGroupInfo.setBulletin(groupInfo.optString("bulletinText"));
                        chatGroupInfo.setBulletinTitle(groupInfo.optString("bulletinTitle"));

                        // The server's extPropertys object becomes the extend JSON, with buType
                        // added as "butype" when it is non-empty and the isPush text added as
                        // "msg_block". For example, {"buType":"x","isPush":true} with no
                        // extPropertys yields an extend object holding butype "x" and msg_block
                        // "true".
                        JSONObject jsonObject = groupInfo.optJSONObject("extPropertys");
                        if (jsonObject == null) {
                            jsonObject = new JSONObject();
                        }
                        String buType = groupInfo.optString("buType");
                        if (!TextUtils.isEmpty(buType)) {
                            jsonObject.put("butype", buType);
                        }
                        jsonObject.put("msg_block", groupInfo.optString("isPush"));

                        chatGroupInfo.setExtend(jsonObject.toString());
                        // isPush is also stored as 1 or 0; a missing or non-boolean value counts
                        // as false, which gives 0.
                        chatGroupInfo.setIsPush(groupInfo.optBoolean("isPush", false) ? 1 : 0);
                        CTChatGroupInfoDbStore.instance().insertGroupInfoWithEntity(chatGroupInfo);

                        /**
                         * setting info 入库
                         */
                        String currentUserId = IMLoginManager.instance().currentAccount();
                        // The current user's row holds this user's group nick and message block
                        // flag from partnerSetting; a new row is created if none is stored yet.
                        IMGroupMember member = CTChatGroupMemberDbStore.instance().getGrogupMember(groupId, currentUserId);
                        if (member == null) {
                            member = new IMGroupMember();
                            member.setGroupId(groupId);
                            member.setUserId(currentUserId);
                        }

                        member.setNick(partnerSetting.optString("nickName"));
                        member.setMsgBlock(partnerSetting.optInt("isBlock"));

                        CTChatGroupMemberDbStore.instance().insertGroupMember(member);
                        /**
                         * memberlist 入库
                         */
                        ArrayList<IMGroupMember> membersArray = new ArrayList<>();

                        int count = groupMembers.length();
                        String userJid;
                        for (int i = 0; i < count; i++) {
                            JSONObject memberDic = groupMembers.getJSONObject(i);
                            userJid = memberDic.optString("userJid");

                            // An existing member row is reused so that its stored contact info is
                            // updated in place instead of being replaced.
                            IMGroupMember imGroupMember = CTChatGroupMemberDbStore.instance().getGrogupMember(groupId, userJid);

                            ContactInfo contactInfo;
                            if (imGroupMember == null) {
                                imGroupMember = new IMGroupMember();
                                contactInfo = new ContactInfo();
                                contactInfo.setContactId(userJid);
                            } else {
                                contactInfo = imGroupMember.getContactInfo();
                            }

                            imGroupMember.setUserId(userJid);
                            imGroupMember.setGroupId(groupId);
                            imGroupMember.setPortraitUrl(memberDic.optString("avatar"));
                            imGroupMember.setUserRole(UserRoleV2Util.getRoleFromRoles(memberDic.optJSONArray("rolesv2")));
                            imGroupMember.setUserJoinTime(memberDic.optString("createAt"));
                            imGroupMember.setNick(memberDic.optString("nickName"));
                            imGroupMember.setUserWeight(memberDic.optInt("sortNo"));
                            // Every member in this response is stored with kick state 1, so a
                            // member who was stored with state 2 passes isInGroup again after this
                            // sync.
                            imGroupMember.setKickState(1);
                            // The server's username fills both the member's user name and the
                            // contact's nickname, while nickName becomes the group nick.
                            imGroupMember.setUserName(memberDic.optString("username", ""));

                            contactInfo.setMemoName(memberDic.optString("memoName"));
                            contactInfo.setMemoNote(memberDic.optString("memoNote"));
                            contactInfo.setAvatar(memberDic.optString("avatar"));
                            contactInfo.setNickName(memberDic.optString("username", ""));

                            imGroupMember.setContactInfo(contactInfo);

                            CTChatGroupMemberDbStore.instance().insertGroupMember(imGroupMember);
                            membersArray.add(imGroupMember);
                        }
                        HashMap<String, Object> dic = new HashMap<>();
                        dic.put("groupInfo", chatGroupInfo);
                        dic.put("membersArray", membersArray);

                        if (callBack != null) {
                            // The callback receives the group info only; the members are reached
                            // through the database.
                            callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, chatGroupInfo, null);
                        }
                    } catch (Exception e) {
                        if (callBack != null) {
                            callBack.onResult(ErrorCode.EXCEPTION, null, e);
                        }
                    }
                } else {
                    if (callBack != null) {
                        callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, ex);
                    }
                }
            }
        }, 15000);
    }

    /**
     * Same flow and cache fallback as fetchGroupInfo, except that the caller's size is sent to the
     * server in place of 0.
     */
    @Override
    public void fetchGroupSettingInfos(final String groupId, int size, final IMResultCallBack<IMGroupInfo> callBack) {
        if (TextUtils.isEmpty(groupId)) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, null);
            }
        } else {
            getGroupSettingInfo(groupId, size, new IMResultCallBack() {
                @Override
                public void onResult(ErrorCode errorCode, Object respose, Exception ex) {
                    if (errorCode == ErrorCode.SUCCESS && respose != null) {
                        if (callBack != null) {
                            callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, (IMGroupInfo) respose, null);
                        }
                    } else {
                        IMGroupInfo imGroupInfo = CTChatGroupInfoDbStore.instance().recordForGroupId(groupId);
                        if (null != imGroupInfo && callBack != null) {
                            callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, imGroupInfo, null);
                        } else {
                            if (callBack != null) {
                                callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, new MessageBuilderException("getGroupInfo error"));
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Reads the database only; clientMode is not consulted, groupId is not validated, and the
     * limit passed to the store is -1.
     */
    @Override
    public List<IMGroupMember> allMembersInGroup(String groupId, boolean clientMode) {
        return CTChatGroupMemberDbStore.instance().activityMembersForGroupId(groupId, -1);
    }

    /**
     * Local lookup only; it returns null for empty ids or when the SDK is not ready. Note the
     * argument order is userId then groupId, which is the reverse of the store call.
     */
    @Override
    public IMGroupMember groupMember(String userId, String groupId) {
        IMGroupMember member = null;
        if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(userId) && IMSDK.isInited() && IMLoginManager.instance().isLogined()) {
            member = CTChatGroupMemberDbStore.instance().getGrogupMember(groupId, userId);
        }
        return member;
    }

    /**
     * Answers from the cache when it can. On a miss it runs a full paged sync from page 1 and then
     * reads the cache again. A successful result still carries a
     * MessageBuilderException("success") as its third argument, so callers must go by the error
     * code and not by a null exception.
     */
    @Override
    public void fetchGroupMember(final String userId, final String groupId, final IMResultCallBack<IMGroupMember> callBack) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(userId)) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, null);
            }
            return;
        }
        if (!IMSDK.isInited() || !IMLoginManager.instance().isLogined()) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, null);
            }
            return;
        }

        IMGroupMember groupMember = CTChatGroupMemberDbStore.instance().getGrogupMember(groupId, userId);
        if (groupMember != null) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, groupMember, new MessageBuilderException("success"));
            }

        } else {
            updateGroupMembers(groupId, false, 1, 100, new IMResultCallBack() {
                @Override
                public void onResult(ErrorCode errorCode, Object respose, Exception ex) {
                    onMembersFetched(errorCode, (ArrayList<IMGroupMember>) respose, ex);
                }

                public void onMembersFetched(ErrorCode errorCode, ArrayList<IMGroupMember> respose, Exception ex) {
                    if (errorCode == ErrorCode.SUCCESS) {
                        IMGroupMember groupMember = CTChatGroupMemberDbStore.instance().getGrogupMember(groupId, userId);
                        if (groupMember != null) {
                            if (callBack != null) {
                                callBack.onResult(ErrorCode.SUCCESS, groupMember, new MessageBuilderException("success"));
                            }
                        } else {
                            if (callBack != null) {
                                // The sync succeeded but the user is not in the stored members, so
                                // FAILED comes with no exception.
                                callBack.onResult(ErrorCode.FAILED, null, null);
                            }
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onResult(ErrorCode.FAILED, null, new MessageBuilderException("service failed"));
                        }
                    }
                }
            });
        }
    }


    /**
     * An empty groupId reports FAILED when a callback is given, and throws
     * IllegalArgumentException when the callback is null.
     */
    @Override
    public void fetchGroupActiveMembers(final String groupId, final int limit, final IMResultCallBack<ArrayList<IMGroupMember>> callBack) {
        if (TextUtils.isEmpty(groupId)) {
            if (null != callBack) {
                callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, new MessageBuilderException("params is invalid"));
                return;
            }
            throw new IllegalArgumentException("params is invalid and callBack is null");
        }
        if (!IMSDK.isInited() || !IMLoginManager.instance().isLogined()) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, new MessageBuilderException("not init or not login"));
            }
            return;
        }
        // The sync outcome is ignored: the database is read with the caller's limit and SUCCESS is
        // reported even if a page failed, so on a network error the caller gets the rows cached
        // earlier.
        updateGroupMembers(groupId, false, 1, 100, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorCode, Object respose, Exception ex) {
                onMembersFetched(errorCode, (ArrayList<IMGroupMember>) respose, ex);
            }

            public void onMembersFetched(ErrorCode errorCode, ArrayList<IMGroupMember> respose, Exception ex) {

                ArrayList<IMGroupMember> allMembers = (ArrayList<IMGroupMember>) CTChatGroupMemberDbStore.instance().activityMembersForGroupId(groupId, limit);
                if (callBack != null) {
                    callBack.onResult(ErrorCode.SUCCESS, allMembers, null);
                }
            }
        });
    }

    /**
     * The caller's callback goes straight to the pager, so on success it receives SUCCESS with
     * null data after the last page and must read the members from the database. An empty id with
     * a null callback does nothing.
     */
    @Override
    public void fetchGroupExistedMembers(final String groupId, final IMResultCallBack<ArrayList<IMGroupMember>> callBack) {
        if (TextUtils.isEmpty(groupId)) {
            if (null != callBack) {
                callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, new MessageBuilderException("params is invalid"));
                return;
            }
        } else {
            if (!IMSDK.isInited() || !IMLoginManager.instance().isLogined()) {
                if (null != callBack) {
                    callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, new MessageBuilderException("not init or not login"));
                }
                return;
            }
            updateGroupMembers(groupId, false, 1, 100, callBack);
        }
    }

    /**
     * Recursive pager: it posts groupJid and a paging object {pageIndex, pageSize}, saves that
     * page's members, then requests the next page or calls back. Invalid arguments (empty id,
     * pageIndex below 1, negative pageSize) return without invoking the callback.
     */
    private void updateGroupMembers(final String groupId, final boolean isPulledByDirectory, final int pageIndex, final int pageSize, final IMResultCallBack<ArrayList<IMGroupMember>> callBack) {

        if (TextUtils.isEmpty(groupId)) {
            return;
        }

        if (pageIndex < 1 || pageSize < 0) {
            return;
        }

        String urlProfile = IMUrlConfig.getGroupMembersUrl();

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("groupJid", groupId);
        // The paging values travel as a nested fastjson object inside the request map.
        com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
        jsonObject.put("pageIndex", pageIndex);
        jsonObject.put("pageSize", pageSize);
        map.put("paging", jsonObject);
        IMHttpClientManager.instance().asyncPostRequest(urlProfile, map, new IMResultCallBack() {
                    @Override
                    public void onResult(ErrorCode errorCode, Object respose, Exception ex) {
                        onMembersPageResult(errorCode, (JSONObject) respose, ex);
                    }

                    public void onMembersPageResult(ErrorCode errorCode, final JSONObject respose, Exception ex) {
                        // A failure at transport level, or a response without "pageResult",
                        // reports FAILED; members saved from earlier pages stay stored.
                        if (errorCode == ErrorCode.SUCCESS && respose != null && respose.optJSONObject("pageResult") != null) {
                            JSONObject pageResult = respose.optJSONObject("pageResult");
                            int pageCount = pageResult.optInt("pageCount", 0);  //总页数
                            int totalCount = pageResult.optInt("totalCount", 0);  //成员总数

                            JSONArray array = respose.optJSONArray("members");
                            // The page is stored before the paging decision, so the callback fires
                            // only after every page has been written.
                            saveGroupMemberAndUserInfo(IMSDK.getContext(), array, groupId);

                            // Later pages are always requested with size 100, whatever pageSize
                            // the first call used. For example, with pageCount 3, page 1 requests
                            // page 2, page 2 requests page 3, and page 3 satisfies 3 >= 3 and
                            // reports SUCCESS.
                            if (pageCount > 1 && pageIndex < pageCount) { //如果本次获取还不是最后一页, 继续拉取
                                updateGroupMembers(groupId, false, pageIndex + 1, 100, callBack);
                            }
                            // A pageCount of 0 or 1 (or a missing one) with pageIndex 1 sends no
                            // further request and reports SUCCESS after the first page.
                            if (pageIndex >= pageCount) {   //如果是最后一页, 推出分页拉取

                                if (callBack != null) {
                                    callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, null, null);
                                }
                            }
                        } else {
                            if (callBack != null) {
                                callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, null);
                            }
                        }
                    }
                }

                , 15000);
    }

    /**
     * Stores each entry of one member page; a null array stores nothing.
     */
    private static void saveGroupMemberAndUserInfo(Context context, JSONArray array, String groudid) {
        if (null != array) {
            try {
                /**
                 * 群成员入库db保存
                 */
                int count = array.length();
                for (int i = 0; i < count; i++) {
                    // An exception on one entry skips only that entry; entries already saved
                    // stay stored, and the pager still moves on to the next page.
                    try {
                        JSONObject json = array.getJSONObject(i);
                        saveGrouMemberDBSOA(json, groudid);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Converts one member entry of the paged member list into a GroupMember and stores it.
     */
    private static void saveGrouMemberDBSOA(JSONObject responseJSON, String groupId) throws Exception {

        // The raw userJid is passed through XmppUtil.parseGroupChatSender, and the parsed value is
        // both the lookup key and the stored user id.
        String userJid = responseJSON.optString("userJid", "");
        userJid = XmppUtil.parseGroupChatSender(userJid);
        IMGroupMember groupMember = CTChatGroupMemberDbStore.instance().getGrogupMember(groupId, userJid);
        ContactInfo contactInfo = null;
        if (groupMember != null && groupMember.getContactInfo() != null) {
            contactInfo = groupMember.getContactInfo();
        }
        // A new GroupMember is built on every call; only the contact info is carried over from an
        // existing row, and then updated.
        GroupMember imGroupMember = new GroupMember();
        imGroupMember.setConversationID(groupId);
        imGroupMember.setUserId(userJid);
        // The server's ctripName fills both the user name and the contact's nickname, while
        // nickName is the group nick.
        imGroupMember.setUserName(responseJSON.optString("ctripName", ""));
        imGroupMember.setNickName(responseJSON.optString("nickName", ""));
        imGroupMember.setUserAvatar(responseJSON.optString("avatar", ""));
        // getBoolean throws when isBlock is missing or not a boolean, which skips this entry.
        imGroupMember.setShield(responseJSON.getBoolean("isBlock") ? 1 : 0);
        imGroupMember.setUserRole(UserRoleV2Util.getRoleFromRoles(responseJSON.optJSONArray("rolesv2")));
        imGroupMember.setUserWeight(responseJSON.optInt("sortNo"));
        // Here the kick state comes from the server's "status" and defaults to 1, so a member
        // reported with 2 reads as not in the group in isInGroup.
        imGroupMember.setKickState(responseJSON.optInt("status", 1));
        imGroupMember.setChatBg("");
        imGroupMember.setExtend("");
        // The join time is set only when createAt is present, and is stored as the decimal text of
        // the long; for example, 123 becomes "123".
        if (responseJSON.has("createAt")) {
            imGroupMember.setUserJoinTime(responseJSON.optLong("createAt", 0) + "");
        }

        // A fresh ContactInfo is used when no stored member or no stored contact info exists.
        if (contactInfo == null) {
            contactInfo = new ContactInfo();
        }
        contactInfo.setMemoName(responseJSON.optString("memoName"));
        contactInfo.setMemoNote(responseJSON.optString("memoNote"));
        contactInfo.setAvatar(responseJSON.optString("avatar"));
        contactInfo.setNickName(responseJSON.optString("ctripName", ""));
        contactInfo.setGender(responseJSON.optString("gender", ""));

        imGroupMember.setContactInfo(contactInfo);
        CTChatGroupMemberDbStore.instance().insertGroupMemberWithEntity(imGroupMember);
    }

}
