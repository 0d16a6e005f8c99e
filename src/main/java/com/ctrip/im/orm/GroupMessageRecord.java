package com.ctrip.im.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ctrip.im.message.ImageMessage;
import com.ctrip.im.message.MessageStatus;
import com.ctrip.im.message.MessageType;
import com.ctrip.im.model.ChatMessageBean;
import com.ctrip.im.model.FlightHotelMessageBean;
import com.ctrip.im.service.ChatMessage;
import com.ctrip.im.utils.AccountUtil;
import com.ctrip.im.utils.CommonUtil;
import com.ctrip.im.utils.LocalCache;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.LogUtils;

/**
 * Static helpers for group chat rows. Most methods build SQL here and pass it to the provider at
 * GroupMessageColumns.getContentUri() through ContentResolver.call. The call's method name is also
 * the key the result is read back from in the returned Bundle.
 */
public class GroupMessageRecord {
	private static final String TAG = GroupMessageRecord.class.getName();
	
	/**
	 * String.valueOf turns null into the text "null", so a null argument matches rows holding that
	 * text, never SQL NULL. Quotes are doubled and the value is wrapped, so O'Neil becomes
	 * 'O''Neil'.
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	public synchronized static long insertRecord(Context context, ChatMessage chatMessage) {
    	return insertRecord(context, chatMessage, chatMessage.getBody());
    }
	
	/**
	 * Both overloads are synchronized on the class, so the existence checks and the insert run as
	 * one step for callers in this process. Returns 0 when the row already exists, the stored
	 * timestamp on success, and -1 when anything throws.
	 */
	public synchronized static long insertRecord(Context context, ChatMessage chatMessage, String body){
		long r = 0;
		try {
			// A message id of "-1" means no server id yet, so duplicates can only be found by
			// local id.
			if(!"-1".equals(chatMessage.getMessageId()) && isMessageExist(context, chatMessage.getMessageId())){
				return r;
			}
			
			if("-1".equals(chatMessage.getMessageId()) && !"-1".equals(chatMessage.getLocalId()) && isMessageExistLocal(context, chatMessage.getLocalId())){
				return r;
			}
			
			// The stored timestamp is the group's current maximum, unless CommonUtil.isAfter
			// reports the message time as not after that maximum. In that case the message's own
			// time plus 100 is used, so 4000 is stored as 4100.
			long timestamp = queryMaxTimestamp(context, AccountUtil.parseGroupId(chatMessage.getFrom()));
			if(!CommonUtil.isAfter(chatMessage.getTimeStamp(), timestamp)){
				timestamp =  chatMessage.getTimeStamp() + 100;
			}
			
			ContentValues value = new ContentValues();

			value.put("_localid", chatMessage.getLocalId());
			value.put("_mid", chatMessage.getMessageId());
			value.put("_type", chatMessage.getType());
			value.put("_btype", chatMessage.getContentType().getValue());
			value.put("_body", body);
			value.put("_gid", AccountUtil.parseGroupId(chatMessage.getFrom()));
			value.put("_bizType", chatMessage.getBizType());
			value.put("_from", AccountUtil.parseGroupChatSender(chatMessage.getFrom()));
			value.put("_to", AccountUtil.parseBareName(chatMessage.getTo()));
			value.put("_name", chatMessage.getNick());
			// Status is stored as the enum ordinal, so reordering MessageStatus changes the
			// meaning of rows already saved.
			value.put("_status", chatMessage.getStatus().ordinal());
			value.put("_read", chatMessage.getRead());
			value.put("_visible", chatMessage.getVisibility());
			value.put("_timestamp", timestamp);
			value.put("_thread_id", chatMessage.getThreadId());
			value.put("_play", chatMessage.getPlay());
			// An IMAGE content type is taken to mean the object is an ImageMessage. Any other
			// object makes this cast throw, which ends in the -1 return.
			if(chatMessage.getContentType() == MessageType.IMAGE){
				ImageMessage imageMessage = (ImageMessage)chatMessage;
				value.put("_url", imageMessage.getURL());
				value.put("_thumburl", imageMessage.getThumbURL());
				value.put("_width", imageMessage.getWidth());
				value.put("_height", imageMessage.getHeight());
			}
			
			context.getContentResolver().insert(GroupMessageColumns.getContentUri(), value);
			// The adjusted timestamp is returned, not the message's own, so callers see the value
			// that was saved.
			return timestamp;
		} catch (Exception e) {
			e.printStackTrace();
			
			LogUtils.d(TAG, "insertRecord exception");
		}

		return -1;
    }
	
	
	/**
	 * Looks up the row _id by server id, or by local id when the server id is "-1". Matching
	 * ignores case. Returns 0 when the provider gives no bundle.
	 */
	public static int queryMessageAutoId(Context context, String messageId, String localId){
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ").append("_id").append(" FROM ").append("GROUP_MESSAGE_TABLE");
 		sql.append(" WHERE ");
 		if("-1".equalsIgnoreCase(messageId)){
 			sql.append("_localid").append(" = ").append(sqlLiteral(localId)).append(" COLLATE NOCASE ");
 		}else{
 			sql.append("_mid").append(" = ").append(sqlLiteral(messageId)).append(" COLLATE NOCASE ");
 		}
 		 		
 		Bundle result = context.getContentResolver().call(GroupMessageColumns.getContentUri(), "queryMessageAutoId", sql.toString(), null);
    	if(result != null){
    		try {
        		return result.getInt("queryMessageAutoId");
        	} catch (Exception e) {
        		return 0;
        	}
    	}
    	return 0;
	}
	
