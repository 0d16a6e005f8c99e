/*
 * Stores group member rows in the local chat database and maps them to and from CTChatGroupMember.
 * Rows are keyed by the pair of group ID, which is stored as ConversationID, and user ID. User IDs
 * are lowercased when written and when used as a lookup or delete key, so matching on them ignores
 * case. Inserts go through an upsert that reads by that pair and then updates or inserts. Most
 * list reads sort by UserWeight descending, and two of them replace the current user's portrait
 * with the avatar from the login info. Exceptions are caught and printed, leaving null, zero or
 * partly filled results.
 */
package ctrip.android.imlib.framework.chatdb.store;

import android.text.TextUtils;

import ctrip.android.imlib.sdk.db.dao.GroupMemberDao;
import ctrip.android.imlib.sdk.db.entity.GroupMember;
import com.ctrip.im.model.CTChatGroupMember;
import ctrip.android.imlib.utils.CommonUtil;
import ctrip.foundation.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/*
 * 群人员信息
 */
public class CTChatGroupMemberDbStore extends CTChatDbStoreTool{
	/**
	 * Shared instance, created on the first call to instance() and reused after that.
	 */
	private static CTChatGroupMemberDbStore groupMemberDbStore = null;
	/**
	 * current static single method
	 * 初始化 单例
	 * @return
	 */
	public static CTChatGroupMemberDbStore instance() {
		// Double-checked creation: the outer test skips the lock once the instance exists, and the
		// inner test stops a thread that waited on the lock from creating a second one.
		if (groupMemberDbStore == null) {
			synchronized (CTChatGroupMemberDbStore.class) {
				if (groupMemberDbStore == null) {
					groupMemberDbStore = new CTChatGroupMemberDbStore();
				}
			}
		}
		return groupMemberDbStore;
	}
	
	
	// adds ================================================================
	
