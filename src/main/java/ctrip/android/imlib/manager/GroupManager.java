/*
 * Converts group data between the stored GroupInfo entity and the CTChatGroupInfo model, and
 * parses server JSON into groups and group members. toCTChatGroupInfo copies every field into a
 * new model, while toGroupInfo merges a model into an existing entity, keeping stored values where
 * the model's strings are empty. decodeGroupInfo builds a GroupInfo from a JSON string, and
 * saveGroupMemberAndUserInfo walks a JSON array, turning each element into a GroupMember and
 * inserting it through CTChatGroupMemberDbStore. Parsing errors are caught and printed rather than
 * thrown to callers.
 */
package ctrip.android.imlib.manager;

import android.content.Context;
import android.text.TextUtils;

import ctrip.android.imlib.sdk.db.entity.GroupInfo;
import ctrip.android.imlib.sdk.db.entity.GroupMember;
import ctrip.android.imlib.framework.chatdb.store.CTChatGroupMemberDbStore;
import ctrip.android.imlib.framework.chatdb.store.CTChatUserInfoDbStore;
import com.ctrip.im.model.CTChatGroupInfo;
import ctrip.android.imlib.model.CTChatUserInfo;
import ctrip.android.imlib.utils.AccountUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群组信息管理类
 */
public class GroupManager {

    /**
     * 转换群组信息
     *
     * @param groupInfo
     * @return
     */
    public static CTChatGroupInfo toCTChatGroupInfo(GroupInfo groupInfo) {

        // Null input gives null; if a setter throws, the partly filled object made before it is
        // still returned.
        CTChatGroupInfo ctGroupInfo = null;
        if (groupInfo == null) {
            ctGroupInfo = null;
        } else {
            try {
                ctGroupInfo = new CTChatGroupInfo();
                // The model's group id is the entity's conversation ID.
                ctGroupInfo.setGroupId(groupInfo.getConversationID());
                ctGroupInfo.setGroupName(groupInfo.getGroupName());
                ctGroupInfo.setPortraitUri(groupInfo.getGroupAvatar());
                ctGroupInfo.setGroupType(groupInfo.getGroupType());
                ctGroupInfo.setDesc(groupInfo.getSummary());
                ctGroupInfo.setMemberCount(groupInfo.getMemberCount());
                ctGroupInfo.setBulletinTitle(groupInfo.getBulletinTitle());
                ctGroupInfo.setBulletin(groupInfo.getBulletin());
                // Extend is copied here, but toGroupInfo never copies it back.
                ctGroupInfo.setExtend(groupInfo.getExtend());
            } catch (Exception e) {
            }
        }

        return ctGroupInfo;

    }

    /**
     * 设置（更新）Groupinfo
     *
     * @param ctGroupInfo
     * @param groupInfo
     * @return
     */
    public static GroupInfo toGroupInfo(CTChatGroupInfo ctGroupInfo, GroupInfo groupInfo) {
        // Returns null if either argument is null; otherwise it changes and returns the same
        // groupInfo that was passed in, leaving extend and isPush untouched.
        if (ctGroupInfo == null || groupInfo == null) {
            groupInfo = null;
        } else {
            try {

                // Null or empty strings in the model keep the stored value, so this merge can
                // never clear a text field.
                if (!TextUtils.isEmpty(ctGroupInfo.getGroupId())) {
                    groupInfo.setConversationID(ctGroupInfo.getGroupId());
                }
                if (!TextUtils.isEmpty(ctGroupInfo.getGroupName())) {
                    groupInfo.setGroupName(ctGroupInfo.getGroupName());
                }
                if (!TextUtils.isEmpty(ctGroupInfo.getPortraitUri())) {
                    groupInfo.setGroupAvatar(ctGroupInfo.getPortraitUri());
                }
                if (!TextUtils.isEmpty(ctGroupInfo.getGroupType())) {
                    groupInfo.setGroupType(ctGroupInfo.getGroupType());
                }
                if (!TextUtils.isEmpty(ctGroupInfo.getDesc())) {
                    groupInfo.setSummary(ctGroupInfo.getDesc());
                }
                // Unlike the text fields, member count is copied whenever it differs, with no
                // emptiness check.
                if (ctGroupInfo.getMemberCount() != groupInfo.getMemberCount()) {
                    groupInfo.setMemberCount(ctGroupInfo.getMemberCount());
                }
                if (!TextUtils.isEmpty(ctGroupInfo.getBulletin())) {
                    groupInfo.setBulletin(ctGroupInfo.getBulletin());
                }
                if (!TextUtils.isEmpty(ctGroupInfo.getBulletinTitle())) {
                    groupInfo.setBulletinTitle(ctGroupInfo.getBulletinTitle());
                }

            } catch (Exception e) {
            }
        }
        return groupInfo;
    }

