/*
 * Holds the single SQLite open helper for the IM database and hands out greenDAO sessions over it.
 * initDbStore must run first, with a context and a non-empty user ID. It closes any previous
 * helper, creates a new one, and starts a background handler thread on its first successful run.
 * openReadableDb and openWritableDb each build a new DaoSession, and they throw when no helper
 * exists, so calling them before init or after close fails.
 */
package ctrip.android.imlib.sdk.db.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.db.dao.DaoMaster;
import ctrip.android.imlib.sdk.db.dao.DaoSession;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;
import ctrip.android.imlib.sdk.login.IMLoginInfo;
import ctrip.android.imlib.sdk.manager.IMLoginManager;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;

import java.util.HashMap;

import org.greenrobot.greendao.query.QueryBuilder;

public class CTChatDbStore {
    private static CTChatDbStore dbStore = null;
    private CTChatLogger logger = CTChatLogger.getLogger(CTChatDbStore.class);
    private CTChatSQLiteOpenHelper openHelper;
    private Context context = null;//数据库强绑定context
    private String loginUserId = "";//数据库强绑定用户
    /**
     * Created on the first successful init and not stopped by close; getReadDbHandler returns null
     * until then.
     */
    private HandlerThread readDbThread;
    private Handler readDbHandler;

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
     * Releases the helper and unbinds the context and user; the handler thread keeps running.
     */
    public synchronized void close() {
        if (this.openHelper != null) {
            this.openHelper.close();
            this.openHelper = null;
            this.context = null;
            this.loginUserId = "";
        }
    }


    /**
     * 初始化环境变量
     */
    public synchronized void initDbStore(Context ctx, String userId) {
        long begin = System.currentTimeMillis();
        this.logger.i("DB init & loginUserId:" + userId);
        double timeCost;
        // A null context or an empty user ID logs an exception metric and then throws.
        if(ctx!=null&&!userId.isEmpty()){
            // Closing first releases any earlier helper before upgradeDatabase replaces it.
            close();
            if(this.context != ctx || this.loginUserId != userId){
                this.context = ctx;
                this.loginUserId = userId;
                upgradeDatabase();
                if (this.readDbThread == null) {
                    this.readDbThread = new HandlerThread("CTChatDbStoreThread");
                    this.readDbThread.start();
                    this.readDbHandler = new Handler(this.readDbThread.getLooper());
                }
            }
            // Elapsed time is reported in seconds.
            timeCost = (System.currentTimeMillis() - begin)/1000.0;
            IMActionLogUtil.logMetrics("o_im_db_init_success",timeCost,null);
            return;
        }else{
            timeCost = (System.currentTimeMillis() - begin)/1000.0;
            HashMap<String,String> extendInfo = new HashMap<>();
            extendInfo.put("error","userId is empty || ctx == null");
            IMActionLogUtil.logMetrics("o_im_db_init_exception",timeCost,extendInfo);

            throw new RuntimeException("#CTChatDbStore# initDbStore exception : login userid is null !");
        }
    }

    /**
     * 数据库升级
     */
    public void upgradeDatabase() {
        logger.i("upgradeDatabase in...");
        final String dbName;
        IMLoginInfo loginInfo = IMLoginManager.instance().currentLoginInfo();
        // The file name uses the current login's UID for DB, not the userId passed to initDbStore;
        // with no login info the name becomes "CTChat2_null.db".
        String uid = (loginInfo != null ? loginInfo.getUidForDB() : null);
        dbName = "CTChat2_" + uid + ".db";
        openHelper = new CTChatSQLiteOpenHelper(IMSDK.getContext(), dbName, null);
        logger.i("upgradeDatabase out... & openHelper = " + openHelper);
    }

    /*
     * get obj
     */
    public CTChatSQLiteOpenHelper getOpenHelper() {
        return this.openHelper;
    }

    public Handler getReadDbHandler() {
        return this.readDbHandler;
    }

    public String getLoginUserId() {
        return loginUserId;
    }

    public synchronized DaoSession openReadableDb() {
        isInitOk();
        SQLiteDatabase readableDatabase = getOpenHelper().getReadableDatabase();
        // Each call wraps the database in a new DaoMaster and session, so no session cache is
        // shared between calls.
        DaoSession daoSession = new DaoMaster(readableDatabase).newSession();
        // The SQL logging flags are static on QueryBuilder, so enabling them affects every query
        // builder, and nothing here resets them.
        if(IMSDK.getSDKOptions().enableLog){
            QueryBuilder.LOG_SQL = true;
            QueryBuilder.LOG_VALUES = true;
        }
        return daoSession;
    }

    public synchronized DaoSession openWritableDb() {
        isInitOk();
        SQLiteDatabase writableDatabase = getOpenHelper().getWritableDatabase();
        DaoSession daoSession = new DaoMaster(writableDatabase).newSession();
        if(IMSDK.getSDKOptions().enableLog){
            QueryBuilder.LOG_SQL = true;
            QueryBuilder.LOG_VALUES = true;
        }
        return daoSession;
    }

    /**
     * Logs a failure metric and throws when no helper exists, which is the state before init and
     * after close.
     */
    private void isInitOk() {
        if(this.openHelper == null){
            this.logger.e("CTChatDbStore#isInit not success or start,cause by openHelper is null");
            HashMap<String,String> extendInfo = null;
            IMActionLogUtil.logMetrics("o_im_db_init_fail",1.0,extendInfo);
            throw new RuntimeException("CTChatDbStore#isInit not success or start,cause by openHelper is null");
        }
    }
}