	/*
	 * 群人员记录形成
	 * param chatMember  群人员信息模型
	 */
	private GroupMember insertionRecordForGroupMember(CTChatGroupMember chatMember){
		GroupMember member = null;
		// Both group ID and user ID are required; without either the result is null and the insert
		// callers write nothing.
		if(chatMember != null && !TextUtils.isEmpty(chatMember.getGroupId()) && !TextUtils.isEmpty(chatMember.getUserId())){
			member = new GroupMember();
			member.setConversationID(chatMember.getGroupId());
			member.setExtend(chatMember.getExtend());
			member.setChatBg(chatMember.getChatBackGround());
			member.setIsShowName(chatMember.getShowMemberName());
			member.setIsTop(chatMember.getIsTop());
			member.setKickState(chatMember.getKickState());
			member.setNickName(chatMember.getNick());
			member.setShield(chatMember.getMsgBlock());
			member.setUserAvatar(chatMember.getPortraitUrl());
			// The user ID is stored lowercased, and every lookup and delete by user ID lowercases
			// its argument too, so "Abc" and "abc" are the same member.
			member.setUserId(chatMember.getUserId().toLowerCase());
			member.setUserJoinTime(chatMember.getUserJoinTime());
			member.setUserRole(chatMember.getUserRole());
			member.setUserWeight(chatMember.getUserWeight());
		}
		return member;
	}
	/**
	 * 添加群人员信息
	 * @param initMember
	 */
	public void insertGroupMemberWithEntity(GroupMember initMember){
		if(initMember != null){
			try{
				GroupMemberDao chatGroupMemberReadDao = getOpenReadableDb().getGroupMemberDao();
				GroupMemberDao chatGroupMemberWriteDao = getOpenWritableDb().getGroupMemberDao();
				// Upsert on the ConversationID and UserId pair: a found row's id is copied so that
				// update replaces it in place. A null user ID throws here, the exception is
				// caught, and nothing is written.
				GroupMember member = chatGroupMemberReadDao.queryBuilder()
										.where(GroupMemberDao.Properties.ConversationID.eq(initMember.getConversationID()),
											GroupMemberDao.Properties.UserId.eq(initMember.getUserId().toLowerCase()))
										.unique();
				if(member != null){
					initMember.setId(member.getId());
					chatGroupMemberWriteDao.update(initMember);
				}else{
					chatGroupMemberWriteDao.insert(initMember);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/*
	 * 批量插入群人员
	 * @param chatMembers
	 */
	public void insertGroupMembers(List<CTChatGroupMember> chatMembers){
		// Members are upserted one by one; entries missing a group or user ID are skipped, and a
		// failure on one is caught per entry, so the loop goes on.
		if(chatMembers != null && chatMembers.size() != 0){
			int chatMemberCount = chatMembers.size();
			CTChatGroupMember chatMember = null;
			for(int i = 0 ; i < chatMemberCount ; i ++){
				chatMember = chatMembers.get(i);
				insertGroupMemberWithEntity(insertionRecordForGroupMember(chatMember));
			}
		}
	}
	/*
	 * 添加群人员
	 * @param chatMember
	 */
	public void insertGroupMember(CTChatGroupMember chatMember){
		// Only the group ID is checked here; a missing user ID makes insertionRecordForGroupMember
		// return null, so nothing is stored.
		if(chatMember != null && !TextUtils.isEmpty(chatMember.getGroupId())){
			GroupMember chatGroupMember = insertionRecordForGroupMember(chatMember);
			insertGroupMemberWithEntity(chatGroupMember);
		}
	}
	/**
	 * 群人员库对象转模型
	 * @param chatGroupMember
	 * @return
	 */
	private CTChatGroupMember groupMemberWithEntity(GroupMember chatGroupMember){
		CTChatGroupMember member = null;
		if(chatGroupMember != null){
			member = new CTChatGroupMember();
			member.setGroupId(chatGroupMember.getConversationID());
			member.setExtend(chatGroupMember.getExtend());
			member.setChatBackGround(chatGroupMember.getChatBg());
			member.setShowMemberName(chatGroupMember.getIsShowName());
			member.setIsTop(chatGroupMember.getIsTop());
			member.setKickState(chatGroupMember.getKickState());
			member.setNick(chatGroupMember.getNickName());
			member.setMsgBlock(chatGroupMember.getShield());
			member.setPortraitUrl(chatGroupMember.getUserAvatar());
			// The user ID comes back as stored, that is, lowercased.
			member.setUserId(chatGroupMember.getUserId());
			member.setUserJoinTime(chatGroupMember.getUserJoinTime());
			member.setUserRole(chatGroupMember.getUserRole());
			member.setUserWeight(chatGroupMember.getUserWeight());
		}
		return member;
	}
	/**
	 * 根据群ID获取所有群人员
	 * @param groupId
	 * @return
	 */
	public List<CTChatGroupMember> allMembersForGroupId(String groupId){
		List<CTChatGroupMember> members = null;
		if(TextUtils.isEmpty(groupId)){
			return null;
		}
		try{
			GroupMemberDao chatGroupMemberDao = getOpenReadableDb().getGroupMemberDao();
			// Highest UserWeight first, and the returned list keeps that order.
			List<GroupMember> chatGroupMembers = chatGroupMemberDao.queryBuilder()
												.where(GroupMemberDao.Properties.ConversationID.eq(groupId))
												.orderDesc(GroupMemberDao.Properties.UserWeight)
												.list();
			CTChatGroupMember member = null;
			if(chatGroupMembers != null){
				members = new ArrayList<CTChatGroupMember>();
				int memberCount = chatGroupMembers.size();
				GroupMember chatGroupMember = null;
				for(int i = 0 ; i < memberCount ; i ++){
					chatGroupMember = chatGroupMembers.get(i);
					if (chatGroupMember != null) {
						member = groupMemberWithEntity(chatGroupMember);
						if(members != null){
							// Only the current user's entry changes: its portrait comes from the
							// login info instead of the stored avatar. The comparison ignores case
							// because stored IDs are lowercased.
							if (StringUtil.equalsIgnoreCase(member.getUserId(), CommonUtil.getUserId())) {
								member.setPortraitUrl(CommonUtil.getCTLoginInfo().getAvatar());
							}
							members.add(member);
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return members;
	}
	
	public List<CTChatGroupMember> activityMembersForGroupId(String groupId,int recordCount){
		List<CTChatGroupMember> members = null;
		if(TextUtils.isEmpty(groupId)){
			return null;
		}
		try{
			GroupMemberDao chatGroupMemberDao = getOpenReadableDb().getGroupMemberDao();
			List<GroupMember> chatGroupMembers = null;
			// A positive recordCount caps the list at that many rows, highest weight first; zero
			// or a negative value returns every matching row. Both queries keep only rows whose
			// KickState equals 1. Example: recordCount 5 on a group with 12 such rows gives the
			// top 5 by UserWeight.
			if (recordCount > 0) {
				chatGroupMembers = chatGroupMemberDao.queryBuilder()
						.where(GroupMemberDao.Properties.ConversationID.eq(groupId),GroupMemberDao.Properties.KickState.eq(1))
						.orderDesc(GroupMemberDao.Properties.UserWeight)
						.limit(recordCount)
						.list();
			}else {
				chatGroupMembers = chatGroupMemberDao.queryBuilder()
						.where(GroupMemberDao.Properties.ConversationID.eq(groupId),GroupMemberDao.Properties.KickState.eq(1))
						.orderDesc(GroupMemberDao.Properties.UserWeight)
						.list();
			}
			CTChatGroupMember member = null;
			if(chatGroupMembers != null){
				members = new ArrayList<>();
				int memberCount = chatGroupMembers.size();
				GroupMember chatGroupMember = null;
				for(int i = 0 ; i < memberCount ; i ++){
					chatGroupMember = chatGroupMembers.get(i);
					if (chatGroupMember != null) {
						member = groupMemberWithEntity(chatGroupMember);
						if(members != null){
							if (StringUtil.equalsIgnoreCase(member.getUserId(), CommonUtil.getUserId())) {
								member.setPortraitUrl(CommonUtil.getCTLoginInfo().getAvatar());
							}
							members.add(member);
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return members;
	}
	
	/**
	 * 获取所有群成员
	 * @return
	 */
	public List<CTChatGroupMember> allGroupMembers(){
		List<CTChatGroupMember> members = null;
		try{
			GroupMemberDao chatGroupMemberDao = getOpenReadableDb().getGroupMemberDao();
			// Reads the members of every group at once, sorted only by weight, and leaves
			// portraits as stored.
			List<GroupMember> chatGroupMembers = chatGroupMemberDao.queryBuilder()
										.orderDesc(GroupMemberDao.Properties.UserWeight)
										.list();
			CTChatGroupMember member = null;
			if(chatGroupMembers != null){
				members = new ArrayList<CTChatGroupMember>();
				int memberCount = chatGroupMembers.size();
				GroupMember chatGroupMember = null;
				for(int i = 0 ; i < memberCount ; i ++){
					chatGroupMember = chatGroupMembers.get(i);
					if (chatGroupMember != null) {
						member = groupMemberWithEntity(chatGroupMember);
						if(members != null){
							members.add(member);
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return members;
	}
	/**
	 * 根据群ID 人员userID 查询群人员信息
	 * @param groupId
	 * @param userId
	 * @return
	 */
	public CTChatGroupMember getGrogupMember(String groupId,String userId){
		CTChatGroupMember member = null;
		if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(userId)) {
			return member;
		}
		try{
			GroupMemberDao memberDao = getOpenReadableDb().getGroupMemberDao();
			// The user ID is lowercased to match how insertion stores it, so callers may pass it
			// in any case.
			GroupMember loaClass = memberDao.queryBuilder()
										.where(GroupMemberDao.Properties.ConversationID.eq(groupId),
											GroupMemberDao.Properties.UserId.eq(userId.toLowerCase()))
										.unique();
			if(loaClass != null){
				member = groupMemberWithEntity(loaClass);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return member;
	}
	/**
	 * 根据群ID和角色查询群人员信息
	 * @param groupId
	 * @param role 权限
	 * @return
	 */
	public CTChatGroupMember getGrogupMemberForRole(String groupId,int role){
		CTChatGroupMember member = null;
		if (TextUtils.isEmpty(groupId)) {
			return member;
		}
		try{
			GroupMemberDao memberDao = getOpenReadableDb().getGroupMemberDao();
			// Looks up the group's member holding the given role; if the query throws, the error
			// is printed and null is returned.
			GroupMember loaClass = memberDao.queryBuilder()
										.where(GroupMemberDao.Properties.ConversationID.eq(groupId),
											GroupMemberDao.Properties.UserRole.eq(role))
										.unique();
			if(loaClass != null){
				member = groupMemberWithEntity(loaClass);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return member;
	}
	/*
	 * 通过群ID获取对应群成员的个数
	 */
	public long memberCountForGroupId(String groupId){
		// There is no empty-ID check: the query runs for any value and returns 0 when nothing
		// matches or the query fails.
		long count = 0;
		try{
			GroupMemberDao memberDao = getOpenReadableDb().getGroupMemberDao();
			count = memberDao.queryBuilder()
									.where(GroupMemberDao.Properties.ConversationID.eq(groupId))
									.count();
		}catch(Exception e){
			e.printStackTrace();
		}
		return count;
	}
	/**
	 * 根据群ID 和数量上限查询群人员信息
	 * @param groupId
	 * @param limitCount
	 * @return
	 */
	public List<CTChatGroupMember> memberForGroupIdAndLimit(String groupId,int limitCount){
		List<CTChatGroupMember> members = null;
		if(TextUtils.isEmpty(groupId)){
			return members;
		}
		try{
			GroupMemberDao memberDao = getOpenReadableDb().getGroupMemberDao();
			// Unlike the other list reads, this one sets no order, and portraits are left as
			// stored.
			List<GroupMember> loadClasses = memberDao.queryBuilder()
										.where(GroupMemberDao.Properties.ConversationID.eq(groupId))
										.limit(limitCount)
										.list();
			if (loadClasses != null) {
				GroupMember groupClass = null;
				CTChatGroupMember member = null;
				int memberCount = loadClasses.size();
				members = new ArrayList<CTChatGroupMember>();
				for(int i = 0 ; i < memberCount ; i ++){
					groupClass = loadClasses.get(i);
					if(groupClass != null){
						member = groupMemberWithEntity(groupClass);
						members.add(member);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return members;
	}
	
	
	// deletes ================================================================
	
	/*
	 * 根据群ID删除群人员
	 */
	public void deleteInfoForGroupId(String groupId){
		if(!TextUtils.isEmpty(groupId)){
			try{
				GroupMemberDao groupReadDao =  getOpenWritableDb().getGroupMemberDao();
				// Removes every member of the group with one delete query; an empty ID skips it.
				groupReadDao.queryBuilder()
									.where(GroupMemberDao.Properties.ConversationID.eq(groupId))
									.buildDelete()
									.executeDeleteWithoutDetachingEntities();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * 删除所有群人员
	 */
	public void deleteAllGroupMembers(){
		try{
			// Clears the members of every group at once.
			getOpenWritableDb().getGroupMemberDao().deleteAll();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/*
	 * 根据群ID人员userID 删除群人员
	 */
	public void deleteMemberForGroupId(String groupId,String userId){
		if(!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(userId)){
			try{
				GroupMemberDao groupReadDao =  getOpenWritableDb().getGroupMemberDao();
				// Deletes one member by ConversationID and lowercased UserId; if nothing matches,
				// the table is unchanged.
				groupReadDao.queryBuilder()
									.where(GroupMemberDao.Properties.ConversationID.eq(groupId),
											GroupMemberDao.Properties.UserId.eq(userId.toLowerCase()))
									.buildDelete()
									.executeDeleteWithoutDetachingEntities();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
