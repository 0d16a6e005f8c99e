/*
 * Stores group details in the GroupInfo table, keyed by conversation ID, and converts between the
 * external IMGroupInfo model and the GroupInfo entity in both directions. Writes go through
 * insertionRecordForGroupInfo, which builds an entity, and then insertGroupInfoWithEntity, which
 * updates or inserts it. Reads map rows back through groupInfoWithEntity, except
 * getGroupInfoByGroupId, which returns the raw entity. Each call takes a readable or writable
 * DaoSession from the shared store. Exceptions are caught and become null, false or a skipped
 * write instead of being thrown.
 */
package ctrip.android.imlib.sdk.db.store;

import android.text.TextUtils;

import ctrip.android.imlib.sdk.db.dao.GroupInfoDao;
import ctrip.android.imlib.sdk.db.entity.GroupInfo;
import ctrip.android.imlib.sdk.model.IMGroupInfo;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.DeleteQuery;

/**
 * @Description: 群信息存储
 */

public class CTChatGroupInfoDbStore extends CTChatDbStoreTool {
    private static CTChatGroupInfoDbStore groupInfoDbStore;

    /**
     * Creates the one shared store lazily on first call. The second null check, under the class
     * lock, stops two racing first calls from each building an instance. This instance is also the
     * monitor that the synchronized upsert locks on.
     */
    public static CTChatGroupInfoDbStore instance(){
        if(groupInfoDbStore == null){
            synchronized (CTChatGroupInfoDbStore.class){
                if(groupInfoDbStore == null){
                    groupInfoDbStore = new CTChatGroupInfoDbStore();
                }
            }
        }

        return groupInfoDbStore;
    }

    /**
     * Returns a new, unsaved entity with no row id, or null for a null model or an empty group id;
     * the upsert ignores that null. The group id becomes ConversationID, the upsert key, and
     * getDesc feeds Summary.
     */
    private GroupInfo insertionRecordForGroupInfo(IMGroupInfo imGroupInfo){
        if(imGroupInfo == null) return null;
        if(TextUtils.isEmpty(imGroupInfo.getGroupId())) return null;

        GroupInfo groupInfo = new GroupInfo();
        {
            //群id
            groupInfo.setConversationID(imGroupInfo.getGroupId());
            //群头像
            groupInfo.setGroupAvatar(imGroupInfo.getPortraitUri());
            //群公告
            groupInfo.setBulletin(imGroupInfo.getBulletin());
            //群公告title
            groupInfo.setBulletinTitle(imGroupInfo.getBulletinTitle());
            //扩展字段
            groupInfo.setExtend(imGroupInfo.getExtend());
            //群名称
            groupInfo.setGroupName(imGroupInfo.getGroupName());
            //群类型
            groupInfo.setGroupType(imGroupInfo.getGroupType());
            //群成员数量
            groupInfo.setMemberCount(imGroupInfo.getMemberCount());
            //群简介
            groupInfo.setSummary(imGroupInfo.getDesc());
        }

        return groupInfo;
    }

