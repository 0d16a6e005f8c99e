/*
 * Lazily creates one process-wide SDK object that binds to and starts ChatService, schedules
 * MessageCenter and reads the app ID from manifest metadata. After init, callers reach the server
 * through the static IXmppFacade that the service connection hands over, which stays null until
 * the bind completes and becomes null again on disconnect. Logging settings are plain static
 * fields read by LogFile.
 */
package com.ctrip.im;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import com.ctrip.im.service.aidl.IXmppFacade;
import com.ctrip.im.utils.LogFile;
import com.ctrip.im.utils.MessageCenter;

import java.io.File;

public class ChatSDK {

    private static ChatSDK instance;

    private  static Context appContext;

    private static String appId = null;

    private static IXmppFacade sdkManager;

    private static boolean enableLog = false;

    /**
     * Computed once when the class loads; setLogPath replaces only this base, and getLogPath
     * always appends the logs subfolder to it.
     */
    private static String logPath = Environment.getExternalStorageDirectory().getPath()+ "/CtripIM";

    private static boolean debugMode = true;

    /**
     * 初始化
     *
     */
    public synchronized static void init(Context context) {
        ChatSDK.getInstance(context);
    }

    /**
     * 初始化时只当context，返回新的SDK实例对象
     *
     * @param context
     */
    private ChatSDK(Context context) {
        // start server
        Intent aidlIntent = new Intent(context, ChatService.class);
        // conn is already assigned here because field initializers run before the constructor
        // body, and binding through the application context ties the connection to the process
        // rather than to the calling component.
        context.getApplicationContext().bindService(aidlIntent, conn, Context.BIND_AUTO_CREATE);
        context.startService(aidlIntent);

        MessageCenter.schedule(context);
    }

    /**
     * 初始化时只当context调用newInstance(),获取SDK对象本身，便于后面通过instance来执行调用各个方法
     *
     * @param context
     */
    public static synchronized ChatSDK getInstance(Context context) {

        if(null == context)
            throw new IllegalArgumentException("Context is null!");

        // Only the first call reads the app ID and binds the service; later calls return the same
        // object and ignore their context.
        if (null == instance) {
            appId = readAppId(context);
            instance = new ChatSDK(context);
            // Assigned only here, so getPackageName needs init or getInstance to have run first.
            appContext = context.getApplicationContext();
        }
        return instance;
    }

    /**设置是否开启日志，不设置默认是false
     *
     * @param enableLogMessages  是否开启
     */
    public static void setEnableLog(boolean enableLogMessages) {

        enableLog = enableLogMessages;
    }

    public static boolean isEnableLog() {
        return enableLog;
    }

    public static String getLogPath() {
        // Example: with the base /sdcard/CtripIM this returns /sdcard/CtripIM/logs/ with a
        // trailing separator.
        return logPath + File.separator + "logs" + File.separator;
    }

    /**设置SDK日志存放路径
     *
     * @param path
     */
    public static void setLogPath(String path) {
        logPath = path;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * 获取请求对象
     *
     * @return SDKManager对象，所有需要与服务器交互的方法都通过该对象来完成
     */
    public static IXmppFacade getSdkManager() {

        // Binding is asynchronous, so this returns null right after init until onServiceConnected
        // runs; callers must check for null.
        return sdkManager;
    }

    /**
     * 获取AppKey
     *
     * @return
     */
    public static String getAppID() {
        return appId;
    }

    public static String getPackageName(){
        return appContext.getPackageName();
    }

    /**
     * 获取AppKey
     *
     * @param context
     */
    static String readAppId(Context context) {
        // Once any call with a context has stored a value, the manifest is never read again.
        if (!TextUtils.isEmpty(appId)) {
            return appId;

        } else if (null == context) {
            return null;
        } else {

            // 设置默认appId
            appId = "1";

            // If the lookup throws or the metadata lacks an appID key, the preset default stays;
            // toString also turns a numeric manifest value into a string.
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData != null) {
                    if (info.metaData != null && info.metaData.containsKey("appID")) {
                        appId = info.metaData.get("appID").toString();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return appId;
        }
    }
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogFile.d("ChatService", "onServiceConnected");
            // asInterface returns the local object when the service runs in this process and a
            // binder proxy otherwise.
            sdkManager = IXmppFacade.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogFile.d("ChatService", "onServiceDisconnected");
            sdkManager = null;
        }
    };
}
