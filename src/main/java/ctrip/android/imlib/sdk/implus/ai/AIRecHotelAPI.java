/*
 * Posts a recommendation request asynchronously and hands the JSON reply to the caller's callback.
 */
package ctrip.android.imlib.sdk.implus.ai;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;

import org.json.JSONObject;

public class AIRecHotelAPI {
    // 获取推荐数据
    public static void sendGetRec(String url, String requestJsonBody, IMResultCallBack<JSONObject> callBack) {
        // An empty or null url is reported at once as FAILED with a NullPointerException, and no
        // request is made; a null callBack is simply skipped.
        if (TextUtils.isEmpty(url)) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, new NullPointerException("url is null"));
            }
            return;
        }

        try {
            // The raw body string is wrapped under the single key "requestJsonBody" and converted
            // from org.json to a fastjson object, the type the async post takes; 15000 is passed
            // as its timeout argument.
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestJsonBody", requestJsonBody);
            com.alibaba.fastjson.JSONObject body = JSON.parseObject(requestBody.toString());
            IMHttpClientManager.instance().asyncPostRequest(url, body, callBack, 15000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
