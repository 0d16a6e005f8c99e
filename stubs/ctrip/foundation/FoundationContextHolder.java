/* Stand-in for the host app's ctrip.foundation.FoundationContextHolder (not part of this module): holds the application context and Application that the host's framework classes read. */
package ctrip.foundation;

import android.app.Application;
import android.content.Context;

public class FoundationContextHolder {

    public static Context context;
    private static Application application;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static Application getApplication() {
        return application;
    }

    public static void setApplication(Application app) {
        application = app;
        if (context == null && app != null) {
            context = app.getApplicationContext();
        }
    }
}
