/*
 * Parses a single-user profile response into a CommonModel that carries the result status and
 * either a CommonUser or the server's error message. decode returns null when the text is not JSON
 * or lacks an integer ResultStatus, or when a successful response lacks uid. Callers convert the
 * user with bindUserInfo and a bizType of their choosing.
 */
package com.ctrip.im.model;

import android.text.TextUtils;

import com.ctrip.im.user.GenderType;
import com.ctrip.im.user.UserInfo;
import com.ctrip.im.user.UserType;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonModel {

    public static final String USER_INFO_URL_JSON = "GetUserInfoByUid.json";

    public static final String REQUEST_UID = "uid";

    /**
     * ResultStatus codes. Only RESULT_NO_ERROR is tested here, and every other value is treated as
     * failure.
     */
    public static final int RESULT_NO_ERROR = 0;
    public static final int RESULT_SYS_ERROR = -1;
    public static final int RESULT_AUTH_ERROR = -2;
    public static final int RESULT_BIZ_ERROR = -3;

    public static final int SEX_MALE = 1;
    public static final int SEX_FEMALE = 2;

    public static class CommonUser {

        String uid;
        String nickName;
        int sex;
        String avatar;

        public boolean isValidUser() {
            return !TextUtils.isEmpty(uid);
        }

        public UserInfo bindUserInfo(int bizType) {
            final UserInfo userInfo = new UserInfo(uid);
            // Any value other than SEX_MALE maps to FEMALE, including SEX_FEMALE and the 0 that
            // optInt yields when Sex is missing.
            if (sex == SEX_MALE) {
                userInfo.setGender(GenderType.MALE);
            } else {
                userInfo.setGender(GenderType.FEMALE);
            }
            userInfo.setType(UserType.AUTH);
            userInfo.setNickName(nickName);
            userInfo.setAvatar(avatar);
            userInfo.setBizType(bizType);
            return userInfo;
        }

    }

    private int resultStatus;
    private String resultMessage;
    private CommonUser user;

    public boolean isSuccessful() {
        return resultStatus == RESULT_NO_ERROR;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public CommonUser getUser() {
        return user;
    }

    public static CommonModel decode(String response) {
        CommonModel model = null;
        try {
            JSONObject obj = new JSONObject(response);
            int resultStatus = obj.getInt("ResultStatus");
            // model is assigned only after ResultStatus parses and is reset to null in the catch,
            // so a half-filled model is never returned.
            model = new CommonModel();
            model.resultStatus = resultStatus;
            if (resultStatus == RESULT_NO_ERROR) {
                CommonUser user = new CommonUser();
                user.uid = obj.getString("uid");
                user.nickName = obj.optString("NickName");
                user.sex = obj.optInt("Sex");
                user.avatar = obj.optString("HeadPhotoSize100");
                model.user = user;
            } else {
                model.resultMessage = obj.optString("ResultMessage");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            model = null;
        }
        return model;
    }

}
