/*
 * Gives store subclasses short access to the shared CTChatDbStore singleton: each method fetches
 * the instance and forwards to it, so the session getters throw until initDbStore has run.
 */
package ctrip.android.imlib.framework.chatdb.store;

import android.os.Handler;

import ctrip.android.imlib.sdk.db.dao.DaoSession;

public class CTChatDbStoreTool {

    public CTChatSQLiteOpenHelper getOpenHelper() {
        return CTChatDbStore.instance().getOpenHelper();
    }

    public Handler getReadDbHandler() {
        return CTChatDbStore.instance().getReadDbHandler();
    }

    public DaoSession getOpenReadableDb() {
        return CTChatDbStore.instance().openReadableDb();
    }

    public DaoSession getOpenWritableDb() {
        return CTChatDbStore.instance().openWritableDb();
    }

    public String getUserId() {
        return CTChatDbStore.instance().getLoginUserId();
    }
}
