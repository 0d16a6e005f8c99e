/* Stand-in for the host app's ctrip.business.util.AppInfoUtil (not part of this module): app facts from the package manager and from the activities CtripBaseApplication tracks. */
package ctrip.business.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import ctrip.base.component.CtripBaseApplication;

public class AppInfoUtil {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isAppOnForeground() {
        CtripBaseApplication application = CtripBaseApplication.getInstance();
        return application != null && application.isAppOnForeground();
    }

    public static String getTopActivityName(Context context) {
        CtripBaseApplication application = CtripBaseApplication.getInstance();
        Activity activity = application == null ? null : application.getCurrentActivity();
        return activity == null ? null : activity.getClass().getName();
    }
}
