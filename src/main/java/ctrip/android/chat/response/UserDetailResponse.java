/*
 * Parses a single-user reply into a status and either a failure message or a UserDetail holding
 * uid, nickname, sex and the avatar URL taken from HeadPhotoSize100. The adapter calls parse,
 * checks isSuccess and hasUid, then reads the avatar through toUserInfo. parse returns null for
 * invalid JSON or a missing ResultStatus or uid.
 */
package ctrip.android.chat.response;

import android.text.TextUtils;

import com.ctrip.im.user.GenderType;
import com.ctrip.im.user.UserInfo;
import com.ctrip.im.user.UserType;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailResponse {
    
    private int resultStatus;
    private String resultMessage;
    /**
     * Set only when ResultStatus is 0; null for a failed response.
     */
    private UserDetail userDetail;


    public boolean isSuccess()
    {
        return this.resultStatus == 0;
    }
    
    
    public String getResultMessage()
    {
        return this.resultMessage;
    }
    
    public UserDetail getUserDetail()
    {
        return this.userDetail;
    }
    
    
    public static UserDetailResponse parse(String jsonStr)
    {
        UserDetailResponse response = null;
        try {
            JSONObject jObj = new JSONObject(jsonStr);
            int resultStatus = jObj.getInt("ResultStatus");
            response = new UserDetailResponse();
            response.resultStatus = resultStatus;
            if (resultStatus == 0)
            {
                // successful
                UserDetail detail = new UserDetail();
                // Fields are read from the top-level object; uid is required, so a success reply
                // without it makes parse return null, while an empty uid passes here and is caught
                // later by hasUid.
                detail.uid = jObj.getString("uid");
                detail.nickName = jObj.optString("NickName");
                detail.sex = jObj.optInt("Sex");
                detail.avatarUrl = jObj.optString("HeadPhotoSize100");
                response.userDetail = detail;
            }
            else
            {
                // failure
                response.resultMessage = jObj.optString("ResultMessage");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            response = null;
        }
        
        return response;
    }
    
    public static class UserDetail {
        
        String uid;
        String nickName;
        int sex;
        String avatarUrl;
        
        /**
         * convert to UserInfo object
         */
        public UserInfo toUserInfo(int bizType)
        {
            UserInfo userInfo = new UserInfo(this.uid);
            // Sex 1 gives MALE; every other value, including 0 when Sex is absent, gives FEMALE.
            if (this.sex == 1)
            {
                userInfo.setGender(GenderType.MALE);
            }
            else
            {
                userInfo.setGender(GenderType.FEMALE);
            }
            userInfo.setType(UserType.AUTH);
            userInfo.setNickName(this.nickName);
            userInfo.setAvatar(this.avatarUrl);
            // bizType is chosen by the caller; the adapter passes 0.
            userInfo.setBizType(bizType);
            return userInfo;
        }
        
        
        /**
         * check if the uid is not empty
         */
        public boolean hasUid()
        {
            // True only for a non-null, non-empty uid, so a uid of "" from the server is rejected.
            return !TextUtils.isEmpty(this.uid);
        }
        
    }
}
