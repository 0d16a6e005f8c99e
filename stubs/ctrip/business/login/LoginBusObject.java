/* Stand-in for the host's login module bus object (not part of this module): answers "login/logOutByLoginCheck" by signing the user out through the sign-in stand-in. */
package ctrip.business.login;

import android.content.Context;

public class LoginBusObject extends ctrip.android.bus.BusObject {

    public LoginBusObject(String host) {
        super(host);
    }

    @Override
    public Object doDataJob(Context context, String callName, Object... params) {
        if ("login/logOutByLoginCheck".equalsIgnoreCase(callName)) {
            CtripLoginManager.logout();
        }
        return null;
    }
}
