/*
 * Tracks whether a conversation-list sync is running, using static state shared by every caller: a
 * start time per source type, a count of running tasks, the latest start time and the current
 * status. startSync records a start and tells listeners LOADING; stopSync resets the count to
 * zero, marks FINISHED, tells listeners, then always sends a broadcast and logs the elapsed
 * seconds. isCanSync gates a new sync by refusing while a counted task started under 30 seconds
 * ago. Listeners are added through the singleton instance, but the list is static and guarded by
 * the class lock, the same monitor the static synchronized methods use.
 */
package ctrip.android.imlib.manager;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import ctrip.android.imlib.framework.chatdb.store.CTChatDbStore;
import ctrip.android.imlib.framework.chatdb.store.CTChatSQLiteOpenHelper;
import ctrip.android.imlib.listener.OnSyncMessagsStatusChangedListener;
import ctrip.android.imlib.utils.CommonUtil;
import ctrip.android.imlib.utils.CtripActionLogUtil;
import ctrip.foundation.util.DateUtil;
import ctrip.foundation.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 会话列表同步管理类
 */
public class ConversationSyncManager {

    /**
     * Window in milliseconds (30 s) within which isCanSync still treats a counted sync as running
     * and refuses another.
     */
    private static final long MIN_SYNC_TIME = 30000;

    /**
     * Keyed by sourceType; holds that source's start time, which stopSync resets to 0.
     */
    private static Map<Integer, Long> lastSyncTimeStamp = new HashMap<>();
    /**
     * Each startSync adds one, but stopSync and clearSyncTasks set it straight to zero, so one
     * stop ends every counted task.
     */
    private static int syncTasks = 0;
    /**
     * Start time of the most recent startSync from any source; isCanSync measures the 30 s window
     * from it.
     */
    private static long lastSyncTime = 0L;
    private static ConversationSyncManager conversationSyncManager;
    private static List<OnSyncMessagsStatusChangedListener> syncStatusListenerList;

    /**
     * Null until the first startSync, stopSync or refusing isCanSync call sets it.
     */
    private static OnSyncMessagsStatusChangedListener.SyncStatus currentSyncStatus;

    public static OnSyncMessagsStatusChangedListener.SyncStatus getCurrentSyncStatus() {
        return currentSyncStatus;
    }

    /**
     * Created lazily under the class lock; the instance holds no state of its own and only gives
     * access to the listener methods.
     */
    public synchronized static ConversationSyncManager getIntance() {
        if (conversationSyncManager == null) {
            conversationSyncManager = new ConversationSyncManager();
        }
        return conversationSyncManager;
    }

    /**
     * 同步开始
     *
     * @param currentUid
     * @param sourceType
     */
    public synchronized static void startSync(String currentUid, int sourceType) {
        System.out.println("im chat list sync start");
        long currentTimeStamp = DateUtil.getCurrentCalendar().getTimeInMillis();
        // Overwrites any earlier start recorded for the same source.
        lastSyncTimeStamp.put(sourceType, currentTimeStamp);
        syncTasks++;// 当前正在执行的同步任务数
        lastSyncTime = currentTimeStamp;
        currentSyncStatus = OnSyncMessagsStatusChangedListener.SyncStatus.LOADING;
        // The list stays null until the first listener is registered, so nobody is notified before
        // then.
        if (syncStatusListenerList != null) {
            for (OnSyncMessagsStatusChangedListener listener : syncStatusListenerList) {
                listener.onChanged(OnSyncMessagsStatusChangedListener.SyncStatus.LOADING);
            }
        }
    }

    /**
     * 停止同步
     *
     * @param currentUid
     * @param sourceType
     */
    public synchronized static void stopSync(String currentUid, int sourceType) {
        // With no recorded start, or after an earlier stop has stored 0, startTime is 0 and
        // diffTime equals the current epoch time in milliseconds.
        long startTime = lastSyncTimeStamp.containsKey(sourceType) ? lastSyncTimeStamp.get(sourceType).longValue() : 0l;
        long currentTime = DateUtil.getCurrentCalendar().getTimeInMillis();
        long diffTime = currentTime - startTime;// 用于计算耗时

        // Clears the count for all sources, not only this sourceType.
        syncTasks = 0;
        try {
            lastSyncTimeStamp.put(sourceType, 0L);
            currentSyncStatus = OnSyncMessagsStatusChangedListener.SyncStatus.FINISHED;
            // Drops this user's entry from ConversationManager's retry map.
            ConversationManager.conversationReTryMap.remove(currentUid);
            if (syncStatusListenerList != null) {
                for (OnSyncMessagsStatusChangedListener listener : syncStatusListenerList) {
                    listener.onChanged(OnSyncMessagsStatusChangedListener.SyncStatus.FINISHED);
                }
            }
        } catch (Exception e) {
            LogUtil.e("error when stopSync", e);
        } finally {// 在完成的时候不管有没有异常
            // 发送同步完成的广播
            sendSyncFinishBroadCast();
            System.out.println("im chat list sync stop");
            HashMap<String, String> map = new HashMap<String, String>();
            // Logs the duration in seconds with an empty extra map, e.g. diffTime 4500 ms gives
            // 4.5.
            CtripActionLogUtil.logMonitor("o_im_syncActiveConversations_ExpB", 1.0 * diffTime / 1000, map);
        }
    }

