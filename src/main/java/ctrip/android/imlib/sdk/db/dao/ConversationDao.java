/*
 * Maps Conversation entities to rows of the CONVERSATION table for greenDAO, with the same flow as
 * ContactInfoDao. createTable builds the table, bindValues writes an entity into a statement,
 * readEntity rebuilds or refills one from a cursor, and the row id becomes the entity key after an
 * insert. Fifteen columns keep one order across the properties, the DDL, the bind indexes and the
 * cursor offsets. chatType, bizType and isBlock are primitives in NOT NULL INTEGER columns and are
 * always bound, while times and ids such as lastMsgAt and lastServerMsgId are kept as TEXT.
 */
package ctrip.android.imlib.sdk.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import ctrip.android.imlib.sdk.db.entity.Conversation;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CONVERSATION", in the form greenDAO 3.2.2 generates for the entity Conversation.
 */
public class ConversationDao extends AbstractDao<Conversation, Long> {

    /**
     * Table name greenDAO uses in its queries; it must match the quoted name in createTable.
     */
    public static final String TABLENAME = "CONVERSATION";

    /**
     * Properties of entity Conversation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each property ordinal equals its column position in the DDL and its cursor offset from
         * the entity start, and is one below its bind index; adding a column means adding it at
         * the same position in every method here.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ConversationID = new Property(1, String.class, "conversationID", false, "CONVERSATION_ID");
        /**
         * chatType, bizType and isBlock use primitive types to match their NOT NULL columns; every
         * other field may be null.
         */
        public final static Property ChatType = new Property(2, int.class, "chatType", false, "CHAT_TYPE");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property Avatar = new Property(4, String.class, "avatar", false, "AVATAR");
        public final static Property BizType = new Property(5, int.class, "bizType", false, "BIZ_TYPE");
        /**
         * Stored as INTEGER, with true as 1 and false as 0.
         */
        public final static Property IsBlock = new Property(6, boolean.class, "isBlock", false, "IS_BLOCK");
        public final static Property LastMsg = new Property(7, String.class, "lastMsg", false, "LAST_MSG");
        /**
         * Time values are strings, so SQLite compares or orders them as text, not as numbers: "9"
         * sorts after "10".
         */
        public final static Property LastMsgAt = new Property(8, String.class, "lastMsgAt", false, "LAST_MSG_AT");
        public final static Property CreateAt = new Property(9, String.class, "createAt", false, "CREATE_AT");
        public final static Property UpdateAt = new Property(10, String.class, "updateAt", false, "UPDATE_AT");
        public final static Property MsgSyncAt = new Property(11, String.class, "msgSyncAt", false, "MSG_SYNC_AT");
        public final static Property MsgIdSyncAt = new Property(12, String.class, "msgIdSyncAt", false, "MSG_ID_SYNC_AT");
        public final static Property LastServerMsgId = new Property(13, String.class, "lastServerMsgId", false, "LAST_SERVER_MSG_ID");
        public final static Property TopAtTime = new Property(14, String.class, "topAtTime", false, "TOP_AT_TIME");
    }

    public ConversationDao(DaoConfig config) {
        super(config);
    }

    public ConversationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, a second call on a database that already has the table does
        // nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CONVERSATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CONVERSATION_ID\" TEXT ," + // 1: conversationID
                "\"CHAT_TYPE\" INTEGER NOT NULL ," + // 2: chatType
                "\"NAME\" TEXT ," + // 3: name
                "\"AVATAR\" TEXT ," + // 4: avatar
                "\"BIZ_TYPE\" INTEGER NOT NULL ," + // 5: bizType
                "\"IS_BLOCK\" INTEGER NOT NULL ," + // 6: isBlock
                "\"LAST_MSG\" TEXT ," + // 7: lastMsg
                "\"LAST_MSG_AT\" TEXT ," + // 8: lastMsgAt
                "\"CREATE_AT\" TEXT ," + // 9: createAt
                "\"UPDATE_AT\" TEXT ," + // 10: updateAt
                "\"MSG_SYNC_AT\" TEXT ," + // 11: msgSyncAt
                "\"MSG_ID_SYNC_AT\" TEXT ," + // 12: msgIdSyncAt
                "\"LAST_SERVER_MSG_ID\" TEXT ," + // 13: lastServerMsgId
                "\"TOP_AT_TIME\" TEXT);"); // 14: topAtTime
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Conversation entity) {
        // Clearing matters because null strings are skipped: without it a reused statement would
        // keep the last entity's value in that slot.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Slot 1 is left NULL when id is null, so AUTOINCREMENT assigns one on insert.
            stmt.bindLong(1, id);
        }

        String conversationID = entity.getConversationID();
        if (conversationID != null) {
            stmt.bindString(2, conversationID);
        }
        // Primitive fields are bound unconditionally, as they cannot be null, which matches NOT
        // NULL in the DDL.
        stmt.bindLong(3, entity.getChatType());

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(5, avatar);
        }
        stmt.bindLong(6, entity.getBizType());
        // Booleans go in as 1L or 0L because SQLite has no boolean type; both readEntity methods
        // turn any nonzero value back into true.
        stmt.bindLong(7, entity.getIsBlock() ? 1L: 0L);

        String lastMsg = entity.getLastMsg();
        if (lastMsg != null) {
            stmt.bindString(8, lastMsg);
        }

        String lastMsgAt = entity.getLastMsgAt();
        if (lastMsgAt != null) {
            stmt.bindString(9, lastMsgAt);
        }

        String createAt = entity.getCreateAt();
        if (createAt != null) {
            stmt.bindString(10, createAt);
        }

        String updateAt = entity.getUpdateAt();
        if (updateAt != null) {
            stmt.bindString(11, updateAt);
        }

        String msgSyncAt = entity.getMsgSyncAt();
        if (msgSyncAt != null) {
            stmt.bindString(12, msgSyncAt);
        }

        String msgIdSyncAt = entity.getMsgIdSyncAt();
        if (msgIdSyncAt != null) {
            stmt.bindString(13, msgIdSyncAt);
        }

        String lastServerMsgId = entity.getLastServerMsgId();
        if (lastServerMsgId != null) {
            stmt.bindString(14, lastServerMsgId);
        }

        String topAtTime = entity.getTopAtTime();
        if (topAtTime != null) {
            stmt.bindString(15, topAtTime);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Conversation entity) {
        // Mirror of the DatabaseStatement variant for Android's SQLiteStatement; each field's bind
        // index must match it exactly.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String conversationID = entity.getConversationID();
        if (conversationID != null) {
            stmt.bindString(2, conversationID);
        }
        stmt.bindLong(3, entity.getChatType());

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(5, avatar);
        }
        stmt.bindLong(6, entity.getBizType());
        stmt.bindLong(7, entity.getIsBlock() ? 1L: 0L);

        String lastMsg = entity.getLastMsg();
        if (lastMsg != null) {
            stmt.bindString(8, lastMsg);
        }

        String lastMsgAt = entity.getLastMsgAt();
        if (lastMsgAt != null) {
            stmt.bindString(9, lastMsgAt);
        }

        String createAt = entity.getCreateAt();
        if (createAt != null) {
            stmt.bindString(10, createAt);
        }

        String updateAt = entity.getUpdateAt();
        if (updateAt != null) {
            stmt.bindString(11, updateAt);
        }

        String msgSyncAt = entity.getMsgSyncAt();
        if (msgSyncAt != null) {
            stmt.bindString(12, msgSyncAt);
        }

        String msgIdSyncAt = entity.getMsgIdSyncAt();
        if (msgIdSyncAt != null) {
            stmt.bindString(13, msgIdSyncAt);
        }

        String lastServerMsgId = entity.getLastServerMsgId();
        if (lastServerMsgId != null) {
            stmt.bindString(14, lastServerMsgId);
        }

        String topAtTime = entity.getTopAtTime();
        if (topAtTime != null) {
            stmt.bindString(15, topAtTime);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the first column of this entity in the cursor, so rows that carry other
        // columns before it still read correctly.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Conversation readEntity(Cursor cursor, int offset) {
        // Nullable columns are checked with isNull so NULL stays null, while primitive columns are
        // read directly because NOT NULL guarantees a value; isBlock compares getShort with 0, so
        // a stored 1 gives true and 0 gives false.
        Conversation entity = new Conversation( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // conversationID
            cursor.getInt(offset + 2), // chatType
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // avatar
            cursor.getInt(offset + 5), // bizType
            cursor.getShort(offset + 6) != 0, // isBlock
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // lastMsg
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // lastMsgAt
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // createAt
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // updateAt
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // msgSyncAt
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // msgIdSyncAt
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // lastServerMsgId
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14) // topAtTime
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Conversation entity, int offset) {
        // Overwrites every field of an existing instance from the row, nulls included, in the same
        // order as the constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setConversationID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setChatType(cursor.getInt(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAvatar(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setBizType(cursor.getInt(offset + 5));
        // Same nonzero test as the constructor form, so both read paths agree on isBlock.
        entity.setIsBlock(cursor.getShort(offset + 6) != 0);
        entity.setLastMsg(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setLastMsgAt(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setCreateAt(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setUpdateAt(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setMsgSyncAt(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setMsgIdSyncAt(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setLastServerMsgId(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setTopAtTime(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
     }

    @Override
    protected final Long updateKeyAfterInsert(Conversation entity, long rowId) {
        // _id is an INTEGER PRIMARY KEY, so the SQLite row id returned by the insert is the key;
        // storing it lets a later update or delete find the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Conversation entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Conversation entity) {
        // False until an id is set, as updateKeyAfterInsert and readEntity do.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows greenDAO update and refresh calls for this entity.
        return true;
    }

}
