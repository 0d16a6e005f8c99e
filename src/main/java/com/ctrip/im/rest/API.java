/*
 * Builds the HTTP URLs used to pull archived chat messages for one user, either one-to-one or
 * group. Each "after" builder reads the highest message id stored locally (UserMessageRecord or
 * GroupMessageRecord) and the highest deleted id kept in LocalCache, and puts the larger one into
 * the URL as the cursor. The archive builders add one cursor under an "aft" segment. The mam and
 * muc builders keep separate cursors for the from and to directions. All methods are static and
 * read Config.HOST each time they are called.
 */
package com.ctrip.im.rest;

import android.content.Context;
import android.text.TextUtils;

import com.ctrip.im.Config;
import com.ctrip.im.orm.GroupMessageRecord;
import com.ctrip.im.orm.UserMessageRecord;
import com.ctrip.im.utils.LocalCache;

/**
 * Final holder of string constants and static URL builders, with no instance state.
 */
public final class API {

	// message json node//
	public static final String BODY = "body";
	public static final String FROM = "from";
	public static final String TO = "to";
	public static final String GROUP = "group";
	public static final String TYPE = "type";
	public static final String TS = "ts";
	public static final String TID = "tid";

	/**
	 * Paths go right after the host. PULL_PATH serves the archive, group and before URLs, while
	 * the mam and muc paths serve the two-cursor builders.
	 */
	public static final String PULL_PATH = "/api/archive";
	public static final String PULL_MAM_PATH = "/api/archive/mam";
	public static final String PULL_MUC_PATH = "/api/archive/muc";
	
	// request uri parameters//
	public static final String AFTER = "aft";
	/**
	 * Like AFTER above, BEFORE goes into the URL as a path segment ("/before/{id}"), not as a
	 * query parameter.
	 */
	public static final String BEFORE = "before";
	public static final String LAST = "last";

	public static final int SUCCESS = 0;

	// response error msg
	public static final String ERROR = "error";
	public static final String CAUSE = "cause";
	//// group message response ///
	public static final String MESSAGE = "message";
	public static final String TOTAL = "total";

	// URI scheme //
	public static final String SCHEME = "http://";
	
	/**
	 * 生成msg拉取地址
	 */
	 public static String getPullAfterUrl(final Context context , final String userName){
	    	// IllegalAccessError is an Error, not an Exception, so a caller's catch (Exception)
	    	// will not stop it. TextUtils.isEmpty treats null and "" alike, so both throw.
	    	if(TextUtils.isEmpty(userName)) throw new IllegalAccessError("Invalid null username!");
	        String url = null;
	        if(Config.HOST.equals("im.ctrip.com"))
				url = SCHEME + Config.HOST + ":5280" + PULL_PATH + "/" + userName;
			else
				url = SCHEME + Config.HOST + PULL_PATH + "/" + userName;
	        // There are two candidate cursors: the largest stored message id for this user and the
	        // largest id recorded as deleted. Either may be empty.
	        String fromid = UserMessageRecord.getMaxMessageId(context, userName);
	        String deletedid = LocalCache.getMaxDeleted(context, userName,false);
	        // This reads as "deleted id present and stored id empty", so the deleted id is kept
	        // unchanged as the cursor.
	        if(!(TextUtils.isEmpty(deletedid)||!TextUtils.isEmpty(fromid))){
	        	fromid = null;
	        }else if(!(TextUtils.isEmpty(deletedid)||TextUtils.isEmpty(fromid))){
	        	String bigger = null;
				try {
					bigger = String.valueOf(Math.max(Long.valueOf(deletedid), Long.valueOf(fromid)));
				} catch (Exception e) {
				}
	        	deletedid = bigger;
	        	fromid = null;
	        }else{
	        	if(TextUtils.isEmpty(deletedid)){
	        		deletedid = fromid;
	        	}
	        	fromid = null;
	        }
			// With no cursor the URL ends at the user name. For example, deleted "120" and stored
			// "95" give ".../api/archive/bob/aft/120".
			if (!TextUtils.isEmpty(deletedid)) {
				url += ("/" + AFTER + "/" + deletedid);
			}
	        return url;
	    }
	 