    /**
     * 监听同步状态的变化
     *
     * @param listener
     */
    public void setSyncStatusChangedListener(OnSyncMessagsStatusChangedListener listener) {
        // A null listener is ignored rather than stored.
        if (listener == null) {
            return;
        }
        // Locking the class keeps registration from interleaving with the notification loops in
        // the static synchronized methods.
        synchronized (ConversationSyncManager.class) {
            if (syncStatusListenerList == null) {
                syncStatusListenerList = new ArrayList<>();
            }
            // A listener already present by equals is not added twice, so it is notified once per
            // change.
            if (!syncStatusListenerList.contains(listener)) {
                syncStatusListenerList.add(listener);
            }
        }
    }

    /**
     * 移除监听同步状态变化的监听器
     */
    public void removeConnectionStatusChangedListener(OnSyncMessagsStatusChangedListener listener) {
        synchronized (ConversationSyncManager.class) {
            // Nothing to remove when no listener has ever been registered.
            if (listener == null || syncStatusListenerList == null) {
                return;
            }
            if (syncStatusListenerList.contains(listener)) {
                syncStatusListenerList.remove(listener);
            }
        }
    }

    /**
     * 是否可以同步
     *
     * @return
     */
    public synchronized static boolean isCanSync(int sourceType) {
        // With no counted task, sync is allowed at once.
        if (syncTasks > 0) {//表示当前有线程正在执行同步
            // E.g. a start 12000 ms ago is under 30000, so the call refuses and re-announces
            // LOADING; at 31000 ms it returns true even though syncTasks is still above zero.
            if ((DateUtil.getCurrentCalendar().getTimeInMillis() - lastSyncTime) < MIN_SYNC_TIME) {
                currentSyncStatus = OnSyncMessagsStatusChangedListener.SyncStatus.LOADING;
                if (syncStatusListenerList != null) {
                    for (OnSyncMessagsStatusChangedListener listener : syncStatusListenerList) {
                        listener.onChanged(OnSyncMessagsStatusChangedListener.SyncStatus.LOADING);
                    }
                }
                return false;
            }
        }
        return true;
    }

    /**
     * 检查数据库版本，不一致时升级数据库
     *
     * @param context
     * @return
     */
    public static boolean getIMExpSyncConversations(Context context) {
        // True only when a readable database was obtained; a missing helper, a null database or
        // any exception, including one thrown by the upgrade, gives false.
        boolean isSync = false;
        CTChatSQLiteOpenHelper sqliteHelper = CTChatDbStore.instance().getOpenHelper();
        if (sqliteHelper != null) {
            try {
                SQLiteDatabase db = sqliteHelper.getReadableDatabase();
                if (db != null) {
                    // 数据库版本不一致时直接升级数据库
                    if (db.getVersion() != 5) {
                        // Runs when the stored version differs from 5; isSync still becomes true
                        // after the upgrade.
                        CTChatDbStore.instance().upgradeDatabase();
                    }
                    isSync = true;
                }
            } catch (Exception e) {
                LogUtil.e("error when getIMExpSyncConversations", e);
            }
        }
        return isSync;
    }

    /**
     * 清除所有同步任务数
     */
    public static void clearSyncTasks() {
        // Neither changes currentSyncStatus nor notifies listeners, and it empties the retry map
        // for every user.
        syncTasks = 0;
        ConversationManager.conversationReTryMap.clear();
    }


    public static boolean isSyncing() {
        // True between a startSync and the next stopSync or clearSyncTasks.
        return syncTasks > 0;
    }


    /**
     * 发送同步完成的广播
     */
    private static void sendSyncFinishBroadCast() {
        // Receivers must register for this exact action string to learn that a sync finished.
        Intent intent = new Intent("com.ctrip.chat.sync.finish");
        CommonUtil.getContext().sendBroadcast(intent);
    }

}
