/* Stand-in for the host app's ctrip.base.component.CtripBaseApplication (not part of this module): the host's Application base; keeps the instance, hands the application context to FoundationContextHolder, tracks which activities are started and resumed (for AppInfoUtil), and registers the host's own bus objects (the sign-in stand-in's "login"), and starts the host's image pipeline (Fresco's, without its native decoders), which the module pauses while a list scrolls. */
package ctrip.base.component;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.facebook.imagepipeline.core.ImagePipelineFactory;

import ctrip.android.bus.Bus;
import ctrip.foundation.FoundationContextHolder;
import ctrip.business.login.LoginBusObject;

public class CtripBaseApplication extends Application {

    private static CtripBaseApplication instance;

    private int startedActivities;
    private Activity currentActivity;

    public static CtripBaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FoundationContextHolder.setContext(getApplicationContext());
        FoundationContextHolder.setApplication(this);
        ImagePipelineFactory.initialize(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
        });
        Bus.register(new LoginBusObject("login"));
    }

    /** Whether any activity of the app is started (visible). */
    public boolean isAppOnForeground() {
        return startedActivities > 0;
    }

    /** The activity resumed last, null once it is destroyed. */
    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
