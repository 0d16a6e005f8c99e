/* Stand-in for the host app's sign-in service ctrip.business.login.CtripLoginManager (not part of this module; a sign-in service is not rebuilt): holds the signed-in user, signed out by default. The launcher and tests sign a user in with login(); login and logout send the host's global login/logout broadcasts to the app. goLogin has no login screen to open: it only logs the request. */
package ctrip.business.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ctrip.android.basebusiness.sotp.models.BasicItemSettingModel;
import ctrip.base.component.CtripBaseApplication;

public class CtripLoginManager {

    public static final String ACTION_LOGIN_SUCCESS = "GLOABLE_LOGIN_SUCCESS_NOTIFICATION";
    public static final String ACTION_LOGOUT_SUCCESS = "GLOABLE_LOGOUT_SUCCESS_NOTIFICATION";

    private static volatile UserInfoViewModel userModel = new UserInfoViewModel();

    public static UserInfoViewModel getUserModel() {
        return userModel;
    }

    /** The signed-in session's values; "auth_ticket" is the user's authentication ticket. */
    public static String getLoginSessionForKey(String key) {
        return "auth_ticket".equals(key) ? userModel.authentication : "";
    }

    public static boolean isLoginOut() {
        return userModel.userID.isEmpty() || userModel.authentication.isEmpty();
    }

    /** Signs the given user in (the part of the host's login screen) and tells the app. */
    public static void login(String userId, String authentication, String nickName, String avatarUrl) {
        UserInfoViewModel model = new UserInfoViewModel();
        model.userID = userId;
        model.authentication = authentication;
        model.nickName = nickName == null ? "" : nickName;
        if (avatarUrl != null) {
            model.userIconList.add(new BasicItemSettingModel(4, avatarUrl));
        }
        userModel = model;
        sendBroadcast(ACTION_LOGIN_SUCCESS);
    }

    public static void logout() {
        userModel = new UserInfoViewModel();
        sendBroadcast(ACTION_LOGOUT_SUCCESS);
    }

    public static void goLogin(CtripLoginModel loginModel, Activity activity) {
        Log.i("CtripLoginManager", "login requested (source " + loginModel.source + "); no login screen in this stand-in, still signed out");
    }

    private static void sendBroadcast(String action) {
        Context context = CtripBaseApplication.getInstance();
        if (context != null) {
            context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
        }
    }
}
