package ctrip.android.imlib.sdk.db.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ctrip.android.imlib.sdk.db.dao.DaoMaster;

import org.greenrobot.greendao.database.Database;

/**
 * OpenHelper of the SDK database. Schema version 1 is the first; there is no older schema to
 * migrate from, so an upgrade only creates the tables that are missing.
 */
public class CTChatSQLiteOpenHelper extends DaoMaster.OpenHelper {

    public CTChatSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        DaoMaster.createAllTables(db, true);
    }
}
