/*
 * Opens the chat database through the generated DaoMaster helper and, on a schema version change,
 * passes the DAO classes of the seven chat tables to CTChatMigrationHelper.migrate to rebuild
 * them.
 */
package ctrip.android.imlib.framework.chatdb.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ctrip.android.imlib.sdk.db.dao.ConversationDao;
import ctrip.android.imlib.sdk.db.dao.DaoMaster;
import ctrip.android.imlib.sdk.db.dao.GroupInfoDao;
import ctrip.android.imlib.sdk.db.dao.GroupMemberDao;
import ctrip.android.imlib.sdk.db.dao.MessageDao;
import ctrip.android.imlib.sdk.db.dao.SyncFlagDao;
import ctrip.android.imlib.sdk.db.dao.ThreadDao;
import ctrip.android.imlib.sdk.db.dao.UserInfoDao;

/**
 * new OpenHelper with update function
 * use this class to extends OpenHelper for update operation
 */
public class CTChatSQLiteOpenHelper extends DaoMaster.OpenHelper {

    /**
     * The name and cursor factory are passed unchanged to the DaoMaster helper, which opens the
     * database file with that name.
     */
    public CTChatSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Neither oldVersion nor newVersion is inspected, so every upgrade takes this same path
        // for all seven tables.
        CTChatMigrationHelper.migrate(db, ConversationDao.class, GroupInfoDao.class, GroupMemberDao.class, MessageDao.class
                ,ThreadDao.class, UserInfoDao.class, SyncFlagDao.class);
    }
}
