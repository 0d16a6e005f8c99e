/*
 * Stores per-owner synchronization timestamps through the ContentResolver at
 * SyncDataTimestampColumns.getContentUri(), where a record is identified by the triple of
 * data_item_id, data_type and owner_id. Numeric keys travel as strings in the selection arguments,
 * and owner_id is compared case-insensitively. insertSyncDataInfo acts as an upsert by calling
 * isSyncDataExist and delegating to updateSyncDataInfo for an existing triple. Readers build
 * SyncDataTimestampInfo objects from cursor rows, each query closes its cursor in a finally block,
 * and every method catches exceptions rather than propagating them.
 */
package com.ctrip.im.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.ctrip.im.syscfg.SyncDataTimestampInfo;

import java.util.ArrayList;
import java.util.List;

public class SyncDataTimestampRecord {

    /**
     * Returns false for a null context or info. For a new triple it inserts all five columns and
     * reports success by whether the resolver returned a Uri; for an existing triple the result is
     * whatever updateSyncDataInfo returns.
     */
    public static boolean insertSyncDataInfo(Context context, SyncDataTimestampInfo info) {
        boolean result = false;
        if (context == null || info == null) {
            return result;
        }

        try {
            // isSyncDataExist returns false for an empty owner id, so such an info always takes
            // the insert branch.
            if (isSyncDataExist(context, info.getOwnerId(), info.getDataType(), info.getDataItemId())) {
                result = updateSyncDataInfo(context, info);
            } else {
                ContentValues values = new ContentValues();
                values.put("data_item_id", info.getDataItemId());
                values.put("data_type", info.getDataType());
                values.put("timestamp", info.getTimestamp());
                values.put("last_sync_time", info.getLastSyncTime());
                values.put("owner_id", info.getOwnerId());
                Uri uri = context.getContentResolver().insert(
                        SyncDataTimestampColumns.getContentUri(), values);
                result = (uri != null);
            }
        } catch (Exception e) {
            
        }

        return result;
    }
    