	/**
	 * Returns 0 when the provider gives no bundle, which lets a group with no rows compare as
	 * empty.
	 */
	public static long queryMaxTimestamp(Context context, String gid){
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT max(").append("_timestamp").append(") ");
 		sql.append("FROM ").append("GROUP_MESSAGE_TABLE");
 		sql.append(" WHERE ").append("_gid").append(" = ").append(sqlLiteral(gid)).append(" COLLATE NOCASE ");
 		
 		Bundle result = context.getContentResolver().call(GroupMessageColumns.getContentUri(), "queryMaxTimestamp", sql.toString(), null);
    	if(result != null){
    		try {
        		return result.getLong("queryMaxTimestamp");
        	} catch (Exception e) {
        		return 0;
        	}
    	}
    	
    	return 0;
	}
	
	/**
	 * Deletes by local id only. A local id of "-1" never deletes, because isLocalMessageExist
	 * reports it absent.
	 */
	public static void deleteRecord(Context context, ChatMessage chatMessage){
		if(isLocalMessageExist(context, chatMessage.getLocalId())){
			LogUtils.d(TAG, "deleteRecord isMessageExsit");
			
			context.getContentResolver().delete(GroupMessageColumns.getContentUri(), "_localid=?", new String[]{chatMessage.getLocalId()});
		}
	}

	
	/**
	 * Unlike isLocalMessageExist, this does not treat "-1" specially, so the caller checks that
	 * first. A failed query reports the row as absent.
	 */
	public synchronized static boolean isMessageExistLocal(Context context, String messageId){
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(GroupMessageColumns.getContentUri(), new String[]{"_localid"}, "_localid=?", new String[]{messageId}, null);
			if(cursor != null && cursor.getCount() > 0){
				return true;
			}
			return false;
		} catch (Exception e) {
			Log.d("path--g-", "isMessageExist not close");
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return false;
	}
	
