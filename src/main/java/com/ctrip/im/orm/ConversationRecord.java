/*
 * Static helpers read and write conversation rows, keyed by an owner id and a partner id, through
 * the app's ContentResolver at the ConversationColumns content URI. Every id match uses COLLATE
 * NOCASE, so ids that differ only in letter case address the same conversation. Most methods
 * return a neutral value (false, null, 0 or -1) on null or empty input and when an exception is
 * swallowed, so callers cannot tell a missing row from a failure. The last two methods build raw
 * SQL over the message tables and send it through ContentResolver.call, getting a Bundle back
 * instead of a Cursor.
 */
package com.ctrip.im.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ctrip.im.model.ConversationBean;
import com.ctrip.im.service.CTConversationInfo;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.LogUtils;

public class ConversationRecord {
	
	/**
	 * Upsert: when a row for the owner and partner pair exists it delegates to
	 * updateConversationInfo, otherwise it inserts all columns. The method is synchronized on the
	 * class, so two calls to it in one process cannot both see the pair as missing and both
	 * insert; the other writers here hold no lock. Returns true for an insert only when the
	 * provider hands back a non-null row Uri, and false on null arguments or any exception.
	 */
	public synchronized static boolean insertConversationInfo(Context context,CTConversationInfo CTConversationInfo) {
		
		boolean flag = false;
		if(context == null || CTConversationInfo == null){
			return flag;
		}
		
		try {
			if(isConversationInfoExist(context, CTConversationInfo.getOwnerId(),CTConversationInfo.getPartnerId())){
				
				flag = updateConversationInfo(context, CTConversationInfo);
			}else{
				ContentValues contentValues = new ContentValues();
				contentValues.put("owner_id",CTConversationInfo.getOwnerId());
				contentValues.put("pertner_id",CTConversationInfo.getPartnerId());
				contentValues.put("type",CTConversationInfo.getType());
				contentValues.put("title",CTConversationInfo.getTitle());
				contentValues.put("avatar_url",CTConversationInfo.getAvatarUrl());
				contentValues.put("create_time",CTConversationInfo.getCreateTime());
				contentValues.put("last_activity_time",CTConversationInfo.getLastActivityTime());
				// The boolean is stored as 1 or 0; queryBlockState reads it back as true only for
				// 1.
				contentValues.put("is_block",CTConversationInfo.getIsBlock()?1:0);
				
				Uri uri = context.getContentResolver().insert(ConversationColumns.getContentUri(),contentValues);
				
				if(uri != null){
					flag = true;
				}
			}
		} catch (Exception e) {
		}
		
		return flag;
	}
	
	/**
	 * Projects only _id, since a non-empty cursor is the whole answer. Returns false for empty
	 * ids, a null context, a null cursor or any exception, so a failed query reads the same as a
	 * missing row.
	 */
	public static boolean isConversationInfoExist(Context context,String ownerId,String pertnerId){
		boolean flag = false;
		if(TextUtils.isEmpty(ownerId) || TextUtils.isEmpty(pertnerId) || context == null){
			return flag;
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(ConversationColumns.getContentUri(),
					new String[]{"_id"}, 
					"owner_id=? COLLATE NOCASE AND pertner_id=? COLLATE NOCASE", new String[]{ownerId,pertnerId}, null);
			if(cursor != null && cursor.getCount() > 0){
				flag = true;
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) 
				cursor.close();
		}
		return flag;
	}	

	/**
	 * Same as the two-argument overload with a null sort order, which leaves row order to the
	 * provider.
	 */
	public static List<CTConversationInfo> queryConversationInfos(Context context) {
		
		return queryConversationInfos(context, null);
	}
	
