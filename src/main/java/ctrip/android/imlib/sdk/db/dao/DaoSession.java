/*
 * Builds one DAO per entity for a single session: for each DAO class it copies the master's
 * config, sets the identity scope, constructs the DAO with this session and registers it under its
 * entity class. The getters only return these instances, which are fixed at construction. Because
 * each session clones its configs, sessions from the same DaoMaster keep separate identity scopes
 * while sharing the one database.
 */
package ctrip.android.imlib.sdk.db.dao;

import ctrip.android.imlib.sdk.db.entity.Message;
import ctrip.android.imlib.sdk.db.entity.Conversation;
import ctrip.android.imlib.sdk.db.entity.UserInfo;
import ctrip.android.imlib.sdk.db.entity.GroupInfo;
import ctrip.android.imlib.sdk.db.entity.GroupMember;
import ctrip.android.imlib.sdk.db.entity.ContactInfo;
import ctrip.android.imlib.sdk.db.entity.SyncFlag;
import ctrip.android.imlib.sdk.db.entity.Thread;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the master's configs, each carrying this session's identity scope.
     */
    private final DaoConfig messageDaoConfig;
    private final DaoConfig conversationDaoConfig;
    private final DaoConfig userInfoDaoConfig;
    private final DaoConfig groupInfoDaoConfig;
    private final DaoConfig groupMemberDaoConfig;
    private final DaoConfig contactInfoDaoConfig;
    private final DaoConfig syncFlagDaoConfig;
    private final DaoConfig threadDaoConfig;

    /**
     * Created once in the constructor and handed out unchanged by the getters below.
     */
    private final MessageDao messageDao;
    private final ConversationDao conversationDao;
    private final UserInfoDao userInfoDao;
    private final GroupInfoDao groupInfoDao;
    private final GroupMemberDao groupMemberDao;
    private final ContactInfoDao contactInfoDao;
    private final SyncFlagDao syncFlagDao;
    private final ThreadDao threadDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Map.get returns null for a class the map lacks, so every DAO class used here must be
        // registered in DaoMaster; cloning leaves the master's own config untouched when the scope
        // is set.
        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        // The scope type decides whether entities loaded by key are cached and reused within this
        // session.
        messageDaoConfig.initIdentityScope(type);
        messageDao = new MessageDao(messageDaoConfig, this);
        // Registration maps the entity class to its DAO, which AbstractDaoSession relies on for
        // its generic insert, load and delete calls.
        registerDao(Message.class, messageDao);

        conversationDaoConfig = daoConfigMap.get(ConversationDao.class).clone();
        conversationDaoConfig.initIdentityScope(type);
        conversationDao = new ConversationDao(conversationDaoConfig, this);
        registerDao(Conversation.class, conversationDao);

        userInfoDaoConfig = daoConfigMap.get(UserInfoDao.class).clone();
        userInfoDaoConfig.initIdentityScope(type);
        userInfoDao = new UserInfoDao(userInfoDaoConfig, this);
        registerDao(UserInfo.class, userInfoDao);

        groupInfoDaoConfig = daoConfigMap.get(GroupInfoDao.class).clone();
        groupInfoDaoConfig.initIdentityScope(type);
        groupInfoDao = new GroupInfoDao(groupInfoDaoConfig, this);
        registerDao(GroupInfo.class, groupInfoDao);

        groupMemberDaoConfig = daoConfigMap.get(GroupMemberDao.class).clone();
        groupMemberDaoConfig.initIdentityScope(type);
        groupMemberDao = new GroupMemberDao(groupMemberDaoConfig, this);
        registerDao(GroupMember.class, groupMemberDao);

        contactInfoDaoConfig = daoConfigMap.get(ContactInfoDao.class).clone();
        contactInfoDaoConfig.initIdentityScope(type);
        contactInfoDao = new ContactInfoDao(contactInfoDaoConfig, this);
        registerDao(ContactInfo.class, contactInfoDao);

        syncFlagDaoConfig = daoConfigMap.get(SyncFlagDao.class).clone();
        syncFlagDaoConfig.initIdentityScope(type);
        syncFlagDao = new SyncFlagDao(syncFlagDaoConfig, this);
        registerDao(SyncFlag.class, syncFlagDao);

        threadDaoConfig = daoConfigMap.get(ThreadDao.class).clone();
        threadDaoConfig.initIdentityScope(type);
        threadDao = new ThreadDao(threadDaoConfig, this);
        // Thread here is the imported entity class, not java.lang.Thread, because the single-type
        // import takes precedence in this file.
        registerDao(Thread.class, threadDao);
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public ConversationDao getConversationDao() {
        return conversationDao;
    }

    public UserInfoDao getUserInfoDao() {
        return userInfoDao;
    }

    public GroupInfoDao getGroupInfoDao() {
        return groupInfoDao;
    }

    public GroupMemberDao getGroupMemberDao() {
        return groupMemberDao;
    }

    public ContactInfoDao getContactInfoDao() {
        return contactInfoDao;
    }

    public SyncFlagDao getSyncFlagDao() {
        return syncFlagDao;
    }

    public ThreadDao getThreadDao() {
        return threadDao;
    }

}
