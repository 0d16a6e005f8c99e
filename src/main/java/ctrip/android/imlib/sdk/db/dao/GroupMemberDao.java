/*
 * Maps GroupMember objects to rows of the GROUP_MEMBER SQLite table and back for the greenDAO
 * AbstractDao base class. There are fifteen fields, and each position must agree across four
 * places: the Properties ordinal, the createTable column order, the statement parameter used in
 * both bindValues methods (always ordinal plus one), and the cursor column read in both readEntity
 * methods (offset plus ordinal). Nullable text fields and the id are bound only when non-null,
 * while the six int fields are always bound and read. After an insert, updateKeyAfterInsert copies
 * SQLite's row id into the entity, which is what makes hasKey report true.
 */
package ctrip.android.imlib.sdk.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import ctrip.android.imlib.sdk.db.entity.GroupMember;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "GROUP_MEMBER", in the form greenDAO 3.2.2 generates for the entity GroupMember.
 */
public class GroupMemberDao extends AbstractDao<GroupMember, Long> {

    /**
     * Must stay equal to the quoted name used in createTable.
     */
    public static final String TABLENAME = "GROUP_MEMBER";

    /**
     * Properties of entity GroupMember.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals run 0 to 14 with no gaps, and each is one less than its statement parameter
         * number. Id is the primary key, stored under the column name "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ConversationID = new Property(1, String.class, "conversationID", false, "CONVERSATION_ID");
        public final static Property UserId = new Property(2, String.class, "userId", false, "USER_ID");
        public final static Property UserName = new Property(3, String.class, "userName", false, "USER_NAME");
        public final static Property NickName = new Property(4, String.class, "nickName", false, "NICK_NAME");
        public final static Property UserAvatar = new Property(5, String.class, "userAvatar", false, "USER_AVATAR");
        /**
         * UserRole through IsTop, apart from the String UserJoinTime, are primitive ints, which is
         * why their columns are declared NOT NULL.
         */
        public final static Property UserRole = new Property(6, int.class, "userRole", false, "USER_ROLE");
        public final static Property UserWeight = new Property(7, int.class, "userWeight", false, "USER_WEIGHT");
        /**
         * UserJoinTime is kept as a String, so its column is TEXT and its value is stored as
         * given, with no date conversion.
         */
        public final static Property UserJoinTime = new Property(8, String.class, "userJoinTime", false, "USER_JOIN_TIME");
        public final static Property KickState = new Property(9, int.class, "kickState", false, "KICK_STATE");
        public final static Property Shield = new Property(10, int.class, "shield", false, "SHIELD");
        public final static Property IsShowName = new Property(11, int.class, "isShowName", false, "IS_SHOW_NAME");
        public final static Property IsTop = new Property(12, int.class, "isTop", false, "IS_TOP");
        public final static Property ChatBg = new Property(13, String.class, "chatBg", false, "CHAT_BG");
        public final static Property Extend = new Property(14, String.class, "extend", false, "EXTEND");
    }

    public GroupMemberDao(DaoConfig config) {
        super(config);
    }

    public GroupMemberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true this yields "CREATE TABLE IF NOT EXISTS ...", which is a no-op on
        // an existing table. With false, the statement fails when GROUP_MEMBER is already present.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here defines the positions that Properties, both bindValues methods and
        // both readEntity methods rely on. Inserting a column in the middle shifts every later
        // index.
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP_MEMBER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CONVERSATION_ID\" TEXT ," + // 1: conversationID
                "\"USER_ID\" TEXT ," + // 2: userId
                "\"USER_NAME\" TEXT ," + // 3: userName
                "\"NICK_NAME\" TEXT ," + // 4: nickName
                "\"USER_AVATAR\" TEXT ," + // 5: userAvatar
                "\"USER_ROLE\" INTEGER NOT NULL ," + // 6: userRole
                "\"USER_WEIGHT\" INTEGER NOT NULL ," + // 7: userWeight
                "\"USER_JOIN_TIME\" TEXT ," + // 8: userJoinTime
                "\"KICK_STATE\" INTEGER NOT NULL ," + // 9: kickState
                "\"SHIELD\" INTEGER NOT NULL ," + // 10: shield
                "\"IS_SHOW_NAME\" INTEGER NOT NULL ," + // 11: isShowName
                "\"IS_TOP\" INTEGER NOT NULL ," + // 12: isTop
                "\"CHAT_BG\" TEXT ," + // 13: chatBg
                "\"EXTEND\" TEXT);"); // 14: extend
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GroupMember entity) {
        // Clearing resets all fifteen parameters to NULL. Without it, a null field skipped below
        // would keep the previous entity's value on a reused statement.
        stmt.clearBindings();

        Long id = entity.getId();
        // An absent id leaves _id NULL, so on insert SQLite assigns the next row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String conversationID = entity.getConversationID();
        if (conversationID != null) {
            stmt.bindString(2, conversationID);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(3, userId);
        }

        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(4, userName);
        }

        String nickName = entity.getNickName();
        if (nickName != null) {
            stmt.bindString(5, nickName);
        }

        String userAvatar = entity.getUserAvatar();
        if (userAvatar != null) {
            stmt.bindString(6, userAvatar);
        }
        // The int fields are bound without a null check. Their parameters (7, 8, 10 to 13)
        // interleave with the text ones, so numbering follows column order rather than type.
        stmt.bindLong(7, entity.getUserRole());
        stmt.bindLong(8, entity.getUserWeight());

        String userJoinTime = entity.getUserJoinTime();
        if (userJoinTime != null) {
            stmt.bindString(9, userJoinTime);
        }
        // Example: kickState is ordinal 9, so it is bound to parameter 10 and read back from
        // cursor column offset + 9.
        stmt.bindLong(10, entity.getKickState());
        stmt.bindLong(11, entity.getShield());
        stmt.bindLong(12, entity.getIsShowName());
        stmt.bindLong(13, entity.getIsTop());

        String chatBg = entity.getChatBg();
        if (chatBg != null) {
            stmt.bindString(14, chatBg);
        }

        String extend = entity.getExtend();
        if (extend != null) {
            // EXTEND is the last column, ordinal 14, hence parameter 15.
            stmt.bindString(15, extend);
        }
    }

    /**
     * Mirrors the DatabaseStatement overload exactly, but targets Android's SQLiteStatement
     * directly. The two must be edited together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, GroupMember entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String conversationID = entity.getConversationID();
        if (conversationID != null) {
            stmt.bindString(2, conversationID);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(3, userId);
        }

        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(4, userName);
        }

        String nickName = entity.getNickName();
        if (nickName != null) {
            stmt.bindString(5, nickName);
        }

        String userAvatar = entity.getUserAvatar();
        if (userAvatar != null) {
            stmt.bindString(6, userAvatar);
        }
        stmt.bindLong(7, entity.getUserRole());
        stmt.bindLong(8, entity.getUserWeight());

        String userJoinTime = entity.getUserJoinTime();
        if (userJoinTime != null) {
            stmt.bindString(9, userJoinTime);
        }
        stmt.bindLong(10, entity.getKickState());
        stmt.bindLong(11, entity.getShield());
        stmt.bindLong(12, entity.getIsShowName());
        stmt.bindLong(13, entity.getIsTop());

        String chatBg = entity.getChatBg();
        if (chatBg != null) {
            stmt.bindString(14, chatBg);
        }

        String extend = entity.getExtend();
        if (extend != null) {
            stmt.bindString(15, extend);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns the row's _id or null, reading nothing else from the row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Creates a GroupMember from the current cursor row starting at offset, so the same method
     * works whether this entity's columns begin at column 0 or later in a wider row. With offset
     * 0, chatBg is column 13; with offset 2, it is column 15.
     */
    @Override
    public GroupMember readEntity(Cursor cursor, int offset) {
        // Argument order must match the GroupMember constructor. The six int columns use getInt
        // with no null test because their columns are NOT NULL.
        GroupMember entity = new GroupMember( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // conversationID
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // userId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // userName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // nickName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // userAvatar
            cursor.getInt(offset + 6), // userRole
            cursor.getInt(offset + 7), // userWeight
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // userJoinTime
            cursor.getInt(offset + 9), // kickState
            cursor.getInt(offset + 10), // shield
            cursor.getInt(offset + 11), // isShowName
            cursor.getInt(offset + 12), // isTop
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // chatBg
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14) // extend
        );
        return entity;
    }

    /**
     * Refills all fifteen fields of an existing GroupMember in place, using the same offset layout
     * as the constructor form.
     */
    @Override
    public void readEntity(Cursor cursor, GroupMember entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setConversationID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUserName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setNickName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setUserAvatar(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setUserRole(cursor.getInt(offset + 6));
        entity.setUserWeight(cursor.getInt(offset + 7));
        entity.setUserJoinTime(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setKickState(cursor.getInt(offset + 9));
        entity.setShield(cursor.getInt(offset + 10));
        entity.setIsShowName(cursor.getInt(offset + 11));
        entity.setIsTop(cursor.getInt(offset + 12));
        entity.setChatBg(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setExtend(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
     }

    @Override
    protected final Long updateKeyAfterInsert(GroupMember entity, long rowId) {
        // Stores the row id from the completed insert into the entity and returns it, keeping the
        // object's key equal to its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GroupMember entity) {
        // Tolerates a null entity and returns a null key for it.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GroupMember entity) {
        // Requires a non-null entity, unlike getKey. It is false for an entity that has neither
        // been given an id nor been inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True tells the base class that GroupMember objects may be modified in place, which
        // updateKeyAfterInsert and the refilling readEntity both do.
        return true;
    }

}
