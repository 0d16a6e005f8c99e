/*
 * Stores message threads in the local database and reads them back, converting between the
 * IMThreadInfo model and the Thread row. insertThread checks the id, builds a row through
 * insertionRecordForThread, then insertThreadWithEntity looks the id up and either updates the
 * matching row or inserts a new one. threadForId queries by the same ThreadID column and maps the
 * row back through threadWithEntity. Exceptions are printed and swallowed, so a failed write
 * changes nothing visible and a failed read returns null.
 */
package ctrip.android.imlib.sdk.db.store;

import android.text.TextUtils;

import ctrip.android.imlib.sdk.db.dao.ThreadDao;
import ctrip.android.imlib.sdk.db.entity.Thread;
import ctrip.android.imlib.sdk.model.IMThreadInfo;


/**
 * Descriptions: This is thread database
 */
public class CTChatThreadDbStore extends CTChatDbStoreTool {
    private static CTChatThreadDbStore threadDbStore = null;

    /**
     * Lazily builds the shared store; the second null check under the class lock stops a caller
     * that waited on the lock from building a second instance.
     */
    public static CTChatThreadDbStore instance()
    {
        if (threadDbStore == null) {
            synchronized (CTChatThreadDbStore.class)
            {
                if (threadDbStore == null) {
                    threadDbStore = new CTChatThreadDbStore();
                }
            }
        }

        return threadDbStore;
    }

    /**
     * threadInfo must be non-null. An empty thread id yields null, and insertThreadWithEntity then
     * skips it.
     */
    private Thread insertionRecordForThread(IMThreadInfo threadInfo)
    {
        if (TextUtils.isEmpty(threadInfo.getThreadId())) {
            return null;
        }

        Thread thread = new Thread();
        thread.setThreadID(threadInfo.getThreadId());
        thread.setSubject(threadInfo.getSubject());
        thread.setNativeLink(threadInfo.getNativeLink());
        thread.setHybridLink(threadInfo.getHybridLink());
        thread.setH5Link(threadInfo.getH5Link());
        thread.setExtend(threadInfo.getExtend());
        return thread;
    }

    private void insertThreadWithEntity(Thread thread)
    {
        if (thread == null) {
            return;
        }

        try {
            // This is an upsert keyed by ThreadID. Copying the existing row id makes update
            // replace that row's columns rather than insert a duplicate thread.
            Thread findThread = getOpenReadableDb()
                    .getThreadDao()
                    .queryBuilder()
                    .where(ThreadDao.Properties.ThreadID.eq(thread.getThreadID()))
                    .unique();

            // The lookup above runs on the readable handle and the write on the writable one, so
            // the lookup and the write are separate steps.
            ThreadDao threadDao = getOpenWritableDb().getThreadDao();
            if (findThread != null) {
                thread.setId(findThread.getId());
                threadDao.update(thread);
            } else
            {
                threadDao.insert(thread);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * threadInfo must be non-null. An empty id returns without writing.
     */
    public void insertThread(IMThreadInfo threadInfo)
    {
        if (TextUtils.isEmpty(threadInfo.getThreadId())) {
            return;
        }

        Thread thread = insertionRecordForThread(threadInfo);
        insertThreadWithEntity(thread);
    }

    /**
     * Copies the same six columns that insertionRecordForThread writes; the local auto-increment
     * id is not carried into the model.
     */
    private IMThreadInfo threadWithEntity(Thread thread)
    {
        if (thread == null) {
            return null;
        }

        IMThreadInfo threadInfo = new IMThreadInfo();
        threadInfo.setThreadId(thread.getThreadID());
        threadInfo.setSubject(thread.getSubject());
        threadInfo.setNativeLink(thread.getNativeLink());
        threadInfo.setHybridLink(thread.getHybridLink());
        threadInfo.setH5Link(thread.getH5Link());
        threadInfo.setExtend(thread.getExtend());
        return threadInfo;
    }

    /**
     * Returns null for an empty id, for no stored row, and for a failed query alike. greenDAO's
     * unique() throws when more than one row matches; that exception is caught here, so duplicates
     * also give null.
     */
    public IMThreadInfo threadForId(String threadId)
    {
        if (TextUtils.isEmpty(threadId)) {
            return null;
        }

        IMThreadInfo threadInfo = null;
        try {
            Thread thread = getOpenReadableDb()
                    .getThreadDao()
                    .queryBuilder()
                    .where(ThreadDao.Properties.ThreadID.eq(threadId))
                    .unique();
            if (thread != null) {
                threadInfo = threadWithEntity(thread);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return threadInfo;
    }
}
