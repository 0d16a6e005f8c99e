/*
 * Upserts and reads contact rows in the provider behind UserContactsColumns, identifying a row by
 * userid plus contacterid compared case-insensitively. The insert method checks for the pair
 * through isUserContactExist, then either updates all five columns or inserts a new row.
 * getUserContact reads the first row that matches the same pair.
 */
package com.ctrip.im.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ctrip.im.group.UserContacts;

public class UserContactsRecord {
	public static boolean insertUserContactsList(Context context,String uid,UserContacts contacts){
		try{
			boolean ret=true;			
			ContentValues values=new ContentValues();
			values.put("userid", contacts.getUID());
			values.put("contacterid", contacts.getcontactID());
			values.put("type", contacts.get_type());
			values.put("maxmtime", contacts.get_maxmtime());
			values.put("ext", contacts.getExt());
			
			// The pair is taken from the contacts object, not from the uid argument, so the lookup
			// and the update filter point at the same row.
			if(isUserContactExist(context,uid,contacts.getUID(),contacts.getcontactID())){
				context.getContentResolver().update(UserContactsColumns.getContentUri(), values, "userid=? COLLATE NOCASE AND contacterid=? COLLATE NOCASE ", new String[]{contacts.getUID(),contacts.getcontactID()});
			}else{
				context.getContentResolver().insert(UserContactsColumns.getContentUri(), values);
			}	
			return ret;
		}catch(Exception ex){
			return false;
		}
		
	}
	
	private static boolean isUserContactExist(Context context,String uid,String userid,String contacterid){
		Cursor cursor=null;
		try{
			cursor=context.getContentResolver().query(UserContactsColumns.getContentUri(), null, "userid=? COLLATE NOCASE AND contacterid=? COLLATE NOCASE ", new String[]{userid,contacterid}, null);
			if(cursor!=null&&cursor.getCount()>0)
			{
				
				return true;
			}
			else
			{
				return false;
			}	
		}catch(Exception ex){
			// A failed query counts as "not present", which sends the caller to the insert branch.
			return false;
		}finally{
			if(cursor!=null)cursor.close();
		}
	}
	
	public static UserContacts getUserContact(Context context,String uid,String userid,String contacterid){
		Cursor cursor=null;
		UserContacts ret=null;
		try{
			cursor=context.getContentResolver().query(UserContactsColumns.getContentUri(), null, "userid=? COLLATE NOCASE AND contacterid=? COLLATE NOCASE ", new String[]{userid,contacterid}, null);
			if(cursor!=null)
			{		
				if(cursor.getCount()>0)
				{
					cursor.moveToPosition(0);
					ret=UserContacts.create(cursor);
				}
				cursor.close();
			}
			
			return ret;
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(cursor!=null)cursor.close();
		}
		
		// Null comes back when no row matches or the query throws, because ret is set only after a
		// row is found.
		return ret;
	}
}
