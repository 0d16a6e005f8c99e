/*
 * Keeps per-key integer and string values in shared preferences and defines the request that
 * answers accept or decline for a group. All six static helpers lowercase the key before reading
 * or writing, so "Abc" and "abc" address the same entry. The accept and chat-enable helpers share
 * one key space, so passing the same key to both makes one overwrite the other. EBKRespondRequest
 * turns its boolean into 1 or 0 and resolves its endpoint from the SDK environment on each call.
 */
package ctrip.android.imlib.sdk.implus.ai;

import android.content.Context;
import android.text.TextUtils;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.constant.EnvType;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;

public class EBKRespondAPI {

    /**
     * A null context or an empty key makes this a silent no-op.
     */
    public static void saveAcceptStatus(Context context, String key, int value){
        if(context == null || TextUtils.isEmpty(key)){
            return;
        }
        SharedPreferencesUtil.put(context, key.toLowerCase(), value);
    }

    /**
     * A null context or an empty key returns -1, which differs from the 0 returned for a key that
     * was never stored.
     */
    public static int getAcceptStatus(Context context, String key){
        if(context == null || TextUtils.isEmpty(key)){
            return -1;
        }
        // The cast unboxes the stored value, so the entry must hold an int.
        return (int)SharedPreferencesUtil.get(context, key.toLowerCase(), 0);
    }

    public static void saveChatEnableStatus(Context context, String key, int value){
        if(context == null || TextUtils.isEmpty(key)){
            return;
        }
        SharedPreferencesUtil.put(context, key.toLowerCase(), value);
    }

    public static int getChatEnableStatus(Context context, String key){
        if(context == null || TextUtils.isEmpty(key)){
            return -1;
        }
        return (int)SharedPreferencesUtil.get(context, key.toLowerCase(), 0);
    }

    public static void saveChatSession(Context context, String key, String value){
        if(context == null || TextUtils.isEmpty(key)){
            return;
        }
        SharedPreferencesUtil.put(context, key.toLowerCase(), value);
    }

    /**
     * A bad argument and a missing key both give an empty string, so callers cannot tell them
     * apart.
     */
    public static String getChatSession(Context context, String key){
        if(context == null || TextUtils.isEmpty(key)){
            return "";
        }
        return (String)SharedPreferencesUtil.get(context, key.toLowerCase(), "");
    }

    public static class EBKRespondRequest extends IMHttpRequest {
        public String groupId;
        public int isAccept;
        public String callBackId;
        public EBKRespondRequest(String groupId, String callBackId, boolean isAccept){
            this.groupId = groupId;
            this.callBackId = callBackId;
            // Stored as an int: true gives 1, false gives 0.
            this.isAccept = isAccept ? 1 : 0;
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String path() {
            return "13500/respondeBKVendor.json";
        }

        @Override
        public String url() {
            String url = "https://mobile.example/restapi/soa2/13500/json/respondeBKVendor";
            // FAT and UAT use the gateway hosts over http; every other environment uses the https
            // default.
            if(IMSDK.getSDKOptions().envType == EnvType.FAT){
                url = "http://gateway.fat.example/restapi/soa2/13500/json/respondeBKVendor";
            }else if(IMSDK.getSDKOptions().envType == EnvType.UAT){
                url = "http://gateway.uat.example/restapi/soa2/13500/json/respondeBKVendor";
            }
            return url;
        }
    }

    public static class EBKRespondResponse extends IMHttpResponse {
        public Status status;
        public String sessionId;
    }
}
