/*
 * Gives each store class one access point to the shared CTChatDbStore singleton: every method
 * forwards to CTChatDbStore.instance() and returns its open helper, its read handler, a readable
 * or writable DaoSession, or the logged-in user id.
 */
package ctrip.android.imlib.sdk.db.store;

import android.os.Handler;

import ctrip.android.imlib.sdk.db.dao.DaoSession;

/**
 * @Description: 数据库操作工具类。
 */

public class CTChatDbStoreTool{
    /**
     * 获取DBHelper
     * @return
     */
    public CTChatSQLiteOpenHelper getOpenHelper(){
        return CTChatDbStore.instance().getOpenHelper();
    }

    /**
     * 获取数据库相关操作Handler
     * @return
     */
    public Handler getReadDbHandler(){
        return CTChatDbStore.instance().getReadDbHandler();
    }

    /**
     * 获取读数据库操作接口
     * @return
     */
    public DaoSession getOpenReadableDb(){
        return CTChatDbStore.instance().openReadableDb();
    }

    /**
     * 获取写数据库操作接口
     * @return
     */
    public DaoSession getOpenWritableDb(){
        return CTChatDbStore.instance().openWritableDb();
    }

    /**
     * Forwards to the login user id that CTChatDbStore holds.
     */
    public String getUserId(){
        return CTChatDbStore.instance().getLoginUserId();
    }
}
