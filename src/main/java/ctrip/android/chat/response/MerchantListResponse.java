/*
 * Turns a JSON reply listing merchants into a result status, an optional failure message and a
 * list of NativeMerchant entries, each convertible into a UserInfo. parse is the only way to build
 * one: it returns null when the text is not valid JSON or a required field is missing. Otherwise
 * it returns an object whose isSuccess reflects ResultStatus 0.
 */
package ctrip.android.chat.response;

import com.ctrip.im.user.GenderType;
import com.ctrip.im.user.UserInfo;
import com.ctrip.im.user.UserType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchantListResponse {
    
    /**
     * Zero means success; any other value is kept and resultMessage is filled instead of
     * merchants.
     */
    private int resultStatus;
    private String resultMessage;
    
    /**
     * Null unless the status was 0; on success it is a list, empty when the array has no entries.
     */
    private List<NativeMerchant> merchants;
    
    
    public boolean isSuccess()
    {
        return this.resultStatus == 0;
    }
    
    public String getResultMessage()
    {
        return this.resultMessage;
    }
    
    public List<NativeMerchant> getMerchants()
    {
        return this.merchants;
    }
    
    public static MerchantListResponse parse(String jsonStr)
    {
        MerchantListResponse response = null;
        try {
            JSONObject jObj = new JSONObject(jsonStr);
            // ResultStatus is required: if absent, getInt throws and parse returns null rather
            // than a failed response.
            int resultStatus = jObj.getInt("ResultStatus");
            response = new MerchantListResponse();
            response.resultStatus = resultStatus;
            if (resultStatus == 0)
            {
                // successful
                response.merchants = new ArrayList<NativeMerchant>();
                // getJSONArray throws when NativeMerchantList is missing or not an array, so the
                // whole parse yields null; one bad entry likewise discards entries already read.
                JSONArray jsonArray = jObj.getJSONArray("NativeMerchantList");
                if (jsonArray != null)
                {
                    for (int i=0; i<jsonArray.length(); i++)
                    {
                        JSONObject merchantJObj = jsonArray.getJSONObject(i);
                        NativeMerchant merchant = new NativeMerchant();
                        // uid and NativeMerchantId are required per entry; the other fields
                        // default to an empty string or 0 when absent.
                        merchant.uid = merchantJObj.getString("uid");
                        merchant.nativeMerchantId = merchantJObj.getInt("NativeMerchantId");
                        merchant.name = merchantJObj.optString("Name");
                        merchant.sex = merchantJObj.optInt("Sex");
                        merchant.headPhotoUrl = merchantJObj.optString("HeadsPhotoImageUrl");
                        merchant.jumpUrl = merchantJObj.optString("JumpUrl");
                        response.merchants.add(merchant);
                    }
                }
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
    
    
    
    public static class NativeMerchant {
        
        String uid;
        int nativeMerchantId;
        String name;
        int sex;
        String headPhotoUrl;
        String jumpUrl;
        
        
        public UserInfo toUserInfo()
        {
            UserInfo userInfo = new UserInfo(this.uid);
            // Only sex 1 maps to MALE; any other value, including the 0 default when Sex is
            // missing, becomes FEMALE.
            if (this.sex == 1)
            {
                userInfo.setGender(GenderType.MALE);
            }
            else
            {
                userInfo.setGender(GenderType.FEMALE);
            }
            userInfo.setType(UserType.AUTH);
            userInfo.setNickName(this.name);
            userInfo.setBizID(this.nativeMerchantId);
            userInfo.setAvatar(this.headPhotoUrl);
            // Merchants are tagged bizType 1 and carry their merchant id and jump URL, which the
            // user-detail conversion does not set.
            userInfo.setBizType(1);
            userInfo.setHomePage(this.jumpUrl);
            return userInfo;
        }
    }
}
