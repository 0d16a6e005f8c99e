/*
 * Singleton that keeps, in shared preferences, a per-user flag for whether the conversation list
 * has been synced, plus time helpers for sync decisions. ownerId is captured at construction and
 * refreshed from CommonUtil.getUserId before each read or write, so the flag follows the signed-in
 * user. destroy drops the singleton so the next getInstance rebuilds it with a fresh context and
 * user.
 */
package ctrip.android.imlib.manager;

import android.content.Context;
import android.text.TextUtils;

import ctrip.android.imlib.utils.CommonUtil;
import ctrip.android.imlib.utils.SharedPreferencesUtil;
import ctrip.foundation.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

public class SyncDataManager {

    private String ownerId;
    private Context mContext; // 上下文

    private static SyncDataManager mSyncDataManager;

    public static synchronized SyncDataManager getInstance() {
        if (mSyncDataManager == null) {
            mSyncDataManager = new SyncDataManager();
        }
        return mSyncDataManager;
    }

    private SyncDataManager() {
        this.mContext = CommonUtil.getContext();
        this.ownerId = CommonUtil.getUserId();
    }

    public static void destroy() {
        mSyncDataManager = null;
    }

    /**
     * 获取是否同步过会话列表记录的标记
     */
    public boolean getIsSyncDataByUid() {
        // The comparison ignores case, so an id differing only in case keeps the stored ownerId.
        if (TextUtils.isEmpty(ownerId)) {
            ownerId = CommonUtil.getUserId();
        } else {
            if (!ownerId.equalsIgnoreCase(CommonUtil.getUserId())) {
                ownerId = CommonUtil.getUserId();
            }
        }
        // The preference key is the user id itself, defaulting to false when unset.
        return SharedPreferencesUtil.getCPBoolean(ownerId, false);
    }

    /**
     * 设置是否同步
     *
     * @param isSync
     */
    public void setSyncDataByUid(boolean isSync) {
        if (TextUtils.isEmpty(ownerId)) {
            ownerId = CommonUtil.getUserId();
        } else {
            if (!ownerId.equalsIgnoreCase(CommonUtil.getUserId())) {
                ownerId = CommonUtil.getUserId();
            }
        }
        SharedPreferencesUtil.putCPBoolean(ownerId, isSync);
    }

    /**
     * 检测是否在最小同步时间之后
     */
    public boolean isAfterMinSyncTime(String timeStamp, long minSyncTime) {
        // A null or unparsable timestamp counts as past the window, giving true.
        boolean isNextTime = true;

        if (timeStamp != null) {
            try {
                long lastSyncTime = Long.parseLong(timeStamp);
                long currentTimeStamp = DateUtil.getCurrentCalendar()
                        .getTimeInMillis();

                long time = currentTimeStamp - lastSyncTime;

                // E.g. last sync 1000, now 20000 and a window of 30000 give 19000, not past the
                // window, so false; a gap equal to the window is also false.
                if (time <= minSyncTime) {
                    isNextTime = false;
                }
            } catch (Exception e) {
            }

        }

        return isNextTime;
    }

    public static final long BEGIN_TIMESSTAMP = 0;

    /**
     * 获取14天之前的时间戳
     */
    public long getTimestampBefore14() {
        long timeStamp = 0;

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date()); // 得到当前的时间
        // Calendar handles month and year rollover, e.g. 14 days back from early January lands in
        // December of the previous year.
        cal.add(Calendar.DAY_OF_YEAR, -14);// 天数减14
        timeStamp = cal.getTimeInMillis();
        return timeStamp;
    }

    /**
     * 服务器返回的SOA时间戳
     *
     * @param timeStamp
     * @return
     */
    public long getLastSyncTimestampServer(String timeStamp) {
        // An empty or unparsable timestamp gives 0, the same as BEGIN_TIMESSTAMP.
        long lastSyncTime = BEGIN_TIMESSTAMP;

        if (!TextUtils.isEmpty(timeStamp)) {
            try {
                lastSyncTime = Long.parseLong(timeStamp);
            } catch (Exception e) {
            }
        }

        return lastSyncTime;
    }

}
