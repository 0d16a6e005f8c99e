/*
 * Asks the app Bus whether a peer-to-peer call is in progress, and declares enums for login type
 * and login status.
 */
package ctrip.android.imkit.manager;

import android.content.Context;

import ctrip.android.bus.Bus;

public class CtripChatStatusManager {



    public static boolean isP2PCalling(Context context) {
        boolean isCalling = false;
        try {
            // Any exception gives false. This includes a failed cast and unboxing a null result.
            isCalling = (Boolean) Bus.callData(context, "call/isCalling", new Object[0]);
        } catch (Exception e) {
            isCalling = false;
        }
        return isCalling;
    }

    public static enum UserLoginType {
        none,
        loginin,
        loginout;
    }

    public static enum UserLoginStatus {
        none,
        logining,
        loginsuccess,
        loginfail;
    }
}
