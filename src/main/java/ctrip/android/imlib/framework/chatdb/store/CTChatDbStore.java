/*
 * Holds the process-wide SQLite helper for the chat database plus a background HandlerThread whose
 * handler is exposed for reads. initDbStore must succeed before openReadableDb or openWritableDb,
 * which otherwise throw. Each of those two calls wraps the helper's database in a new DaoMaster
 * and returns a fresh DaoSession. close releases the helper and resets the stored user id.
 */
package ctrip.android.imlib.framework.chatdb.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;

import ctrip.android.imlib.sdk.db.dao.DaoMaster;
import ctrip.android.imlib.sdk.db.dao.DaoSession;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;
import ctrip.android.imlib.utils.CommonUtil;

public class CTChatDbStore {

    /**
     * volatile so that the double-checked locking in instance publishes a fully built store.
     */
    private static volatile CTChatDbStore dbStore = null;

    private CTChatSQLiteOpenHelper openHelper;
    private HandlerThread readDbThread;
    private Handler readDbHandler;
    private CTChatLogger logger = CTChatLogger.getLogger(CTChatDbStore.class);
    private Context context = null;
    private String loginUserId = "";

    private CTChatDbStore() {
    }

    public static CTChatDbStore instance() {
        if (dbStore == null) {
            synchronized (CTChatDbStore.class) {
                if (dbStore == null) {
                    dbStore = new CTChatDbStore();
                }
            }
        }
        return dbStore;
    }

    /**
     * Acts only when a helper exists, so calling it twice is harmless; the read thread is not
     * stopped here.
     */
    public synchronized void close() {
        if (openHelper != null) {
            openHelper.close();
            openHelper = null;
            this.context = null;
            loginUserId = "";
        }
    }

    /**
     * Rejects a null context or an empty user id with a RuntimeException. It then closes any
     * previous helper before building a new one.
     */
    public void initDbStore(Context context, String loginUserId) {
        if (context == null || loginUserId.isEmpty()) {
            throw new RuntimeException("#CTChatDbStore# initDbStore exception : login userid is null !");
        }

        close();

        if (this.context != context || this.loginUserId != loginUserId) {
            this.context = context;
            this.loginUserId = loginUserId;
            logger.i("DB init,loginUserId:%d", loginUserId);
            upgradeDatabase();
            // quitSafely lets messages already due run before the old looper stops; a new thread
            // and handler then replace it.
            if (readDbThread != null) {
                readDbThread.quitSafely();
            }
            readDbThread = new HandlerThread("CTChatDbStoreThread");
            readDbThread.start();
            readDbHandler = new Handler(readDbThread.getLooper());
        }

    }

    public void upgradeDatabase() {
        // The file name embeds the user id from CommonUtil, so user "42" gets CTChat2_42.db and
        // each user has a separate database.
        String dbName = "CTChat2_" + CommonUtil.getUserId() + ".db";
        openHelper = new CTChatSQLiteOpenHelper(CommonUtil.getContext(), dbName, null);
    }

    public CTChatSQLiteOpenHelper getOpenHelper() {
        return openHelper;
    }

    public Handler getReadDbHandler() {
        return readDbHandler;
    }

    public String getLoginUserId() {
        return loginUserId;
    }

    /**
     * Synchronized with close, so a session is never built while the helper is being released.
     */
    public synchronized DaoSession openReadableDb() {
        isInitOk();
        SQLiteDatabase db = openHelper.getReadableDatabase();
        DaoMaster master = new DaoMaster(db);
        return master.newSession();
    }

    public synchronized DaoSession openWritableDb() {
        isInitOk();
        SQLiteDatabase db = openHelper.getWritableDatabase();
        DaoMaster master = new DaoMaster(db);
        return master.newSession();
    }

    private void isInitOk() {
        if (openHelper == null) {
            logger.e("CTChatDbStore#isInit not success or start,cause by openHelper is null");
            throw new RuntimeException("CTChatDbStore#isInit not success or start,cause by openHelper is null");
        }
    }
}
