/*
 * Maps Thread objects to the THREAD table: an autoincrement _id plus six nullable text columns,
 * namely a thread id, a subject, three link columns and an extend field. createTable fixes the
 * column order 0 to 6, and Properties, both bindValues overloads and both readEntity methods rely
 * on that order. bindValues writes an entity into statement slots 1 to 7, which are the column
 * indices plus one. readEntity reads the columns back from a cursor starting at a given offset.
 * updateKeyAfterInsert, getKey and hasKey keep the entity's id in step with its row.
 */
package ctrip.android.imlib.sdk.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import ctrip.android.imlib.sdk.db.entity.Thread;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "THREAD", in the form greenDAO 3.2.2 generates for the entity Thread.
 */
public class ThreadDao extends AbstractDao<Thread, Long> {

    public static final String TABLENAME = "THREAD";

    /**
     * Properties of entity Thread.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * THREAD_ID is a text column separate from the numeric primary key _id, and nothing in the
         * table definition makes it unique.
         */
        public final static Property ThreadID = new Property(1, String.class, "threadID", false, "THREAD_ID");
        public final static Property Subject = new Property(2, String.class, "subject", false, "SUBJECT");
        /**
         * The property h5Link maps to the column H5LINK, with no underscore, so raw SQL must use
         * that exact column name.
         */
        public final static Property H5Link = new Property(3, String.class, "h5Link", false, "H5LINK");
        public final static Property HybridLink = new Property(4, String.class, "hybridLink", false, "HYBRID_LINK");
        public final static Property NativeLink = new Property(5, String.class, "nativeLink", false, "NATIVE_LINK");
        public final static Property Extend = new Property(6, String.class, "extend", false, "EXTEND");
    }

    public ThreadDao(DaoConfig config) {
        super(config);
    }

    public ThreadDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // An empty constraint gives a plain CREATE TABLE, which fails if THREAD already exists;
        // passing true makes the call safe to repeat.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"THREAD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"THREAD_ID\" TEXT ," + // 1: threadID
                "\"SUBJECT\" TEXT ," + // 2: subject
                "\"H5LINK\" TEXT ," + // 3: h5Link
                "\"HYBRID_LINK\" TEXT ," + // 4: hybridLink
                "\"NATIVE_LINK\" TEXT ," + // 5: nativeLink
                "\"EXTEND\" TEXT);"); // 6: extend
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Thread entity) {
        // Every null text field below is skipped rather than bound. Clearing first makes sure a
        // skipped slot is NULL and not a leftover value from the previous entity bound to this
        // statement.
        stmt.clearBindings();

        Long id = entity.getId();
        // When the entity is new its id is null, slot 1 stays NULL and AUTOINCREMENT supplies the
        // key.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // Slot numbers are one-based, so threadID, which is column 1 in createTable, goes into
        // slot 2. Each later field shifts the same way, up to extend in slot 7.
        String threadID = entity.getThreadID();
        if (threadID != null) {
            stmt.bindString(2, threadID);
        }

        String subject = entity.getSubject();
        if (subject != null) {
            stmt.bindString(3, subject);
        }

        String h5Link = entity.getH5Link();
        if (h5Link != null) {
            stmt.bindString(4, h5Link);
        }

        String hybridLink = entity.getHybridLink();
        if (hybridLink != null) {
            stmt.bindString(5, hybridLink);
        }

        String nativeLink = entity.getNativeLink();
        if (nativeLink != null) {
            stmt.bindString(6, nativeLink);
        }

        String extend = entity.getExtend();
        if (extend != null) {
            stmt.bindString(7, extend);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Thread entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String threadID = entity.getThreadID();
        if (threadID != null) {
            stmt.bindString(2, threadID);
        }

        String subject = entity.getSubject();
        if (subject != null) {
            stmt.bindString(3, subject);
        }

        String h5Link = entity.getH5Link();
        if (h5Link != null) {
            stmt.bindString(4, h5Link);
        }

        String hybridLink = entity.getHybridLink();
        if (hybridLink != null) {
            stmt.bindString(5, hybridLink);
        }

        String nativeLink = entity.getNativeLink();
        if (nativeLink != null) {
            stmt.bindString(6, nativeLink);
        }

        String extend = entity.getExtend();
        if (extend != null) {
            stmt.bindString(7, extend);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column offset + 0, matching Id's index 0 in Properties.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Thread readEntity(Cursor cursor, int offset) {
        // Builds a new Thread from columns offset to offset + 6 and turns each SQL NULL into a
        // null field; with offset 0, subject comes from column 2.
        Thread entity = new Thread( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // threadID
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // subject
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // h5Link
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // hybridLink
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // nativeLink
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // extend
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Thread entity, int offset) {
        // Overwrites every field of an existing entity in place. A column that is NULL in the row
        // sets its field to null rather than keeping the old value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setThreadID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSubject(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setH5Link(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setHybridLink(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setNativeLink(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setExtend(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }

    @Override
    protected final Long updateKeyAfterInsert(Thread entity, long rowId) {
        // The rowId from the insert becomes the entity's id, so a later update or delete of this
        // object targets that row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Thread entity) {
        // Returns null both for a null entity and for an entity whose id has not been set yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Thread entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