	/**
	 * A failed query reports the row as absent, so insertRecord goes on to insert.
	 */
	public synchronized static boolean isMessageExist(Context context, String messageId){
		Cursor cursor = null;
		try {
			if("-1".equals(messageId)){
				return false;
			}
			cursor = context.getContentResolver().query(GroupMessageColumns.getContentUri(), new String[]{"_mid"}, "_mid=?", new String[]{messageId}, null);
			if(cursor != null && cursor.getCount() > 0){
				return true;
			}
			return false;
		} catch (Exception e) {
			Log.d("path--g-", "isMessageExist not close");
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return false;
	}
	
	public synchronized static boolean isLocalMessageExist(Context context, String messageId){
		Cursor cursor = null;
		try {
			if("-1".equals(messageId)){
				return false;
			}
			cursor = context.getContentResolver().query(GroupMessageColumns.getContentUri(), new String[]{"_localid"}, "_localid=?", new String[]{messageId}, null);
			if(cursor != null && cursor.getCount() > 0){
				return true;
			}
			return false;
		} catch (Exception e) {
			Log.d("path--g-", "isLocalMessageExist not close");
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return false;
	}
	
	/**
	 * One row per group, with group ids compared without case. In SQLite, the bare P columns come
	 * from the row holding MAX(_timestamp), so each group shows its latest message. The name falls
	 * back to the group id when GROUP_TABLE has no match. Unread counts rows where _read is 0.
	 */
	public static List<ChatMessageBean> queryLastGroupMessageList(Context context, String userBareName) {
		List<ChatMessageBean> list = new ArrayList<ChatMessageBean>();
    	StringBuffer sql = new StringBuffer();
    	sql.append("SELECT P.").append("_id").append(" AS ").append("_id").append(", ");
    	sql.append(" P.").append("_localid").append(" AS ").append("_localid").append(", ");
    	sql.append(" P.").append("_gid").append(" AS ").append("_gid").append(", ");
    	sql.append(" P.").append("_mid").append(" AS ").append("_mid").append(", ");
    	sql.append(" P.").append("_from").append(" AS ").append("_from").append(", ");
    	sql.append(" P.").append("_to").append(" AS ").append("_to").append(", ");
    	sql.append(" P.").append("_body").append(" AS ").append("_body").append(", ");
    	sql.append(" P.").append("_type").append(" AS ").append("_type").append(", ");
    	sql.append(" P.").append("_btype").append(" AS ").append("_btype").append(", ");
    	sql.append(" P.").append("_status").append(" AS ").append("_status").append(", ");
    	sql.append(" P.").append("_bizType").append(" AS ").append("_bizType").append(", ");
    	sql.append(" P.").append("_read").append(" AS ").append("_read").append(", ");
    	sql.append(" P.").append("_visible").append(" AS ").append("_visible").append(", ");
    	
    	sql.append(" P.").append("_url").append(" AS ").append("_url").append(", ");
    	sql.append(" P.").append("_thumburl").append(" AS ").append("_thumburl").append(", ");
    	sql.append(" P.").append("_width").append(" AS ").append("_width").append(", ");
    	sql.append(" P.").append("_height").append(" AS ").append("_height").append(", ");
    	sql.append(" P.").append("_thread_id").append(" AS ").append("_thread_id").append(", ");
    	sql.append(" P.").append("_extend").append(" AS ").append("_extend").append(", ");
    	sql.append("GROUP_TABLE").append(".").append("gavatar").append(" AS ").append("gavatar").append(", ");
    	sql.append(" MAX(P.").append("_timestamp").append(") AS ").append("_timestamp").append(", ");
    	sql.append(" IFNULL(").append("GROUP_TABLE").append(".").append("gname").append(", P.").append("_gid").append(") AS ").append("_name").append(", ");
    	sql.append(" SUM( CASE WHEN P.").append("_read").append(" = 0 THEN 1 ELSE 0 END) AS ").append("_unreadCount");
    	sql.append(" FROM (");
    	
		sql.append("SELECT ").append("GROUP_MESSAGE_TABLE").append(".*").append(" FROM ").append("GROUP_MESSAGE_TABLE");
		sql.append(" WHERE ");
		sql.append("_from").append("=").append(sqlLiteral(userBareName)).append(" COLLATE NOCASE OR ");
		sql.append("_to").append("=").append(sqlLiteral(userBareName)).append(" COLLATE NOCASE ");
		sql.append(") P LEFT JOIN ").append("GROUP_TABLE");
		sql.append(" ON ").append("P.").append("_gid").append("=").append("GROUP_TABLE").append(".").append("gid");
		sql.append(" GROUP BY P.").append("_gid").append(" COLLATE NOCASE ");
		
		Bundle result = context.getContentResolver().call(GroupMessageColumns.getContentUri(), "queryLastGroupChatMessageList", sql.toString(), null);
    	if(result != null){
    		// When the provider returns a bundle it must hold a list under this key. A missing
    		// list makes addAll throw.
    		list.addAll((List<ChatMessageBean>)result.get("queryLastGroupChatMessageList"));
    	}
		return list;
	}
	
	public static List<ChatMessageBean> getGroupMessageList(Context context, String gid) {
		// The newest 20 rows of the group, across all threads.
		return getGroupMessageList(context, gid, 20, 0, "");
	}
	
	/**
	 * Returns rows newest first by _id. A hisindex of 0 starts from the newest row; otherwise only
	 * rows with _id below it are returned. A limit of 0 means no limit, and an empty threadid
	 * means every thread. Returns null, not an empty list, when no bundle comes back.
	 */
	public static List<ChatMessageBean> getGroupMessageList(Context context, String gid, int limit, int hisindex, String threadid) {
    	StringBuffer sql = new StringBuffer();
 		sql.append("SELECT * FROM ");
 		sql.append("GROUP_MESSAGE_TABLE").append(" WHERE ");
 		sql.append("_gid").append(" = ").append(sqlLiteral(gid));

 		if(hisindex != 0){
 			sql.append(" AND ").append("_id");
 			sql.append(" < ").append(hisindex).append("");
 		}
 		if(!TextUtils.isEmpty(threadid))
 			sql.append(" AND ").append("_thread_id").append(" = ").append(sqlLiteral(threadid));
 		sql.append(" ORDER BY ").append("_id").append(" DESC");
 		if(limit != 0){
 			sql.append(" LIMIT ").append(limit);
 		}
 		
 		Bundle result = context.getContentResolver().call(GroupMessageColumns.getContentUri(), "queryGroupChatMessageListByPage", sql.toString(), null);
    	if(result != null){
    		return (List<ChatMessageBean>)result.get("queryGroupChatMessageListByPage");
    	}else{
    		return null;
    	}
	}

	
	/**
	 * A dir of -1 pages to older rows and any other value to newer ones. Ordering stays descending
	 * either way. So with hisindex 10, limit 5 and rows 11 to 30, the newer direction returns 30
	 * down to 26.
	 */
	public static List<ChatMessageBean> getGroupMessageListByBType(Context context, String gid, int limit, int hisindex, int btype, String threadid, int dir) {
    	StringBuffer sql = new StringBuffer();
 		sql.append("SELECT * FROM ");
 		sql.append("GROUP_MESSAGE_TABLE").append(" WHERE ");
 		sql.append("_gid").append(" = ").append(sqlLiteral(gid));

 		if(hisindex != 0){
 			if(dir == -1){
	 			sql.append(" AND ").append("_id");
	 			sql.append(" < ").append(hisindex).append("");
 			}else{
 				sql.append(" AND ").append("_id");
	 			sql.append(" > ").append(hisindex).append("");
 			}
 		}
 		sql.append(" AND ").append("_btype");
 		sql.append(" = ").append(btype).append("");
 		
 		if(!TextUtils.isEmpty(threadid))
 			sql.append(" AND ").append("_thread_id").append(" = ").append(sqlLiteral(threadid));
 		sql.append(" ORDER BY ").append("_id").append(" DESC");
 		if(limit != 0){
 			sql.append(" LIMIT ").append(limit);
 		}
 		
 		Bundle result = context.getContentResolver().call(GroupMessageColumns.getContentUri(), "queryGroupChatMessageListBtype", sql.toString(), null);
    	if(result != null){
    		return (List<ChatMessageBean>)result.get("queryGroupChatMessageListBtype");
    	}
    	return null;
	}
	
	/**
	 * pagesize is placed after LIMIT unchecked, and a value of 0 returns no rows.
	 */
	public static List<ChatMessageBean> getGroupMessageNumberList(Context context, String gid, int pagesize) {
    	StringBuffer sql = new StringBuffer();
 		sql.append("SELECT * FROM ");
 		sql.append("GROUP_MESSAGE_TABLE").append(" WHERE ");
 		sql.append("_gid").append(" = ").append(sqlLiteral(gid));
 		sql.append(" ORDER BY ").append("_id").append(" DESC");
 		sql.append(" LIMIT ").append(pagesize);
 		
 		Bundle result = context.getContentResolver().call(GroupMessageColumns.getContentUri(), "queryGroupChatMessageListByPage", sql.toString(), null);
    	if(result != null){
    		return (List<ChatMessageBean>)result.get("queryGroupChatMessageListByPage");
    	}else{
    		return null;
    	}
	}

	/**
	 * Reuses the paging provider method, so results come back under the same key.
	 */
	public static List<ChatMessageBean> getGroupMessageForMid(Context context, String gid, String mid) {
    	StringBuffer sql = new StringBuffer();
 		sql.append("SELECT * FROM ");
 		sql.append("GROUP_MESSAGE_TABLE").append(" WHERE ");
 		sql.append("_gid").append(" = ").append(sqlLiteral(gid));
 		sql.append(" AND ").append("_mid").append(" = ").append(sqlLiteral(mid));

 		Bundle result = context.getContentResolver().call(GroupMessageColumns.getContentUri(), "queryGroupChatMessageListByPage", sql.toString(), null);
    	if(result != null){
    		return (List<ChatMessageBean>)result.get("queryGroupChatMessageListByPage");
    	}else{
    		return null;
    	}
	}

	public static void deleteGroupRecord(Context context, String userId, String groupId){ 
		// The maximum id is read before the delete, so the value passed to LocalCache still covers
		// the rows being removed.
		String maxId = getMaxMessageId(context, userId);
		context.getContentResolver().delete(GroupMessageColumns.getContentUri(), "_gid=?", new String[]{groupId});
		LocalCache.setMaxDeleted(context, userId, maxId, true);
 	}
	
	public static void deleteGroupMessageRecord(Context context, String userId, String groupId){ 
		// Both maxima are read before the delete. Any exception is swallowed, and a failed delete
		// leaves LocalCache unchanged.
		try {
			String tomaxId = getMaxToMessageId(context, userId);
			String frommaxId = getMaxFromMessageId(context, userId);
			context.getContentResolver().delete(GroupMessageColumns.getContentUri(), "_gid=?", new String[]{groupId});
			LocalCache.setMaxToDeleted(context, userId, tomaxId, false);
			LocalCache.setMaxFromDeleted(context, userId, frommaxId, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
 	}
	
	/**
	 * Existence is signalled only by the provider returning a bundle at all. The row count is
	 * never read here.
	 */
	public static boolean isMessageExist(Context context, String userName, String mid){
		StringBuffer sql = new StringBuffer();
 		sql.append("SELECT * FROM ");
 		sql.append("GROUP_MESSAGE_TABLE").append(" WHERE ");
 		sql.append("_from").append(" = ").append(sqlLiteral(userName));
 		sql.append(" AND ").append("_mid").append(" = ").append(sqlLiteral(mid));
 		Bundle result = context.getContentResolver().call(GroupMessageColumns.getContentUri(), "queryGroupChatMessageListExist", sql.toString(), null);
	    return result != null;
	}
	
	/**
	 * Writes nothing when both the id is empty and the status is null. Otherwise only the
	 * non-empty fields are updated.
	 */
	public static void updateMessageIdAndStatus(Context context, String localId, String messageId, MessageStatus messageStatus) {
		ContentValues value = new ContentValues();
		if(!TextUtils.isEmpty(messageId) || messageStatus != null){
			if(!TextUtils.isEmpty(messageId)){
				value.put("_mid", messageId);
			}
			if(messageStatus != null){
				value.put("_status", messageStatus.ordinal());
			}
			try {
				context.getContentResolver().update(GroupMessageColumns.getContentUri(), value, "_localid=?", new String[]{localId});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A null status throws when its ordinal is read. The exception is caught and printed, and
	 * nothing is written.
	 */
	public static void updateMessageStatus(Context context, String localId, MessageStatus messageStatus) {
		try {
			 ContentValues value = new ContentValues();
			 value.put("_status", messageStatus.ordinal());
			context.getContentResolver().update(GroupMessageColumns.getContentUri(), value, "_localid=?", new String[]{localId});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean markGroupMessageAsRead(Context context, String maxId, String userId, String messageId){
		return markGroupMessageReadFlag(context, maxId, userId, messageId, ChatMessage.READ);
	}
	
	/**
	 * The userId argument is matched against _gid.
	 */
	public static boolean markGroupMessageReadFlag(Context context, String maxId, String userId, String messageId, int flag){
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ").append("GROUP_MESSAGE_TABLE").append(" SET ");
		sql.append("_read").append(" = '").append(flag).append("'").append(" WHERE ");
		sql.append(" (").append("_gid").append(" = ").append(sqlLiteral(userId)).append(" COLLATE NOCASE ").append(")");
		if(!TextUtils.isEmpty(messageId)){
			// Ids made only of digits are compared as numbers, so 100 matches _mid values up to
			// 100 numerically. Other ids are compared as quoted text. An empty id skips the bound
			// and updates the whole group.
			sql.append(" AND ").append("_mid").append(" <= ").append(TextUtils.isDigitsOnly(messageId) ? messageId : sqlLiteral(messageId));
		}

		Bundle result = context.getContentResolver().call(GroupMessageColumns.getContentUri(), "setGroupChatMessageReadFlag", sql.toString(), null);
		return result != null;
	}
	
	 /**
	  * Shares the read-flag provider method, since that method runs whatever UPDATE it is given.
	  */
	 public static boolean markGroupMessagePlayFlag(Context context, String messageId, int flag){
		 StringBuffer sql = new StringBuffer();
		 sql.append("UPDATE ").append("GROUP_MESSAGE_TABLE").append(" SET ");
		 sql.append("_play").append(" = '").append(flag).append("'").append(" WHERE ");
		 sql.append(" (").append("_mid").append(" = ").append(sqlLiteral(messageId)).append(" COLLATE NOCASE ").append(")");

		 Bundle result = context.getContentResolver().call(GroupMessageColumns.getContentUri(), "setGroupChatMessageReadFlag", sql.toString(), null);
		 return result != null;
	 }
	
	/**
	 * In SQLite, a type name containing INT gives integer affinity. The maximum is therefore
	 * numeric: "10" beats "9", where a text comparison would pick "9". The userId argument is
	 * matched against _gid.
	 */
	public static String getMaxMessageId(Context context, String gid, String userId){
		StringBuffer sql = new StringBuffer();
		 sql.append("SELECT max(");
		 sql.append("cast(").append("_mid");
		 sql.append(" as ").append("long ").append("int").append(") ");
        sql.append(") ");
 		sql.append("FROM ").append("GROUP_MESSAGE_TABLE");
 		sql.append(" WHERE ").append("_gid").append(" = ").append(sqlLiteral(userId)).append(" COLLATE NOCASE ");
 		
 		Bundle result = context.getContentResolver().call(GroupMessageColumns.getContentUri(), "queryGroupMessageMaxid", sql.toString(), null);
	    if (result != null) {
	    	return (String)result.get("queryGroupMessageMaxid");
	    }else{
	        return null;
	    }
	}
	
	/**
	 * Covers rows where the user is either sender or recipient.
	 */
	public static String getMaxMessageId(Context context, String userId){
		StringBuffer sql = new StringBuffer();
		 sql.append("SELECT max(");
		 sql.append("cast(").append("_mid");
		 sql.append(" as ").append("long ").append("int").append(") ");
        sql.append(") ");
 		sql.append("FROM ").append("GROUP_MESSAGE_TABLE");
 		sql.append(" WHERE ").append("_from").append(" = ").append(sqlLiteral(userId)).append(" COLLATE NOCASE ");
 		sql.append(" OR ").append("_to").append(" = ").append(sqlLiteral(userId)).append(" COLLATE NOCASE ");
 		
 		Bundle result = context.getContentResolver().call(GroupMessageColumns.getContentUri(), "queryGroupMessageMaxid", sql.toString(), null);
	    if (result != null) {
	    	return (String)result.get("queryGroupMessageMaxid");
	    }else{
	        return null;
	    }
	}
	
	/**
	 * Covers rows not sent by the user, that is, received ones.
	 */
	public static String getMaxToMessageId(Context context, String userId){
		StringBuffer sql = new StringBuffer();
		 sql.append("SELECT max(");
		 sql.append("cast(").append("_mid");
		 sql.append(" as ").append("long ").append("int").append(") ");
        sql.append(") ");
 		sql.append("FROM ").append("GROUP_MESSAGE_TABLE");
 		sql.append(" WHERE ").append("_from").append(" != ").append(sqlLiteral(userId)).append(" COLLATE NOCASE ");
 		
 		Bundle result = context.getContentResolver().call(GroupMessageColumns.getContentUri(), "queryGroupMessageMaxid", sql.toString(), null);
	    if (result != null) {
	    	return (String)result.get("queryGroupMessageMaxid");
	    }else{
	        return null;
	    }
	}
	
	/**
	 * Covers rows sent by the user.
	 */
	public static String getMaxFromMessageId(Context context, String userId){
		StringBuffer sql = new StringBuffer();
		 sql.append("SELECT max(");
		 sql.append("cast(").append("_mid");
		 sql.append(" as ").append("long ").append("int").append(") ");
        sql.append(") ");
 		sql.append("FROM ").append("GROUP_MESSAGE_TABLE");
 		sql.append(" WHERE ").append("_from").append(" = ").append(sqlLiteral(userId)).append(" COLLATE NOCASE ");	
 		
 		Bundle result = context.getContentResolver().call(GroupMessageColumns.getContentUri(), "queryGroupMessageMaxid", sql.toString(), null);
	    if (result != null) {
	    	return (String)result.get("queryGroupMessageMaxid");
	    }else{
	        return null;
	    }
	}

	/**
	 * Counts unread rows addressed to the user, across all groups.
	 */
	public static int getGroupTotalUnreadMessageCount(Context context, String userId){
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT count(*) ");	
		sql.append("FROM ").append("GROUP_MESSAGE_TABLE");
		sql.append(" WHERE ").append("_read").append("=").append(ChatMessage.UNREAD);
		sql.append(" AND _to").append(" = ").append(sqlLiteral(userId)).append(" COLLATE NOCASE ");
		
		Bundle result = context.getContentResolver().call(GroupMessageColumns.getContentUri(), "queryGroupUnreadCount", sql.toString(), null);
    	if(result != null){
    		try {
        		return result.getInt("queryGroupUnreadCount");
        	} catch (Exception e) {
        		return 0;
        	}
    	}
    	return 0;
	}
	
	
	public static int getGroupTotalUnreadMessageCountByGid(Context context, String gid){
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT count(*) ");	
		sql.append("FROM ").append("GROUP_MESSAGE_TABLE");
		sql.append(" WHERE ").append("_read").append("=").append(ChatMessage.UNREAD);
		sql.append(" AND _gid").append(" = ").append(sqlLiteral(gid)).append(" COLLATE NOCASE ");
		
		Bundle result = context.getContentResolver().call(GroupMessageColumns.getContentUri(), "queryGroupUnreadCount", sql.toString(), null);
    	if(result != null){
    		try {
        		return result.getInt("queryGroupUnreadCount");
        	} catch (Exception e) {
        		return 0;
        	}
    	}
    	
    	return 0;
	}
	
	
	
	/**
	 * Counts every row in the table. It reuses the unread-count provider method and result key.
	 */
	public static int getGroupTotalMessageCount(Context context, String gid){
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT count(*) ");	
		sql.append("FROM ").append("GROUP_MESSAGE_TABLE");
		
		Bundle result = context.getContentResolver().call(GroupMessageColumns.getContentUri(), "queryGroupUnreadCount", sql.toString(), null);
    	if(result != null){
    		try {
        		return result.getInt("queryGroupUnreadCount");
        	} catch (Exception e) {
        		return 0;
        	}
    	}
    	return 0;
	}
	
	/**
	 * One summary row per group. The inner JOIN drops messages whose group has no GROUP_TABLE row.
	 * push is the blacklist _status for this user and group, or 0 when there is none. at counts
	 * unread rows with _btype '9'.
	 */
	public static List<FlightHotelMessageBean> queryGroupMessageListInfo(Context context, String userBareId) {
    	List<FlightHotelMessageBean> list = new ArrayList<FlightHotelMessageBean>();
    	StringBuffer sql = new StringBuffer();
    	sql.append("SELECT ");
    	sql.append("GROUP_TABLE").append(".").append("gavatar");
    	sql.append(" AS ").append("avatar").append(", ");
    	sql.append("MAX").append(" ( ").append("T.").append("_timestamp").append(" ) AS ").append("ts").append(", ");
    	sql.append("IFNULL").append(" ( ").append("GROUP_TABLE").append(".").append("gname");
    	sql.append(", ").append("GROUP_TABLE").append(".").append("gid").append(" ) ");
    	sql.append(" AS ").append("title").append(", ");
    	sql.append("GROUP_TABLE").append(".").append("gid").append(" AS ").append("uid").append(", ");
    	sql.append(" SUM").append(" ( ");
    	sql.append("CASE WHEN T.").append("_read").append(" = ").append(ChatMessage.UNREAD);
    	sql.append(" THEN 1 ELSE 0 END").append(") ").append("AS ").append("unread").append(", ");
    	sql.append(" SUM").append(" ( ").append("CASE WHEN").append(" ( ").append("T.").append("_btype").append(" = ");
    	sql.append("'9'").append(" AND ").append("T.").append("_read").
    	append(" =' ").append(ChatMessage.UNREAD).append("' )").append(" THEN 1 ELSE 0 END ) AS ").append("at").append(", ");
    	sql.append("IFNULL").append(" ( ");
    	sql.append("UASER_BLACKLIST_TABLE").append(".").append("_status");
    	sql.append(", ").append(0).append(" ) AS ").append("push").append(",");
    	sql.append("GROUP_TABLE").append(".").append("gtype").append(" AS ").append("bizType");
		sql.append(" FROM ").append("GROUP_MESSAGE_TABLE").append(" AS T ");
		sql.append(" JOIN ").append("GROUP_TABLE");
		sql.append(" ON ").append("GROUP_TABLE").append(".").append("gid");
		sql.append(" = ").append("T.").append("_gid");
		sql.append(" LEFT JOIN ").append("UASER_BLACKLIST_TABLE");
		sql.append(" ON ").append(" ( ").append("UASER_BLACKLIST_TABLE").append(".").append("_to");
		sql.append(" = ").append(" T.").append("_gid").append(" COLLATE NOCASE ");
		sql.append(" AND ").append("UASER_BLACKLIST_TABLE").append(".").append("_from").append(" =");
		sql.append(sqlLiteral(userBareId)).append(" COLLATE NOCASE ) ");
		// Groups are merged without case. The bare T._timestamp in ORDER BY follows the MAX row
		// under SQLite, so groups are ordered by their latest message.
		sql.append(" GROUP BY ").append("T.").append("_gid").append(" COLLATE NOCASE ");
		sql.append(" ORDER BY ").append("T.").append("_timestamp").append(" DESC ");

		Bundle result = context.getContentResolver().call(GroupMessageColumns.getContentUri(), "queryLastGroupChatNMessagesList", sql.toString(), null);
    	if(result != null){
    		list.addAll((List<FlightHotelMessageBean>)result.get("queryLastGroupChatNMessagesList"));
    	}
    	
    	
		return list;
	}
	
	
	/**
	 * The three most recent rows of the group by timestamp.
	 */
	public static List<ChatMessageBean> queryLastGroupChatMessagesList(Context context, String gid) {
		List<ChatMessageBean> list = new ArrayList<ChatMessageBean>();
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ").append("* FROM ").append("GROUP_MESSAGE_TABLE").append(" WHERE ");
		sql.append("_gid").append(" = ").append(sqlLiteral(gid));
		// The closing quote from sqlLiteral ends the literal, so COLLATE still parses without a
		// space before it.
		sql.append("COLLATE NOCASE ");
		sql.append(" ORDER BY ").append("_timestamp").append(" DESC ");
		sql.append(" LIMIT 3 ");
		
		Bundle result = context.getContentResolver().call(GroupMessageColumns.getContentUri(), "queryGroupMessageInfoList", sql.toString(), null);
    	if(result != null){
    		list.addAll((List<ChatMessageBean>)result.get("queryGroupMessageInfoList"));
    	}
    	
		return list;
	}
	
	/**
	 * update returns a row count of 0 or more, so this is true even when no row matched. False
	 * comes only from an empty body or a thrown exception.
	 */
	public static boolean updateMessageBody(Context context, String localId, String messageBody) {
		ContentValues value = new ContentValues();
		if(!TextUtils.isEmpty(messageBody)){
			value.put("_body", messageBody);
			try {
				return (context.getContentResolver().update(GroupMessageColumns.getContentUri(), value, "_localid=?", new String[]{localId}) > -1);
			} catch (Exception e) {
				return false;
			}
		}else{
			return false;
		}
	}
	
	/**
	 * Same rules as updateMessageBody, but rows are matched by server id.
	 */
	public static boolean updateMessageBodyByMid(Context context, String mid, String messageBody) {
		ContentValues value = new ContentValues();
		if(!TextUtils.isEmpty(messageBody)){
			value.put("_body", messageBody);
			try {
				
				return (context.getContentResolver().update(GroupMessageColumns.getContentUri(), value, "_mid=?", new String[]{mid}) > -1);
			} catch (Exception e) {
				return false;
			}
		}else{
			return false;
		}
	}
	
	/**
	 * Counts unread rows only in groups listed as non-blocked group chats owned by bareId. Returns
	 * 0 when no bundle comes back. A bundle without the key throws when unboxed.
	 */
	public static int	queryNotBlockUnReadCount(Context context,String bareId){
		StringBuffer sql = new StringBuffer().append("SELECT ")
		.append("SUM(CASE WHEN _read= 0 THEN 1 ELSE 0 END) AS unReadCount ")
		.append("FROM GROUP_MESSAGE_TABLE ")
		.append("WHERE _gid IN ")
		.append("(SELECT pertner_id FROM CONVERSATION_TABLE WHERE type = 'groupchat' AND is_block = 0 AND owner_id = "+sqlLiteral(bareId)+" COLLATE NOCASE)");
		
		Bundle result = context.getContentResolver().call(GroupMessageColumns.getContentUri(), "queryUnBlockUnReadCount", sql.toString(), null);		
    	return result!=null?((Integer)result.get("queryUnBlockUnReadCount")).intValue():0;
	}
	
	/**
	 * Returns the provider's thread id, or null when no bundle comes back. An empty threadid
	 * searches every thread.
	 */
	public static String queryLastMessageThread(Context context,String gid, String threadid){
		String thread_id = null;
    	StringBuffer sql = new StringBuffer();
    	sql.append("SELECT ").append("MAX(").append("_id").append(") AS ").append("_id").append(", ");
    	sql.append("_thread_id").append(" AS ").append("_thread_id");
		sql.append(" FROM ").append("GROUP_MESSAGE_TABLE").append(" WHERE ");
		sql.append("_gid").append(" = ").append(sqlLiteral(gid));
		if(!TextUtils.isEmpty(threadid))
			sql.append(" AND ").append("_thread_id").append(" = ").append(sqlLiteral(threadid));

		Bundle result = context.getContentResolver().call(GroupMessageColumns.getContentUri(), "queryLastMessageThreadId", sql.toString(), null);
    	return result!=null?(String)result.get("queryLastMessageThreadId"):thread_id;
	}
	
	/**
	 * Both ids must be non-empty, even though only one is used. A server id of "-1" deletes by
	 * local id. True only when at least one row was removed; exceptions give false.
	 */
	public static boolean deleteMessage(String messageId, String localId){
		boolean flag = false;
		if(!TextUtils.isEmpty(messageId) && !TextUtils.isEmpty(localId)){
			Context context = CommonUtil.getContext();
			if(context!= null){
				try{
					int result = -1;
					if("-1".equals(messageId)){
						result = context.getContentResolver().delete(GroupMessageColumns.getContentUri(), "_localid=? COLLATE NOCASE", new String[]{localId});
					}else{
						result = context.getContentResolver().delete(GroupMessageColumns.getContentUri(), "_mid=? COLLATE NOCASE", new String[]{messageId});
					}
				
					if(result >= 1){
						flag = true;
					}
				}catch (Exception e) {
				}
			}
		}
		
		return flag;
	}
	
}
