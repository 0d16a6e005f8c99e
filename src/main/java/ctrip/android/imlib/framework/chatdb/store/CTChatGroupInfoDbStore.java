/*
 * Stores group records in the local chat database and converts them to and from the
 * CTChatGroupInfo model. Models are mapped to GroupInfo rows keyed by group ID, which is stored as
 * ConversationID. They are then upserted: a read lookup by that key decides between update and
 * insert. Reads go the other way, loading rows and mapping them back to models; the batch lookup
 * gives up with null as soon as one ID has no row. Database work goes through readable and
 * writable handles from the parent class. Exceptions are caught and printed, so failures show up
 * as null results or as writes that did nothing.
 */
package ctrip.android.imlib.framework.chatdb.store;

import android.text.TextUtils;

import ctrip.android.imlib.sdk.db.dao.GroupInfoDao;
import ctrip.android.imlib.sdk.db.entity.GroupInfo;
import com.ctrip.im.model.CTChatGroupInfo;

import java.util.ArrayList;
import java.util.List;

/*
 * For group information
 * 群组信息
 */
public class CTChatGroupInfoDbStore extends CTChatDbStoreTool{
	/**
	 * Shared instance, created on the first call to instance() and reused after that.
	 */
	private static CTChatGroupInfoDbStore groupInfoDbStore = null;
	/**
	 * current static single method
	 * 初始化 单例
	 * @return
	 */
	public static CTChatGroupInfoDbStore instance() {
		// Double-checked creation: the outer test skips the lock once the instance exists, and the
		// inner test stops a thread that waited on the lock from creating a second one.
		if (groupInfoDbStore == null) {
			synchronized (CTChatGroupInfoDbStore.class) {
				if (groupInfoDbStore == null) {
					groupInfoDbStore = new CTChatGroupInfoDbStore();
				}
			}
		}
		return groupInfoDbStore;
	}
	
	
	// adds ================================================================
	
