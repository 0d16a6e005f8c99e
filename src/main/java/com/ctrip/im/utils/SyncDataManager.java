/*
 * Keeps per-user sync bookkeeping. It reads and writes one timestamp record per data type and item
 * through SyncDataTimestampRecord, stores a per-user boolean flag, and offers helpers that parse
 * and compare millisecond timestamps. A lazily created singleton holds a context and user id
 * captured when it is built. Every method that touches storage first refreshes the user id if it
 * is empty or differs, ignoring case, from CommonUtil.getUserId(), so calls made after a user
 * switch reach the new user's data. destroy drops the instance, so the next getInstance builds a
 * new one.
 */
package com.ctrip.im.utils;

import android.content.Context;
import android.text.TextUtils;

import com.ctrip.im.orm.SyncDataTimestampRecord;
import com.ctrip.im.syscfg.SyncDataTimestampInfo;

import java.util.Calendar;
import java.util.Date;

public class SyncDataManager
{
	private static SyncDataManager instance;
	
	public static final long BEGIN_TIMESSTAMP = 0;
	
	
	/**
	 * Both fields are set once, when the singleton is built; only userId is refreshed later.
	 */
	private Context context = CommonUtil.getContext();
	private String userId = CommonUtil.getUserId();
	
	public static synchronized SyncDataManager getInstance()
	{
		if (instance == null)
			instance = new SyncDataManager();
		return instance;
	}
	
	private SyncDataManager() 
	{
	}
	
	public static void destroy()
	{
		instance = null;
	}
	
	/**
	 * Upserts the record for this item, type and user: with no row it inserts one, otherwise it
	 * overwrites the timestamp. Either way the last sync time becomes now, and both values are
	 * stored as decimal strings.
	 */
	public void updateSyncDataTimestampInfo(int dataType, long dataItemId, long timestamp) {
		if (TextUtils.isEmpty(userId) || !userId.equalsIgnoreCase(CommonUtil.getUserId())) {
			userId = CommonUtil.getUserId();
		}
		
		SyncDataTimestampInfo dbData = SyncDataTimestampRecord.querySyncDateInfo(context, dataItemId, dataType, userId);
		if (dbData == null) {
			SyncDataTimestampInfo syncDataInfo = new SyncDataTimestampInfo();
			syncDataInfo.setOwnerId(userId);
			syncDataInfo.setDataItemId(dataItemId);
			syncDataInfo.setDataType(dataType);
			syncDataInfo.setTimestamp(timestamp + "");
			syncDataInfo.setLastSyncTime(System.currentTimeMillis() + "");
			SyncDataTimestampRecord.insertSyncDataInfo(context, syncDataInfo);
		} else {
			dbData.setTimestamp(timestamp + "");
			dbData.setLastSyncTime(System.currentTimeMillis() + "");
			SyncDataTimestampRecord.updateSyncDataInfo(context, dbData);
		}
	}
	
	public boolean getIsSyncDataByUid() {
		if (TextUtils.isEmpty(userId) || !userId.equalsIgnoreCase(CommonUtil.getUserId())) {
			userId = CommonUtil.getUserId();
		}
		return SharedPreferencesUtil.getCPBoolean(userId, false);
	}
	
	public void setSyncDataByUid(boolean isSyncData) {
		if (TextUtils.isEmpty(userId) || !userId.equalsIgnoreCase(CommonUtil.getUserId())) {
			userId = CommonUtil.getUserId();
		}
		SharedPreferencesUtil.putCPBoolean(userId, isSyncData);
	}
	
	/**
	 * Returns true when settingTime is null or not a number. Otherwise it is true only if strictly
	 * more than minTimeSpan ms have passed; e.g. settingTime "1000", now 5000, minTimeSpan 4000
	 * gives span 4000, so false.
	 */
	public boolean isAfterMinSyncTime(String settingTime, long minTimeSpan) {
		long currentTime = 0L;
		long timeSpan = 0L;
		boolean isAfterMinTime = true;
		if (settingTime != null) {
			try {
				currentTime = Long.parseLong(settingTime);
				timeSpan = System.currentTimeMillis() - currentTime;
				if (timeSpan > minTimeSpan) {
					isAfterMinTime = true;
				} else {
					isAfterMinTime = false;
				}
			} catch (Exception e) {
			}
		}
		return isAfterMinTime;
	}
	
	public long getTimestampBefore14(){
		Calendar c = Calendar.getInstance();  
		c.setTime(new Date());  
		c.add(Calendar.DAY_OF_YEAR, -14);  
		return c.getTimeInMillis();
	}
	
	/**
	 * Empty or unparsable input yields 0.
	 */
	public long getLastSyncTimestampServer(String lastSyncTimestampServer) {
		long result = 0;
		if (!TextUtils.isEmpty(lastSyncTimestampServer)) {
			try {
				result = Long.parseLong(lastSyncTimestampServer);
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	/**
	 * The data type is fixed at 2, and the argument goes into the data item id position of the
	 * query.
	 */
	public SyncDataTimestampInfo getDataTimestampInfo(long ownerId) {
		if (TextUtils.isEmpty(userId) || !userId.equalsIgnoreCase(CommonUtil.getUserId())) {
			userId = CommonUtil.getUserId();
		}
		SyncDataTimestampInfo dbData = SyncDataTimestampRecord.querySyncDateInfo(context, ownerId,
				2, userId);
		return dbData;
	}

}