    /**
     * Upserts by ConversationID: it updates the matching row or inserts a new one. If more than
     * one row matches, unique() throws, the exception is only printed, and nothing is written.
     * The look-up and the write are one step under the store's lock, as for the group's members.
     */
    public synchronized void insertGroupInfoWithEntity(GroupInfo groupInfo){
        if(groupInfo == null) return;

        try{
            GroupInfoDao r = getOpenReadableDb().getGroupInfoDao();
            GroupInfoDao w = getOpenWritableDb().getGroupInfoDao();

            GroupInfo queryGroup = r.queryBuilder().where(GroupInfoDao.Properties.ConversationID.eq(groupInfo.getConversationID())).unique();
            if(queryGroup != null){
                groupInfo.setId(queryGroup.getId());
                // The row id is copied so that update() hits the existing row. The stored group
                // type replaces the incoming one, so a group keeps the type it was first written
                // with, while every other field takes the new value.
                groupInfo.setGroupType(queryGroup.getGroupType());

                w.update(groupInfo);
            }else{
                w.insert(groupInfo);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * 多条插入数据
     * @param imGroupInfos
     */
    public void insertGroupInfos(List<IMGroupInfo> imGroupInfos){
        if(imGroupInfos == null || imGroupInfos.size() == 0) return;

        // Each entry is upserted in its own locked call, so the batch is not one transaction. Null
        // entries or entries without a group id map to null and are skipped, and a failure on one
        // entry does not stop the rest.
        for(int i = 0, len = imGroupInfos.size(); i < len; i++){
            GroupInfo record = insertionRecordForGroupInfo(imGroupInfos.get(i));
            insertGroupInfoWithEntity(record);
        }
    }

    /**
     * 单条插入数据
     * @param imGroupInfo
     */
    public void insertGroupInfo(IMGroupInfo imGroupInfo){
        if(imGroupInfo == null || TextUtils.isEmpty(imGroupInfo.getGroupId())) return;
        GroupInfo record = insertionRecordForGroupInfo(imGroupInfo);
        insertGroupInfoWithEntity(record);
    }

    /**
     * 判断群信息是否存在
     * @param imGroupInfo
     * @return
     */
    public boolean containGroupInfo(IMGroupInfo imGroupInfo){
        // True only when a row with this group id can be read back; an empty id or a read error
        // also gives false.
        if(imGroupInfo == null) return false;
        IMGroupInfo record = recordForGroupId(imGroupInfo.getGroupId());
        return record != null;
    }

    /**
     * Inverse of insertionRecordForGroupInfo: ConversationID becomes the group id and Summary
     * becomes desc, and the row id is not carried over.
     */
    private IMGroupInfo groupInfoWithEntity(GroupInfo groupInfo){
        if(groupInfo == null) return null;
        IMGroupInfo imGroupInfo = new IMGroupInfo();

        imGroupInfo.setGroupId(groupInfo.getConversationID());
        imGroupInfo.setPortraitUri(groupInfo.getGroupAvatar());
        imGroupInfo.setBulletin(groupInfo.getBulletin());
        imGroupInfo.setBulletinTitle(groupInfo.getBulletinTitle());
        imGroupInfo.setExtend(groupInfo.getExtend());
        imGroupInfo.setGroupName(groupInfo.getGroupName());
        imGroupInfo.setGroupType(groupInfo.getGroupType());
        imGroupInfo.setMemberCount(groupInfo.getMemberCount());
        imGroupInfo.setDesc(groupInfo.getSummary());

        return imGroupInfo;
    }

    /**
     * 根据群ID查询群信息
     * @param groupId
     * @return
     */
    public IMGroupInfo recordForGroupId(String groupId){
        IMGroupInfo imGroupInfo;
        if(TextUtils.isEmpty(groupId)) return null;
        try{
            imGroupInfo = null;
            GroupInfoDao groupInfoDao = getOpenReadableDb().getGroupInfoDao();
            // unique() returns null when no row matches and throws when several do; that
            // exception, like any read error, leaves the result null.
            GroupInfo queryInfo = groupInfoDao.queryBuilder().where(GroupInfoDao.Properties.ConversationID.eq(groupId)).unique();
            if(queryInfo != null){
                imGroupInfo = groupInfoWithEntity(queryInfo);
            }
        }catch(Exception ex){
            imGroupInfo = null;
            ex.printStackTrace();
        }

        return imGroupInfo;
    }

    /**
     * 查询群的信息
     * 注：IMGroupInfo为对外模型类，GroupInfo是内部数据库存储类。
     * @param groupId 群ID
     * @return GroupInfo
     */
    public GroupInfo getGroupInfoByGroupId(String groupId){
        // Same look-up as recordForGroupId, but it returns the database entity itself. Any
        // exception, including one from several rows sharing this id, is swallowed silently and
        // gives null.
        if(TextUtils.isEmpty(groupId)){
            return null;
        }
        GroupInfo queryInfo = null;
        try {
            GroupInfoDao groupInfoDao = getOpenReadableDb().getGroupInfoDao();
            queryInfo = groupInfoDao.queryBuilder().where(GroupInfoDao.Properties.ConversationID.eq(groupId)).unique();
        }catch (Exception e){

        }

        return queryInfo;
    }

    /**
     * 根据多个ID查询群信息
     * @param groupIds
     * @return
     */
    public List<IMGroupInfo> recordForGroupIds(List<String> groupIds){
        // All or nothing: groups come back in the order of groupIds, but if any id is empty or has
        // no row, the loop stops and null is returned. For example, ids [a, b] with only a stored
        // give null, not [a]. An empty list gives an empty list.
        boolean isSuccess = true;
        List<IMGroupInfo> imGroupInfos = null;
        if(groupIds == null) return null;

        try{
            imGroupInfos = new ArrayList<>();
            IMGroupInfo infoRecord ;
            for(int i = 0, len = groupIds.size(); i < len; i++){
                infoRecord = recordForGroupId(groupIds.get(i));
                if(infoRecord == null){
                    isSuccess = false;
                    break;
                }

                imGroupInfos.add(infoRecord);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

        return (isSuccess ? imGroupInfos : null);
    }

    /**
     * 查询所有群信息
     * @return
     */
    public List<IMGroupInfo> allGroupInfos(){
        // An empty table gives an empty list, while a read failure gives null.
        List<IMGroupInfo> imGroupInfos = null;
        try {
            GroupInfoDao r = getOpenReadableDb().getGroupInfoDao();
            List<GroupInfo> dbRecords = r.queryBuilder().list();
            if(dbRecords != null) {
                imGroupInfos = new ArrayList<IMGroupInfo>();
                for (int i = 0, len = dbRecords.size(); i < len; i++) {
                    IMGroupInfo record = groupInfoWithEntity(dbRecords.get(i));
                    if(imGroupInfos != null) {
                        imGroupInfos.add(record);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return imGroupInfos;
    }

    /**
     * 删除群信息
     * @param groupId
     */
    public void deleteInfoForGroupId(String groupId){
        if(TextUtils.isEmpty(groupId)) return;

        try{
            GroupInfoDao w = getOpenWritableDb().getGroupInfoDao();
            DeleteQuery<GroupInfo> deleteQuery = w.queryBuilder().where(GroupInfoDao.Properties.ConversationID.eq(groupId)).buildDelete();
            // Deletes in SQL without detaching matching entities from the DAO's identity scope; an
            // empty id returns before the database is touched.
            deleteQuery.executeDeleteWithoutDetachingEntities();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public void deleteAllGroupInfos(){
        try{
            GroupInfoDao w = getOpenWritableDb().getGroupInfoDao();

            w.deleteAll();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