	 /**
	  * Same cursor choice as getPullAfterUrl, but with "/group" after the user name, group message
	  * ids, and LocalCache queried with the flag set to true.
	  */
	 public static String getPullGroupAfterUrl(final Context context , final String userName){
	    	if(TextUtils.isEmpty(userName)) throw new IllegalAccessError("Invalid null username!");
	        String url = null;
	        if(Config.HOST.equals("im.ctrip.com"))
				url = SCHEME + Config.HOST + ":5280" + PULL_PATH + "/" + userName + "/" + GROUP;
			else
				url = SCHEME + Config.HOST + PULL_PATH + "/" + userName + "/" + GROUP;
	        String fromid = GroupMessageRecord.getMaxMessageId(context, userName);
	        String deletedid = LocalCache.getMaxDeleted(context, userName,true);
	        if(!(TextUtils.isEmpty(deletedid)||!TextUtils.isEmpty(fromid))){
	        	fromid = null;
	        }else if(!(TextUtils.isEmpty(deletedid)||TextUtils.isEmpty(fromid))){
	        	String bigger = null;
				try {
					bigger = String.valueOf(Math.max(Long.valueOf(deletedid), Long.valueOf(fromid)));
				} catch (Exception e) {
				}
	        	deletedid = bigger;
	        	fromid = null;
	        }else{
	        	if(TextUtils.isEmpty(deletedid)){
	        		deletedid = fromid;
	        	}
	        	fromid = null;
	        }
			if (!TextUtils.isEmpty(deletedid)) {
				url += ("/" + AFTER + "/" + deletedid);
			}
	        return url;
	    }

	/**
	 * 生成msg拉取地址
	 */
	public static String getPullBeforeUrl(final Context context,
			final String userName, final String id) {
		// Unlike the after builders, this never adds port 5280, whatever Config.HOST is.
		if (TextUtils.isEmpty(userName))
			throw new IllegalAccessError("Invalid null username!");
		String url = SCHEME + Config.HOST + PULL_PATH + "/" + userName + "/"
				+ BEFORE;
		// An empty id gives a URL ending in "/before" with no id segment.
		if (!TextUtils.isEmpty(id)) {
			url += ("/" + id);
		}
		return url;
	}
	
	 /**
	  * 拉取消息地址，区分from和to的最大消息id
	  */
	    public static String getPullMessageAfterUrl(final Context context, final String user){
	        if(TextUtils.isEmpty(user)){
	            throw new IllegalAccessError("Invalid null username!");
	        }
	        String url = null;
	        if(Config.HOST.equals("im.ctrip.com"))
				url = SCHEME + Config.HOST + ":5280" + PULL_MAM_PATH + "/" + user;
			else
				url = SCHEME + Config.HOST + PULL_MAM_PATH + "/" + user;
	        // Each direction gets its own cursor: toMessageId pairs with deletedId, and
	        // fromMessageId with fromDeletedId. Each pair is settled by the same larger-of-two
	        // rule as getPullAfterUrl.
	        String toMessageId = UserMessageRecord.getMaxToMessageId(context, user); 
	        String fromMessageId = UserMessageRecord.getMaxFromMessageId(context, user);        
	        String deletedId = LocalCache.getMaxToDeleted(context, user, false);
	        String fromDeletedId = LocalCache.getMaxFromDeleted(context, user, false);
	        if(!(TextUtils.isEmpty(deletedId)||!TextUtils.isEmpty(toMessageId))){
	            toMessageId = null;
	        }else if(!(TextUtils.isEmpty(deletedId)||TextUtils.isEmpty(toMessageId))){
	            String bigger = null;
	            try {
	                bigger = String.valueOf(Math.max(Long.valueOf(deletedId), Long.valueOf(toMessageId)));
	            } catch (Exception e) {
	            }
	            deletedId = bigger;
	            toMessageId = null;
	        }else{
	            if(TextUtils.isEmpty(deletedId)){
	            	deletedId = toMessageId;
		        }
	            toMessageId = null;
	        }
	        
	        // Same three-way choice for the from direction. A parse failure here leaves
	        // fromDeletedId null, which later becomes "0".
	        if(!(TextUtils.isEmpty(fromDeletedId)||!TextUtils.isEmpty(fromMessageId))){
	            fromMessageId = null;
	        }else if(!(TextUtils.isEmpty(fromDeletedId)||TextUtils.isEmpty(fromMessageId))){
	            String fromBigger = null;
	            try {
	                fromBigger = String.valueOf(Math.max(Long.valueOf(fromDeletedId), Long.valueOf(fromMessageId)));
	            } catch (Exception e) {
	            }
	            fromDeletedId = fromBigger;
	            fromMessageId = null;
	        }else{
	            if(TextUtils.isEmpty(fromDeletedId)){
	            	fromDeletedId = fromMessageId;
		        }
	            fromMessageId = null;
	        }
			// Both segments are always appended, from first and then to, and "0" is written when a
			// cursor is empty. For example, from "40" and to "9" give
			// ".../api/archive/mam/bob/40/9", and with nothing stored the URL ends ".../bob/0/0".
			if (!TextUtils.isEmpty(fromDeletedId)) {
				url += ("/" + fromDeletedId); 
			}else{
				url += ("/0"); 
			}
			if (!TextUtils.isEmpty(deletedId)) {
				url += ("/" + deletedId); 
			}
			else{
				url += ("/0");     
			}
			
	        return url;
	    }
	    
