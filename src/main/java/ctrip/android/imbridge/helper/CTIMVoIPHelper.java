/*
 * Abstract VoIP bridge: support and active-call checks take a Context, with group checks also
 * taking a group id, while calls start from an Activity, and chat and group-chat calls pass a
 * params string and report through CTIMVoIPCallback.
 */
package ctrip.android.imbridge.helper;

import android.app.Activity;
import android.content.Context;

import ctrip.android.imbridge.callback.CTIMVoIPCallback;

public abstract class CTIMVoIPHelper {

    public abstract boolean isSupportVoIP(Context context);

    public abstract boolean isP2PCalling(Context context);

    public abstract boolean isGroupCalling(Context context, String groupId);

    public abstract void makePhoneCall(Activity activity, String memberUserCode);

    public abstract void makeCallOnChat(
            Activity activity,
            String IMUserCodeFrom,
            String contactName,
            String memberUserCode,
            String params,
            CTIMVoIPCallback callback
    );

    public abstract void makeCallOnGroupChat(Activity activity, String MemberIMUserCodeFrom, String MemberIMUserCodeTo, String params, CTIMVoIPCallback callback);
}
