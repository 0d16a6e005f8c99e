/* Stand-in for the host app's ctrip.business.login.User (not part of this module): credentials of the signed-in user. */
package ctrip.business.login;

public class User {

    /** The second auth ticket; this sign-in stand-in issues one ticket, so it is the user's authentication ("" when signed out). */
    public static String getSecondUserAuth() {
        return CtripLoginManager.getUserModel().authentication;
    }
}
