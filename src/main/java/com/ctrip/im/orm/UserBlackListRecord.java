/*
 * Stores and reads blacklist entries through the app's content provider, keyed by the from/to pair
 * compared without regard to ASCII case. insertUserBlackList first asks isUserBlackListExist
 * whether that pair already has a row, then updates or inserts, so each pair keeps a single row.
 * getUserBlackList uses the same filter and builds an object from the first match.
 */
package com.ctrip.im.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ctrip.im.user.UserBlackList;

public class UserBlackListRecord {
	public static boolean insertUserBlackList(Context context,String uid,UserBlackList user){
		try{
			boolean ret=true;			
			ContentValues values=new ContentValues();
			values.put("_from", user.getFrom());
			values.put("_to", user.getTo());
			values.put("_status", user.getStatus());
			
			// The existence check and the update use the same case-insensitive filter, so a
			// "Bob"/"ann" entry updates a row stored as "bob"/"Ann" instead of adding a second
			// one.
			if(isUserBlackListExist(context,uid,user.getFrom(),user.getTo())){
				context.getContentResolver().update(UserBlackListColumns.getContentUri(), values, "_from=? COLLATE NOCASE AND _to=? COLLATE NOCASE ", new String[]{user.getFrom(),user.getTo()});
			}else{
				context.getContentResolver().insert(UserBlackListColumns.getContentUri(), values);
			}	
			return ret;
		}catch(Exception ex){
			// Any exception from the resolver is reported as false; otherwise true is returned
			// whichever branch ran.
			return false;
		}
		
	}
	
	private static boolean isUserBlackListExist(Context context,String uid,String from,String to){
		Cursor cursor=null;
		try{
			cursor=context.getContentResolver().query(UserBlackListColumns.getContentUri(), null, "_from=? COLLATE NOCASE AND _to=? COLLATE NOCASE ", new String[]{from,to}, null);
			if(cursor!=null&&cursor.getCount()>0)
			{
				
				return true;
			}
			else
			{
				return false;
			}	
		}catch(Exception ex){
			return false;
		}finally{
			if(cursor!=null)cursor.close();
		}
	}
	
	public static UserBlackList getUserBlackList(Context context,String uid,String from,String to){
		Cursor cursor=null;
		try{
			UserBlackList ret=null;
			cursor=context.getContentResolver().query(UserBlackListColumns.getContentUri(), null, "_from=? COLLATE NOCASE AND _to=? COLLATE NOCASE ", new String[]{from,to}, null);
			if(cursor!=null&&cursor.getCount()>0)
			{		
				// Only the first row is read when several rows match the pair.
				cursor.moveToPosition(0);
				ret=UserBlackList.create(cursor);
			}
			
			return ret;
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(cursor!=null)cursor.close();
		}
		
		return null;
	}
}
