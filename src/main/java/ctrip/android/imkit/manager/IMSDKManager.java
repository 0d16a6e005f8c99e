/*
 * Sets up the IM SDK and the user session: initIMSDK initialises the SDK with the application
 * context, fetches and stores the mobile chat config, then logs in with a callback that only
 * writes a debug log. imLogin replaces the SDK options before logging in with the caller's
 * callback, imLogout clears notifications before logging out, and isIMUser combines a stored flag
 * with the app login state.
 */
package ctrip.android.imkit.manager;

import android.content.Context;

import ctrip.android.imkit.dependent.ChatUserManager;
import ctrip.android.imkit.mbconfig.IMConfigManager;
import ctrip.android.imkit.utils.NotificationUtil;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.config.IMSDKOptions;
import ctrip.android.imlib.sdk.login.IMLoginInfo;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.LogUtils;

/**
 * 初始化IMSDK、用户登录与登出
 */

public class IMSDKManager {


    public static void initIMSDK(IMSDKOptions options, IMLoginInfo imLoginInfo, final Context context) {
        // context must be non-null; the SDK gets its application context, not the passed one.
        IMSDK.init(context.getApplicationContext(), options, "99999999", null);

        IMConfigManager.getAndSaveChatMobileConfig();

        //用户登陆
        IMResultCallBack resultCallBack = new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorCode, Object bean, Exception e) {
                if (errorCode == ErrorCode.SUCCESS) {
                    LogUtils.d("enter onResult mehtod; success");
                } else {
                    if(e == null) {
                        LogUtils.d("enter onFailure method; message = ");
                    }else {
                        LogUtils.d("enter onFailure method; message = " + e.getMessage());
                    }
                }
            }
        };
        IMLoginService imLoginService = IMSDK.getService(IMLoginService.class);
        // Login starts right after init and the config request; its outcome is only logged.
        imLoginService.login(imLoginInfo, resultCallBack);
    }

    /**
     *  用户登陆
     * @param options
     * @param imLoginInfo
     * @param imResultCallBack
     */
    public static void imLogin(IMSDKOptions options, IMLoginInfo imLoginInfo, final IMResultCallBack imResultCallBack) {
        // Options are set before login so the login runs with them.
        IMSDK.setSDKOptions(options);
        IMLoginService imLoginService = IMSDK.getService(IMLoginService.class);
        imLoginService.login(imLoginInfo, imResultCallBack);
    }

    /**
     *  IM登出
     *
     * @param context
     */
    public static void imLogout(Context context) {
        // 用户登出时UI层清空通知栏里的消息
        NotificationUtil.cancelAll(context);
        IMLoginService imLoginService = IMSDK.getService(IMLoginService.class);
        // Logs out with no callback, so the result is not observed.
        imLoginService.logout(null);
    }


    /**
     * 是否为IM用户且已登录
     *
     * @return
     */
    public static boolean isIMUser() {
        // True only when the "IMUser" preferences hold bIMUser true, false when unset, and
        // ChatUserManager reports a login.
        return BaseContextUtil.getApplicationContext().getSharedPreferences("IMUser", Context.MODE_PRIVATE).getBoolean("bIMUser", false) && ChatUserManager.isLogin();
    }

}
