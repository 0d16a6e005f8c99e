/*
 * Maps SyncFlag objects to rows of the SYNC_FLAG table, which holds a name and a value as text
 * columns under an autoincrement _id. createTable defines the columns in the order 0 to 2. The
 * bindValues overloads write an entity into statement slots 1 to 3 in that order, and readKey and
 * readEntity read the same columns back from a cursor. After an insert, updateKeyAfterInsert
 * stores the new row id in the entity, so getKey and hasKey then report it as stored.
 */
package ctrip.android.imlib.sdk.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import ctrip.android.imlib.sdk.db.entity.SyncFlag;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "SYNC_FLAG", in the form greenDAO 3.2.2 generates for the entity SyncFlag.
 */
public class SyncFlagDao extends AbstractDao<SyncFlag, Long> {

    public static final String TABLENAME = "SYNC_FLAG";

    /**
     * Properties of entity SyncFlag.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property's first argument is its column index. It must agree with the column order
         * in createTable and with the offsets used when reading a cursor. Only Id is flagged as
         * the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SyncFlagName = new Property(1, String.class, "syncFlagName", false, "SYNC_FLAG_NAME");
        public final static Property SyncFlagValue = new Property(2, String.class, "syncFlagValue", false, "SYNC_FLAG_VALUE");
    }

    public SyncFlagDao(DaoConfig config) {
        super(config);
    }

    public SyncFlagDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS "SYNC_FLAG" (...),
        // so calling it when the table already exists does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"SYNC_FLAG\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SYNC_FLAG_NAME\" TEXT ," + // 1: syncFlagName
                "\"SYNC_FLAG_VALUE\" TEXT);"); // 2: syncFlagValue
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SyncFlag entity) {
        // Bindings are cleared first because a null field is simply left unbound. Without this, a
        // value from an earlier bind on the same statement would be written in its place.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves slot 1 as NULL, so SQLite picks the next AUTOINCREMENT row id on
        // insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String syncFlagName = entity.getSyncFlagName();
        if (syncFlagName != null) {
            stmt.bindString(2, syncFlagName);
        }

        String syncFlagValue = entity.getSyncFlagValue();
        if (syncFlagValue != null) {
            stmt.bindString(3, syncFlagValue);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SyncFlag entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String syncFlagName = entity.getSyncFlagName();
        if (syncFlagName != null) {
            stmt.bindString(2, syncFlagName);
        }

        String syncFlagValue = entity.getSyncFlagValue();
        if (syncFlagValue != null) {
            stmt.bindString(3, syncFlagValue);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the row, so with offset 2 the key is read
        // from column 2.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public SyncFlag readEntity(Cursor cursor, int offset) {
        SyncFlag entity = new SyncFlag( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // syncFlagName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // syncFlagValue
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, SyncFlag entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSyncFlagName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSyncFlagValue(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }

    @Override
    protected final Long updateKeyAfterInsert(SyncFlag entity, long rowId) {
        // Copies the row id SQLite assigned back into the entity; an insert that returns 7 leaves
        // getId() at 7.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(SyncFlag entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(SyncFlag entity) {
        // Unlike getKey, this reads entity without a null check, so callers must pass a non-null
        // entity.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
