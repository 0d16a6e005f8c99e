/*
 * Maps ContactInfo entities to rows of the CONTACT_INFO table for greenDAO. createTable issues the
 * DDL, the two bindValues methods write an entity into a prepared statement, and the readEntity
 * pair rebuild or refill an entity from a cursor. All ten columns keep one order everywhere: the
 * property ordinal equals the cursor offset from the entity start and is one below the bind index.
 * The auto-increment _id is the key, and after an insert the row id is written back into the
 * entity, which is how getKey and hasKey later see it.
 */
package ctrip.android.imlib.sdk.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import ctrip.android.imlib.sdk.db.entity.ContactInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CONTACT_INFO", in the form greenDAO 3.2.2 generates for the entity ContactInfo.
 */
public class ContactInfoDao extends AbstractDao<ContactInfo, Long> {

    /**
     * Table name greenDAO uses in its queries; it must match the name quoted in createTable's DDL.
     */
    public static final String TABLENAME = "CONTACT_INFO";

    /**
     * Properties of entity ContactInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The true flag marks ordinal 0 as the primary key, mapped to the _id column; every other
         * property here is a nullable String stored in a TEXT column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ContactId = new Property(1, String.class, "contactId", false, "CONTACT_ID");
        public final static Property NickName = new Property(2, String.class, "nickName", false, "NICK_NAME");
        public final static Property Avatar = new Property(3, String.class, "avatar", false, "AVATAR");
        public final static Property MemoName = new Property(4, String.class, "memoName", false, "MEMO_NAME");
        public final static Property MemoNote = new Property(5, String.class, "memoNote", false, "MEMO_NOTE");
        public final static Property Gender = new Property(6, String.class, "gender", false, "GENDER");
        public final static Property Location = new Property(7, String.class, "location", false, "LOCATION");
        public final static Property Orig = new Property(8, String.class, "orig", false, "ORIG");
        public final static Property Tags = new Property(9, String.class, "tags", false, "TAGS");
    }

    /**
     * DaoSession uses the two-argument form below, which also ties the DAO to its session.
     */
    public ContactInfoDao(DaoConfig config) {
        super(config);
    }

    public ContactInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the DDL gains IF NOT EXISTS, so running it on a database that
        // already has the table does nothing instead of raising an SQLite error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CONTACT_ID\" TEXT ," + // 1: contactId
                "\"NICK_NAME\" TEXT ," + // 2: nickName
                "\"AVATAR\" TEXT ," + // 3: avatar
                "\"MEMO_NAME\" TEXT ," + // 4: memoName
                "\"MEMO_NOTE\" TEXT ," + // 5: memoNote
                "\"GENDER\" TEXT ," + // 6: gender
                "\"LOCATION\" TEXT ," + // 7: location
                "\"ORIG\" TEXT ," + // 8: orig
                "\"TAGS\" TEXT);"); // 9: tags
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ContactInfo entity) {
        // Statements are reused across entities and null fields are skipped rather than bound, so
        // clearing first resets every slot to NULL; without it a null nickName would keep the
        // previous entity's value.
        stmt.clearBindings();

        // A null id leaves slot 1 NULL, which lets AUTOINCREMENT assign the key on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String contactId = entity.getContactId();
        if (contactId != null) {
            // Bind indexes are 1-based and one above the property ordinal: contactId is ordinal 1
            // and index 2, tags is ordinal 9 and index 10.
            stmt.bindString(2, contactId);
        }

        String nickName = entity.getNickName();
        if (nickName != null) {
            stmt.bindString(3, nickName);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(4, avatar);
        }

        String memoName = entity.getMemoName();
        if (memoName != null) {
            stmt.bindString(5, memoName);
        }

        String memoNote = entity.getMemoNote();
        if (memoNote != null) {
            stmt.bindString(6, memoNote);
        }

        String gender = entity.getGender();
        if (gender != null) {
            stmt.bindString(7, gender);
        }

        String location = entity.getLocation();
        if (location != null) {
            stmt.bindString(8, location);
        }

        String orig = entity.getOrig();
        if (orig != null) {
            stmt.bindString(9, orig);
        }

        String tags = entity.getTags();
        if (tags != null) {
            stmt.bindString(10, tags);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ContactInfo entity) {
        // Same bindings as the DatabaseStatement variant, for Android's SQLiteStatement; both must
        // change together or the two statement paths write different columns.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindString(2, contactId);
        }

        String nickName = entity.getNickName();
        if (nickName != null) {
            stmt.bindString(3, nickName);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(4, avatar);
        }

        String memoName = entity.getMemoName();
        if (memoName != null) {
            stmt.bindString(5, memoName);
        }

        String memoNote = entity.getMemoNote();
        if (memoNote != null) {
            stmt.bindString(6, memoNote);
        }

        String gender = entity.getGender();
        if (gender != null) {
            stmt.bindString(7, gender);
        }

        String location = entity.getLocation();
        if (location != null) {
            stmt.bindString(8, location);
        }

        String orig = entity.getOrig();
        if (orig != null) {
            stmt.bindString(9, orig);
        }

        String tags = entity.getTags();
        if (tags != null) {
            stmt.bindString(10, tags);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor, so a row that holds other
        // columns first can still be read; the key is the first of these columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ContactInfo readEntity(Cursor cursor, int offset) {
        // The id is checked with isNull so a NULL reads as null rather than the 0 that getLong
        // would give; each column is read at offset plus its ordinal.
        ContactInfo entity = new ContactInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // contactId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // nickName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // avatar
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // memoName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // memoNote
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // gender
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // location
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // orig
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // tags
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ContactInfo entity, int offset) {
        // Refills an existing instance in the same column order instead of allocating a new one;
        // every field is overwritten, nulls included.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setContactId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setNickName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAvatar(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMemoName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMemoNote(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setGender(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setLocation(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setOrig(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setTags(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
     }

    @Override
    protected final Long updateKeyAfterInsert(ContactInfo entity, long rowId) {
        // _id is an INTEGER PRIMARY KEY, so the SQLite row id returned by the insert is the key;
        // storing it lets later updates and hasKey find it.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ContactInfo entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ContactInfo entity) {
        // True once an id is set, for example after an insert has passed through
        // updateKeyAfterInsert or a read has filled the entity.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO update and refresh this entity by key.
        return true;
    }

}