	    /**
	     * Mirrors getPullMessageAfterUrl with the muc path and GroupMessageRecord ids. The deleted
	     * ids come from the same LocalCache calls with the flag false.
	     */
	    public static String getPullGroupMessageAfterUrl(final Context context, final String user){
	        if(TextUtils.isEmpty(user)){
	            throw new IllegalAccessError("Invalid null username!");
	        }
	        String url = null;
	        if(Config.HOST.equals("im.ctrip.com"))
				url = SCHEME + Config.HOST + ":5280" + PULL_MUC_PATH + "/" + user;
			else
				url = SCHEME + Config.HOST + PULL_MUC_PATH + "/" + user;
	        String toMessageId = GroupMessageRecord.getMaxToMessageId(context, user); 
	        String fromMessageId = GroupMessageRecord.getMaxFromMessageId(context, user);        
	        String deletedId = LocalCache.getMaxToDeleted(context, user, false);
	        String fromDeletedId = LocalCache.getMaxFromDeleted(context, user, false);
	        if(!(TextUtils.isEmpty(deletedId)||!TextUtils.isEmpty(toMessageId))){
	            toMessageId = null;
	        }else if(!(TextUtils.isEmpty(deletedId)||TextUtils.isEmpty(toMessageId))){
	            String bigger = null;
	            try {
	                bigger = String.valueOf(Math.max(Long.valueOf(deletedId), Long.valueOf(toMessageId)));
	            } catch (Exception e) {
	            }
	            deletedId = bigger;
	            toMessageId = null;
	        }else{
	            if(TextUtils.isEmpty(deletedId)){
	            	deletedId = toMessageId;
		        }
	            toMessageId = null;
	        }
	        
	        if(!(TextUtils.isEmpty(fromDeletedId)||!TextUtils.isEmpty(fromMessageId))){
	            fromMessageId = null;
	        }else if(!(TextUtils.isEmpty(fromDeletedId)||TextUtils.isEmpty(fromMessageId))){
	            String fromBigger = null;
	            try {
	                fromBigger = String.valueOf(Math.max(Long.valueOf(fromDeletedId), Long.valueOf(fromMessageId)));
	            } catch (Exception e) {
	            }
	            fromDeletedId = fromBigger;
	            fromMessageId = null;
	        }else{
	            if(TextUtils.isEmpty(fromDeletedId)){
	            	fromDeletedId = fromMessageId;
		        }
	            fromMessageId = null;
	        }
			// Same segment order as the mam URL: from cursor, then to cursor, each falling back to
			// "0".
			if (!TextUtils.isEmpty(fromDeletedId)) {
				url += ("/" + fromDeletedId); 
			}else{
				url += ("/0"); 
			}
			if (!TextUtils.isEmpty(deletedId)) {
				url += ("/" + deletedId); 
			}
			else{
				url += ("/0");     
			}
			
	        return url;
	    }

}
