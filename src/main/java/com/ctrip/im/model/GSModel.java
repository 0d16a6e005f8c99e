/*
 * Parses a merchant-list response into a GSModel that holds the result status and, on success, a
 * list of Merchant entries that callers turn into UserInfo via bindUserInfo. decode returns null
 * on any JSON error, including a missing NativeMerchantList or a merchant without uid or
 * NativeMerchantId, so one malformed entry discards the whole list. On failure the model keeps
 * ResultMessage and merchantList stays null.
 */
package com.ctrip.im.model;

import com.ctrip.im.user.GenderType;
import com.ctrip.im.user.UserInfo;
import com.ctrip.im.user.UserType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GSModel {

    public static final String USER_INFO_URL_JSON = "GetNativeMerchantListByUidList.json";

    public static final String REQUEST_UID_LIST = "uidList";

    public static final int RESULT_NO_ERROR = 0;
    public static final int RESULT_SYS_ERROR = -1;
    public static final int RESULT_AUTH_ERROR = -2;
    public static final int RESULT_BIZ_ERROR = -3;

    public static final int SEX_MALE = 1;
    public static final int SEX_FEMALE = 2;

    public static class Merchant {

        String uid;
        int nativeMerchantId;
        String name;
        int sex;
        String avatar;
        String homePage;

        /**
         * Produces an AUTH-type UserInfo with bizType 1, the merchant id as bizID and JumpUrl as
         * the home page. A Sex other than SEX_MALE yields FEMALE, and so does the 0 that optInt
         * returns when Sex is absent.
         */
        public UserInfo bindUserInfo() {
            final UserInfo userInfo = new UserInfo(uid);
            if (sex == SEX_MALE) {
                userInfo.setGender(GenderType.MALE);
            } else {
                userInfo.setGender(GenderType.FEMALE);
            }
            userInfo.setType(UserType.AUTH);
            userInfo.setNickName(name);
            userInfo.setBizID(nativeMerchantId);
            userInfo.setAvatar(avatar);
            userInfo.setBizType(1);
            userInfo.setHomePage(homePage);
            return userInfo;
        }

    }

    private int resultStatus;
    private String resultMessage;
    private List<Merchant> merchantList;

    public boolean isSuccessful() {
        return resultStatus == RESULT_NO_ERROR;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    /**
     * Null when the status was not RESULT_NO_ERROR, and empty when the server sent an empty array.
     */
    public List<Merchant> getMerchantList() {
        return merchantList;
    }

    public static GSModel decode(String response) {
        GSModel model = null;
        try {
            JSONObject obj = new JSONObject(response);
            int resultStatus = obj.getInt("ResultStatus");
            model = new GSModel();
            model.resultStatus = resultStatus;
            if (resultStatus == RESULT_NO_ERROR) {
                // The list is created before the array is read, so a successful response with zero
                // merchants still yields an empty, non-null list.
                model.merchantList = new ArrayList<Merchant>();
                JSONArray arr = obj.getJSONArray("NativeMerchantList");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject item = arr.getJSONObject(i);
                        Merchant merchant = new Merchant();
                        merchant.uid = item.getString("uid");
                        merchant.nativeMerchantId = item.getInt("NativeMerchantId");
                        merchant.name = item.optString("Name");
                        merchant.sex = item.optInt("Sex");
                        // These optional fields fall back to empty strings when absent.
                        merchant.avatar = item.optString("HeadsPhotoImageUrl");
                        merchant.homePage = item.optString("JumpUrl");
                        model.merchantList.add(merchant);
                    }
                }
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