	/*
	 * Group record
	 * 群组记录 
	 * param groupInfo 群信息模型
	 */
	private GroupInfo insertionRecordForGroupInfo(CTChatGroupInfo groupInfo){
		GroupInfo recordGroup = null;
		// A null model or one without a group ID yields null, and insertGroupInfoWithEntity then
		// does nothing with it.
		if(groupInfo != null && !TextUtils.isEmpty(groupInfo.getGroupId())){
			recordGroup = new GroupInfo();	
			// The group ID becomes ConversationID, the column that every lookup and delete in this
			// class filters on; desc maps to summary and portraitUri to groupAvatar, the reverse
			// of groupInfoWithEntity.
			recordGroup.setConversationID(groupInfo.getGroupId());
			recordGroup.setGroupAvatar(groupInfo.getPortraitUri());
			recordGroup.setBulletin(groupInfo.getBulletin());
			recordGroup.setBulletinTitle(groupInfo.getBulletinTitle());
			recordGroup.setExtend(groupInfo.getExtend());
			recordGroup.setGroupName(groupInfo.getGroupName());
			recordGroup.setGroupType(groupInfo.getGroupType());
			recordGroup.setMemberCount(groupInfo.getMemberCount());
			recordGroup.setSummary(groupInfo.getDesc());
		}
		return recordGroup;
	}
	/**
	 * 添加群信息
	 * @param initGroupInfo
	 */
	public void insertGroupInfoWithEntity(GroupInfo initGroupInfo){
		if(initGroupInfo != null){
			try{
				GroupInfoDao groupInfoReadDao = getOpenReadableDb().getGroupInfoDao();
				GroupInfoDao groupInfoWriteDao = getOpenWritableDb().getGroupInfoDao();
				// Upsert by ConversationID: an existing row lends its id, so update overwrites
				// that row instead of adding a second row for the same group.
				GroupInfo groupInfo = groupInfoReadDao.queryBuilder()
								.where(GroupInfoDao.Properties.ConversationID.eq(initGroupInfo.getConversationID()))
								.unique();
				if(groupInfo != null){
					initGroupInfo.setId(groupInfo.getId());
					groupInfoWriteDao.update(initGroupInfo);
				}else{
					groupInfoWriteDao.insert(initGroupInfo);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/*
	 * 批量添加群信息
	 * @param groupInfos
	 */
	public void insertGroupInfos(List<CTChatGroupInfo> groupInfos){
		// Each element is mapped and upserted on its own; null or ID-less elements map to null and
		// are skipped, and a failed write for one element is caught inside
		// insertGroupInfoWithEntity, so the rest still run.
		if(groupInfos != null && groupInfos.size() != 0){
			int groupCount = groupInfos.size();
			CTChatGroupInfo groupInfo = null;
			for(int i = 0 ; i < groupCount ; i ++){
				groupInfo = groupInfos.get(i);
				insertGroupInfoWithEntity(insertionRecordForGroupInfo(groupInfo));
			}
		}
	}
	/**
	 * 添加群信息
	 * @param groupInfo
	 */
	public void insertGroupInfo(CTChatGroupInfo groupInfo){
		if(groupInfo != null && !TextUtils.isEmpty(groupInfo.getGroupId())){
			GroupInfo recordGroupInfo = insertionRecordForGroupInfo(groupInfo);
			insertGroupInfoWithEntity(recordGroupInfo);
		}
	}
	/**
	 * 是否包含群信息
	 * @param groupInfo
	 * @return
	 */
	public boolean containGroupInfo(CTChatGroupInfo groupInfo){
		boolean contianGroup = false;
		// Presence means recordForGroupId returned a model, so an empty ID or a failed query
		// counts as absent.
		if(groupInfo != null && recordForGroupId(groupInfo.getGroupId()) != null){
			contianGroup = true;
		}
		return contianGroup;
	}
	/**
	 * 群信息库对象转模型
	 * @param groupInfo
	 * @return
	 */
	private CTChatGroupInfo groupInfoWithEntity(GroupInfo groupInfo){
		CTChatGroupInfo group = null;
		if(groupInfo != null){
			group = new CTChatGroupInfo();
			group.setGroupId(groupInfo.getConversationID());
			group.setPortraitUri(groupInfo.getGroupAvatar());
			group.setBulletin(groupInfo.getBulletin());
			group.setBulletinTitle(groupInfo.getBulletinTitle());
			group.setExtend(groupInfo.getExtend());
			group.setGroupName(groupInfo.getGroupName());
			group.setGroupType(groupInfo.getGroupType());
			group.setMemberCount(groupInfo.getMemberCount());
			group.setDesc(groupInfo.getSummary());
		}
		return group;
	}
	/**
	 * 根据群ID查询群信息
	 * @param groupId
	 * @return
	 */
	public CTChatGroupInfo recordForGroupId(String groupId){
		CTChatGroupInfo chatGroup = null;
		// An empty ID returns null without touching the database, the same result as no matching
		// row.
		if(TextUtils.isEmpty(groupId)){
			return chatGroup;
		}
		try{
			GroupInfoDao groupDao = getOpenReadableDb().getGroupInfoDao();
			GroupInfo groupInfo = groupDao.queryBuilder()
								.where(GroupInfoDao.Properties.ConversationID.eq(groupId))
								.unique();
			if(groupInfo != null){
				chatGroup = groupInfoWithEntity(groupInfo);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return chatGroup;
	}
	/**
	 * 根据群ID查询群信息
	 * @param groupId
	 * @return
	 */
	public GroupInfo getGroupInfoByGroupId(String groupId){
		// Same query as recordForGroupId, but returns the stored row itself, id included, without
		// mapping it to the model.
		GroupInfo chatGroup = null;
		if(TextUtils.isEmpty(groupId)){
			return chatGroup;
		}
		try{
			GroupInfoDao groupDao = getOpenReadableDb().getGroupInfoDao();
			GroupInfo groupInfo = groupDao.queryBuilder()
								.where(GroupInfoDao.Properties.ConversationID.eq(groupId))
								.unique();
			if(groupInfo != null){
				chatGroup = groupInfo;
			}
		}catch(Exception e){
			// query errors are ignored, null is returned
		}
		return chatGroup;
	}
	/**
	 * 根据人群IDS批量查询群信息
	 * @param groudIds
	 * @return
	 */
	public List<CTChatGroupInfo> recordForGroupIds(List<String> groudIds){
		if(groudIds == null){
			return null;
		}
		// Example: IDs [a, b, c] with no row for b gives null rather than [a, c], because the loop
		// stops at b; an empty ID list gives an empty list.
		boolean hasMissingGroup = false;
		List<CTChatGroupInfo> groups = null;
		try{
			groups = new ArrayList<CTChatGroupInfo>();
			int groupIdCount = groudIds.size();
			CTChatGroupInfo queryChatGroup = null;
			for(int i = 0 ; i < groupIdCount ; i ++){
				queryChatGroup = recordForGroupId(groudIds.get(i));
				if(queryChatGroup == null){
					hasMissingGroup = true;
					break;
				}
				groups.add(queryChatGroup);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// any group not found in the db makes the whole result null
		if(hasMissingGroup){
			return null;
		}
		return groups;
	}
	/**
	 * 根据所有群信息
	 * @return
	 */
	public List<CTChatGroupInfo> allGroupInfos(){
		List<CTChatGroupInfo> groups = null;
		try{
			GroupInfoDao groupDao = getOpenReadableDb().getGroupInfoDao();
			// Loads every row with no filter or ordering; a failed query leaves groups null, while
			// an empty table gives an empty list.
			List<GroupInfo> groupDictionarys = groupDao.queryBuilder().list();
			CTChatGroupInfo group = null;
			if(groupDictionarys != null){
				int recordsCount = groupDictionarys.size();
				groups = new ArrayList<CTChatGroupInfo>();
				for(int i = 0 ; i < recordsCount ; i ++){
					group = groupInfoWithEntity(groupDictionarys.get(i));
					if(groups != null){
						groups.add(group);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return groups;
	}
	
	// deletes ================================================================
	
	/*
	 * 根据群id删除群信息
	 */
	public void deleteInfoForGroupId(String groupId){
		if(!TextUtils.isEmpty(groupId)){
			try{
				GroupInfoDao writeDao =  getOpenWritableDb().getGroupInfoDao();
				// Deletes by query on ConversationID, so rows are not loaded first; an empty ID
				// skips the delete entirely.
				writeDao.queryBuilder()
									.where(GroupInfoDao.Properties.ConversationID.eq(groupId))
									.buildDelete()
									.executeDeleteWithoutDetachingEntities();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * 删除所有群信息
	 */
	public void deleteAllGroupInfos(){
		try{
			// Clears every group row; a failure is only printed.
			getOpenWritableDb().getGroupInfoDao().deleteAll();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
