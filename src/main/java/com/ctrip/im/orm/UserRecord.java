/*
 * Maintains user profile rows in the provider behind UserColumns, where a user is identified by
 * the name column compared case-insensitively. Each insert method builds a ContentValues set, asks
 * isUserExist whether the name already has a row, and then updates or inserts. The two
 * insertBasicUserInfo overloads pass only the name, or the name and biztype, to that update or
 * insert. The readers return either a nickname string or a full UserInfo built from the first
 * matching row.
 */
package com.ctrip.im.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.ctrip.im.user.UserInfo;

public class UserRecord {
	public static boolean insertUserInfo(Context context,String uid,UserInfo info){
		try{
			boolean ret=true;
			
			
			ContentValues values=new ContentValues();
			values.put("name", info.getUserName());
			values.put("nick", info.getNickName());
			values.put("avatar", info.getAvatar());
			// Type and gender are stored as enum ordinals, so reordering either enum changes the
			// meaning of rows already stored.
			values.put("type", info.getType().ordinal());
			values.put("age", info.getAge());
			values.put("gender", info.getGender().ordinal());
			values.put("biz", info.getBizID());
			values.put("biztype", info.getBizType());
			values.put("home", info.getHomePage());
			values.put("location", info.getLocation());
			values.put("extend", info.getExtend());
			
			
			if(isUserExist(context,uid,info.getUserName())){
				
				// Because names match without case, "Alice" and "alice" resolve to one row, and
				// that row is overwritten here.
				context.getContentResolver().update(UserColumns.getContentUri(),values, "name=? COLLATE NOCASE", new String[]{info.getUserName()});
				
			}else{
				
				context.getContentResolver().insert(UserColumns.getContentUri(), values);
			}
			
			return ret;
		}catch(Exception ex){
			return false;
		}
		
	}
	
	public static boolean insertBasicUserInfo(Context context,String uid,String username){
		try{
			boolean ret=true;
			
			
			ContentValues values=new ContentValues();
			values.put("name", username);
			
			if(isUserExist(context,uid,username)){
				
				context.getContentResolver().update(UserColumns.getContentUri(),values, "name=? COLLATE NOCASE", new String[]{username});
				
			}else{
				
				context.getContentResolver().insert(UserColumns.getContentUri(), values);
			}
			
			return ret;
		}catch(Exception ex){
			return false;
		}
		
	}
	public static boolean insertBasicUserInfo(Context context,String uid,String username,int botType){
		try{
			boolean ret=true;
			
			
			ContentValues values=new ContentValues();
			values.put("name", username);
			// botType goes into the biztype column, the same column insertUserInfo fills from
			// getBizType.
			values.put("biztype", botType);
			
			if(isUserExist(context,uid,username)){
				
				context.getContentResolver().update(UserColumns.getContentUri(),values, "name=? COLLATE NOCASE", new String[]{username});
				
			}else{
				
				context.getContentResolver().insert(UserColumns.getContentUri(), values);
			}
			
			return ret;
		}catch(Exception ex){
			return false;
		}
		
	}
	public static boolean isUserExist(Context context,String uid,String user){
		Cursor cursor=null;
		try{
			// Only the nick column is requested, because the check needs nothing but the row
			// count.
			cursor=context.getContentResolver().query(UserColumns.getContentUri(), new String[]{"nick"}, "name=? COLLATE NOCASE", new String[]{user}, null);
			if(cursor!=null&&cursor.getCount()>0)
			{
				return true;
			}
			else
			{
				return false;
			}	
				
		}catch(Exception ex){
			Log.d("path---","isUserExist not close");
			return false;
		}finally{
			if(cursor!=null)cursor.close();
		}
	}
	
	public static String getNickName(Context context,String uid,String user){
		Cursor cursor=null;
		try{
			String ret="";
			cursor=context.getContentResolver().query(UserColumns.getContentUri(), new String[]{"nick"}, "name=? COLLATE NOCASE", new String[]{user}, null);
			if(cursor!=null&&cursor.getCount()>0)
			{		
				int columnIndex=cursor.getColumnIndex("nick");
				if(columnIndex!=-1)
				{
					cursor.moveToFirst();
					String accountNickName=cursor.getString(columnIndex);
					// A nickname made only of whitespace is returned as an empty string; for
					// example "  " becomes "".
					if(TextUtils.isEmpty(accountNickName.trim()))
					{
						accountNickName="";
					}
					ret=accountNickName;
				}
				else
				{
					// A missing nick column, no matching row and a thrown exception each lead to
					// an empty string.
					ret="";
				}
				
				
			}
			else
			{
				ret="";
			}
			return ret;
		}catch(Exception ex){
			Log.d("path---","getNickName not close");
			return "";
		}finally{
			if(cursor!=null)cursor.close();
		}
	}
	
	public static UserInfo getUserInfo(Context context,String uid,String user){
		Cursor cursor=null;
		try{
			UserInfo ret=null;
			cursor=context.getContentResolver().query(UserColumns.getContentUri(), null, "name=? COLLATE NOCASE", new String[]{user}, null);
			if(cursor!=null)
			{		
				if(cursor.getCount()>0)
				{
					cursor.moveToPosition(0);
					// Only the first matching row becomes a UserInfo. Null is returned when
					// nothing matches or the read throws.
					ret=UserInfo.create(cursor);
				}
				
			}
			
			return ret;
		}catch(Exception ex){
			Log.d("path---","getUserInfo not close");
			ex.printStackTrace();
		}finally{
			if(cursor!=null)cursor.close();
		}
		
		return null;
	}
	
	public static void queryUserList(Context context){
		Cursor cursor=null;
		try{
			
			cursor=context.getContentResolver().query(UserColumns.getContentUri(), null, null, null, null);
			if(cursor!=null)
			{		
				for(int i=0;i<cursor.getCount();i++){
					cursor.moveToPosition(i);
				}
				
				
			}
			
			
		}catch(Exception ex){
			Log.d("path---","queryUserList not close");
			ex.printStackTrace();
		}finally{
			if(cursor!=null)cursor.close();
		}
	}
	
	public static void delUserInfo(Context context,String uid,String user){
		try{
			// Deletes every row whose name matches user without regard to case. Failures are
			// printed and not reported to the caller.
			context.getContentResolver().delete(UserColumns.getContentUri(), "name=? COLLATE NOCASE", new String[]{user});
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
