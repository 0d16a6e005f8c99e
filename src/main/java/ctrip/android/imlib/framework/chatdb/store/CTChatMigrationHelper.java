/*
 * Upgrades the DAOs' tables to their current schema while keeping existing rows, all inside one
 * transaction. A first pass renames each existing table to its _TEMP name and creates the new
 * table. A second pass, run after all tables exist, copies the shared columns from each temp table
 * into the new table and drops the temp table. Any exception skips setTransactionSuccessful, so
 * endTransaction rolls back every table.
 */
package ctrip.android.imlib.framework.chatdb.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Upgrades the tables of the given DAOs to their current schema and keeps their rows: each table
 * is renamed aside, created anew, and the columns that both versions have are copied back.
 */
public class CTChatMigrationHelper {

    private static final String TEMP_SUFFIX = "_TEMP";

    @SafeVarargs
    public static void migrate(SQLiteDatabase sqliteDatabase, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        Database db = new StandardDatabase(sqliteDatabase);
        db.beginTransaction();
        try {
            List<String> renamed = new ArrayList<>();
            for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
                // DaoConfig reads the table name and the column properties from the DAO class.
                String table = new DaoConfig(db, daoClass).tablename;
                if (tableExists(db, table)) {
                    // Removes a temp table that is already there, so the rename below cannot fail
                    // on its name.
                    db.execSQL("DROP TABLE IF EXISTS \"" + table + TEMP_SUFFIX + "\"");
                    db.execSQL("ALTER TABLE \"" + table + "\" RENAME TO \"" + table + TEMP_SUFFIX + "\"");
                    renamed.add(table);
                }
                // A table that did not exist before is only created; it is not in renamed, so the
                // second pass skips it and it starts empty.
                createTable(db, daoClass);
            }
            for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
                DaoConfig config = new DaoConfig(db, daoClass);
                if (!renamed.contains(config.tablename)) {
                    continue;
                }
                String temp = config.tablename + TEMP_SUFFIX;
                List<String> oldColumns = columns(db, temp);
                StringBuilder common = new StringBuilder();
                StringBuilder values = new StringBuilder();
                for (Property property : config.properties) {
                    String column = property.columnName;
                    boolean old = oldColumns.contains(column);
                    // Columns found in the old table are copied, and new primitive-typed columns
                    // are filled with 0. Other new columns are left out and get their column
                    // default. For example, old columns A and B plus new columns C (int) and D
                    // (String) give INSERT INTO "t" ("A","B","C") SELECT "A","B",0 FROM "t_TEMP".
                    if (old || property.type.isPrimitive()) {
                        String sep = common.length() == 0 ? "" : ",";
                        common.append(sep).append('"').append(column).append('"');
                        values.append(sep).append(old ? "\"" + column + "\"" : "0");
                    }
                }
                // With no column to copy, no rows are carried over, but the temp table is still
                // dropped.
                if (common.length() > 0) {
                    db.execSQL("INSERT INTO \"" + config.tablename + "\" (" + common + ") SELECT " + values
                            + " FROM \"" + temp + "\"");
                }
                db.execSQL("DROP TABLE \"" + temp + "\"");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void createTable(Database db, Class<? extends AbstractDao<?, ?>> daoClass) {
        try {
            // Calls the DAO's static createTable(Database, boolean) by reflection with ifNotExists
            // true. A failure becomes an IllegalStateException, which aborts the migration and
            // rolls it back.
            daoClass.getMethod("createTable", Database.class, boolean.class).invoke(null, db, true);
        } catch (Exception e) {
            throw new IllegalStateException("cannot create the table of " + daoClass.getSimpleName(), e);
        }
    }

    private static boolean tableExists(Database db, String table) {
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table});
        try {
            // True when sqlite_master has a table of that exact name.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    private static List<String> columns(Database db, String table) {
        List<String> names = new ArrayList<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                names.add(cursor.getString(nameIndex));
            }
        } finally {
            cursor.close();
        }
        return names;
    }
}
