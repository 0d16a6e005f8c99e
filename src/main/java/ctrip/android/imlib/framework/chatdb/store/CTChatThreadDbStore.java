/*
 * Stores chat thread descriptions (subject, native, hybrid and H5 links, extend) in the chat
 * database, keyed by thread id. Inserts go through two private steps: insertionRecordForThread
 * turns a CTChatThreadInfo into a Thread entity, and insertThreadWithEntity looks for an existing
 * row with that ThreadID and updates it, reusing its id, or inserts a new one. Reads run the
 * reverse mapping through threadWithEntity. All queries go through the readable or writable
 * session of CTChatDbStoreTool, and one lazily created instance is shared. Errors are printed and
 * swallowed, so callers see null or no change instead of an exception.
 */
package ctrip.android.imlib.framework.chatdb.store;

import android.text.TextUtils;

import ctrip.android.imlib.sdk.db.dao.ThreadDao;
import ctrip.android.imlib.sdk.db.entity.Thread;
import ctrip.android.imlib.model.CTChatThreadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Descriptions: This is thread database
 */
public class CTChatThreadDbStore extends CTChatDbStoreTool {
    /**
     * Shared instance, created on the first instance() call under a lock on the class.
     */
    private static CTChatThreadDbStore threadDbStore = null;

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
     * threadInfo must be non-null; an empty thread id gives null, which insertThreadWithEntity
     * then ignores.
     */
    private Thread insertionRecordForThread(CTChatThreadInfo threadInfo)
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

        // Looks up by ThreadID first so that a thread already stored is updated instead of
        // inserted again; if more than one row matches, unique() throws and nothing is written.
        try {
            Thread findThread = getOpenReadableDb()
                    .getThreadDao()
                    .queryBuilder()
                    .where(ThreadDao.Properties.ThreadID.eq(thread.getThreadID()))
                    .unique();

            ThreadDao threadDao = getOpenWritableDb().getThreadDao();
            if (findThread != null) {
                // Copying the existing primary key onto the new entity makes update() replace
                // every column of that row.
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
     * Each item is upserted separately, so one item's failed write is caught inside
     * insertThreadWithEntity and does not stop the rest; items with an empty id are skipped.
     */
    public void insertThreads(List<CTChatThreadInfo> threadInfos)
    {
        if (threadInfos == null || threadInfos.size() == 0) {
            return;
        }

        int size = threadInfos.size();
        for (int i = 0; i < size; i++) {
            CTChatThreadInfo threadInfo = threadInfos.get(i);
            Thread thread = insertionRecordForThread(threadInfo);
            insertThreadWithEntity(thread);
        }
    }

    public void insertThread(CTChatThreadInfo threadInfo)
    {
        // threadInfo must be non-null; an empty id is skipped here before any entity is built.
        if (TextUtils.isEmpty(threadInfo.getThreadId())) {
            return;
        }

        Thread thread = insertionRecordForThread(threadInfo);
        insertThreadWithEntity(thread);
    }

    /**
     * Existence is checked with a full read through threadForId, so an empty id or a failed query
     * counts as not contained.
     */
    public boolean containThread(CTChatThreadInfo threadInfo)
    {
        if (threadInfo == null) {
            return false;
        }

        CTChatThreadInfo rsp = threadForId(threadInfo.getThreadId());
        return rsp != null;
    }

    private CTChatThreadInfo threadWithEntity(Thread thread)
    {
        if (thread == null) {
            return null;
        }

        CTChatThreadInfo threadInfo = new CTChatThreadInfo();
        threadInfo.setThreadId(thread.getThreadID());
        threadInfo.setSubject(thread.getSubject());
        threadInfo.setNativeLink(thread.getNativeLink());
        threadInfo.setHybridLink(thread.getHybridLink());
        threadInfo.setH5Link(thread.getH5Link());
        threadInfo.setExtend(thread.getExtend());
        return threadInfo;
    }

    /**
     * Returns null for an empty id, when no row matches, or when the query throws.
     */
    public CTChatThreadInfo threadForId(String threadId)
    {
        if (TextUtils.isEmpty(threadId)) {
            return null;
        }

        CTChatThreadInfo threadInfo = null;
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

    /**
     * Looks up each id one at a time, and a missing or empty id adds null at that position. The
     * result keeps the size and order of ids, so ids ["a", "b"] with only "b" stored give [null,
     * infoB]. A null ids list gives null.
     */
    public List<CTChatThreadInfo> threadForIds(List<String> ids)
    {
        List<CTChatThreadInfo> infos = null;

        if (ids != null)
        {
            infos = new ArrayList<>();
            int size = ids.size();
            for (int i = 0; i < size; i++) {
                String id = ids.get(i);
                CTChatThreadInfo threadInfo = threadForId(id);
                if (infos == null) {
                    return null;
                } else {
                    infos.add(threadInfo);
                }
            }
        }

        return infos;
    }

    /**
     * Returns null only if the query throws; an empty table gives an empty list, and rows come
     * back in query order.
     */
    public List<CTChatThreadInfo> allThreads()
    {
        List<CTChatThreadInfo> infos = null;
        try {
            List<Thread> threads = getOpenReadableDb()
                    .getThreadDao()
                    .queryBuilder()
                    .list();
            if (threads != null) {
                infos = new ArrayList<>();
                int size = threads.size();
                for (int i = 0; i < size; i++) {
                    Thread thread = threads.get(i);
                    CTChatThreadInfo info = threadWithEntity(thread);
                    if (info != null) {
                        infos.add(info);
                    }
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return infos;
    }

    public void deleteThreadForId(String threadId)
    {
        if (TextUtils.isEmpty(threadId)) {
            return;
        }

        try {
            // Deletes every row with this ThreadID in one statement; because entities are not
            // detached, entities the DAO session already holds in memory are not cleared by this
            // delete.
            getOpenWritableDb()
                    .getThreadDao()
                    .queryBuilder()
                    .where(ThreadDao.Properties.ThreadID.eq(threadId))
                    .buildDelete()
                    .executeDeleteWithoutDetachingEntities();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public void deleteAllThreads()
    {
        try {
            // Removes every thread row; errors are printed and the table is left as it was.
            getOpenWritableDb().getThreadDao().deleteAll();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }
}
