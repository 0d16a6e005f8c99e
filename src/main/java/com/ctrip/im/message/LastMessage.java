/*
 * Extends ChatMessage with an unread count and an avatar and fills instances from database cursor
 * rows. decodeFromCursor reads a row that includes an avatar column, and decodeFromGroupCursor
 * reads one that includes a group id. Both replace some non-text bodies with short placeholder
 * labels. compareTo orders messages newest first, and queryLastChatMessageList joins the user and
 * group results for one business type into one list.
 */
package com.ctrip.im.message;

import android.content.Context;
import android.database.Cursor;

import com.ctrip.im.model.ChatMessageBean;
import com.ctrip.im.orm.GroupMessageRecord;
import com.ctrip.im.orm.UserMessageRecord;
import com.ctrip.im.service.ChatMessage;

import java.util.ArrayList;
import java.util.List;

public class LastMessage extends ChatMessage {

	private int unreadCount;
	
	private String userAvatar;
	
	/**
	 * Cursor column names. The unread-count column may be missing from a query, but
	 * decodeFromCursor requires the avatar column.
	 */
	public final static String COLUMN_USER = "_user";
	public final static String COLUMN_UNREAD_COUNT = "_unreadCount";
	public final static String COLUMN_AVATAR = "_avatar";
	
	public int getUnreadCount() {
		return unreadCount;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public void setUserAvatar(String userAvatar) {
		this.userAvatar = userAvatar;
	}
	
	@Override
	public int compareTo(ChatMessage another) {
		if (another == null) {
			return -1;
		}
		// Newest first. With this at 100 and another at 200, the difference is -100, so 1 is
		// returned and this sorts later; equal stamps give 0.
		if ((this.timeStamp - another.getTimeStamp()) <= 0) {
			if((this.timeStamp - another.getTimeStamp()) == 0){
				return 0;
			}
			return 1;
		}
		return -1;	
	}
	
	public static LastMessage decodeFromCursor(Cursor cursor) {
		LastMessage msg = new LastMessage();
		// Each getColumnIndexOrThrow throws IllegalArgumentException if the query did not select
		// that column, so the caller's projection must include them all.
		msg.localId = cursor.getString(cursor.getColumnIndexOrThrow("_localid"));
	    msg.messageId = cursor.getString(cursor.getColumnIndexOrThrow("_mid"));
	    msg.bizType = cursor.getString(cursor.getColumnIndexOrThrow("_bizType"));
	    msg.type = cursor.getInt(cursor.getColumnIndexOrThrow("_type"));
	    msg.contentType = MessageType.fromValue(cursor.getInt(cursor.getColumnIndexOrThrow("_btype")));
	    // The body is chosen by comparing the type's ordinal with each type's value. A TEXT match
	    // keeps the stored body, while IMAGE and MIXED matches get fixed placeholder labels. Any
	    // other type leaves body unset.
	    if(msg.contentType.ordinal() == MessageType.TEXT.getValue()){
	    	msg.body = cursor.getString(cursor.getColumnIndexOrThrow("_body"));
	    }else if(msg.contentType.ordinal() == MessageType.IMAGE.getValue()){
	    	msg.body = "[图片]";
	    }else if(msg.contentType.ordinal() == MessageType.MIXED.getValue()){
	    	msg.body = "[链接]";
	    }
	    msg.status = MessageStatus.fromValue(cursor.getInt(cursor.getColumnIndexOrThrow("_status")));
	    msg.from = cursor.getString(cursor.getColumnIndexOrThrow("_from"));
	    msg.to = cursor.getString(cursor.getColumnIndexOrThrow("_to"));
	    msg.nick = cursor.getString(cursor.getColumnIndexOrThrow("_name"));
	    msg.timeStamp = cursor.getLong(cursor.getColumnIndexOrThrow("_timestamp"));
	    // A query without the unread-count column yields 0 instead of failing.
	    if(cursor.getColumnIndex(LastMessage.COLUMN_UNREAD_COUNT) == -1){
	    	msg.unreadCount = 0;
	    }else{
	    	msg.unreadCount = cursor.getInt(cursor.getColumnIndex(LastMessage.COLUMN_UNREAD_COUNT));
	    }
	    // Required here, so a row without the avatar column throws.
	    msg.userAvatar = cursor.getString(cursor.getColumnIndexOrThrow(LastMessage.COLUMN_AVATAR));
		return msg;
	}
	
	public static LastMessage decodeFromGroupCursor(Cursor cursor) {
		LastMessage msg = new LastMessage();
		msg.localId = cursor.getString(cursor.getColumnIndexOrThrow("_localid"));
	    msg.messageId = cursor.getString(cursor.getColumnIndexOrThrow("_mid"));
	    // Group rows also carry _gid. This decoder reads no avatar, so userAvatar stays null.
	    msg.groupId = cursor.getString(cursor.getColumnIndexOrThrow("_gid"));
	    msg.bizType = cursor.getString(cursor.getColumnIndexOrThrow("_bizType"));
	    msg.type = (cursor.getInt(cursor.getColumnIndexOrThrow("_type")));
	    msg.contentType = MessageType.fromValue(cursor.getInt(cursor.getColumnIndexOrThrow("_btype")));
	    // TEXT is matched by ordinal here, while the other two are matched by value as in
	    // decodeFromCursor.
	    if(msg.contentType.ordinal() == MessageType.TEXT.ordinal()){
	    	msg.body = cursor.getString(cursor.getColumnIndexOrThrow("_body"));
	    }else if(msg.contentType.ordinal() == MessageType.IMAGE.getValue()){
	    	msg.body = "[图片]";
	    }else if(msg.contentType.ordinal() == MessageType.MIXED.getValue()){
	    	msg.body = "[链接]";
	    }
	    msg.status = MessageStatus.fromValue(cursor.getInt(cursor.getColumnIndexOrThrow("_status")));
	    msg.from = cursor.getString(cursor.getColumnIndexOrThrow("_from"));
	    msg.to = cursor.getString(cursor.getColumnIndexOrThrow("_to"));
	    msg.nick = cursor.getString(cursor.getColumnIndexOrThrow("_name"));
	    msg.timeStamp = cursor.getLong(cursor.getColumnIndexOrThrow("_timestamp"));
	    if(cursor.getColumnIndex(LastMessage.COLUMN_UNREAD_COUNT) == -1){
	    	msg.unreadCount = 0;
	    }else{
	    	msg.unreadCount = cursor.getInt(cursor.getColumnIndex(LastMessage.COLUMN_UNREAD_COUNT));
	    }
		return msg;
	}
	
	/**
	 * User results come first, then group results, with no sorting here. A null or empty result
	 * just adds nothing, so the returned list is never null.
	 */
	public static List<ChatMessageBean> queryLastChatMessageList(Context context,String bizType){
		List<ChatMessageBean> result = new ArrayList<ChatMessageBean>();
		
		List<ChatMessageBean> uList = UserMessageRecord.queryLastChatMessageList(context, bizType);
		
		if(uList != null && uList.size() > 0){
			result.addAll(uList);
		}
		
		List<ChatMessageBean> gList = GroupMessageRecord.queryLastGroupMessageList(context, bizType);
		
		if(gList != null && gList.size() > 0){
			result.addAll(gList);
		}
		
		return result;
	}
	
	
}
