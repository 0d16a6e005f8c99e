/*
 * Holds fixed identity values for the chat client, such as app id, platform and protocol versions,
 * and reads the app's version name from the package manager once when the class loads.
 */
package ctrip.android.imlib;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import ctrip.foundation.FoundationContextHolder;

public class CTChatSDKConfig {
    //主序列的ID
    private static final String MAIN_APP_ID = "99999999";
    //自主导程序ID
    private static final String CTCHAT_APP_ID = "99999999";
    //平台
    private static final String CTCHAT_APP_PLATFORM = "ANDROID";
    //存储客户端程序版本
    private static String CTCHAT_APP_VERSION = "1.0";
    //原始协议版本号
    private static final String CTCHAT_XMPP_ORIGINAL_VERSION = "1.0.0";
    //当前协议版本号
    private static final String CTCHAT_XMPP_CURRENT_VERSION = "1.2.0";
    //  消息Acion 字符串
    public static final String ACTION_CHAT_MESSAGE = 
    		FoundationContextHolder.context.getPackageName() + ".im.message";
    

		static {
			// Runs at class load after the field initializers above, so
			// FoundationContextHolder.context must already be set before this class is first
			// touched; ACTION_CHAT_MESSAGE reads it too.
			PackageManager pm = FoundationContextHolder.context.getPackageManager();
			PackageInfo pinfo;
			try {
				pinfo = pm.getPackageInfo(FoundationContextHolder.context.getPackageName(), 0);
				// If the package lookup fails the error is logged and the default "1.0" stays.
				CTCHAT_APP_VERSION = pinfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
    

    /**
     * 获取当前客户端的产品ID
     * @return 客户端的产品ID
     */
    public static String getChatAppID(){
        return CTCHAT_APP_ID;
    }

    public static String getChatAppVersion(){
        return CTCHAT_APP_VERSION;
    }
    public static String getChatAppPlatform(){
        return CTCHAT_APP_PLATFORM;
    }

    /**
     * 是否为主程序
     * @return
     */
    public static boolean isMainApp(){
        // Both IDs hold the same constant, so as the code stands this returns true.
        return MAIN_APP_ID.equalsIgnoreCase(CTCHAT_APP_ID);
    }
    /** 
     * 获取原始协议的版本号
     * @return 协议的版本号
     */
    public static String originalXmppVersion() {
        return CTCHAT_XMPP_ORIGINAL_VERSION;
    }
    /** 
     * 获取当前协议的版本号
     * @return 协议的版本号
     */
    public static String currentXmppVersion() {
        return CTCHAT_XMPP_CURRENT_VERSION;
    }
}