	/**
	 * Reads every conversation row regardless of owner. Returns null for a null context, a null
	 * cursor or an exception, and an empty list when the table has no rows. The catch sets the
	 * list back to null, so a partly filled list is never returned.
	 */
	public static List<CTConversationInfo> queryConversationInfos(Context context, String sortOrder) {
		
		List<CTConversationInfo> CTConversationInfos = null;
		if(context == null){
			return CTConversationInfos;
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(ConversationColumns.getContentUri(),
					null,
					null, 
					null, sortOrder);
			if(cursor != null){
				CTConversationInfos = new ArrayList<CTConversationInfo>();
				while (cursor.moveToNext()) {
					CTConversationInfo conversationInfo = CTConversationInfo.create(cursor);
					CTConversationInfos.add(conversationInfo);
				}
			}
		} catch (Exception e) {
			Log.d("path---", "queryConversationInfos not close");
			CTConversationInfos = null;
		} finally {
			if (cursor != null) 
				cursor.close();
		}
		return CTConversationInfos;
	}
	
	/**
	 * Delegates with a null sort order.
	 */
	public static List<CTConversationInfo> queryConversationInfosByOwnerId(Context context, String ownerId) {
		
		return queryConversationInfosByOwnerId(context, ownerId, null);
	}
	/**
	 * Counts matching rows by projecting only _id and reading the cursor size. Gives 0 for bad
	 * input, a null cursor and on exception alike.
	 */
	public static int queryConversationCountByOwnerId(Context context, String ownerId){
		int count = 0;
		if(context == null || TextUtils.isEmpty(ownerId) ){
			return count;
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(ConversationColumns.getContentUri(),
					new String[]{"_id"}, 
					"owner_id=? COLLATE NOCASE",
					new String[]{ownerId}, null);
			if(cursor != null){
				count = cursor.getCount();
			}
		} catch (Exception e) {
			Log.d("path---", "queryConversationCountByOwnerId not close");
		} finally {
			if (cursor != null) 
				cursor.close();
		}
		return count;
	}
	
	/**
	 * Like the unfiltered query but limited to one owner, matched case-insensitively. Unlike
	 * queryConversationInfos, the catch does not reset the list, so after an exception mid-read
	 * the rows gathered so far are returned.
	 */
	public static List<CTConversationInfo> queryConversationInfosByOwnerId(Context context, String ownerId, String sortOrder) {
		
		List<CTConversationInfo> CTConversationInfos = null;
		if(context == null || TextUtils.isEmpty(ownerId) ){
			return CTConversationInfos;
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(ConversationColumns.getContentUri(),
					null, 
					"owner_id=? COLLATE NOCASE",
					new String[]{ownerId}, sortOrder);
			if(cursor != null){
				CTConversationInfos = new ArrayList<CTConversationInfo>();
				while (cursor.moveToNext()) {
					CTConversationInfo conversationInfo = CTConversationInfo.create(cursor);
					CTConversationInfos.add(conversationInfo);
				}
			}
		} catch (Exception e) {
			Log.d("path---", "queryConversationInfosByOwnerId not close");
		} finally {
			if (cursor != null) 
				cursor.close();
		}
		return CTConversationInfos;
	}
	
