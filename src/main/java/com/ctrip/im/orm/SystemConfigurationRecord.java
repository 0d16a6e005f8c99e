/*
 * Reads and writes system configuration entries through the ContentResolver at
 * SystemConfigurationColumns.getContentUri(), each entry keyed by an integer type column passed as
 * a string selection argument. Single-entry readers take the first matching row, and the list
 * reader converts every row into a SystemConfigurationInfo. insertSystemConfigurationInfo upserts
 * by calling isConfigExist before choosing update or insert. Each method catches exceptions and
 * reports them through its return value.
 */
package com.ctrip.im.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.ctrip.im.syscfg.SystemConfigurationInfo;

import java.util.ArrayList;
import java.util.List;

public class SystemConfigurationRecord {
    
    /**
     * Returns null only for a null context. Every other failure yields an empty string: no row, no
     * value column, a value that is blank after trimming, or an exception. A non-blank value comes
     * back untrimmed, e.g. a stored " 5 " is returned as " 5 " while "   " becomes "".
     */
    public static String queryConfigValue(Context context, int type) {
        String value = "";

        if (context == null)
            return null;

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    SystemConfigurationColumns.getContentUri(), new String[] { "value" }, "type=?",
                    new String[] { String.valueOf(type) }, null);
            if (cursor != null && cursor.getCount() > 0) {
        	int index =cursor.getColumnIndex("value");
        	if(index!=-1){
        	    cursor.moveToFirst();
                    value =cursor.getString(index);
                    // A NULL column makes getString return null and value.trim() throw, which the
                    // catch below turns into the empty string.
                    if (TextUtils.isEmpty(value.trim())) {
            	value = "";
                    }
        	}else {
        	    value = "";
        	}
            } else {
                value = "";
            }
        } catch (Exception e) {
            Log.d("path---", "queryConfigValue not close");
            value = "";
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return value;
    }

    /**
     * Builds a SystemConfigurationInfo from the first row for the type; returns null for a null
     * context, no match, a null cursor or an exception.
     */
    public static SystemConfigurationInfo queryConfigInfo(Context context, int type) {
	SystemConfigurationInfo info = null;
	if (context == null)
	    return info;

	Cursor cursor = null;
	try {
            cursor = context.getContentResolver().query(
                    SystemConfigurationColumns.getContentUri(), null, "type=?",
                    new String[] { String.valueOf(type) }, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToPosition(0);
                    info = SystemConfigurationInfo.create(cursor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

	return info;
    }

    /**
     * Returns null for a null context or a null cursor, otherwise one info per row. An exception
     * during iteration returns the entries read so far, because the list exists before the loop
     * starts.
     */
    public static List<SystemConfigurationInfo> queryConfigInfos(Context context) {
	List<SystemConfigurationInfo> infos = null;
	if (context == null)
	    return infos;

	Cursor cursor = null;
	try {
            cursor = context.getContentResolver().query(
                    SystemConfigurationColumns.getContentUri(), null, null,
                    null, null);
            if (cursor != null) {
        	infos = new ArrayList<SystemConfigurationInfo>();
        	while (cursor.moveToNext()) {
        	    SystemConfigurationInfo info = SystemConfigurationInfo.create(cursor);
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
     * True when at least one row has this type; a null context, a null cursor or a query exception
     * all give false.
     */
    public static boolean isConfigExist(Context context, int type) {
        boolean result = false;
        if (context == null)
            return false;

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    SystemConfigurationColumns.getContentUri(), new String[] { "value" }, "type=?",
                    new String[] { String.valueOf(type) }, null);
            result = (cursor != null && cursor.getCount() > 0);
        } catch (Exception e) {
            
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * Writes type, value, description and last_update_time, updating the rows of that type when
     * isConfigExist finds one and inserting otherwise. The result ignores the update count and the
     * insert Uri, so it is false only for null arguments or a thrown exception.
     */
    public static boolean insertSystemConfigurationInfo(Context context, SystemConfigurationInfo info) {
        boolean ret = true;
        if (context == null || info == null)
            return false;

        try {
            ContentValues values = new ContentValues();
            values.put("type", info.getType());
            values.put("value", info.getValue());
            values.put("description", info.getDescription());
            values.put("last_update_time", info.getLastUpdateTime());

            if (isConfigExist(context, info.getType())) {
        	context.getContentResolver().update(
                        SystemConfigurationColumns.getContentUri(), values,
                        "type=?", new String[] { String.valueOf(info.getType()) });
            } else {
                context.getContentResolver().insert(
                        SystemConfigurationColumns.getContentUri(), values);
            }
        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }

    /**
     * Updates without inserting. Because success is count != -1, a type with no row still returns
     * true; unlike insertSystemConfigurationInfo, no row is created.
     */
    public static boolean updateSystemConfigurationInfo(Context context, SystemConfigurationInfo info) {
        boolean result = false;
        if (context == null || info == null)
            return result;

        try {
            ContentValues values = new ContentValues();
            values.put("type", info.getType());
            values.put("value", info.getValue());
            values.put("description", info.getDescription());
            values.put("last_update_time", info.getLastUpdateTime());

            int count = context.getContentResolver().update(
                    SystemConfigurationColumns.getContentUri(), values, "type=?",
                    new String[] { String.valueOf(info.getType()) });
            result = (count != -1);
        } catch (Exception e) {
            
        }

        return result;
    }

    /**
     * True only when at least one row of this type was removed; a missing type, a null context or
     * an exception gives false.
     */
    public static boolean delSystemConfigurationInfo(Context context, int type) {
        boolean result = false;
        if (context == null)
            return result;

        try {
            int count = context.getContentResolver().delete(
                    SystemConfigurationColumns.getContentUri(), "type=?",
                    new String[] { String.valueOf(type) });
            result = (count >= 1);
        } catch (Exception e) {
        }

        return result;
    }
}