    /**
     * A null context or empty ownerId short-circuits to false without querying. COLLATE NOCASE
     * binds only to the owner_id comparison, so ownerId "Abc" matches a stored "abc", while the
     * item id and type must match exactly.
     */
    public static boolean isSyncDataExist(Context context, String ownerId, int datatype, long dataitemid) {
        boolean result = false;
        if (context == null || TextUtils.isEmpty(ownerId))
            return result;
        
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    SyncDataTimestampColumns.getContentUri(), new String[] { "_id" },
                    "data_item_id=? AND data_type=? AND owner_id=? COLLATE NOCASE",
                    new String[] { String.valueOf(dataitemid), String.valueOf(datatype), ownerId }, null);
            result = (cursor != null && cursor.getCount() > 0);
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * Returns null for a null context or a null cursor, an empty list when the table has no rows,
     * and otherwise one info per row in cursor order. Because the list is created before
     * iterating, an exception thrown partway through returns the rows read so far.
     */
    public static List<SyncDataTimestampInfo> querySyncDataInfos(Context context) {
	List<SyncDataTimestampInfo>  infos = null;
	if(context == null)
	    return infos;
	Cursor cursor = null;
	try {
            cursor = context.getContentResolver().query(
                    SyncDataTimestampColumns.getContentUri(), null,
                    null,
                    null, null);
            if (cursor != null) {
        	infos = new ArrayList<SyncDataTimestampInfo>();
        	while(cursor.moveToNext()){
        	    SyncDataTimestampInfo info = SyncDataTimestampInfo.create(cursor);
        	    infos.add(info);
        	}
            }
        } catch (Exception e) {
            Log.d("path---", "querySyncDataInfos not close");
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

	return infos;
    }
    
    /**
     * Same row-to-list behaviour as querySyncDataInfos, limited to rows whose owner_id equals
     * ownerId ignoring case; an empty ownerId returns null without querying.
     */
    public static List<SyncDataTimestampInfo> querySyncDataInfosByOrderId(Context context, String ownerId) {
        List<SyncDataTimestampInfo> infos = null;
        if (context == null || TextUtils.isEmpty(ownerId))
            return infos;
        
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    SyncDataTimestampColumns.getContentUri(), null,
                    "owner_id=? COLLATE NOCASE",
                    new String[] { ownerId }, null);
            if (cursor != null) {
        	infos = new ArrayList<SyncDataTimestampInfo>();
        	while (cursor.moveToNext()) {
        	    SyncDataTimestampInfo info = SyncDataTimestampInfo.create(cursor);
        	    infos.add(info);
        	}
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return infos;
    }

    /**
     * Looks up one triple and converts only its first row; returns null when the context is null,
     * ownerId is empty, nothing matches or the query throws.
     */
    public static SyncDataTimestampInfo querySyncDateInfo(Context context, long dataitemid, int datatype,
            String ownerId) {
        SyncDataTimestampInfo info = null;
        if (context == null || TextUtils.isEmpty(ownerId))
            return info;

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    SyncDataTimestampColumns.getContentUri(), null,
                    "data_item_id=? AND data_type=? AND owner_id=? COLLATE NOCASE ",
                    new String[] { String.valueOf(dataitemid), String.valueOf(datatype), ownerId }, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToPosition(0);
                    info = SyncDataTimestampInfo.create(cursor);
                }
            }
        } catch (Exception e) {
            
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return info;
    }
    
    /**
     * Projects only the timestamp column for the triple and returns the first row's value as a
     * String. Returns null when there is no match, the column is absent, the guards fail or the
     * query throws.
     */
    public static String querySyncDataTimesLastTime(Context context,long dataitemid,int datatype,String ownerId) {
	String test = null;
        if (context == null || TextUtils.isEmpty(ownerId))
            return null;
        
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    SyncDataTimestampColumns.getContentUri(), new String[]{"timestamp"},
                    "data_item_id=? AND data_type=? AND owner_id=? COLLATE NOCASE ",
                    new String[] { String.valueOf(dataitemid), String.valueOf(datatype), ownerId }, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // getColumnIndex returns -1 when the cursor lacks the column, and this check
                    // keeps getString from being called with that index.
                    int index = cursor.getColumnIndex("timestamp");
                    if(index!=-1){
                	cursor.moveToFirst();
                	test = cursor.getString(index);
                    }
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

	return test;
    }
    
    /**
     * Rewrites item id, type, timestamp and last sync time on rows matching the info's own triple;
     * owner_id is not in the values, so it never changes. Success is count != -1, so an update
     * matching zero rows still returns true, and only a failed guard or an exception gives false.
     */
    public static boolean updateSyncDataInfo(Context context, SyncDataTimestampInfo info) {
        boolean result = false;
        if (info == null || context == null || TextUtils.isEmpty(info.getOwnerId()))
            return result;

        try {
            ContentValues values = new ContentValues();
            values.put("data_item_id", info.getDataItemId());
            values.put("data_type", info.getDataType());
            values.put("timestamp", info.getTimestamp());
            values.put("last_sync_time", info.getLastSyncTime());

            int count = context.getContentResolver().update(
                    SyncDataTimestampColumns.getContentUri(), values,
                    "data_item_id=? AND data_type=? AND owner_id=? COLLATE NOCASE ",
                    new String[] { String.valueOf(info.getDataItemId()), String.valueOf(info.getDataType()),
            		info.getOwnerId() });
            result = (count != -1);
        } catch (Exception e) {
            
        }

        return result;
    }

    /**
     * True only when at least one row was deleted; a null context or a thrown exception gives
     * false. Unlike the other methods, an empty ownerId is not rejected before the delete.
     */
    public static boolean delSyncDataInfo(Context context, long dataitemid, int datatype, String ownerId) {
        boolean result = false;
        if (context == null)
            return result;

        try {
            int count = context.getContentResolver().delete(
                    SyncDataTimestampColumns.getContentUri(),
                    "data_item_id=? AND data_type=? AND owner_id=? COLLATE NOCASE ",
                    new String[] { String.valueOf(dataitemid),String.valueOf(datatype),ownerId });
            result = (count >= 1);
        } catch (Exception e) {
            
        }

        return result;
    }
}
