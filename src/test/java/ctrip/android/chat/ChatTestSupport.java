package ctrip.android.chat;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.Callable;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.db.store.CTChatDbStore;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.socket.IMConnectionService;
import ctrip.android.imlib.sdk.manager.IMLoginManager;
import ctrip.android.service.mobileconfig.CtripMobileConfigManager;
import ctrip.business.login.CtripLoginManager;
import imserver.IMServer;

/**
 * The host's part for tests and the launcher: the IM server stand-in with two users and a group, a user of it
 * signed in through the sign-in stand-in, and the app (the Application from the manifest) started with that
 * user, so the module starts and logs in as the real app would. The test class needs
 * {@code @LazyApplication(LazyLoad.ON)} so that the app starts only here, after the sign-in.
 */
public final class ChatTestSupport {

    public static final String USER = "user01";
    public static final String PARTNER = "user02";
    public static final String GROUP = "group01";

    private ChatTestSupport() {
    }

    /** The running IM server stand-in, started with its users and group on first use. */
    public static IMServer server() throws Exception {
        IMServer server = IMServer.current();
        if (server == null) {
            server = IMServer.start();
            server.addUser(USER, "token01", "User One");
            server.addUser(PARTNER, "token02", "User Two");
            server.addGroup(GROUP, "Group One", USER, USER, PARTNER);
        }
        return server;
    }

    /** Signs {@code uid} in, starts the app and waits until the module has logged in to the IM server, connected over XMPP and synced. */
    public static Application startSignedIn(String uid) throws Exception {
        return startSignedIn(uid, true);
    }

    /**
     * As {@link #startSignedIn(String)}; with {@code connected} false it does not wait for the XMPP connection, which
     * the SDK opens for an account without conversations only when the app comes to the foreground.
     */
    public static Application startSignedIn(String uid, final boolean connected) throws Exception {
        IMServer server = server();
        settle();
        // the SDK keeps the last test's sign-in and its flags: this one is done once it has reopened the database
        final Object database = CTChatDbStore.instance().getOpenHelper();
        CtripLoginManager.login(uid, server.store().user(uid).token, server.store().user(uid).nickName, null);
        // Android's part: bindService creates the app's own service (the SDK's IMService) and connects it.
        System.setProperty("robolectric.bindRealServices", "true");
        // The host's mobile config: the IM servers come from the IM server's navigation.
        CtripMobileConfigManager.setConfig("IMReconnectConfig", "{\"newIMVersion\":1}");
        Application app = RuntimeEnvironment.getApplication();
        waitFor("the IM login and first sync", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return CTChatDbStore.instance().getOpenHelper() != database
                        && IMSDK.isInited() && IMSDK.getService(IMLoginService.class).isLogined()
                        && IMLoginManager.instance().isCompletedInited()
                        && (!connected || IMSDK.getService(IMConnectionService.class).isConnected())
                        && IMSDK.getService(IMConversationService.class).getSyncStatus() == 1;
            }
        });
        return app;
    }

    /**
     * Waits, at most five seconds, until no other thread is running the module's or the IM server's code. The SDK
     * outlives a test in this JVM, and a sign-in reopens its database: work that an earlier test left running (a
     * late sync reply writing in a transaction) would be cut off there and keep the database locked.
     */
    private static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 300) {
            if (busy()) {
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
    }

    private static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] frames = thread.getValue();
            Thread.State state = thread.getKey().getState();
            if (thread.getKey() == Thread.currentThread() || frames.length == 0
                    || (state != Thread.State.RUNNABLE && state != Thread.State.BLOCKED)
                    || frames[0].getMethodName().equals("nativePollOnce")) {
                continue;
            }
            for (StackTraceElement frame : frames) {
                if (frame.getClassName().startsWith("ctrip.") || frame.getClassName().startsWith("imserver.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper until {@code condition} holds, failing after 20 seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }
}