	/**
	 * 按照owner, 最后活动时间, 查询条数 来查询
	 * */
	public static List<CTConversationInfo> queryConversationInfosByOwnerIdWithLimit(Context context, String ownerId, String sortOrder, String lastActivityTime, int limit, String type, boolean clearRight, int direction){
		// Paged read for one owner. It builds the selection and argument list step by step,
		// keeping each placeholder in step with its argument in the order they are appended.
		List<CTConversationInfo> CTConversationInfos = null;
		if(context == null || TextUtils.isEmpty(ownerId) ){
			return CTConversationInfos;
		}
		Cursor cursor = null;
		try {
			StringBuffer selection = new StringBuffer();
			StringBuffer orderBy = new StringBuffer();
			List<String> selectionArgs = new ArrayList<String>();
			if(!TextUtils.isEmpty(ownerId)){
				selection.append("owner_id").append("=?  COLLATE NOCASE");
				selectionArgs.add(ownerId);
			}
			if(!TextUtils.isEmpty(lastActivityTime)){
				
				// A direction of -1 selects rows newer than lastActivityTime; any other value
				// selects older ones, which with the default descending sort gives the next page
				// back in time.
				if(direction == -1) {
					selection.append(" AND ").append("last_activity_time").append(">? ");
				} else {
					selection.append(" AND ").append("last_activity_time").append("<? ");
				}
				selectionArgs.add(lastActivityTime);
			} 
			// The provider receives this string as the ORDER BY text, so a caller-supplied
			// sortOrder replaces the default newest-first order entirely.
			if(TextUtils.isEmpty(sortOrder)) {
				orderBy.append(" last_activity_time DESC ");
			} else {
				orderBy.append(sortOrder);
			}
			// The LIMIT clause rides on the sort-order string because the query call has no
			// separate limit parameter; a limit of 0 or less means no limit. Example: limit 20
			// with no sortOrder gives " last_activity_time DESC  LIMIT 20".
			if(limit > 0){
				orderBy.append(" LIMIT ").append(limit);
			} 
			
			if(!TextUtils.isEmpty(type)){
				selection.append(" AND ").append("type").append("=? ");
				selectionArgs.add(type);
			} 
			// Adds a bound empty-string argument, which drops rows whose last_activity_time equals
			// an empty string. Worked example: owner "a", time "100", direction -1, type "1",
			// clearRight true gives "owner_id=?  COLLATE NOCASE AND last_activity_time>?  AND
			// type=?  AND last_activity_time!=? " with arguments a, 100, 1 and the empty string,
			// in that order.
			if(clearRight){
				selection.append(" AND ").append("last_activity_time").append("!=? ");
				selectionArgs.add("");
			}
			
			// The argument list is copied into an array sized to match the placeholders appended
			// above.
			String[] selectionArgsGet = new String[selectionArgs.size()];
			selectionArgs.toArray(selectionArgsGet);
			cursor = context.getContentResolver().query(ConversationColumns.getContentUri(),
					null, 
					selection.toString(),
					selectionArgsGet, orderBy.toString());
			if(cursor != null){
				CTConversationInfos = new ArrayList<CTConversationInfo>();
				while (cursor.moveToNext()) {
					CTConversationInfo conversationInfo = CTConversationInfo.create(cursor);
					CTConversationInfos.add(conversationInfo);
				}
			}
		} catch (Exception e) {
			Log.d("path---", "queryConversationInfosByOwnerId not close");
		} finally {
			if (cursor != null) 
				cursor.close();
		}
		return CTConversationInfos;
	}

	
	/**
	 * Returns the first matching row as an object, or null when no row matches, the input is empty
	 * or the query fails. Only position 0 is read; any further matches are ignored.
	 */
	public static CTConversationInfo queryConversationInfo(Context context,String ownerId,String pertnerId) {
		
		CTConversationInfo CTConversationInfo = null;
		if(TextUtils.isEmpty(ownerId) || TextUtils.isEmpty(pertnerId) || context == null){
			return CTConversationInfo;
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(ConversationColumns.getContentUri(), 
					null,
					"owner_id=? COLLATE NOCASE AND pertner_id=? COLLATE NOCASE",
					new String[]{ownerId,pertnerId},null);
			
			if(cursor != null){
				if(cursor.getCount() > 0){
					cursor.moveToPosition(0);
					CTConversationInfo = CTConversationInfo.create(cursor);
				}
				cursor.close();
			}
		} catch (Exception e) {
			Log.d("path---", "queryConversationInfo not close");
		} finally {
			if (cursor != null) 
				cursor.close();
		}
		return CTConversationInfo;
	}
	
	/**
	 * Rewrites every column except owner_id and pertner_id, which serve only as the
	 * case-insensitive key. It returns true whenever update returns a value other than -1, which
	 * includes zero rows updated, so true does not prove a row existed.
	 */
	public static boolean updateConversationInfo(Context context,CTConversationInfo CTConversationInfo) {
		
		if(CTConversationInfo == null
				|| TextUtils.isEmpty(CTConversationInfo.getOwnerId()) 
				|| TextUtils.isEmpty(CTConversationInfo.getPartnerId())
				|| context == null){
			return false;
		}
		boolean flag = false;
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("type",CTConversationInfo.getType());
			contentValues.put("title",CTConversationInfo.getTitle());
			contentValues.put("avatar_url",CTConversationInfo.getAvatarUrl());
			contentValues.put("create_time",CTConversationInfo.getCreateTime());
			contentValues.put("last_activity_time",CTConversationInfo.getLastActivityTime());
			contentValues.put("is_block",CTConversationInfo.getIsBlock()?1:0);
			
			Uri uri = ConversationColumns.getContentUri();
			int rows = context.getContentResolver().update(uri,contentValues,
					"owner_id=? COLLATE NOCASE AND pertner_id=? COLLATE NOCASE",
					new String[] { CTConversationInfo.getOwnerId(), CTConversationInfo.getPartnerId() });
			if(rows != -1){
				flag = true;
			}
		} catch (Exception e) {
		}
		