    /**
     * SOA解析群组成员数据
     *
     * @param context
     * @param jsonArray
     * @param conversationId
     */
    public static void saveGroupMemberAndUserInfo(Context context,
                                                  JSONArray jsonArray, String conversationId) {
        // A null array saves nothing.
        if (jsonArray == null) {
            return;
        }

        try {
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                // Each element has its own try, so one bad member (missing isBlock or a
                // non-numeric role) is printed and skipped while the rest are still saved.
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    saveGrouMemberDBSOA(context, jsonObject, conversationId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * SOA群用户入库处理
     *
     * @param context
     * @param jObj
     * @param conversationId
     * @throws JSONException
     */
    private static void saveGrouMemberDBSOA(Context context, JSONObject jObj, String conversationId)
            throws JSONException {
        GroupMember member = new GroupMember();
        member.setConversationID(conversationId);
        // The userJid value goes through AccountUtil.parseGroupChatSender; a missing key passes an
        // empty string.
        member.setUserId(AccountUtil.parseGroupChatSender(jObj.optString("userJid", "")));
        member.setUserName(jObj.optString("username", ""));
        member.setNickName(jObj.optString("nickName", ""));
        member.setUserAvatar(jObj.optString("avatar", ""));
        // getBoolean throws JSONException when isBlock is missing or not a boolean, aborting this
        // member only; true is stored as 1, false as 0.
        member.setShield(jObj.getBoolean("isBlock") ? 1 : 0);
        // optString gives an empty string when role is absent, so the default "0" applies; a
        // non-numeric role makes parseInt throw and skips the member.
        String userRole = jObj.optString("role");
        if (TextUtils.isEmpty(userRole)) {
            userRole = "0";
        }
        member.setUserRole(Integer.parseInt(userRole));
        member.setUserWeight(jObj.optInt("sortNo"));
        // Members without a status get kick state 1.
        member.setKickState(jObj.optInt("status", 1)); // 默认值为1
        member.setChatBg("");
        member.setExtend("");
        // When extPropertys is present, its title, defaulting to "0", replaces the role set above.
        JSONObject propJobj = jObj.optJSONObject("extPropertys");
        if (propJobj != null) {
            member.setUserRole(Integer.parseInt(propJobj.optString("title", "0")));
        }

        // The join time is stored as the decimal text of createAt, e.g. 1500 becomes "1500";
        // without the key it stays unset.
        if (jObj.has("createAt")) {
            member.setUserJoinTime("" + jObj.optLong("createAt", 0));
        }
        // One database insert per member, in array order.
        CTChatGroupMemberDbStore.instance().insertGroupMemberWithEntity(member);

    }

    /**
     * 解析用户信息更新本地信息
     *
     * @param context
     * @param jObj
     */
    @SuppressWarnings("unused")
    private static void saveUserInfoSOA(Context context, JSONObject jObj) {

        // Uses the stored user when found, otherwise a new one holding only the parsed id.
        String userId = AccountUtil.parseGroupChatSender(jObj.optString("userJid", ""));
        CTChatUserInfo userInfo = CTChatUserInfoDbStore.instance().userForID(userId);
        if (userInfo == null) {
            userInfo = new CTChatUserInfo();
            userInfo.setUserID(userId);
        }
        // Saves only when an avatar is present; the nickname is then overwritten even if empty.
        if (!TextUtils.isEmpty(jObj.optString("avatar", ""))) {// 更新用户头像
            userInfo.setPortraitUrl(jObj.optString("avatar", ""));
            userInfo.setNick(jObj.optString("nickName", ""));
            CTChatUserInfoDbStore.instance().insertUserInfo(userInfo);
        }
    }

    /**
     * SOA获取群组信息访问
     *
     * @param json           群组信息json数据
     * @param conversationId
     * @param memberCount
     */
    public static GroupInfo decodeGroupInfo(String json, String conversationId, int memberCount) {
        // The ID is set before parsing, so invalid JSON still returns a GroupInfo with its
        // conversation ID, but with member count and the other fields unset.
        GroupInfo groupinfo = new GroupInfo();
        groupinfo.setConversationID(conversationId);
        try {
            JSONObject jObj = new JSONObject(json);
            groupinfo.setGroupName(jObj.optString("name"));
            // A missing or empty gtype falls back to group type "0".
            if (!TextUtils.isEmpty(jObj.optString("gtype"))) {
                groupinfo.setGroupType(jObj.getString("gtype"));
            } else {
                groupinfo.setGroupType("0"); // 默认群类型为0
            }
            groupinfo.setMemberCount(memberCount);
            groupinfo.setGroupAvatar(jObj.optString("avatar"));
            groupinfo.setSummary(jObj.optString("summary"));
            groupinfo.setBulletin(jObj.optString("bulletin"));
            groupinfo.setBulletinTitle(jObj.optString("bulletin_title"));
            // A missing is_push gives 0.
            groupinfo.setIsPush(jObj.optInt("is_push"));

            // butype is added only when non-empty, while msg_block is always present, e.g. input
            // with neither key gives {"msg_block":""}.
            JSONObject extend = new JSONObject();
            String butypeStr = jObj.optString("butype");
            if (!TextUtils.isEmpty(butypeStr)) {
                extend.put("butype", butypeStr);
            }
            extend.put("msg_block", jObj.optString("msg_block"));
            groupinfo.setExtend(extend.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return groupinfo;

    }

}
