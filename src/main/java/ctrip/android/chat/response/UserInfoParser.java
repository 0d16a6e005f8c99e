/*
 * Stores a batch of user headers from a JSON reply into the local user records under the current
 * session's user id. saveUserInfoList reads ResultInfo.Result and, when true, walks
 * UserHeadAndNickInfoList. Each entry becomes a UserHeadInfo, which is inserted as a UserInfo with
 * bizType 2.
 */
package ctrip.android.chat.response;

import android.content.Context;
import android.text.TextUtils;

import com.ctrip.im.orm.UserRecord;
import com.ctrip.im.user.UserInfo;
import com.ctrip.im.user.UserType;

import ctrip.android.chat.utils.UserSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoParser {

	public static void saveUserInfoList(Context context, String jsonStr){
		try {
			JSONObject jsonBody=new JSONObject(jsonStr);
			JSONObject resultinfo=jsonBody.getJSONObject("ResultInfo");
			if(resultinfo.getBoolean("Result")){
				// The list is read as a string and then parsed again into an array.
				String userHeadAndNickInfoList=jsonBody.getString("UserHeadAndNickInfoList");
				JSONArray userHeadJson=new JSONArray(userHeadAndNickInfoList);
				for(int i =0;i<userHeadJson.length();i++){
					JSONObject userObject=new JSONObject(userHeadJson.get(i).toString());
					UserHeadInfo uhi=new UserHeadInfo();
					// Uid is required: a missing one throws and ends the loop, leaving entries
					// already inserted in place, while a missing NickName or avatar becomes an
					// empty string.
					uhi.uid = userObject.getString("Uid");
					uhi.nickName = userObject.optString("NickName");
					uhi.avatarUrl = userObject.optString("HeadPhotoSize100");
					// Entries with an empty Uid are skipped rather than stored.
					if (uhi != null && uhi.hasUid()) {
					    UserRecord.insertUserInfo(context, UserSession.getUserId(), uhi.toUserInfo());
					}
				}
			}
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	public static class UserHeadInfo{
		String uid;
		String nickName;
		String avatarUrl;

		/**
		 * check if the uid is not empty
		 */
		public boolean hasUid()
		{
		    return !TextUtils.isEmpty(uid);
		}
		
		
		/**
		 * get user information object 
		 */
		public UserInfo toUserInfo()
		{
		    UserInfo userInfo = new UserInfo(this.uid);
		    userInfo.setType(UserType.AUTH);
		    userInfo.setNickName(this.nickName);
		    userInfo.setAvatar(this.avatarUrl);
		    // No gender is set here, unlike the other converters, and entries are tagged bizType
		    // 2.
		    userInfo.setBizType(2);
		    return userInfo;
		}
	}
}
