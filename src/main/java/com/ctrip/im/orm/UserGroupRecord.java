/*
 * Keeps per-user group membership rows, keyed by uid and gid compared case-insensitively, and
 * reads group member lists joined with user profiles. insertUserGroupInfo and isUserGroupExist are
 * synchronized on the class, so within one process two inserts through this class cannot
 * interleave their check and write; the other methods are not synchronized. queryGroupMember
 * builds a raw SQL join and hands it to the provider through ContentResolver.call rather than a
 * query.
 */
package com.ctrip.im.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.ctrip.im.group.UserGroupInfo;
import com.ctrip.im.model.GroupMemberBean;

import java.util.List;

public class UserGroupRecord {
	public synchronized static boolean insertUserGroupInfo(Context context,String uid,UserGroupInfo info){
		try{
			boolean ret=true;	
			
			ContentValues values=new ContentValues();
			values.put("uid", info.get_uid());
			values.put("gid", info.get_gid());
			values.put("usergname", info.get_usergname());
			values.put("shield", info.get_shield());
			values.put("showmembername", info.get_showmembername());
			values.put("istop", info.get_istop());
			values.put("chatbackground", info.get_chatbackground());
			values.put("kickstate", info.get_kickstate());
			values.put("userrole", info.get_userrole());
			values.put("userweight", info.get_userweight());
			values.put("userorderid", info.get_userorderid());
			values.put("userjointime", info.get_userjointime());
			values.put("ext", info.get_extend());
			
			// isUserGroupExist also takes uid and gid from info, so the existence test and the
			// update filter match the same row.
			if(isUserGroupExist(context,uid,info)){
				context.getContentResolver().update(UserGroupColumns.getContentUri(), values, "uid=? COLLATE NOCASE AND gid=? COLLATE NOCASE ", new String[]{info.get_uid(),info.get_gid()});
				
			}else{
				context.getContentResolver().insert(UserGroupColumns.getContentUri(), values);
			}	
			return ret;
		}catch(Exception ex){
			return false;
		}
		
	}
	
	public synchronized static boolean isUserGroupExist(Context context,String uid,UserGroupInfo info){
		Cursor cursor=null;
		try{
			cursor=context.getContentResolver().query(UserGroupColumns.getContentUri(), null, "uid=? COLLATE NOCASE AND gid=? COLLATE NOCASE", new String[]{info.get_uid(),info.get_gid()}, null);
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
	
	public static UserGroupInfo getUserGroupInfo(Context context,String uid,String groupuid,String gid){
		Cursor cursor=null;
		try{
			UserGroupInfo ret=null;
			// The groupuid argument, not uid, fills the uid filter.
			cursor=context.getContentResolver().query(UserGroupColumns.getContentUri(), null, "uid=? COLLATE NOCASE AND gid=? COLLATE NOCASE ", new String[]{groupuid,gid}, null);
			if(cursor!=null)
			{		
				if(cursor.getCount()>0)
				{
					cursor.moveToPosition(0);
					ret=UserGroupInfo.create(cursor);
				}
			}
			
			return ret;
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(cursor!=null)cursor.close();
		}
		
		return null;
	}
	
	/**
	 * Selects from USER_GROUP_TABLE left-joined to USER on name = uid, so members without a USER
	 * row still appear, with null nick and avatar.
	 */
	public static List<GroupMemberBean> queryGroupMember(Context context,String group,int page){
		StringBuffer querySqlBuffer=new StringBuffer();
		querySqlBuffer.append("SELECT " +
			"T.uid AS uid" +
			", T.gid AS gid" +
			", T.usergname AS usergname" +
			", T.shield AS shield" +
			", T.showmembername AS showmembername" +
			", T.istop AS istop" +
			", T.chatbackground AS chatbackground" +
			", T.kickstate AS kickstate" +
			", T.userrole AS userrole" +
			", T.userorderid AS userorderid" +
			", T.userjointime AS userjointime" +
			", T.userweight AS userweight" +
			", T.ext AS ext" +
			", USER.nick AS nick" +
			", USER.avatar AS avatar" +
			" FROM USER_GROUP_TABLE AS T LEFT JOIN USER ON USER.name = T.uid");
		
			// quotes in the group id are doubled so it stays inside the SQL string literal
			querySqlBuffer.append(" where T.gid='"+String.valueOf(group).replace("'","''")+"' COLLATE NOCASE");
		
		// Members are sorted by weight descending, then by earliest join time. The page argument
		// becomes the LIMIT row count, so page 20 returns at most the top 20 rows.
		querySqlBuffer.append(" order by T.userweight DESC," +
				"T.userjointime ASC LIMIT "+(page));
		
		// The provider runs this SQL string under the method name queryGroupMemberByPage, and the
		// list is read back from the Bundle under that same key. A null Bundle yields null.
		Bundle bun= context.getContentResolver().call(UserGroupColumns.getContentUri(), "queryGroupMemberByPage", querySqlBuffer.toString(), null);
		if(bun!=null){
			return (List<GroupMemberBean>)bun.get("queryGroupMemberByPage");
			
		}else{
			return null;
		}	
	}
	
	public static int delUserGroupInfo(Context context,String uid,String groupuid,String gid){
		// The result stays -1 only when delete throws; otherwise it is the number of rows removed,
		// which is 0 when nothing matched.
		int num=-1;
		try{
			num=context.getContentResolver().delete(UserGroupColumns.getContentUri(), "uid=? COLLATE NOCASE AND gid=? COLLATE NOCASE ", new String[]{groupuid,gid});
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return num;
	}
}