		return flag;
	}
	
	/**
	 * Changes only last_activity_time. It checks for the row first, so a missing conversation
	 * gives false and is never created here. All three strings must be non-empty.
	 */
	public static boolean updateLastActivityTime(Context context,String LastActivityTime,String ownerId,String pertnerId) {
		
		if(TextUtils.isEmpty(ownerId) || TextUtils.isEmpty(pertnerId) || TextUtils.isEmpty(LastActivityTime)
				|| context == null){
			return false;
		}
		boolean flag = false;
		try {
			if(isConversationInfoExist(context, ownerId, pertnerId)){
				ContentValues contentValues = new ContentValues();
				contentValues.put("last_activity_time",LastActivityTime);
				
				Uri uri = ConversationColumns.getContentUri();
				int rows = context.getContentResolver().update(uri,contentValues,
						"owner_id=? COLLATE NOCASE AND pertner_id=? COLLATE NOCASE",
						new String[] { ownerId, pertnerId });
				if(rows != -1){
					flag = true;
				}
			}
		} catch (Exception e) {
		}
		
		return flag;
	}
	
	/**
	 * Sets only is_block, with no existence check, so the result is true even when no row matches,
	 * as long as the update does not throw.
	 */
	public static boolean updateBlockState(Context context,boolean isBlock,String ownerId,String pertnerId) {
		
		if(TextUtils.isEmpty(ownerId) 
				|| TextUtils.isEmpty(pertnerId) || context == null){
			return false;
		}
		boolean flag = false;
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("is_block",isBlock?1:0);
			
			Uri uri = ConversationColumns.getContentUri();
			int rows = context.getContentResolver().update(uri,contentValues,
					"owner_id=? COLLATE NOCASE AND pertner_id=? COLLATE NOCASE",
					new String[] { ownerId, pertnerId });
			if(rows != -1){
				flag = true;
			}
		} catch (Exception e) {
		}
		
		return flag;
	}
	
	/**
	 * Unlike the update methods, this reports success only when at least one row was actually
	 * removed.
	 */
	public static boolean delConversationInfo(Context context,String ownerId,String pertnerId) {
		
		if(TextUtils.isEmpty(ownerId) 
				|| TextUtils.isEmpty(pertnerId) || context == null){
			return false;
		}
		boolean flag = false;
		try {
			Uri uri = ConversationColumns.getContentUri();
			int rows = context.getContentResolver().delete(uri,
					"owner_id=? COLLATE NOCASE AND pertner_id=? COLLATE NOCASE",
					new String[] {ownerId, pertnerId });
			if(rows >= 1){
				flag = true;
			}
		} catch (Exception e) {
		}
		
		return flag;
	}
	
	/**
	 * Reads is_block from the first matching row. It is true only when the stored value is exactly
	 * 1; a missing row, a missing column or a failed query all give false.
	 */
	public static boolean queryBlockState(Context context,String ownerId,String pertnerId){
		boolean isBlock = false;
		if(TextUtils.isEmpty(ownerId) 
				|| TextUtils.isEmpty(pertnerId) || context == null){
			return isBlock;
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(ConversationColumns.getContentUri(), 
					new String[] {"is_block"},
					"owner_id=? COLLATE NOCASE AND pertner_id=? COLLATE NOCASE",
					new String[] {ownerId, pertnerId }, null);

			int index = 0;
			if(cursor != null){
				if(cursor.getCount() > 0){
					index = cursor.getColumnIndex("is_block");
					if (index != -1) {
						cursor.moveToFirst();
						isBlock = cursor.getInt(index) == 1;
					}
				}
			}
		} catch (Exception e) {
			Log.d("path---", "queryBlockState not close");
		} finally {
			if (cursor != null) 
				cursor.close();
		}
		return isBlock;
	}	
	
	
	/**
	 * Returns the row's _id, or -1 when the input is empty, no row matches, the column is absent
	 * or the query throws.
	 */
	public static long queryConversationId(Context context,String ownerId,String pertnerId){
		long id = -1;
		if(TextUtils.isEmpty(ownerId) || TextUtils.isEmpty(pertnerId) || context == null){
			return id;
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(ConversationColumns.getContentUri(), 
					new String[] {"_id"},
					"owner_id=? COLLATE NOCASE AND pertner_id=? COLLATE NOCASE",
					new String[] {ownerId, pertnerId }, null);

			int index = 0;
			if(cursor != null){
				if(cursor.getCount() > 0){
					cursor.moveToPosition(0);
					index = cursor.getColumnIndex("_id");
					if (index != -1) {
						cursor.moveToFirst();
						id = cursor.getLong(index);
					}
				}
			}
		} catch (Exception e) {
			Log.d("path---", "queryConversationId not close");
		} finally {
			if (cursor != null) 
				cursor.close();
		}
		return id;
	}
	
	/**
	 * 获取用户的最后一条聊天信息 
	 * */
	public static List<ConversationBean> queryUserLastMessage(Context context, String ownerId, String pertnerId){
		// A null list comes back only for a null context or an empty partner id; after that an
		// empty list is created first, so a null result bundle or any exception still yields an
		// empty list. ownerId is not checked for emptiness here.
		List<ConversationBean> beans = null;
		if(context == null || TextUtils.isEmpty(pertnerId) ){
			return beans;
		}
		try {
			beans = new ArrayList<ConversationBean>();
			// ids are embedded in raw SQL, so single quotes are doubled
			String escapedOwnerId = ownerId == null ? null : ownerId.replace("'", "''");
			String escapedPertnerId = pertnerId.replace("'", "''");
			// The inner query collects the messages between the two ids in either direction,
			// counting rows with _read=0 as _unreadCount and taking MAX(_id). With SQLite, the
			// bare columns next to that single MAX take their values from the row holding the
			// largest _id, so they describe the latest message. The LEFT JOIN adds subject, links
			// and extend from CHAT_THREAD by thread id, with nulls when no thread row matches.
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("SELECT U.*, T.").append("subject")
						.append(", T.").append("native_link").append(", T.")
						.append("hybrid_link").append(", T.").append("h5_link")
						.append(", T.").append("extend")
						.append(" FROM ")
						.append("(SELECT SUM(CASE WHEN ").append("_read").append("=0 THEN 1 ELSE 0 END) AS ").append("_unreadCount").append(", ")
						.append("MAX (").append("_id").append(") AS ").append("_id").append(", ")
						.append("_timestamp").append(" AS ").append("_timestamp").append(", ")
						.append("_body").append(" AS ").append("_body").append(", ")
						.append("_from").append(" AS ").append("_from").append(", ")
						.append("_to").append(" AS ").append("_to").append(", ")
						.append("_read").append(" AS ").append("_read").append(", ")
						.append("_type").append(" AS ").append("_type").append(", ")
						.append("_btype").append(" AS ").append("_btype").append(", ")
						.append("_bizType").append(" AS ").append("_bizType").append(", ")
						.append("_thread_id").append(" AS ").append("_thread_id")
						.append(" FROM ").append("USER_MESSAGE_TABLE")
						.append(" WHERE (").append("_from").append("='").append(escapedPertnerId).append("' COLLATE NOCASE AND ").append("_to").append("='").append(escapedOwnerId).append("' COLLATE NOCASE)")
						.append(" OR (").append("_to").append(" ='").append(escapedPertnerId).append("' COLLATE NOCASE AND ").append("_from").append("='").append(escapedOwnerId).append("' COLLATE NOCASE)")
						.append(") AS U LEFT JOIN ").append("CHAT_THREAD").append(" AS T ON ")
						.append("U.").append("_thread_id").append("=T.").append("thread_id");
			
			// The SQL travels as the call argument under the method name queryLastChatMessageList,
			// and the provider returns the rows in the Bundle under that same key.
			Bundle result = context.getContentResolver().call(ConversationColumns.getContentUri(), "queryLastChatMessageList", stringBuffer.toString(), null);
			if(result != null){
				// The bundle needs this class loader to rebuild ConversationBean objects when it
				// unparcels them; without it, reading the list can fail with a class-not-found
				// error.
				result.setClassLoader(ConversationBean.class.getClassLoader());
				List<ConversationBean> messageBeans = (List<ConversationBean>) result.get("queryLastChatMessageList");
				beans.addAll(messageBeans);
			} else {
				LogUtils.d("queryUserLastMessage; result is null");
			}
			
		} catch (Exception e) {
			LogUtils.d("queryUserLastMessage exception; message = " + e.getMessage());
		} catch (Throwable e) {
			LogUtils.d("queryUserLastMessage exception; message = " + e.getMessage());
		}

		return beans;
	}
	
	
	/**
	 * 获取群组的最后一条聊天信息 
	 * */
	public static List<ConversationBean> queryGroupLastMessage(Context context, String groupId){
		// Group form of queryUserLastMessage: the same provider call and return rules, with
		// messages selected by group id instead of by sender and recipient.
		List<ConversationBean> beans = null;
		if(context == null || TextUtils.isEmpty(groupId)){
			return beans;
		}
		try {
			beans = new ArrayList<ConversationBean>();
			// the id is embedded in raw SQL, so single quotes are doubled
			String escapedGroupId = groupId.replace("'", "''");
			StringBuffer stringBuffer = new StringBuffer();
			// The same aggregate subquery as the user version, aliased G and run over
			// GROUP_MESSAGE_TABLE filtered by _gid, so _unreadCount counts unread group messages
			// and the other columns come from the latest one.
			stringBuffer.append("SELECT G.*, T.").append("subject")
						.append(", T.").append("native_link").append(", T.")
						.append("hybrid_link").append(", T.").append("h5_link")
						.append(", T.").append("extend")
						.append(" FROM ")
						.append("(SELECT SUM(CASE WHEN ").append("_read").append("=0 THEN 1 ELSE 0 END) AS ").append("_unreadCount").append(", ")
						.append("MAX (").append("_id").append(") AS ").append("_id").append(", ")
						.append("_timestamp").append(" AS ").append("_timestamp").append(", ")
						.append("_body").append(" AS ").append("_body").append(", ")
						.append("_from").append(" AS ").append("_from").append(", ")
						.append("_to").append(" AS ").append("_to").append(", ")
						.append("_read").append(" AS ").append("_read").append(", ")
						.append("_type").append(" AS ").append("_type").append(", ")
						.append("_btype").append(" AS ").append("_btype").append(", ")
						.append("_bizType").append(" AS ").append("_bizType").append(", ")
						.append("_thread_id").append(" AS ").append("_thread_id")
						.append(" FROM ").append("GROUP_MESSAGE_TABLE")
						.append(" WHERE ").append("_gid").append("='").append(escapedGroupId).append("' COLLATE NOCASE")
						.append(") AS G LEFT JOIN ").append("CHAT_THREAD").append(" AS T ON ")
						.append("G.").append("_thread_id").append("=T.").append("thread_id");
			
			// When this call succeeds it returns the same Bundle shape as the user query, and the
			// list is read under the same key.
			Bundle result = context.getContentResolver().call(ConversationColumns.getContentUri(), "queryLastChatMessageList", stringBuffer.toString(), null);
			
			if(result != null){
				result.setClassLoader(Thread.currentThread().getContextClassLoader());
				// This call replaces the loader set on the previous line, so ConversationBean's
				// loader is the one used when the list is unparceled.
				result.setClassLoader(ConversationBean.class.getClassLoader());
				List<ConversationBean> messageBeans = (List<ConversationBean>) result.get("queryLastChatMessageList");
				beans.addAll(messageBeans);
			} else {
				LogUtils.d("queryGroupLastMessage; result is null");
			}
			
		} catch (Exception e) {
			LogUtils.d("queryGroupLastMessage exception; message = " + e.getMessage());
		} catch (Throwable e) {
			LogUtils.d("queryGroupLastMessage exception; message = " + e.getMessage());
		}

		return beans;
	}
	
}
