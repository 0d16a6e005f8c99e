/*
 * Supplies the chat module with the signed-in user and sign-in actions by delegating to the host's
 * login classes. getLoginInfo builds login details only for a user with both an ID and an
 * authentication value. The other methods pass calls straight through or, for WeChat, answer with
 * fixed values.
 */
package ctrip.android.chat.helper.user;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import ctrip.android.basebusiness.sotp.models.BasicItemSettingModel;
import ctrip.android.bus.Bus;
import ctrip.android.imbridge.callback.CTIMWXStateCallback;
import ctrip.android.imbridge.helper.CTIMUserHelper;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imlib.sdk.login.IMLoginInfo;
import ctrip.business.login.CtripLoginManager;
import ctrip.business.login.CtripLoginModel;
import ctrip.business.login.User;
import ctrip.business.login.UserInfoViewModel;

public class UserHelper extends CTIMUserHelper {

    @Override
    public IMLoginInfo getLoginInfo() {
        IMLoginInfo imLoginInfo = null;
        UserInfoViewModel userInfoViewModel = CtripLoginManager.getUserModel();
        // If either value is empty, the user counts as not signed in and the method returns null.
        if (!TextUtils.isEmpty(userInfoViewModel.userID) && !TextUtils.isEmpty(userInfoViewModel.authentication)) {
            imLoginInfo = new IMLoginInfo(userInfoViewModel.userID, userInfoViewModel.authentication);
            imLoginInfo.setNickName(userInfoViewModel.nickName);
            // The avatar is the value of the first icon entry whose itemType is 4. With no such
            // entry, the avatar stays unset.
            for (BasicItemSettingModel basicItemSettingModel : userInfoViewModel.userIconList) {
                if (basicItemSettingModel.itemType == 4) {
                    imLoginInfo.setAvatar(basicItemSettingModel.itemValue);
                    break;
                }
            }
        }
        return imLoginInfo;
    }

    @Override
    public String getSAuth() {
        return User.getSecondUserAuth();
    }

    @Override
    public boolean isUserLogOut() {
        return CtripLoginManager.isLoginOut();
    }

    @Override
    public void jumpToLogin(Activity activity) {
        try {
            // Errors while building or launching the login flow are logged and swallowed, so the
            // caller gets no signal.
            CtripLoginModel.LoginModelBuilder builder = new CtripLoginModel.LoginModelBuilder(3, "just_login");
            builder.setShowMemberOrNot(false);
            CtripLoginManager.goLogin(builder.creat(), activity);
        } catch (Exception e) {
            LogUtil.d("Error", e.toString());
        }
    }

    @Override
    public void logoutAPP(Context context, String source) {
        // Logout is requested through the Bus route, with the source as its single argument.
        Bus.callData(context, "login/logOutByLoginCheck", new Object[]{source});
    }

    /**
     * WeChat binding is the host's sign-in service, which is not part of this module; here it
     * reports an account that is neither bound nor subscribed, and binding does nothing.
     */
    @Override
    public void bindWeChat(Activity activity, boolean isBind, boolean isSubscribed) {
        LogUtil.d("UserHelper", "bindWeChat is the host's sign-in service");
    }

    @Override
    public void checkWXState(CTIMWXStateCallback callback) {
        if (callback != null) {
            // Answers synchronously with all three flags false; a null callback is ignored.
            callback.onBack(false, false, false);
        }
    }

}
