/*
 * Maps UserInfo objects to the USER_INFO table. The table mixes nullable text columns, such as
 * user id, nick name, avatar, home and extend, with five integer columns declared NOT NULL, under
 * an autoincrement _id. createTable fixes twelve columns in the order 0 to 11. Both bindValues
 * overloads write them into slots 1 to 12, and both readEntity methods read them back starting at
 * a cursor offset. The two groups are handled differently throughout: text fields are
 * null-checked, and int fields are always bound and read directly. updateKeyAfterInsert, getKey
 * and hasKey tie the entity's id to its row.
 */
package ctrip.android.imlib.sdk.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import ctrip.android.imlib.sdk.db.entity.UserInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "USER_INFO", in the form greenDAO 3.2.2 generates for the entity UserInfo.
 */
public class UserInfoDao extends AbstractDao<UserInfo, Long> {

    public static final String TABLENAME = "USER_INFO";

    /**
     * Properties of entity UserInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserID = new Property(1, String.class, "userID", false, "USER_ID");
        public final static Property NickName = new Property(2, String.class, "nickName", false, "NICK_NAME");
        public final static Property Avatar = new Property(3, String.class, "avatar", false, "AVATAR");
        /**
         * Gender and the other int.class properties are primitives, so they can never be null, and
         * their columns are declared NOT NULL in createTable.
         */
        public final static Property Gender = new Property(4, int.class, "gender", false, "GENDER");
        public final static Property Age = new Property(5, int.class, "age", false, "AGE");
        /**
         * Lcoation keeps this spelling in the property, the column LCOATION and the entity's
         * getter and setter, and all of them must match.
         */
        public final static Property Lcoation = new Property(6, String.class, "lcoation", false, "LCOATION");
        public final static Property Home = new Property(7, String.class, "home", false, "HOME");
        public final static Property Extend = new Property(8, String.class, "extend", false, "EXTEND");
        public final static Property UserType = new Property(9, int.class, "userType", false, "USER_TYPE");
        public final static Property BizType = new Property(10, int.class, "bizType", false, "BIZ_TYPE");
        public final static Property BizID = new Property(11, int.class, "bizID", false, "BIZ_ID");
    }

    public UserInfoDao(DaoConfig config) {
        super(config);
    }

    public UserInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Passing true adds IF NOT EXISTS, so the call does nothing when USER_INFO already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"USER_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"USER_ID\" TEXT ," + // 1: userID
                "\"NICK_NAME\" TEXT ," + // 2: nickName
                "\"AVATAR\" TEXT ," + // 3: avatar
                "\"GENDER\" INTEGER NOT NULL ," + // 4: gender
                "\"AGE\" INTEGER NOT NULL ," + // 5: age
                "\"LCOATION\" TEXT ," + // 6: lcoation
                "\"HOME\" TEXT ," + // 7: home
                "\"EXTEND\" TEXT ," + // 8: extend
                "\"USER_TYPE\" INTEGER NOT NULL ," + // 9: userType
                "\"BIZ_TYPE\" INTEGER NOT NULL ," + // 10: bizType
                "\"BIZ_ID\" INTEGER NOT NULL);"); // 11: bizID
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UserInfo entity) {
        // Null text fields are left unbound, so clearing first stops a value from a previously
        // bound entity from filling those slots.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves slot 1 NULL, and the AUTOINCREMENT key then gives the row a fresh id.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String userID = entity.getUserID();
        if (userID != null) {
            stmt.bindString(2, userID);
        }

        String nickName = entity.getNickName();
        if (nickName != null) {
            stmt.bindString(3, nickName);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(4, avatar);
        }
        // Primitive ints are bound every time, widened to long and with no null check; a gender of
        // 1 and an age of 30 become bindLong(5, 1) and bindLong(6, 30).
        stmt.bindLong(5, entity.getGender());
        stmt.bindLong(6, entity.getAge());

        // After the two int slots, text slots resume at 7, because lcoation is column 6 in
        // createTable.
        String lcoation = entity.getLcoation();
        if (lcoation != null) {
            stmt.bindString(7, lcoation);
        }

        String home = entity.getHome();
        if (home != null) {
            stmt.bindString(8, home);
        }

        String extend = entity.getExtend();
        if (extend != null) {
            stmt.bindString(9, extend);
        }
        // The last three int fields fill slots 10 to 12, matching columns 9 to 11. Because these
        // are always bound, the NOT NULL constraints on them hold for every write.
        stmt.bindLong(10, entity.getUserType());
        stmt.bindLong(11, entity.getBizType());
        stmt.bindLong(12, entity.getBizID());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, UserInfo entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String userID = entity.getUserID();
        if (userID != null) {
            stmt.bindString(2, userID);
        }

        String nickName = entity.getNickName();
        if (nickName != null) {
            stmt.bindString(3, nickName);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(4, avatar);
        }
        stmt.bindLong(5, entity.getGender());
        stmt.bindLong(6, entity.getAge());

        String lcoation = entity.getLcoation();
        if (lcoation != null) {
            stmt.bindString(7, lcoation);
        }

        String home = entity.getHome();
        if (home != null) {
            stmt.bindString(8, home);
        }

        String extend = entity.getExtend();
        if (extend != null) {
            stmt.bindString(9, extend);
        }
        stmt.bindLong(10, entity.getUserType());
        stmt.bindLong(11, entity.getBizType());
        stmt.bindLong(12, entity.getBizID());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from the first column of this entity's block in the row, which is column
        // offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public UserInfo readEntity(Cursor cursor, int offset) {
        // Text columns map SQL NULL to null, but int columns go straight through getInt, and the
        // NOT NULL schema keeps those columns filled. With offset 0, age is read from column 5 and
        // bizID from column 11.
        UserInfo entity = new UserInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userID
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // nickName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // avatar
            cursor.getInt(offset + 4), // gender
            cursor.getInt(offset + 5), // age
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // lcoation
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // home
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // extend
            cursor.getInt(offset + 9), // userType
            cursor.getInt(offset + 10), // bizType
            cursor.getInt(offset + 11) // bizID
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, UserInfo entity, int offset) {
        // Refreshes an existing entity in place. Text fields become null where the row has NULL,
        // and int fields take the row's values directly.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setNickName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAvatar(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // No isNull check is needed here, since these int columns are NOT NULL in the table.
        entity.setGender(cursor.getInt(offset + 4));
        entity.setAge(cursor.getInt(offset + 5));
        entity.setLcoation(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setHome(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setExtend(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setUserType(cursor.getInt(offset + 9));
        entity.setBizType(cursor.getInt(offset + 10));
        entity.setBizID(cursor.getInt(offset + 11));
     }

    @Override
    protected final Long updateKeyAfterInsert(UserInfo entity, long rowId) {
        // Stores the database-assigned row id in the entity; an insert that returns 42 leaves
        // getId() at 42.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(UserInfo entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(UserInfo entity) {
        // Dereferences entity without a null check, so callers must pass a non-null entity. The
        // result is true only after an id has been set, for example by updateKeyAfterInsert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
