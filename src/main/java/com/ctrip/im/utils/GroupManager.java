/*
 * Converts group and member data between server JSON, the stored GroupInfo and UserGroupInfo
 * records, and the CTChatGroupInfo and CTChatGroupMember models, and writes member lists into
 * local storage. Incoming JSON goes through decodeGroupInfo or the save methods. The save methods
 * insert through UserGroupRecord and UserRecord keyed by CommonUtil.getUserId(), so the current
 * user id must be available before they run. toCTChatGroupMember later reads back the avatar that
 * saveMemberUserInfo stored. Most public methods catch exceptions and return whatever was built
 * before the failure.
 */
package com.ctrip.im.utils;

import android.content.Context;
import android.text.TextUtils;

import com.ctrip.im.group.GroupInfo;
import com.ctrip.im.group.UserGroupInfo;
import com.ctrip.im.model.CTChatGroupInfo;
import com.ctrip.im.model.CTChatGroupMember;
import com.ctrip.im.model.GroupMemberBean;
import com.ctrip.im.orm.UserGroupRecord;
import com.ctrip.im.orm.UserRecord;
import com.ctrip.im.user.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupManager {

	/**
	 * Returns null for null input. Direct fields are copied one to one, and the per-user and
	 * classification fields are packed into one JSON string in extend, under keys prefixed with an
	 * underscore. If any step throws, the model is still returned with the fields set so far.
	 */
	public static CTChatGroupInfo toCTChatGroupInfo(GroupInfo info) {
		if (info == null)
			return null;
		CTChatGroupInfo ctChatGroupInfo = null;
		try {
			ctChatGroupInfo = new CTChatGroupInfo();
			ctChatGroupInfo.setGroupId(info.getGID());
			ctChatGroupInfo.setGroupName(info.getGName());
			ctChatGroupInfo.setPortraitUri(info.getGAvatar());
			// The group type is an int here but a string in the model, so 1000 becomes "1000";
			// toGroupInfo parses it back with Integer.parseInt.
			ctChatGroupInfo.setGroupType("" + info.getGType());
			ctChatGroupInfo.setDesc(info.getDesc());
			ctChatGroupInfo.setMemberCount(info.getMembercount());
			ctChatGroupInfo.setBulletinTitle(info.getBulletinTitle());
			ctChatGroupInfo.setBulletin(info.getBulletin());
			JSONObject json = new JSONObject();
			json.put("_nick", info.getNickName());
			json.put("_privacy", info.getPrivacy());
			json.put("_role", info.getRole());
			json.put("_strategy", info.getStrategy());
			json.put("_recomm", info.getRecomm());
			json.put("_oversea", info.getOversea());
			json.put("_director", info.getDirector());
			json.put("_destination", info.getDestination());
			json.put("_currency", info.getCurrency());
			json.put("_groupconfig", info.getGroupConfig());
			json.put("_gdesttype", info.getGDestType());
			json.put("_gthemetype", info.getGThemeType());
			json.put("_isblock", info.getIsBlock());
			ctChatGroupInfo.setExtend(json.toString());
		} catch (Exception e) {
		}
		return ctChatGroupInfo;
	}

	/**
	 * Merges into the given GroupInfo in place and returns that same instance, or null if either
	 * argument is null. Null or empty strings leave the current value untouched, so this merge can
	 * change text fields but never clear them.
	 */
	public static GroupInfo toGroupInfo(CTChatGroupInfo ctInfo, GroupInfo info) {
		if (ctInfo == null || info == null)
			return null;
		try {
			if (!TextUtils.isEmpty(ctInfo.getGroupId())) {
				info.setGID(ctInfo.getGroupId());
			}
			if (!TextUtils.isEmpty(ctInfo.getGroupName())) {
				info.setGName(ctInfo.getGroupName());
			}
			if (!TextUtils.isEmpty(ctInfo.getPortraitUri())) {
				info.setGAvatar(ctInfo.getPortraitUri());
			}
			if (!TextUtils.isEmpty(ctInfo.getGroupType())) {
				// A non-numeric type throws NumberFormatException and the catch ends the merge
				// here, so later fields keep their old values while earlier ones are already
				// applied.
				info.setGType(Integer.parseInt(ctInfo.getGroupType()));
			}
			if (!TextUtils.isEmpty(ctInfo.getDesc())) {
				info.setDesc(ctInfo.getDesc());
			}
			// The member count is an int with no empty state, so any differing value is copied,
			// including 0.
			if (ctInfo.getMemberCount() != info.getMembercount()) {
				info.setMembercount(ctInfo.getMemberCount());
			}
			if (!TextUtils.isEmpty(ctInfo.getBulletin())) {
				info.setBulletin(ctInfo.getBulletin());
			}
			if (!TextUtils.isEmpty(ctInfo.getBulletinTitle())) {
				info.setBulletinTitle(ctInfo.getBulletinTitle());
			}
		} catch (Exception e) {
		}
		return info;
	}

	/**
	 *
	 * Decode group info
	 *
	 * @param groupInfo
	 * @param gid
	 * @param memberCount
	 *
	 */
	public static GroupInfo decodeGroupInfo(String groupInfo, String gid, int memberCount) {
		// The GroupInfo is built before parsing, so malformed JSON, or a key missing for
		// getString, still returns an object with the gid and every field set before the failing
		// read.
		GroupInfo group = new GroupInfo(gid);
		try {
			JSONObject obj = new JSONObject(groupInfo);

			group.setGName(obj.getString("name"));
			// An empty gtype falls back to type 1000; for example, "3" gives 3 and "" gives 1000.
			if (!TextUtils.isEmpty(obj.getString("gtype"))) {
				group.setGType(Integer.valueOf(obj.getString("gtype")));
			} else {
				group.setGType(1000);
			}
			group.setNickName(obj.getString("my_nick"));
			group.setMembercount(memberCount);
			group.setGAvatar(obj.getString("avatar"));
			group.setDesc(obj.getString("summary"));

			group.setStrategy(obj.getString("strategy"));
			group.setRecomm(obj.getString("recomm"));
			// Only the exact string "true" gives 1; "TRUE" or "1" give 0.
			group.setOversea(obj.getString("oversea").equals("true") ? 1 : 0);
			group.setDirector(obj.getString("director"));
			group.setDestination(obj.getString("destination"));
			group.setCurrency(obj.getString("currency"));
			group.setBulletin(obj.getString("bulletin"));
			group.setBulletinTitle(obj.getString("bulletin_title"));
			// optInt yields 0 when is_push is absent or not numeric, so such a group is marked
			// blocked; is_push 1 gives isBlock false.
			group.setIsBlock(obj.optInt("is_push") == 0);

			// butype is a JSON object encoded as a string inside the payload and needs its own
			// parse. An empty value skips both type fields.
			String butypeJsonStr = obj.getString("butype");
			if (!TextUtils.isEmpty(butypeJsonStr)) {
				JSONObject butypeJsonObj = new JSONObject(butypeJsonStr);
				group.setGDestType(butypeJsonObj.getInt("IsTravelGroup"));
				group.setGThemeType(butypeJsonObj.getInt("IsThemeGroup"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return group;
	}

	/**
	 * Returns null for a null list and an empty list for an empty one. A numeric column holding
	 * non-integer text throws, and the outer catch ends the loop, so the result holds only the
	 * rows before the bad one.
	 */
	public static List<CTChatGroupMember> decodeGroupMemberBeanToCTChatGroupMember(List<GroupMemberBean> gmbs) {
		if (null == gmbs)
			return null;

		List<CTChatGroupMember> memberList = new ArrayList<>();

		try {
			int totalCount = gmbs.size();
			for (int i = 0; i < totalCount; i++) {
				HashMap<String, String> columns = gmbs.get(i).getColumns();

				CTChatGroupMember groupMemberBean = new CTChatGroupMember();
				if (columns.get("uid") != null) {
					groupMemberBean.setUserId(columns.get("uid"));
				}
				if (columns.get("gid") != null) {
					groupMemberBean.setGroupId(columns.get("gid"));
				}
				// The nick falls back from the group nickname to the user nick, then to the result
				// of CommonUtil.encryptUID on the uid.
				if (!TextUtils.isEmpty(columns.get("usergname"))) {
					groupMemberBean.setNick(columns.get("usergname"));
				} else if (!TextUtils.isEmpty(columns.get("nick"))) {
					groupMemberBean.setNick(columns.get("nick"));
				} else {
					groupMemberBean.setNick(CommonUtil.encryptUID(columns.get("uid")));
				}
				if (!TextUtils.isEmpty(columns.get("avatar"))) {
					groupMemberBean.setPortraitUrl(columns.get("avatar"));
				}
				if (columns.get("shield") != null) {
					groupMemberBean.setMsgBlock(Integer.parseInt(columns.get("shield")));
				}
				if (columns.get("showmembername") != null) {
					groupMemberBean
							.setShowMemberName(Integer.parseInt(columns.get("showmembername")));
				}
				if (columns.get("istop") != null) {
					groupMemberBean.setIsTop(Integer.parseInt(columns.get("istop")));
				}
				if (columns.get("chatbackground") != null) {
					groupMemberBean.setChatBackGround(columns.get("chatbackground"));
				}
				if (columns.get("kickstate") != null) {
					groupMemberBean.setKickState(Integer.parseInt(columns.get("kickstate")));
				}
				if (columns.get("userrole") != null) {
					groupMemberBean.setUserRole(Integer.parseInt(columns.get("userrole")));
				}
				if (columns.get("userweight") != null) {
					groupMemberBean.setUserWeight(Integer.parseInt(columns.get("userweight")));
				}
				if (columns.get("userjointime") != null) {
					groupMemberBean.setUserJoinTime(columns.get("userjointime"));
				}
				// Here extend comes from the order id column, while toCTChatGroupMember fills
				// extend from UserGroupInfo.get_extend().
				if (columns.get("userorderid") != null) {
					groupMemberBean.setExtend(columns.get("userorderid"));
				}

				memberList.add(groupMemberBean);
			}
		} catch (Exception e) {
		}
		return memberList;
	}

	/**
	 * Returns null for null input. UserGroupInfo carries no avatar, so each call reads the
	 * member's UserRecord under the current user id. A member without that record gets no
	 * portrait.
	 */
	public static CTChatGroupMember toCTChatGroupMember(UserGroupInfo info) {
		CTChatGroupMember groupMemberBean = null;
		if (info != null) {
			groupMemberBean = new CTChatGroupMember();
			groupMemberBean.setUserId(info.get_uid());
			groupMemberBean.setGroupId(info.get_gid());
			groupMemberBean.setNick(info.get_usergname());
			groupMemberBean.setUserWeight(info.get_userweight());
			groupMemberBean.setUserJoinTime(info.get_userjointime());
			groupMemberBean.setExtend(info.get_extend());
			groupMemberBean.setChatBackGround(info.get_chatbackground());
			groupMemberBean.setKickState(info.get_kickstate());
			groupMemberBean.setMsgBlock(info.get_shield());
			groupMemberBean.setShowMemberName(info.get_showmembername());
			groupMemberBean.setUserRole(info.get_userrole());
			groupMemberBean.setIsTop(info.get_istop());
			UserInfo userInfo = UserRecord.getUserInfo(CommonUtil.getContext(), CommonUtil.getUserId(), info.get_uid());
			if (userInfo != null)
				groupMemberBean.setPortraitUrl(userInfo.getAvatar());
		}
		return groupMemberBean;
	}

	/**
	 * Uses the older key set (uid, nick, title, create_at, title_weight, msg_block). A single try
	 * wraps the whole loop, so the first member that fails stops the loop, and members saved
	 * before it stay saved.
	 */
	public static void saveGroupMembers(Context context, JSONArray jsonArray, String groupId) {
		if (jsonArray != null) {
			try {
				for (int i = 0, len = jsonArray.length(); i < len; i++) {
					saveGroupMember(context, jsonArray.getJSONObject(i), groupId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * getString throws before any insert when uid or nick is missing, and a non-numeric title
	 * throws from parseInt. Chat background and extend are always stored as empty strings.
	 */
	private static void saveGroupMember(Context context, JSONObject jsonObject, String groupId)
			throws JSONException {
		UserGroupInfo info = new UserGroupInfo();
		info.set_uid(jsonObject.getString("uid"));
		info.set_gid(groupId);
		info.set_usergname(jsonObject.getString("nick"));
		info.set_chatbackground("");
		info.set_extend("");
		if (jsonObject.has("title"))
			info.set_userrole(Integer.parseInt(jsonObject.getString("title")));

		if (jsonObject.has("orderid"))
			info.set_userorderid(jsonObject.getString("orderid"));

		if (jsonObject.has("create_at"))
			info.set_userjointime(jsonObject.getString("create_at"));

		if (jsonObject.has("title_weight"))
			info.set_userweight(jsonObject.getInt("title_weight"));

		if (jsonObject.has("msg_block"))
			info.set_shield(Integer.parseInt(jsonObject.getString("msg_block")));

		UserGroupRecord.insertUserGroupInfo(context, CommonUtil.getUserId(), info);
	}

	/**
	 *
	 * Save group members info.
	 *
	 * @param context
	 * @param jsonArray
	 * @param groupId
	 *
	 */
	public static void saveGroupMemberAndUserInfo(Context context, JSONArray jsonArray, String groupId) {
		// Uses the newer key set (username, nickName, extPropertys, createAt, sortNo, isBlock).
		// Unlike saveGroupMembers, a failing member is skipped and the rest are still saved.
		if (jsonArray != null) {
			try {
				// The membership row is written before the user info. If it throws, that member's
				// avatar is not saved and the loop goes on with the next member.
				for (int i = 0, len = jsonArray.length(); i < len; i++) {
					try {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						saveGroupMemberFromProps(context, jsonObject, groupId);
						saveMemberUserInfo(context, jsonObject);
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
	 * optString stores a missing username or nickName as an empty string instead of throwing, so a
	 * member with no username is inserted with an empty uid.
	 */
	private static void saveGroupMemberFromProps(Context context, JSONObject jsonObject, String groupId)
			throws JSONException {
		UserGroupInfo info = new UserGroupInfo();
		info.set_uid(jsonObject.optString("username", ""));
		info.set_gid(groupId);
		info.set_usergname(jsonObject.optString("nickName", ""));
		info.set_chatbackground("");
		info.set_extend("");
		// extPropertys is optional; without it the member keeps the default role.
		JSONObject extPropertys = jsonObject.optJSONObject("extPropertys");
		if (extPropertys != null && extPropertys.has("title"))
			info.set_userrole(Integer.parseInt(extPropertys.getString("title")));

		if (jsonObject.has("orderid"))
			info.set_userorderid(jsonObject.getString("orderid"));

		// The join time is stored as the decimal text of a long, so 42 becomes "42". A createAt
		// that cannot be read as a number gives "0".
		if (jsonObject.has("createAt"))
			info.set_userjointime("" + jsonObject.optLong("createAt", 0));

		if (jsonObject.has("sortNo"))
			info.set_userweight(jsonObject.getInt("sortNo"));

		// isBlock true maps to shield 1 and false to 0; a non-boolean value throws.
		if (jsonObject.has("isBlock"))
			info.set_shield(jsonObject.getBoolean("isBlock") ? 1 : 0);

		UserGroupRecord.insertUserGroupInfo(context, CommonUtil.getUserId(), info);
	}

	/**
	 * Reuses any existing user record so its other fields survive, and writes only when the
	 * payload has a non-empty avatar. With no avatar in the payload, a previously stored avatar is
	 * kept.
	 */
	private static void saveMemberUserInfo(Context context, JSONObject jsonObject) {
		UserInfo info;
		String userId = jsonObject.optString("username", "");
		info = UserRecord.getUserInfo(context, CommonUtil.getUserId(), userId);
		if (info == null)
			info = new UserInfo(userId);
		if (!TextUtils.isEmpty(jsonObject.optString("avatar", ""))) {
			info.setAvatar(jsonObject.optString("avatar", ""));
			UserRecord.insertUserInfo(context, CommonUtil.getUserId(), info);
		}
	}
}
