/*
 * Stores group members in the GroupMember table, keyed by the pair of conversation ID and user id,
 * and converts between the external IMGroupMember model and the GroupMember entity. Writes build
 * an entity in insertionRecordForGroupMember and upsert it in insertGroupMemberWithEntity, which
 * also passes the member's ContactInfo to IMContactInfoDbStore. Reads filter by group and
 * optionally by kick state or role, mostly ordered by UserWeight descending. They then go through
 * assembleIMGroupMemberList and groupMemberWithEntity, which attaches a ContactInfo to each
 * member. User ids pass through StringUtil.toLowerCase when a model becomes an entity and before
 * each query or delete by user id, so stored and queried ids take the same form.
 */
package ctrip.android.imlib.sdk.db.store;

import android.text.TextUtils;

import ctrip.android.imlib.sdk.db.dao.GroupMemberDao;
import ctrip.android.imlib.sdk.db.entity.ContactInfo;
import ctrip.android.imlib.sdk.db.entity.GroupMember;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.DeleteQuery;

/**
 * @Description: 群成员信息存储
 */
public class CTChatGroupMemberDbStore extends CTChatDbStoreTool {
    private static CTChatGroupMemberDbStore groupMemberDbStore;

    /**
     * Lazily builds the one shared store; the repeated null check under the class lock stops two
     * racing first calls from each creating one. This instance is the monitor the synchronized
     * upsert locks on.
     */
    public static CTChatGroupMemberDbStore instance(){
        if(groupMemberDbStore == null){
            synchronized (CTChatGroupMemberDbStore.class){
                if(groupMemberDbStore == null){
                    groupMemberDbStore = new CTChatGroupMemberDbStore();
                }
            }
        }
        return groupMemberDbStore;
    }

    /**
     * Returns an unsaved entity, or null when the model, its group id or its user id is missing;
     * the upsert skips a null. No ContactInfo is set in this mapping.
     */
    private GroupMember insertionRecordForGroupMember(IMGroupMember imGroupMember){
        if(imGroupMember == null) return null;
        if(TextUtils.isEmpty(imGroupMember.getGroupId())) return null;
        String userId = imGroupMember.getUserId();
        if(TextUtils.isEmpty(userId)) return null;
        // Uses the same conversion that getGrogupMember, deleteMemberForGroupId and the upsert
        // apply to their keys, so the stored id matches later look-ups.
        userId = StringUtil.toLowerCase(userId);

        GroupMember groupMember = new GroupMember();
        {
            groupMember.setConversationID(imGroupMember.getGroupId());
            groupMember.setExtend(imGroupMember.getExtend());
            groupMember.setChatBg(imGroupMember.getChatBackGround());
            groupMember.setIsShowName(imGroupMember.getShowMemberName());
            groupMember.setIsTop(imGroupMember.getIsTop());
            groupMember.setKickState(imGroupMember.getKickState());
            groupMember.setNickName(imGroupMember.getNick());
            groupMember.setShield(imGroupMember.getMsgBlock());
            groupMember.setUserAvatar(imGroupMember.getPortraitUrl());
            groupMember.setUserId(userId);
            groupMember.setUserName(imGroupMember.getUserName());
            groupMember.setUserJoinTime(imGroupMember.getUserJoinTime());
            groupMember.setUserRole(imGroupMember.getUserRole());
            groupMember.setUserWeight(imGroupMember.getUserWeight());
        }

        return groupMember;
    }

