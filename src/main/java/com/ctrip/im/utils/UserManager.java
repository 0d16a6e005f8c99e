/*
 * Converts between the service's UserInfo and the CTChatUserInfo model. Most fields map one to
 * one, while type, home page and extend are packed into a JSON string in the profile's extend
 * field and unpacked again on the way back.
 */
package com.ctrip.im.utils;

import android.text.TextUtils;

import com.ctrip.im.model.CTChatUserInfo;
import com.ctrip.im.user.UserInfo;
import com.ctrip.im.user.UserType;

import org.json.JSONObject;

public class UserManager {
	/**
	 * Null input gives null. If building the JSON throws, the partly filled profile is still
	 * returned.
	 */
	public static CTChatUserInfo toCTChatUserInfo(UserInfo userInfo) {
		CTChatUserInfo userProfile = null;
		if(userInfo == null)
			return userProfile;
		try{
			userProfile = new CTChatUserInfo();
			userProfile.setUserID(userInfo.getUserName());
			userProfile.setNick(userInfo.getNickName());
			userProfile.setPortraitUrl(userInfo.getAvatar());
			userProfile.setAge(userInfo.getAge());
			userProfile.setGender(userInfo.getGender());
			userProfile.setLocation(userInfo.getLocation());
			userProfile.setBizType(userInfo.getBizType());
			JSONObject extend = new JSONObject();
			extend.put("type", userInfo.getType());
			extend.put("home", userInfo.getHomePage());
			extend.put("extend", userInfo.getExtend());
			userProfile.setExtend(extend.toString());
		}catch(Exception ex){
			
		}
		return userProfile;
	}

	/**
	 * Merges the profile onto the given UserInfo, or onto a new one keyed by the profile's user
	 * id. Empty strings, age 0 and a null gender are skipped so they don't erase known values. An
	 * exception, such as malformed extend JSON, stops the merge but keeps the fields already
	 * copied.
	 */
	public static UserInfo toUserInfo(CTChatUserInfo userProfile, UserInfo userInfo) {
		if(userProfile == null)
			return userInfo;
		if(userInfo == null)
			userInfo = new UserInfo(userProfile.getUserID());
		try{
			if(!TextUtils.isEmpty(userProfile.getNick()))
				userInfo.setNickName(userProfile.getNick());
			if(!TextUtils.isEmpty(userProfile.getPortraitUrl()))
				userInfo.setAvatar(userProfile.getPortraitUrl());
			if(userProfile.getAge() != 0)
				userInfo.setAge(userProfile.getAge());
			if(userProfile.getGender() != null)
				userInfo.setGender(userProfile.getGender());
			if(!TextUtils.isEmpty(userProfile.getLocation()))
				userInfo.setLocation(userProfile.getLocation());
			// The net effect is that bizType always ends up equal to the profile's.
			if(userProfile.getBizType() != userInfo.getBizType())
				userInfo.setBizType(userProfile.getBizType());
			if(!TextUtils.isEmpty(userProfile.getExtend())){
				JSONObject object = new JSONObject(userProfile.getExtend());
				if(object.has("type"))
					userInfo.setType(UserType.fromValue(object.optInt("type", 0)));
				if(object.has("home") && !TextUtils.isEmpty(object.optString("home", "")))
					userInfo.setHomePage(object.optString("home", ""));
				if(object.has("extend") && !TextUtils.isEmpty(object.optString("extend", "")))
					userInfo.setExtend(object.optString("extend", ""));
			}
		}catch(Exception ex){
			
		}
		return userInfo;
	}
}
