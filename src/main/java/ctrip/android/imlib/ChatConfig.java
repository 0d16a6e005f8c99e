/*
 * Keeps chat settings: environment names and a client id stored in a private SharedPreferences
 * file, plus the current user id and an application context in static fields. getHOST and
 * getServiceDomain pick the server name: the fixed production name outside debug mode, otherwise
 * the stored AppEnv value, or a fixed test name while no context is set. The context comes from
 * setContext, which ChatService calls in onCreate.
 */
package ctrip.android.imlib;

import android.content.Context;
import android.content.SharedPreferences;

import ctrip.android.imlib.utils.ChatSDKSettings;
import ctrip.android.imlib.utils.LogUtils;

/** XMPP配置文件
 * 
 */
public class ChatConfig {

    /** 使用端口 */
    public static final int PORT = 8080;

    /**
     * Empty until setCurrentUID is called.
     */
    public static String currentUID = "";
    
    /**
     * 设置ubtenv
     */
    public static void setUBTEnv(Context context, String ubtenv) {
        // commit writes synchronously and blocks until the preference file is saved.
        SharedPreferences.Editor editor = context.getSharedPreferences(CHAT_CFG_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("UBTEnv", ubtenv);
        editor.commit();
    }

    /**
     * 获取ubtenv
     */
    public static String getUBTEnv(Context context) {
        SharedPreferences pref = context.getSharedPreferences(CHAT_CFG_NAME, Context.MODE_PRIVATE);
        // Defaults to "PRD" when nothing has been stored.
        return pref.getString("UBTEnv", "PRD");
    }
    
    /**
     * 设置AppEnv
     * @param context
     * @param appenv
     */
    public static void setAppEnv(Context context, String appenv){
    	SharedPreferences.Editor editor = context.getSharedPreferences(CHAT_CFG_NAME, Context.MODE_PRIVATE).edit();       
        editor.putString("AppEnv", appenv);
        editor.commit();
    }
    
    /**
     * 获取AppEnv
     * @param context
     * @return
     */
    public static String getAppEnv(Context context) {
        SharedPreferences pref = context.getSharedPreferences(CHAT_CFG_NAME, Context.MODE_PRIVATE);
        // Without a stored value, debug builds connect to this default name.
        return pref.getString("AppEnv", "im.uat.qa.example");
    }
    

    /**
     * 设置UBTClientId
     * @param context
     * @param clientId
     */
    public static void setUBTClientId(Context context, String clientId){
    	SharedPreferences.Editor editor = context.getSharedPreferences(CHAT_CFG_NAME, Context.MODE_PRIVATE).edit();       
        editor.putString("UBTClientId", clientId);
        editor.commit();
    }
    /**
     * 获取UBTClientId
     * @param context
     * @return
     */
    public static String getUBTClientId(Context context) {
        SharedPreferences pref = context.getSharedPreferences(CHAT_CFG_NAME, Context.MODE_PRIVATE);
        return pref.getString("UBTClientId", "");
    }

    /**
     * Preference file shared by every setter and getter above.
     */
    private static final String CHAT_CFG_NAME = "chat_cfg_v1";

    /** 请求超时设置 */
    public static final int PACKET_REPLY_TIMEOUT_MILLISECONDS = 15000;

    /**
     * Application context set by ChatService; null before that, a case getHOST and
     * getServiceDomain both handle.
     */
    private static Context context;
    
    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        ChatConfig.context = context;
    }

    /** 获得请求域名 */
    public static String getHOST() {
        String host = "im.example";
        // Outside debug mode the stored AppEnv is ignored and the production name is always used.
        if(ChatSDKSettings.isDebugMode()) {
            if (context == null) {
                host = "im.fws.qa.example";
            } else {
                host = getAppEnv(context);
                if("im.fws.qa.example".equals(host)){
                    host = "im.fws.qa.example";
                }
                LogUtils.d("---xmpp","host-" + host);
            }
        }else {
            LogUtils.d("---xmpp","debugMode-" + ChatSDKSettings.isDebugMode() + " host-" + host);        	
        }
        return host;
    }

    
    public static String getServiceDomain() {
        String SERVICE_DOMAIN = "im.example";
        if(ChatSDKSettings.isDebugMode()) {
            if (context == null) {
                SERVICE_DOMAIN = "im.fws.qa.example";
            } else {
                SERVICE_DOMAIN = getAppEnv(context);
                if("im.fws.qa.example".equals(SERVICE_DOMAIN)){
                    SERVICE_DOMAIN = "im.fws.qa.example";
                }
                if("203.0.113.86".equals(SERVICE_DOMAIN)){
                    SERVICE_DOMAIN = "im.example";
                }
                LogUtils.d("---xmpp","Domain-" + SERVICE_DOMAIN);
            }
        }else {
            LogUtils.d("---xmpp","debugMode-" + ChatSDKSettings.isDebugMode() + " Domain-" + SERVICE_DOMAIN);
        }
    	
    	return SERVICE_DOMAIN;
    }

    /** 设置当前用户的UID */
    public static void setCurrentUID(String uid) {
        currentUID = uid;
    }

}