    /**
     * Upserts by the pair of ConversationID and lowercased user id. Unlike group info, an update
     * overwrites every field, including role and kick state. If more than one row matches,
     * unique() throws and nothing is written. The look-up and the write are one step under the
     * store's lock: two group setting loads at once (the group chat's and its settings page's)
     * would otherwise both find no row and insert the member twice.
     */
    public synchronized void insertGroupMemberWithEntity(GroupMember entity){
        if(entity == null) return;
        // Read before the try so that the finally block can store the contact whether the member
        // write succeeds or throws.
        ContactInfo info = entity.getContactInfo();
        try{
            // Only the look-up key is converted here; the entity keeps the user id it arrived
            // with. Entities from insertionRecordForGroupMember already hold the converted form.
            String userId = StringUtil.toLowerCase(entity.getUserId());
            GroupMemberDao r = getOpenReadableDb().getGroupMemberDao();
            GroupMemberDao w = getOpenWritableDb().getGroupMemberDao();
            GroupMember queryRecord = r.queryBuilder().where(GroupMemberDao.Properties.ConversationID.eq(entity.getConversationID()),
                    GroupMemberDao.Properties.UserId.eq(userId)).unique();
            if(queryRecord != null){
                entity.setId(queryRecord.getId());

                w.update(entity);
            }else{
                w.insert(entity);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            // Runs even after a failed member write, so the contact table can change when the
            // member table did not.
            IMContactInfoDbStore.instance().insertContactInfo(info);
        }
    }

    /**
     * 插入群成员信息（多个）
     * @param imGroupMembers
     */
    public void insertGroupMembers(List<IMGroupMember> imGroupMembers){
        if(imGroupMembers == null || imGroupMembers.size() == 0) return;

        // Each member is a separate locked upsert, not one transaction. Invalid entries map to
        // null and are skipped, and one failure does not stop the others.
        for(int i = 0, len = imGroupMembers.size(); i < len; i++){
            GroupMember entity = insertionRecordForGroupMember(imGroupMembers.get(i));
            insertGroupMemberWithEntity(entity);
        }
    }

    /**
     * 插入成员
     * @param imGroupMember
     */
    public void insertGroupMember(IMGroupMember imGroupMember){
        if(imGroupMember == null || TextUtils.isEmpty(imGroupMember.getGroupId())) return;
        GroupMember entity = insertionRecordForGroupMember(imGroupMember);
        insertGroupMemberWithEntity(entity);
    }


    /**
     * 实体类转对外模型类
     * @param groupMember
     * @return
     */
    private IMGroupMember groupMemberWithEntity(GroupMember groupMember){
        if(groupMember == null) return null;
        IMGroupMember imGroupMember = new IMGroupMember();
        {
            imGroupMember.setGroupId(groupMember.getConversationID());
            imGroupMember.setExtend(groupMember.getExtend());
            imGroupMember.setChatBackGround(groupMember.getChatBg());
            imGroupMember.setShowMemberName(groupMember.getIsShowName());
            imGroupMember.setIsTop(groupMember.getIsTop());
            imGroupMember.setKickState(groupMember.getKickState());
            imGroupMember.setNick(groupMember.getNickName());
            imGroupMember.setMsgBlock(groupMember.getShield());
            imGroupMember.setPortraitUrl(groupMember.getUserAvatar());
            imGroupMember.setUserId(groupMember.getUserId());
            imGroupMember.setUserJoinTime(groupMember.getUserJoinTime());
            imGroupMember.setUserRole(groupMember.getUserRole());
            imGroupMember.setUserWeight(groupMember.getUserWeight());
            imGroupMember.setUserName(groupMember.getUserName());
            // Every returned member gets a contact. It is the stored one for this user id when
            // IMContactInfoDbStore has it; otherwise it is a new, unsaved ContactInfo built from
            // the member's user id, user name and avatar.
            ContactInfo info = IMContactInfoDbStore.instance().contactInfoForId(imGroupMember.getUserId());
            if(info == null){
                info = new ContactInfo();
                info.setContactId(imGroupMember.getUserId());
                info.setNickName(imGroupMember.getUserName());
                info.setAvatar(imGroupMember.getPortraitUrl());
            }
            imGroupMember.setContactInfo(info);
        }

        return imGroupMember;
    }

    /**
     * 根据groupID查询所有群成员（按权重排序）
     * @param groupId
     * @return
     */
    public List<IMGroupMember> allMembersForGroupId(String groupId){
        List<IMGroupMember> imGroupMembers = null;
        if(TextUtils.isEmpty(groupId)) return null;
        try{
            GroupMemberDao r = getOpenReadableDb().getGroupMemberDao();
            // Includes members in every kick state, highest UserWeight first. No rows gives an
            // empty list; an empty id or a read failure gives null.
            List<GroupMember> records = r.queryBuilder().where(GroupMemberDao.Properties.ConversationID.eq(groupId))
                    .orderDesc(GroupMemberDao.Properties.UserWeight).list();

            imGroupMembers = assembleIMGroupMemberList(records);
        }catch(Exception ex){
            imGroupMembers = null;
            ex.printStackTrace();
        }

        return imGroupMembers;
    }

    /**
     * Lists only members whose KickState is 1, highest UserWeight first. A limit above zero caps
     * the count, while zero or a negative limit returns them all. An empty id or a failure gives
     * null.
     */
    public List<IMGroupMember> activityMembersForGroupId(String groupId, int limit){
        List<IMGroupMember> imGroupMembers = null;
        if(TextUtils.isEmpty(groupId)) return null;
        try{
            GroupMemberDao r = getOpenReadableDb().getGroupMemberDao();

            List<GroupMember> records = null;
            if(limit > 0){
                records = r.queryBuilder().where(GroupMemberDao.Properties.ConversationID.eq(groupId),
                        GroupMemberDao.Properties.KickState.eq(1))
                        .orderDesc(GroupMemberDao.Properties.UserWeight).limit(limit).list();
            }else{
                records = r.queryBuilder().where(GroupMemberDao.Properties.ConversationID.eq(groupId),
                        GroupMemberDao.Properties.KickState.eq(1))
                        .orderDesc(GroupMemberDao.Properties.UserWeight).list();
            }

            imGroupMembers = assembleIMGroupMemberList(records);
        }catch(Exception ex){
            imGroupMembers = null;
            ex.printStackTrace();
        }

        return imGroupMembers;
    }

    /**
     * 获取所有群的成员
     * @return
     */
    public List<IMGroupMember> allGroupMembers(){
        List<IMGroupMember> imGroupMembers = null;
        try{
            GroupMemberDao r = getOpenReadableDb().getGroupMemberDao();
            // Members of all groups in one list, ordered only by UserWeight descending, so members
            // of different groups are interleaved.
            List<GroupMember> records = r.queryBuilder().orderDesc(GroupMemberDao.Properties.UserWeight).list();

            imGroupMembers = assembleIMGroupMemberList(records);
        }catch(Exception ex){
            ex.printStackTrace();
            imGroupMembers = null;
        }

        return imGroupMembers;
    }

    /**
     * Keeps the query order and skips null rows. Null input gives null, and an empty list gives an
     * empty list. Each row costs one more contact look-up in groupMemberWithEntity.
     */
    private List<IMGroupMember> assembleIMGroupMemberList(List<GroupMember> groupMembers){
        List<IMGroupMember> imGroupMembers = null;
        imGroupMembers = (groupMembers != null ? new ArrayList<IMGroupMember>() : null);
        if(groupMembers != null && groupMembers.size() > 0){
            for(int i = 0, len = groupMembers.size(); i < len; i++){
                GroupMember member = groupMembers.get(i);
                if(member != null){
                    IMGroupMember imGroupMember = groupMemberWithEntity(member);
                    if(imGroupMembers != null){
                        imGroupMembers.add(imGroupMember);
                    }
                }
            }
        }

        return imGroupMembers;
    }

    /**
     * 查询群成员信息
     * @param groupId
     * @param userId
     * @return
     */
    public IMGroupMember getGrogupMember(String groupId, String userId){
        IMGroupMember imGroupMember = null;
        if(TextUtils.isEmpty(groupId) || TextUtils.isEmpty(userId)) return null;
        try{
            userId = StringUtil.toLowerCase(userId);
            GroupMemberDao r = getOpenReadableDb().getGroupMemberDao();
            GroupMember groupMember = r.queryBuilder().where(GroupMemberDao.Properties.ConversationID.eq(groupId),
                    GroupMemberDao.Properties.UserId.eq(userId)).limit(1).unique();
            if(groupMember != null){
                imGroupMember = groupMemberWithEntity(groupMember);
            }
        }catch(Exception ex){
            ex.printStackTrace();
            imGroupMember = null;
        }

        return imGroupMember;
    }

    /**
     * 根据权限查询群成员
     * @param groupId
     * @param role
     * @return
     */
    public IMGroupMember getGrogupMemberForRole(String groupId, int role){
        IMGroupMember imGroupMember = null;
        if(TextUtils.isEmpty(groupId)) return null;
        try{
            GroupMemberDao r = getOpenReadableDb().getGroupMemberDao();
            GroupMember groupMember = r.queryBuilder().where(GroupMemberDao.Properties.ConversationID.eq(groupId),
                    GroupMemberDao.Properties.UserRole.eq(role)).unique();
            if(groupMember != null){
                imGroupMember = groupMemberWithEntity(groupMember);
            }
        }catch(Exception ex){
            imGroupMember = null;
            ex.printStackTrace();
        }

        return imGroupMember;
    }

    /**
     * 根据groupId查询群成员数量
     * @param groupId
     * @return
     */
    public long memberCountForGroupId(String groupId){
        long count = 0;
        try {
            GroupMemberDao r = getOpenReadableDb().getGroupMemberDao();
            // Counts rows in every kick state; on failure the count is 0, the same as for a group
            // with no stored members.
            count = r.queryBuilder().where(GroupMemberDao.Properties.ConversationID.eq(groupId)).count();
        }catch (Exception e){
            count = 0;
            e.printStackTrace();
        }
        return count;
    }

    public List<IMGroupMember> memberForGroupIdAndLimit(String groupId, int limit){
        if(TextUtils.isEmpty(groupId)) return null;
        List<IMGroupMember> result = null;
        try {
            GroupMemberDao r = getOpenReadableDb().getGroupMemberDao();
            // Applies no ordering and no kick-state filter, so the rows come back in whatever
            // order the database yields them.
            List<GroupMember> memberList = r.queryBuilder().where(GroupMemberDao.Properties.ConversationID.eq(groupId)).limit(limit).list();
            if(memberList != null){
                result = new ArrayList<IMGroupMember>();
                for(int i = 0, length = memberList.size(); i < length; i++){
                    GroupMember record = memberList.get(i);
                    if(record != null){
                        result.add(groupMemberWithEntity(record));
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 删除特定群成员数据
     * @param groupId
     */
    public void deleteInfoForGroupId(String groupId){
        if(TextUtils.isEmpty(groupId)) return;
        try{
            GroupMemberDao w = getOpenWritableDb().getGroupMemberDao();
            DeleteQuery<GroupMember> deleteQuery = w.queryBuilder().where(GroupMemberDao.Properties.ConversationID.eq(groupId)).buildDelete();
            // Removes all member rows of the group in SQL without detaching cached entities;
            // contact rows are left untouched.
            deleteQuery.executeDeleteWithoutDetachingEntities();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public void deleteAllGroupMembers(){
        try{
            GroupMemberDao w = getOpenWritableDb().getGroupMemberDao();
            w.deleteAll();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * 删除特定群中的成员
     * @param groupId
     * @param userId
     */
    public void deleteMemberForGroupId(String groupId, String userId){
        if(TextUtils.isEmpty(groupId) || TextUtils.isEmpty(userId)) return;
        try{
            // Converted to the same form insertionRecordForGroupMember stores, so only this user's
            // row in this group is deleted.
            userId = StringUtil.toLowerCase(userId);
            GroupMemberDao w = getOpenWritableDb().getGroupMemberDao();
            DeleteQuery<GroupMember> deleteQuery =
                    w.queryBuilder().where(GroupMemberDao.Properties.ConversationID.eq(groupId),
                            GroupMemberDao.Properties.UserId.eq(userId)).buildDelete();
            deleteQuery.executeDeleteWithoutDetachingEntities();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    public List<IMGroupMember> activityMembersForGroupId(String groupId, int limit,int offset){
        List<IMGroupMember> imGroupMembers = null;
        if(TextUtils.isEmpty(groupId)) return null;
        try{
            GroupMemberDao r = getOpenReadableDb().getGroupMemberDao();

            List<GroupMember> records = null;
            // Page of members whose KickState is 1, highest weight first: with limit 20 and offset
            // 40, it returns the 41st to 60th. The offset applies only when limit is above zero;
            // otherwise the whole list comes back and offset is ignored.
            if(limit > 0){
                records = r.queryBuilder().where(GroupMemberDao.Properties.ConversationID.eq(groupId),
                        GroupMemberDao.Properties.KickState.eq(1))
                        .orderDesc(GroupMemberDao.Properties.UserWeight).offset(offset).limit(limit).list();
            }else{
                records = r.queryBuilder().where(GroupMemberDao.Properties.ConversationID.eq(groupId),
                        GroupMemberDao.Properties.KickState.eq(1))
                        .orderDesc(GroupMemberDao.Properties.UserWeight).list();
            }

            imGroupMembers = assembleIMGroupMemberList(records);
        }catch(Exception ex){
            imGroupMembers = null;
            ex.printStackTrace();
        }

        return imGroupMembers;
    }
    /**
     *  按昵称搜索群成员数据
     * @param keywords
     * @return
     */
    public List<IMGroupMember> searchGroupMembers(String keywords,String groupId){
        // Starts as an empty list, so an empty keyword, an empty group id or a failed query
        // returns an empty list rather than null.
        List<IMGroupMember> result = new ArrayList<IMGroupMember>();
        if(TextUtils.isEmpty(keywords) || TextUtils.isEmpty(groupId)) return result;

        try{
            // Wraps the keyword for a substring match: "li" becomes "%li%", which matches any
            // nickname that contains it.
            keywords = String.format("%%%s%%", keywords);

            //where句中联查CONTACT_INFO表，参数以占位符传入
            String newWhere = ", CONTACT_INFO b where b.CONTACT_ID = T.USER_ID COLLATE NOCASE and b.NICK_NAME like ?" +
                    " and T.CONVERSATION_ID = ? and T.KICK_STATE <> 2";
            // queryRaw appends this text after the DAO's select from the member table aliased T,
            // so the leading comma adds CONTACT_INFO as a second table. A member matches when the
            // user ids agree ignoring case, its contact's NICK_NAME contains the keyword, it is in
            // this group and its KICK_STATE is not 2. Members without a contact row are never
            // found.
            result = assembleIMGroupMemberList(getOpenReadableDb().getGroupMemberDao().queryRaw(newWhere, keywords, groupId));
        }catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
