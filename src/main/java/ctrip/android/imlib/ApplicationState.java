/*
 * Turns activity start and stop callbacks into app-wide foreground and background events. init
 * registers one shared instance with the Application. After that, the count of started activities
 * going from 0 to 1 notifies onBecameForeground, and from 1 to 0 notifies onBecameBackground.
 * Listeners sit in a copy-on-write list, so adding one during a notification does not disturb the
 * loop.
 */
package ctrip.android.imlib;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls the listeners when the app comes to the foreground or goes to the background, from the
 * activities started and stopped.
 */
public class ApplicationState implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private static ApplicationState instance;

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Activities started and not yet stopped. Moving between two activities goes 1, 2, 1, because
     * the new one starts before the old one stops, so no background event fires.
     */
    private int startedActivities = 0;

    /**
     * Registers with the application once; later calls return the same instance.
     */
    public static synchronized ApplicationState init(Application application) {
        if (instance == null) {
            instance = new ApplicationState();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /**
     * Null until init has run.
     */
    public static ApplicationState get() {
        return instance;
    }

    public void addListener(Listener listener) {
        // Null and a listener that is already present are ignored, so each one is told once per
        // change.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old value, so only the first started activity fires.
        if (startedActivities++ == 0) {
            for (Listener listener : listeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going negative when a stop arrives without a matching
        // start, for example from an activity started before init.
        if (startedActivities > 0 && --startedActivities == 0) {
            for (Listener listener : listeners) {
                listener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
