/*
 * Exposes two unread-message queries to React Native under the plugin name "Chat". Each method
 * asks ChatUtil for a JSON object and converts it to a React map. It then invokes the callback
 * with two arguments: a success map built from the request url, and the converted data. If
 * conversion throws, the error is logged and the data argument is null, but the success map is
 * still sent.
 */
package ctrip.android.chat;

import android.app.Activity;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;

import ctrip.android.reactnative.manager.CRNPluginManager;
import ctrip.android.reactnative.plugins.CRNPlugin;
import ctrip.android.reactnative.plugins.CRNPluginMethod;
import ctrip.business.chat.ChatUtil;
import ctrip.crn.utils.ReactNativeJson;
import ctrip.foundation.util.LogUtil;

import org.json.JSONObject;

public class CRNChatPlugin implements CRNPlugin {

    @Override
    public String getPluginName() {
        // Plugin name reported to the plugin manager; the names of the callable methods come from
        // the CRNPluginMethod annotations below.
        return "Chat";
    }

    @CRNPluginMethod("getUnReadMessages")
    public void getUnReadMessages(final Activity activity, String url, ReadableMap param, Callback callback) {
        WritableNativeMap regResult = null;
        // Nothing here checks or shapes the JSON; whatever ChatUtil returns is converted as-is.
        JSONObject jsonObject = ChatUtil.returnChatHasMessage();
        WritableNativeMap nativeResultMap = CRNPluginManager.buildSuccessMap(url);
        try {
            regResult = ReactNativeJson.convertJsonToMap(jsonObject);
        } catch (Exception e) {
            LogUtil.e("error when covertJsonToMap", e);
        }
        // With a null callback the lookup and conversion still run, and their result is dropped.
        if (callback != null) {
            callback.invoke(nativeResultMap, regResult);
        }
    }

    @CRNPluginMethod("getUnReadCntForConversation")
    public void getUnReadCntForConversation(final Activity activity, String url, ReadableMap param, Callback callback) {
        // The lookup takes the conversation id from the "conversationId" key of the JS parameter
        // map.
        String conversationId = param.getString("conversationId");
        JSONObject jsonObject = ChatUtil.getUnreadMessageCntForConversation(conversationId);
        WritableNativeMap nativeResultMap = CRNPluginManager.buildSuccessMap(url);
        WritableNativeMap regResult = null;
        try {
            regResult = ReactNativeJson.convertJsonToMap(jsonObject);
        } catch (Exception e) {
            LogUtil.e("error when covertJsonToMap", e);
        }
        if (callback != null) {
            callback.invoke(nativeResultMap, regResult);
        }
    }

}
