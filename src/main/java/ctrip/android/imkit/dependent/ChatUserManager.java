/*
 * Reads the logged-in user from the bridge's user helper and the IM login service, and pushes that
 * info into the IM login manager. It also wraps login, logout and user display data for chat.
 */
package ctrip.android.imkit.dependent;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.login.IMLoginInfo;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.manager.IMLoginManager;
import ctrip.android.imlib.sdk.model.IMUserInfo;

public class ChatUserManager {

    //更新已登录的用户信息
    public static void updateLoginUserInfo() {

        // The info read from the user helper is passed on without a null check.
        IMLoginManager.instance().updateLoginInfo(getLoginUserInfo());
    }

    //获取用户信息
    public static IMLoginInfo getLoginUserInfo() {
        return CTIMHelperHolder.getUserHelper().getLoginInfo();
    }

    //当前登录用户的昵称
    public static String getLoginNick() {
        IMLoginInfo loginInfo = getLoginUserInfo();
        if (null == loginInfo) {
            // Missing login info gives an empty nick rather than null.
            return "";
        } else {
            return loginInfo.getNickName();
        }
    }

    //当前登录用户的uid
    public static String getLoginUid() {
        IMLoginInfo loginInfo = getLoginUserInfo();
        String uid;
        // The helper's account is preferred; a missing info object or an empty account falls back
        // to the IM login service's current account.
        if (null == loginInfo || TextUtils.isEmpty(loginInfo.getAccount())) {
            uid = IMSDK.getService(IMLoginService.class).currentAccount();
        } else {
            uid = loginInfo.getAccount();
        }
        return uid;
    }

    //当前用户是否登录
    public static boolean isLogin() {
        // Login state comes from the IM SDK service, not from the user helper used above.
        return IMSDK.getService(IMLoginService.class).isLogined();
    }

    //跳转到登录
    public static void jumpToLogin(Activity activity) {
        CTIMHelperHolder.getUserHelper().jumpToLogin(activity);
    }

    //登出当前用户
    public static void logOutAPP(Context context, String reason) {
        CTIMHelperHolder.getUserHelper().logoutAPP(context, reason);
    }

    public static class ChatUserInfo {
        public String userName;
        public String avatar;
        public String nickName;
        public boolean isLeader;

        public ChatUserInfo(String userName, String avatar) {
            this.userName = userName;
            this.avatar = avatar;
        }


        /**
         * Without user info, the name is built from uid with an empty nick and the avatar is
         * empty; nickName and isLeader are never set here, so they stay null and false.
         */
        public static ChatUserInfo parse(String uid, IMUserInfo userInfo) {
            if (userInfo == null)
                return new ChatUserInfo(Utils.getUserName(uid, ""), "");
            return new ChatUserInfo(Utils.getUserName(userInfo.getUserID(), userInfo.getNick()), userInfo.getPortraitUrl());
        }
    }

}
