/*
 * Static helpers around CtripLoginManager that read the logged-in user's id and authentication,
 * report login state and open the login screen. setupEnvironment points ChatSDKSettings at a host
 * and debug mode chosen from Env. LoginInOrOutReceiver calls it before each handled chat login.
 */
package ctrip.android.imkit.utils;

import android.app.Activity;

import ctrip.android.basebusiness.env.Env;
import ctrip.android.imlib.utils.ChatSDKSettings;
import ctrip.base.component.CtripBaseApplication;
import ctrip.business.login.CtripLoginManager;
import ctrip.business.login.CtripLoginModel;

public class ChatLoginUtil {

    public static String getLoginUid() {
        return CtripLoginManager.getUserModel().userID;
    }

    public static String getLoginPwd() {
        return CtripLoginManager.getUserModel().authentication;
    }

    public static boolean isLogin() {
        // True whenever CtripLoginManager does not report the user as logged out.
        return !CtripLoginManager.isLoginOut();

    }

    /**
     * 跳转到登录界面
     *
     * @param activity
     */
    public static void jumpToLogin(Activity activity) {
        try {
            // The builder arguments 3 and "just_login" are passed through as given, and the member
            // option is turned off before the model is built.
            CtripLoginModel.LoginModelBuilder loginModelBuilder = new CtripLoginModel.LoginModelBuilder(3, "just_login");
            loginModelBuilder.setShowMemberOrNot(false);
            CtripLoginModel ctripLoginModel = loginModelBuilder.creat();

            CtripLoginManager.goLogin(ctripLoginModel, activity);
        } catch (Exception e) {
            // Any failure while building the model or opening login is logged and swallowed, so
            // callers get no signal that the login screen did not open.
            ctrip.foundation.util.LogUtil.d("Error", e.toString());

        }
    }


    public static void setupEnvironment() {
        // Outside production, the first true check among isBaolei, isFAT and isUAT wins. If none
        // is true, ChatSDKSettings is left unchanged.
        if (!Env.isProductEnv()) {
            if (Env.isBaolei()) {
                ChatSDKSettings.setTestEnvironment(CtripBaseApplication.getInstance(), "im.chat.example");
                // isBaoLei is set before the TCP host so the SDK sees the flag together with the
                // override.
                ChatSDKSettings.isBaoLei = true;
                ChatSDKSettings.setTCPBaoLeiEnvironment(CtripBaseApplication.getInstance(), "10.8.153.86");
                ChatSDKSettings.setDebugMode(true);
            } else if (Env.isFAT()) {
                ChatSDKSettings.setTestEnvironment(CtripBaseApplication.getInstance(), "im.fws.qa.nt.corp.example");
                ChatSDKSettings.setDebugMode(true);
            } else if (Env.isUAT()) {
                ChatSDKSettings.setTestEnvironment(CtripBaseApplication.getInstance(), "im.uat.qa.nt.corp.example");
                ChatSDKSettings.setDebugMode(true);
            }

        } else {
            // Production turns debug off and uses the same host string as the isBaolei branch,
            // with no TCP override.
            ChatSDKSettings.setDebugMode(false);
            ChatSDKSettings.setTestEnvironment(CtripBaseApplication.getInstance(), "im.chat.example");
        }
    }
}
