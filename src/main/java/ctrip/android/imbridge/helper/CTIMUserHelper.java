package ctrip.android.imbridge.helper;

import android.app.Activity;
import android.content.Context;

import ctrip.android.imbridge.callback.CTIMWXStateCallback;
import ctrip.android.imlib.sdk.login.IMLoginInfo;

public abstract class CTIMUserHelper {

    public abstract IMLoginInfo getLoginInfo();

    public abstract boolean isUserLogOut();

    public abstract String getSAuth();

    /**
     * Needs an Activity, while logoutAPP works from any Context.
     */
    public abstract void jumpToLogin(Activity activity);

    public abstract void logoutAPP(Context context, String tips);

    /** Binds the user's WeChat account, or subscribes it to the service account when bound. */
    public abstract void bindWeChat(Activity activity, boolean isBind, boolean isSubscribed);

    /** Reports whether the user's WeChat account is bound and subscribed. */
    public abstract void checkWXState(CTIMWXStateCallback callback);
}
