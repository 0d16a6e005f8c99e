/*
 * Static helpers that read and write group rows through the application's ContentResolver at the
 * URI from GroupColumns.getContentUri(), with rows matched on the gid column. Three writers
 * (insertGroupInfo, insertGroupInfoConfig and insertBasicGroupInfo) call isGroupExist first and
 * then issue either an update filtered by gid=? or, where allowed, an insert. The existence check
 * and the write are two separate resolver calls. Most failures are caught and reported as a false
 * or null return rather than thrown.
 */
package com.ctrip.im.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ctrip.im.group.GroupInfo;

public class GroupRecord {
    
    public static void updateGroupMemberCount(Context context, String uid, String gid, int count){
    }
    
    public static String queryGroupName(Context context, String gid){
	return null;
    }

    /**
     * Returns the number of rows the resolver removed for this gid, so 0 means no row matched;
     * exceptions are not caught here and reach the caller.
     */
    public static int deleteGroupInfo(Context context, String gid) {
        return context.getContentResolver().delete(
                GroupColumns.getContentUri(), "gid=?",
                new String[] { gid });
    }
    
    /**
     * Inserts a bare row holding only gid and owner without consulting isGroupExist. Returns false
     * only when the insert throws; the Uri the resolver returns is not inspected.
     */
    public static boolean insertGroup(Context context, String gid, String loginUid){
	boolean ret = true;
        try {
            ContentValues values = new ContentValues();
            values.put("gid", gid);
            values.put("owner",loginUid);

            context.getContentResolver().insert(
                    GroupColumns.getContentUri(), values);
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }
    
    /**
     * True when a query projecting only gid yields at least one row; a null cursor or any
     * exception from the query leaves the result false, and the cursor is closed in either case.
     */
    public static boolean isGroupExist(Context context, String gid) {
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    GroupColumns.getContentUri(), new String[] { "gid" },
                    "gid=?", new String[] { gid }, null);
            result = (cursor != null && cursor.getCount() > 0);
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * Copies every GroupInfo field into ContentValues, storing is_block as 1 or 0, then updates
     * the row matched by gid or inserts a new one. The flag is false only if building the values
     * or either resolver call throws; the update count is not checked.
     */
    public static boolean insertGroupInfo(Context context, String loginUid, GroupInfo info) {
        boolean result = true;
        try {
            ContentValues values = new ContentValues();
            values.put("owner", info.getOwner());
            
            values.put("gid",  info.getGID());
            values.put("gname",  info.getGName());
            values.put("gtype", info.getGType());
            values.put("nick", info.getNickName());
            
            values.put("privacy", info.getPrivacy());
            values.put("role", info.getRole());
            values.put("member_count", info.getMembercount());
            values.put("gavatar", info.getGAvatar());
            
            values.put("desc", info.getDesc());
            values.put("strategy", info.getStrategy());
            values.put("recomm", info.getRecomm());
            values.put("oversea", info.getOversea());
            
            values.put("director", info.getDirector());
            values.put("destination", info.getDestination());
            values.put("currency", info.getCurrency());
            values.put("bulletin", info.getBulletin());
            
            values.put("bulletin_title", info.getBulletinTitle());
            values.put("gdesttype", info.getGDestType());
            values.put("gthemetype", info.getGThemeType());
            values.put("is_block", info.getIsBlock() ? 1 : 0);
            
            // Existence is checked in a separate query before writing, so a row inserted or
            // deleted by someone else between the two calls is not seen.
            if (isGroupExist(context,  info.getGID())) {
        	context.getContentResolver().update(
                        GroupColumns.getContentUri(), values,
                        "gid=?", new String[] { 
        		info.getGID() 
        		});
            } else {
                context.getContentResolver().insert(
                        GroupColumns.getContentUri(), values);
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Reads all columns for the gid and builds a GroupInfo from the first row only; returns null
     * when nothing matches, the cursor is null or the query throws.
     */
    public static GroupInfo getGroupInfo(Context context, String loginUid,String gid) {
        GroupInfo info = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    GroupColumns.getContentUri(), null,
                    "gid=?", new String[] { 
        		gid 
        		}, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToPosition(0);
                    info = GroupInfo.create(cursor);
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
     * Writes only the groupconfig column and never inserts: a gid with no row and groupconfig 3
     * returns false and leaves the table unchanged.
     */
    public static boolean insertGroupInfoConfig(Context context, String loginUid, String gid,
            int groupconfig) {
        boolean result = true;
        try {
            ContentValues values = new ContentValues();

            values.put("groupconfig",  groupconfig);

            if (isGroupExist(context,  gid)) {
        	context.getContentResolver().update(
                        GroupColumns.getContentUri(), values,
                        "gid=?", new String[] { 
        		gid 
        		});
            } else {
        	result = false;
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }
    
    public static boolean insertBasicGroupInfo(Context context, String loginUid,
            String gid,int gtype) {
        boolean result = true;
        try {
            ContentValues values = new ContentValues();
            // gid is put into the values even for updates, where it rewrites the key with the same
            // value; with gtype 1000 and no existing row, the insert creates a row holding only
            // gid.
            values.put("gid",  gid);
            // 1000 means the group type is left unchanged
            if(1000!=gtype)
                values.put("gtype",  gtype);

            if (isGroupExist(context,  gid)) {
        	context.getContentResolver().update(
                        GroupColumns.getContentUri(), values,
                        "gid=?", new String[] { 
        		gid 
        		});
            } else {
                context.getContentResolver().insert(
                        GroupColumns.getContentUri(), values);
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }
    
}
