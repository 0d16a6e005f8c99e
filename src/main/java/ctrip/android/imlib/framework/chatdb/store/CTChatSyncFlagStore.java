/*
 * Keeps named sync flags as name/value rows in the chat database, aiming at one row per name.
 * insertSyncFlag builds a SyncFlag entity, then looks up a row with the same name on the readable
 * session and either updates that row, reusing its id, or inserts a new one on the writable
 * session. syncFlagForName reads a row back by name. One lazily created instance is shared, and
 * database errors are printed and swallowed rather than thrown.
 */
package ctrip.android.imlib.framework.chatdb.store;

import android.text.TextUtils;

import ctrip.android.imlib.sdk.db.dao.SyncFlagDao;
import ctrip.android.imlib.sdk.db.entity.SyncFlag;

/**
 * Descriptions: The store that stores flag, used for sync
 */
public class CTChatSyncFlagStore extends CTChatDbStoreTool {
    /**
     * Shared instance, created on the first instance() call under a lock on the class.
     */
    private static CTChatSyncFlagStore syncFlagStore = null;
    public static CTChatSyncFlagStore instance()
    {
        if (null == syncFlagStore) {
            synchronized (CTChatSyncFlagStore.class)
            {
                if (null == syncFlagStore) {
                    syncFlagStore = new CTChatSyncFlagStore();
                }
            }
        }

        return syncFlagStore;
    }

    /**
     * Returns null only for an empty name; the value may be null or empty and is stored as given.
     */
    private SyncFlag insertionRecordForSyncFlag(String syncFlagName, String syncFlagValue)
    {
        if (TextUtils.isEmpty(syncFlagName)) {
            return null;
        }

        SyncFlag syncFlag = new SyncFlag();
        syncFlag.setSyncFlagName(syncFlagName);
        syncFlag.setSyncFlagValue(syncFlagValue);
        return syncFlag;
    }

    private void insertSyncFlagWithEntity(SyncFlag syncFlag)
    {
        if (syncFlag == null)
        {
            return;
        }

        // unique() throws if more than one row has this name, which lands in the catch below, so
        // nothing is written in that case.
        try {
            SyncFlag flag = getOpenReadableDb()
                    .getSyncFlagDao()
                    .queryBuilder()
                    .where(SyncFlagDao.Properties.SyncFlagName.eq(syncFlag.getSyncFlagName()))
                    .unique();

            SyncFlagDao flagDao = getOpenWritableDb().getSyncFlagDao();
            if (flag != null)
            {
                // Copying the found row's id makes update() overwrite that row instead of adding a
                // second row with the same name.
                syncFlag.setId(flag.getId());
                flagDao.update(syncFlag);
            }
            else
            {
                flagDao.insert(syncFlag);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public void insertSyncFlag(String name, String value)
    {
        if (TextUtils.isEmpty(name))
        {
            return;
        }

        SyncFlag syncFlag = insertionRecordForSyncFlag(name, value);
        insertSyncFlagWithEntity(syncFlag);
    }

    /**
     * Returns null when the name is empty, when no row matches, or when the query throws.
     */
    public SyncFlag syncFlagForName(String name)
    {
        if (TextUtils.isEmpty(name))
        {
            return null;
        }

        SyncFlag flag = null;
        try {
            flag = getOpenReadableDb().getSyncFlagDao()
                    .queryBuilder().where(SyncFlagDao.Properties.SyncFlagName.eq(name)).unique();
            if (flag != null)
            {
                return flag;
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return null;
    }
}
