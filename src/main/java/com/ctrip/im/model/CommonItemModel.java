/*
 * Parses batch user-profile responses into UserInfo records and stores each one through UserRecord
 * under the current user's id from CommonUtil. The two decode methods read different response
 * shapes and key names, and each fills one CommonUser per array element. Only users with a
 * non-empty uid are persisted. Neither method returns anything, so callers see results only
 * through the stored records, and parse failures are printed and swallowed.
 */
package com.ctrip.im.model;

import android.content.Context;
import android.text.TextUtils;

import com.ctrip.im.orm.UserRecord;
import com.ctrip.im.user.UserInfo;
import com.ctrip.im.user.UserType;
import com.ctrip.im.utils.CommonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonItemModel {

    public static final String USER_INFO_LIST_URL_JSON = "GetUserHeadAndNickList.json";

    public static final String REQUEST_UID_LIST = "uidList";

    /**
     * Holds one parsed entry; the fields are package-private and are set directly by the decode
     * methods.
     */
    public static class CommonUser {

        String uid;
        String nickName;
        String avatar;

        public boolean isValidUser() {
            return !TextUtils.isEmpty(uid);
        }

        /**
         * Maps to an AUTH-type UserInfo tagged with bizType 2; gender is not set here.
         */
        public UserInfo bindUserInfo() {
            final UserInfo userInfo = new UserInfo(uid);
            userInfo.setType(UserType.AUTH);
            userInfo.setNickName(nickName);
            userInfo.setAvatar(avatar);
            userInfo.setBizType(2);
            return userInfo;
        }

    }

    /**
     * Parses only when ResultInfo.Result is true, and otherwise stores nothing.
     * UserHeadAndNickInfoList is read as a string and reparsed, so it is accepted either as a JSON
     * array or as a string that holds one.
     */
    public static void decode(Context context, String response) {
        try {
            JSONObject obj = new JSONObject(response);
            JSONObject resultObj = obj.getJSONObject("ResultInfo");
            boolean result = resultObj.getBoolean("Result");
            if (result) {
                String userList = obj.getString("UserHeadAndNickInfoList");
                JSONArray userInfoSet = new JSONArray(userList);
                for (int i = 0; i < userInfoSet.length(); i++) {
                    JSONObject userInfo = new JSONObject((userInfoSet.get(i)).toString());
                    CommonUser user = new CommonUser();
                    // getString throws when Uid is missing, which ends the whole loop: earlier
                    // entries stay stored and later ones are skipped. A missing NickName or
                    // HeadPhotoSize100 becomes an empty string through optString.
                    user.uid = userInfo.getString("Uid");
                    user.nickName = userInfo.optString("NickName");
                    user.avatar = userInfo.optString("HeadPhotoSize100");

                    if (user != null && user.isValidUser()) {
                        UserRecord.insertUserInfo(context, CommonUtil.getUserId(), user.bindUserInfo());
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike decode, no ResultInfo check is made here. The UserCommunityInfoList key alone drives
     * parsing, and if it is absent the method throws and stores nothing.
     */
    public static void decode2(Context context, String response) {
        try {
            JSONObject obj = new JSONObject(response);
            if (obj != null) {
                String userList = obj.getString("UserCommunityInfoList");
                JSONArray userInfoSet = new JSONArray(userList);
                for (int i = 0; i < userInfoSet.length(); i++) {
                    JSONObject userInfo = new JSONObject((userInfoSet.get(i)).toString());
                    CommonUser user = new CommonUser();
                    user.uid = userInfo.getString("UID");
                    user.nickName = userInfo.optString("NickName");
                    JSONArray userHeadPhotoList = userInfo.optJSONArray("UserHeadPhotoList");
                    if (userHeadPhotoList != null && userHeadPhotoList.length() > 0) {
                        // Only the first photo's ImageUrl is used. An empty or missing array
                        // leaves avatar null.
                        user.avatar = userHeadPhotoList.getJSONObject(0).getString("ImageUrl");
                    }

                    if (user != null && user.isValidUser()) {
                        UserRecord.insertUserInfo(context, CommonUtil.getUserId(), user.bindUserInfo());
                    }
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
