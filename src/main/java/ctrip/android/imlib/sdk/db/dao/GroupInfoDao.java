/*
 * Maps GroupInfo objects to rows of the GROUP_INFO SQLite table and back, filling in the hooks of
 * the greenDAO AbstractDao base class. Each of the eleven fields has one position that must agree
 * in four places: the Properties ordinal, the column order in createTable, the 1-based statement
 * parameter in both bindValues methods (ordinal plus one), and the cursor index in both readEntity
 * methods (offset plus ordinal). On insert, a null id is left unbound so SQLite picks the row id,
 * which updateKeyAfterInsert then writes back into the entity.
 */
package ctrip.android.imlib.sdk.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import ctrip.android.imlib.sdk.db.entity.GroupInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "GROUP_INFO", in the form greenDAO 3.2.2 generates for the entity GroupInfo.
 */
public class GroupInfoDao extends AbstractDao<GroupInfo, Long> {

    /**
     * Kept equal to the quoted table name in createTable, so code that refers to the table through
     * this constant reaches the same table.
     */
    public static final String TABLENAME = "GROUP_INFO";

    /**
     * Properties of entity GroupInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal is the column's position, so Id (ordinal 0) is statement parameter 1 and
         * cursor column offset + 0. The true flag marks it as the primary key, stored in the "_id"
         * column; MemberCount, ordinal 5, is likewise parameter 6 and cursor column offset + 5.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ConversationID = new Property(1, String.class, "conversationID", false, "CONVERSATION_ID");
        public final static Property GroupName = new Property(2, String.class, "groupName", false, "GROUP_NAME");
        public final static Property GroupAvatar = new Property(3, String.class, "groupAvatar", false, "GROUP_AVATAR");
        public final static Property GroupType = new Property(4, String.class, "groupType", false, "GROUP_TYPE");
        public final static Property MemberCount = new Property(5, int.class, "memberCount", false, "MEMBER_COUNT");
        public final static Property Summary = new Property(6, String.class, "summary", false, "SUMMARY");
        public final static Property Bulletin = new Property(7, String.class, "bulletin", false, "BULLETIN");
        public final static Property BulletinTitle = new Property(8, String.class, "bulletinTitle", false, "BULLETIN_TITLE");
        public final static Property Extend = new Property(9, String.class, "extend", false, "EXTEND");
        public final static Property IsPush = new Property(10, int.class, "isPush", false, "IS_PUSH");
    }

    public GroupInfoDao(DaoConfig config) {
        super(config);
    }

    public GroupInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The trailing space keeps the concatenated SQL valid. With ifNotExists false, the plain
        // CREATE TABLE fails if GROUP_INFO already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTEGER PRIMARY KEY AUTOINCREMENT makes _id the SQLite row id, so inserting NULL there
        // makes SQLite assign a fresh id. MEMBER_COUNT and IS_PUSH are NOT NULL because they back
        // Java int fields.
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CONVERSATION_ID\" TEXT ," + // 1: conversationID
                "\"GROUP_NAME\" TEXT ," + // 2: groupName
                "\"GROUP_AVATAR\" TEXT ," + // 3: groupAvatar
                "\"GROUP_TYPE\" TEXT ," + // 4: groupType
                "\"MEMBER_COUNT\" INTEGER NOT NULL ," + // 5: memberCount
                "\"SUMMARY\" TEXT ," + // 6: summary
                "\"BULLETIN\" TEXT ," + // 7: bulletin
                "\"BULLETIN_TITLE\" TEXT ," + // 8: bulletinTitle
                "\"EXTEND\" TEXT ," + // 9: extend
                "\"IS_PUSH\" INTEGER NOT NULL);"); // 10: isPush
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GroupInfo entity) {
        // Clearing first resets every parameter to NULL, so a field skipped below for being null
        // is stored as NULL instead of keeping a value bound for an earlier entity on the same
        // statement.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so an insert gets a new row id from SQLite.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String conversationID = entity.getConversationID();
        if (conversationID != null) {
            stmt.bindString(2, conversationID);
        }

        String groupName = entity.getGroupName();
        if (groupName != null) {
            stmt.bindString(3, groupName);
        }

        String groupAvatar = entity.getGroupAvatar();
        if (groupAvatar != null) {
            stmt.bindString(4, groupAvatar);
        }

        String groupType = entity.getGroupType();
        if (groupType != null) {
            stmt.bindString(5, groupType);
        }
        // The int is bound unconditionally. For example, an entity with groupName null and
        // memberCount 5 leaves parameter 3 NULL and binds 5 to parameter 6.
        stmt.bindLong(6, entity.getMemberCount());

        String summary = entity.getSummary();
        if (summary != null) {
            stmt.bindString(7, summary);
        }

        String bulletin = entity.getBulletin();
        if (bulletin != null) {
            stmt.bindString(8, bulletin);
        }

        String bulletinTitle = entity.getBulletinTitle();
        if (bulletinTitle != null) {
            stmt.bindString(9, bulletinTitle);
        }

        String extend = entity.getExtend();
        if (extend != null) {
            stmt.bindString(10, extend);
        }
        stmt.bindLong(11, entity.getIsPush());
    }

    /**
     * Same bindings as the DatabaseStatement version, applied to a plain Android SQLiteStatement.
     * Any change to the column list must be made in both methods.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, GroupInfo entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String conversationID = entity.getConversationID();
        if (conversationID != null) {
            stmt.bindString(2, conversationID);
        }

        String groupName = entity.getGroupName();
        if (groupName != null) {
            stmt.bindString(3, groupName);
        }

        String groupAvatar = entity.getGroupAvatar();
        if (groupAvatar != null) {
            stmt.bindString(4, groupAvatar);
        }

        String groupType = entity.getGroupType();
        if (groupType != null) {
            stmt.bindString(5, groupType);
        }
        stmt.bindLong(6, entity.getMemberCount());

        String summary = entity.getSummary();
        if (summary != null) {
            stmt.bindString(7, summary);
        }

        String bulletin = entity.getBulletin();
        if (bulletin != null) {
            stmt.bindString(8, bulletin);
        }

        String bulletinTitle = entity.getBulletinTitle();
        if (bulletinTitle != null) {
            stmt.bindString(9, bulletinTitle);
        }

        String extend = entity.getExtend();
        if (extend != null) {
            stmt.bindString(10, extend);
        }
        stmt.bindLong(11, entity.getIsPush());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the primary-key column of the row, so a key can be had without building an
        // entity. A NULL _id yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Builds a new GroupInfo from the cursor's current row, where offset is the index of this
     * entity's first column. With offset 3, groupName comes from column 5 and isPush from column
     * 13.
     */
    @Override
    public GroupInfo readEntity(Cursor cursor, int offset) {
        // Arguments follow the GroupInfo constructor's parameter order. Id and text columns turn
        // SQL NULL into Java null, while the two int columns are read directly.
        GroupInfo entity = new GroupInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // conversationID
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // groupName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // groupAvatar
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // groupType
            cursor.getInt(offset + 5), // memberCount
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // summary
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // bulletin
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // bulletinTitle
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // extend
            cursor.getInt(offset + 10) // isPush
        );
        return entity;
    }

    /**
     * Overwrites every field of an existing instance from the row instead of allocating one, using
     * the same offset arithmetic.
     */
    @Override
    public void readEntity(Cursor cursor, GroupInfo entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setConversationID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setGroupName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setGroupAvatar(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setGroupType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMemberCount(cursor.getInt(offset + 5));
        entity.setSummary(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setBulletin(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setBulletinTitle(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setExtend(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setIsPush(cursor.getInt(offset + 10));
     }

    @Override
    protected final Long updateKeyAfterInsert(GroupInfo entity, long rowId) {
        // rowId is the id SQLite returned for the insert; storing it makes hasKey true for this
        // entity afterwards.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GroupInfo entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GroupInfo entity) {
        // Unlike getKey, this dereferences entity, so callers must pass a non-null entity.
        return entity.getId() != null;
    }

    /**
     * True marks GroupInfo instances as changeable in place, as updateKeyAfterInsert and the
     * refilling readEntity do.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
