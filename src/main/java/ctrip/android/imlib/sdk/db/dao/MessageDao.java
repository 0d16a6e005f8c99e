/*
 * Stores Message objects in the MESSAGE SQLite table and rebuilds them from cursor rows, supplying
 * the column-level hooks the greenDAO AbstractDao base class calls. Each of the twenty-four fields
 * occupies one position shared by the Properties ordinal, the createTable column order, the
 * statement parameter (ordinal plus one) in both bindValues methods, and the cursor column (offset
 * plus ordinal) in both readEntity methods. Text fields and the id may be null and are bound only
 * when present. The seven int and two long fields are always bound and read without null checks.
 * An insert with no id takes SQLite's new row id, which updateKeyAfterInsert writes back into the
 * Message.
 */
package ctrip.android.imlib.sdk.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import ctrip.android.imlib.sdk.db.entity.Message;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "MESSAGE", in the form greenDAO 3.2.2 generates for the entity Message.
 */
public class MessageDao extends AbstractDao<Message, Long> {

    /**
     * Equal to the quoted table name in createTable. The two must change together.
     */
    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity Message.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Id, ordinal 0, is the primary key in column "_id" and is statement parameter 1. The
         * remaining twenty-three properties continue the numbering up to ReceiptTime at ordinal 23
         * and parameter 24.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property ConversationID = new Property(2, String.class, "conversationID", false, "CONVERSATION_ID");
        public final static Property LocalID = new Property(3, String.class, "localID", false, "LOCAL_ID");
        public final static Property MessageID = new Property(4, String.class, "messageID", false, "MESSAGE_ID");
        public final static Property MsgFrom = new Property(5, String.class, "msgFrom", false, "MSG_FROM");
        public final static Property MsgTo = new Property(6, String.class, "msgTo", false, "MSG_TO");
        public final static Property BizType = new Property(7, int.class, "bizType", false, "BIZ_TYPE");
        /**
         * Timestamp and ReceiptTime are Java longs, so they are bound with bindLong and read with
         * getLong. Unlike the int fields, they keep their full 64-bit range.
         */
        public final static Property Timestamp = new Property(8, long.class, "timestamp", false, "TIMESTAMP");
        public final static Property MsgType = new Property(9, String.class, "msgType", false, "MSG_TYPE");
        public final static Property IsRead = new Property(10, int.class, "isRead", false, "IS_READ");
        public final static Property Status = new Property(11, int.class, "status", false, "STATUS");
        public final static Property IoType = new Property(12, int.class, "ioType", false, "IO_TYPE");
        public final static Property MsgBody = new Property(13, String.class, "msgBody", false, "MSG_BODY");
        public final static Property Subject = new Property(14, String.class, "subject", false, "SUBJECT");
        public final static Property ThreadID = new Property(15, String.class, "threadID", false, "THREAD_ID");
        public final static Property MediaOriginPath = new Property(16, String.class, "mediaOriginPath", false, "MEDIA_ORIGIN_PATH");
        public final static Property MediaThumbPath = new Property(17, String.class, "mediaThumbPath", false, "MEDIA_THUMB_PATH");
        /**
         * The thumbnail width and height are typed String, so their columns are TEXT and the
         * numbers are stored as text.
         */
        public final static Property MediaThumbWidth = new Property(18, String.class, "mediaThumbWidth", false, "MEDIA_THUMB_WIDTH");
        public final static Property MediaThumbHeight = new Property(19, String.class, "mediaThumbHeight", false, "MEDIA_THUMB_HEIGHT");
        public final static Property NeedSync = new Property(20, int.class, "needSync", false, "NEED_SYNC");
        public final static Property DelFlag = new Property(21, int.class, "delFlag", false, "DEL_FLAG");
        public final static Property ReceiptStatus = new Property(22, int.class, "receiptStatus", false, "RECEIPT_STATUS");
        public final static Property ReceiptTime = new Property(23, long.class, "receiptTime", false, "RECEIPT_TIME");
    }

    public MessageDao(DaoConfig config) {
        super(config);
    }

    /**
     * Also receives the session, for callers that create the DAO from one.
     */
    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The trailing space in "IF NOT EXISTS " is needed for the concatenated statement to
        // parse. If ifNotExists is false, creation fails when MESSAGE already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here is the master layout: ordinal n in Properties, parameter n+1 in
        // bindValues and cursor column offset+n in readEntity all refer to the n-th column below.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NAME\" TEXT ," + // 1: name
                "\"CONVERSATION_ID\" TEXT ," + // 2: conversationID
                "\"LOCAL_ID\" TEXT ," + // 3: localID
                "\"MESSAGE_ID\" TEXT ," + // 4: messageID
                "\"MSG_FROM\" TEXT ," + // 5: msgFrom
                "\"MSG_TO\" TEXT ," + // 6: msgTo
                "\"BIZ_TYPE\" INTEGER NOT NULL ," + // 7: bizType
                "\"TIMESTAMP\" INTEGER NOT NULL ," + // 8: timestamp
                "\"MSG_TYPE\" TEXT ," + // 9: msgType
                "\"IS_READ\" INTEGER NOT NULL ," + // 10: isRead
                "\"STATUS\" INTEGER NOT NULL ," + // 11: status
                "\"IO_TYPE\" INTEGER NOT NULL ," + // 12: ioType
                "\"MSG_BODY\" TEXT ," + // 13: msgBody
                "\"SUBJECT\" TEXT ," + // 14: subject
                "\"THREAD_ID\" TEXT ," + // 15: threadID
                "\"MEDIA_ORIGIN_PATH\" TEXT ," + // 16: mediaOriginPath
                "\"MEDIA_THUMB_PATH\" TEXT ," + // 17: mediaThumbPath
                "\"MEDIA_THUMB_WIDTH\" TEXT ," + // 18: mediaThumbWidth
                "\"MEDIA_THUMB_HEIGHT\" TEXT ," + // 19: mediaThumbHeight
                "\"NEED_SYNC\" INTEGER NOT NULL ," + // 20: needSync
                "\"DEL_FLAG\" INTEGER NOT NULL ," + // 21: delFlag
                "\"RECEIPT_STATUS\" INTEGER NOT NULL ," + // 22: receiptStatus
                "\"RECEIPT_TIME\" INTEGER NOT NULL);"); // 23: receiptTime
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Message entity) {
        // Resetting all twenty-four parameters to NULL first is what makes skipping a null field
        // store NULL. Otherwise, a value bound for an earlier entity on a reused statement would
        // be written instead.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so SQLite assigns the row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String conversationID = entity.getConversationID();
        if (conversationID != null) {
            stmt.bindString(3, conversationID);
        }

        String localID = entity.getLocalID();
        if (localID != null) {
            stmt.bindString(4, localID);
        }

        String messageID = entity.getMessageID();
        if (messageID != null) {
            stmt.bindString(5, messageID);
        }

        String msgFrom = entity.getMsgFrom();
        if (msgFrom != null) {
            stmt.bindString(6, msgFrom);
        }

        String msgTo = entity.getMsgTo();
        if (msgTo != null) {
            stmt.bindString(7, msgTo);
        }
        // BIZ_TYPE and TIMESTAMP are bound unconditionally at parameters 8 and 9, matching
        // ordinals 7 and 8.
        stmt.bindLong(8, entity.getBizType());
        stmt.bindLong(9, entity.getTimestamp());

        String msgType = entity.getMsgType();
        if (msgType != null) {
            stmt.bindString(10, msgType);
        }
        // Three consecutive int columns (ordinals 10 to 12) go to parameters 11 to 13 without null
        // checks.
        stmt.bindLong(11, entity.getIsRead());
        stmt.bindLong(12, entity.getStatus());
        stmt.bindLong(13, entity.getIoType());

        // Example: a Message with msgBody "hi", subject null and threadID null binds "hi" to
        // parameter 14 and leaves parameters 15 and 16 NULL from clearBindings.
        String msgBody = entity.getMsgBody();
        if (msgBody != null) {
            stmt.bindString(14, msgBody);
        }

        String subject = entity.getSubject();
        if (subject != null) {
            stmt.bindString(15, subject);
        }

        String threadID = entity.getThreadID();
        if (threadID != null) {
            stmt.bindString(16, threadID);
        }

        String mediaOriginPath = entity.getMediaOriginPath();
        if (mediaOriginPath != null) {
            stmt.bindString(17, mediaOriginPath);
        }

        String mediaThumbPath = entity.getMediaThumbPath();
        if (mediaThumbPath != null) {
            stmt.bindString(18, mediaThumbPath);
        }

        String mediaThumbWidth = entity.getMediaThumbWidth();
        if (mediaThumbWidth != null) {
            stmt.bindString(19, mediaThumbWidth);
        }

        String mediaThumbHeight = entity.getMediaThumbHeight();
        if (mediaThumbHeight != null) {
            stmt.bindString(20, mediaThumbHeight);
        }
        // The last four columns are all numeric and NOT NULL, so they are always bound.
        // RECEIPT_TIME at parameter 24 is the final placeholder.
        stmt.bindLong(21, entity.getNeedSync());
        stmt.bindLong(22, entity.getDelFlag());
        stmt.bindLong(23, entity.getReceiptStatus());
        stmt.bindLong(24, entity.getReceiptTime());
    }

    /**
     * Repeats the DatabaseStatement bindings for Android's SQLiteStatement. The parameter numbers
     * and null checks must match that overload exactly.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Message entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String conversationID = entity.getConversationID();
        if (conversationID != null) {
            stmt.bindString(3, conversationID);
        }

        String localID = entity.getLocalID();
        if (localID != null) {
            stmt.bindString(4, localID);
        }

        String messageID = entity.getMessageID();
        if (messageID != null) {
            stmt.bindString(5, messageID);
        }

        String msgFrom = entity.getMsgFrom();
        if (msgFrom != null) {
            stmt.bindString(6, msgFrom);
        }

        String msgTo = entity.getMsgTo();
        if (msgTo != null) {
            stmt.bindString(7, msgTo);
        }
        stmt.bindLong(8, entity.getBizType());
        stmt.bindLong(9, entity.getTimestamp());

        String msgType = entity.getMsgType();
        if (msgType != null) {
            stmt.bindString(10, msgType);
        }
        stmt.bindLong(11, entity.getIsRead());
        stmt.bindLong(12, entity.getStatus());
        stmt.bindLong(13, entity.getIoType());

        String msgBody = entity.getMsgBody();
        if (msgBody != null) {
            stmt.bindString(14, msgBody);
        }

        String subject = entity.getSubject();
        if (subject != null) {
            stmt.bindString(15, subject);
        }

        String threadID = entity.getThreadID();
        if (threadID != null) {
            stmt.bindString(16, threadID);
        }

        String mediaOriginPath = entity.getMediaOriginPath();
        if (mediaOriginPath != null) {
            stmt.bindString(17, mediaOriginPath);
        }

        String mediaThumbPath = entity.getMediaThumbPath();
        if (mediaThumbPath != null) {
            stmt.bindString(18, mediaThumbPath);
        }

        String mediaThumbWidth = entity.getMediaThumbWidth();
        if (mediaThumbWidth != null) {
            stmt.bindString(19, mediaThumbWidth);
        }

        String mediaThumbHeight = entity.getMediaThumbHeight();
        if (mediaThumbHeight != null) {
            stmt.bindString(20, mediaThumbHeight);
        }
        stmt.bindLong(21, entity.getNeedSync());
        stmt.bindLong(22, entity.getDelFlag());
        stmt.bindLong(23, entity.getReceiptStatus());
        stmt.bindLong(24, entity.getReceiptTime());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads just the _id column at offset, returning null when it is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Builds a new Message from the row columns starting at offset. With offset 5, msgType is read
     * from column 14 and receiptTime from column 28.
     */
    @Override
    public Message readEntity(Cursor cursor, int offset) {
        // Arguments must follow the Message constructor's parameter order. Nullable columns map
        // SQL NULL to Java null, ints use getInt, and the two long fields use getLong so large
        // values are not truncated.
        Message entity = new Message( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // conversationID
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // localID
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // messageID
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // msgFrom
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // msgTo
            cursor.getInt(offset + 7), // bizType
            cursor.getLong(offset + 8), // timestamp
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // msgType
            cursor.getInt(offset + 10), // isRead
            cursor.getInt(offset + 11), // status
            cursor.getInt(offset + 12), // ioType
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // msgBody
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // subject
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // threadID
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // mediaOriginPath
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // mediaThumbPath
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // mediaThumbWidth
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // mediaThumbHeight
            cursor.getInt(offset + 20), // needSync
            cursor.getInt(offset + 21), // delFlag
            cursor.getInt(offset + 22), // receiptStatus
            cursor.getLong(offset + 23) // receiptTime
        );
        return entity;
    }

    /**
     * Overwrites all twenty-four fields of an existing Message from the row, using the same
     * offset-plus-ordinal indexing, instead of creating a new object.
     */
    @Override
    public void readEntity(Cursor cursor, Message entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setConversationID(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLocalID(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMessageID(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMsgFrom(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMsgTo(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setBizType(cursor.getInt(offset + 7));
        // Read with getLong to match the long field and the 64-bit value bound by bindLong.
        entity.setTimestamp(cursor.getLong(offset + 8));
        entity.setMsgType(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setIsRead(cursor.getInt(offset + 10));
        entity.setStatus(cursor.getInt(offset + 11));
        entity.setIoType(cursor.getInt(offset + 12));
        entity.setMsgBody(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setSubject(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setThreadID(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setMediaOriginPath(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setMediaThumbPath(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setMediaThumbWidth(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setMediaThumbHeight(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setNeedSync(cursor.getInt(offset + 20));
        entity.setDelFlag(cursor.getInt(offset + 21));
        entity.setReceiptStatus(cursor.getInt(offset + 22));
        entity.setReceiptTime(cursor.getLong(offset + 23));
     }

    @Override
    protected final Long updateKeyAfterInsert(Message entity, long rowId) {
        // rowId is the id SQLite returned for this insert. Setting it keeps the object's key equal
        // to its stored row and makes hasKey return true afterwards.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Message entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Message entity) {
        // Dereferences entity directly, so it must not be null. It returns false for a Message
        // that has no id yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True signals that Message objects are modified in place, as happens when
        // updateKeyAfterInsert sets the id and the refilling readEntity rewrites every field.
        return true;
    }

}
