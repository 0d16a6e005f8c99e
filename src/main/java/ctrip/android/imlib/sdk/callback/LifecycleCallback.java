package ctrip.android.imlib.sdk.callback;

/**
 * Foreground/background listener access for the XMPP layer; it hands on to the LifecycleManager
 * that IMSDK.init registers, and is null before that.
 */
public class LifecycleCallback {

    public interface Listener extends LifecycleManager.Listener {
    }

    private final LifecycleManager manager;

    private LifecycleCallback(LifecycleManager manager) {
        this.manager = manager;
    }

    public static LifecycleCallback get() {
        LifecycleManager manager = LifecycleManager.get();
        return manager == null ? null : new LifecycleCallback(manager);
    }

    public void addListener(Listener listener) {
        manager.addListener(listener);
    }
}
