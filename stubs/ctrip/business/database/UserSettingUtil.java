/* Stand-in for the host app's ctrip.business.database.UserSettingUtil (not part of this module): the user's app settings, kept in the preferences file "ctrip_user_setting"; push messages are on ("T") until the user turns them off. */
package ctrip.business.database;

import android.content.Context;

import ctrip.base.component.CtripBaseApplication;

public class UserSettingUtil {

    public static final String OPTION_PUSH_OPEN = "push_open";

    public static String getUserSetting(String option) {
        String defaultValue = OPTION_PUSH_OPEN.equals(option) ? "T" : "";
        Context context = CtripBaseApplication.getInstance();
        if (context == null) {
            return defaultValue;
        }
        return context.getSharedPreferences("ctrip_user_setting", Context.MODE_PRIVATE).getString(option, defaultValue);
    }
}
