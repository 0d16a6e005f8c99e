/*
 * Runs automatic reconnection for an XMPP connection, with one manager per connection kept in a
 * weak map and created through the registry listener. When connectionClosedOnError sees an error
 * other than a stream conflict and reconnection is enabled, it cancels any running attempt and
 * starts a background thread. That thread counts down a delay, connects and logs in, and repeats
 * while the connection is down, the manager is not done and auto reconnect stays on. Listeners
 * hear each countdown second, each failure and success, and most outcomes are also written to the
 * XMPP process log. Whether the thread retries after a failure comes from the runloop field of the
 * xmpp config.
 */
package ctrip.android.imlib.sdk.communication.xmpp;

import ctrip.android.imbridge.model.mobileconfig.ConfigModel;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;
import ctrip.android.imlib.sdk.manager.IMConnectManager;
import ctrip.android.imlib.sdk.manager.IMCoreConfigManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.util.Async;
import org.jivesoftware.smackx.debugger.android.Logger;
import org.json.JSONObject;

/**
 * Manager of the reconnection process to the server in case of involuntary disconnects.
 */
public class IMReconnectManager {

    /**
     * Weak keys let an entry be dropped once nothing else holds its connection. The manager refers
     * back to the connection only weakly, so the map value alone does not keep its key alive.
     */
    private static final Map<AbstractXMPPConnection, IMReconnectManager> INSTANCES = new WeakHashMap<AbstractXMPPConnection, IMReconnectManager>();

    static {
        // Every connection created after this class loads gets a manager here; earlier connections
        // get one only through getInstanceFor.
        XMPPConnectionRegistry.addConnectionCreationListener(new ConnectionCreationListener() {
            public void connectionCreated(XMPPConnection connection) {
                if (connection instanceof AbstractXMPPConnection) {
                    IMReconnectManager.getInstanceFor((AbstractXMPPConnection) connection);
                }
            }
        });
    }

    CTChatLogger logger = CTChatLogger.getLogger(IMXMPPManager.class);

    /**
     * Holds the current reconnection thread, if any. reconnect refuses to start another while this
     * one is alive, and abortPossiblyRunningReconnection interrupts and clears it.
     */
    private Thread reconnectionThread;

    /**
     * The connection which is managed by this instance.
     */
    final WeakReference<AbstractXMPPConnection> weakRefConnection;

    /**
     * The task run on the reconnection thread.
     */
    private final Runnable reconnectionRunnable;

    /**
     * The connection listeners to be invoked if a reconnection attempt is successful or failed.
     */
    protected final Set<ConnectionListener> connectionListeners = new CopyOnWriteArraySet<ConnectionListener>();

    /**
     * Starts false, so nothing reconnects until enableAutomaticReconnection is called. Turning it
     * off stops a running loop at its next allowance check.
     */
    private volatile boolean automaticReconnectEnabled = false;

    /**
     * Set by connectionClosed and cleared by authenticated and connectionClosedOnError. While it
     * is true, no reconnection is allowed.
     */
    volatile boolean done = false;

    // 重连等待时间的随机因子，取值5~15
    int randomBase = new Random().nextInt(11) + 5;

    /**
     * Delay in seconds per attempt under FIXED_DELAY. It is read when each wait starts, so a
     * change applies from the next attempt.
     */
    volatile int fixedDelay = defaultFixedDelay;
    /**
     * Any reported failure sets this back to RANDOM_INCREASING_DELAY, so a fixed delay from
     * setFixedDelay lasts only until the first failed attempt.
     */
    volatile ReconnectionPolicy reconnectionPolicy = defaultReconnectionPolicy;

    private static int defaultFixedDelay = 15;
    private static ReconnectionPolicy defaultReconnectionPolicy = ReconnectionPolicy.RANDOM_INCREASING_DELAY;

    /**
     * Selects how the reconnection loop computes the wait before each attempt.
     */
    public static enum ReconnectionPolicy {
        // 随机值 + 指数增长
        RANDOM_INCREASING_DELAY,
        FIXED_DELAY,
    }

    /**
     * Synchronized, so the registry listener and a direct caller asking for the same connection
     * share one manager.
     */
    public static synchronized IMReconnectManager getInstanceFor(AbstractXMPPConnection connection) {
        IMReconnectManager imReconnectManager = INSTANCES.get(connection);

        if (imReconnectManager == null) {
            imReconnectManager = new IMReconnectManager(connection);
            INSTANCES.put(connection, imReconnectManager);
        }
        return imReconnectManager;
    }

    private IMReconnectManager(AbstractXMPPConnection connection) {
        this.weakRefConnection = new WeakReference<>(connection);
        // Built once per manager and reused by every thread that reconnect starts, so each run
        // begins with its attempt count at zero.
        this.reconnectionRunnable = new Runnable() {

            @Override
            public void run() {
                // If the connection was already collected, the run returns without telling any
                // listener.
                final AbstractXMPPConnection connection = weakRefConnection.get();
                if (connection == null) {
                    return;
                }
                int attempts = 0;
                // Read once per run, so a config change affects the next run, not this one.
                boolean loop = isInfiniteLoopMode();
                while (isReconnectionAllowed(connection)) {
                    // Waits fixedDelay seconds, or randomBase seconds growing sixfold after 7 and
                    // thirtyfold after 13 failed attempts, counting down to the listeners.
                    int remainingSeconds = reconnectionPolicy == ReconnectionPolicy.FIXED_DELAY ? fixedDelay
                            : attempts > 13 ? randomBase * 30 : attempts > 7 ? randomBase * 6 : randomBase;
                    // The count goes up after the delay is chosen, so the first wait uses attempts
                    // 0. With randomBase 10, waits 1 to 8 last 10 s, waits 9 to 14 last 60 s, and
                    // every later wait lasts 300 s.
                    attempts++;
                    try {
                        while (remainingSeconds > 0) {
                            notifyAttemptToReconnectIn(connection, remainingSeconds);
                            // One-second steps give listeners a countdown. An interrupt, such as
                            // one from abortPossiblyRunningReconnection, ends the whole run.
                            Thread.sleep(1000);
                            remainingSeconds--;
                        }
                    } catch (InterruptedException e) {
                        handleInterruptedException("waiting", e);
                        return;
                    }
                    // Checked again after the wait, because meanwhile the connection may have come
                    // back, been closed, or had auto reconnect turned off.
                    if (!isReconnectionAllowed(connection)) {
                        handleNotAllowedReconnection(connection, "before connect");
                        return;
                    }
                    try {
                        // Connects only when the transport is down; a connected but
                        // unauthenticated connection goes straight to login.
                        if (!connection.isConnected()) {
                            connection.connect();
                        }
                        connection.login();
                        Logger.getLogger().wirteLog("ReconnectManager: Reconnection end success", null);
                        notifyReconnectionSuccessful(connection);
                        return;
                    } catch (SmackException.AlreadyConnectedException e) {
                        // The run ends only if the connection is also authenticated. Otherwise it
                        // falls through to the loop-mode check and may try again.
                        handleAlreadyConnectedException(connection, e);
                        if (connection.isAuthenticated()) {
                            return;
                        }
                    } catch (SmackException.AlreadyLoggedInException e) {
                        // Treated as success: the handler tells listeners the reconnection
                        // succeeded before the run ends.
                        handleAlreadyLoggedInException(connection, e);
                        return;
                    } catch (InterruptedException e) {
                        handleInterruptedException("connecting", e);
                        return;
                    } catch (SmackException | XMPPException e) {
                        handleSmackException(connection, e);
                    } catch (Exception e) {
                        handleOtherException(connection, e);
                    }
                    // With runloop 0 in the config, a failed attempt is never retried. Otherwise
                    // the while condition decides whether to try again.
                    if (!loop) {
                        return;
                    }
                }
            }
        };
    }

    /**
     * Only writes the refused step to the XMPP process log; listeners are not told.
     */
    final void handleNotAllowedReconnection(AbstractXMPPConnection connection, String step) {
        logger.e("not allowed to reconnect to sever & do");
        Map<String, Object> printMap = new HashMap<>();
        printMap.put("status", "Refused Reconnect");
        printMap.put("step", step);
        printMap.put("error", "connection has been connected, so not allowed to reconnect again");
        IMXMPPManager.instance().logXmppConnectionProcess(printMap);
    }

    /**
     * Only logs. The caller decides from isAuthenticated whether the loop stops.
     */
    final void handleAlreadyConnectedException(AbstractXMPPConnection connection, SmackException.AlreadyConnectedException e) {
        logger.e("Connection was already connected on reconnection attempt : %s", e.getMessage());
        Logger.getLogger().wirteLog("ReconnectManager: Connection was already connected on reconnection attempt", e);
        Map<String, Object> printMap = new HashMap<>();
        printMap.put("status", "SmackException");
        printMap.put("error", "AlreadyConnectedException");
        IMXMPPManager.instance().logXmppConnectionProcess(printMap);
    }

    final void handleAlreadyLoggedInException(AbstractXMPPConnection connection, SmackException.AlreadyLoggedInException e) {
        logger.e("Reconnection not required, was already logged in : %s", e.getMessage());
        Logger.getLogger().wirteLog("ReconnectManager: Reconnection not required, was already logged in", e);
        Logger.getLogger().wirteLog("ReconnectManager: Reconnection end success", null);
        Map<String, Object> printMap = new HashMap<>();
        printMap.put("status", "SmackException");
        printMap.put("error", "AlreadyLoggedInException");
        IMXMPPManager.instance().logXmppConnectionProcess(printMap);
        notifyReconnectionSuccessful(connection);
    }

    final void handleInterruptedException(String step, InterruptedException e) {
        logger.e("Reconnection Thread was interrupted, aborting reconnection mechanism : %s", e.getMessage());
        Logger.getLogger().wirteLog("ReconnectManager: Thread Interrupted When try to connect server", e);
        Map<String, Object> printMap = new HashMap<>();
        printMap.put("status", "InterruptedException");
        printMap.put("step", step);
        printMap.put("error", "Thread Interrupted When try to connect server");
        IMXMPPManager.instance().logXmppConnectionProcess(printMap);
    }

    /**
     * Handles SmackException and XMPPException. Like handleOtherException, it notifies listeners
     * before logging, and it does not stop the loop itself.
     */
    final void handleSmackException(AbstractXMPPConnection connection, Exception e) {
        logger.e("Reconnection Thread exception : %s", e.getMessage());
        Logger.getLogger().wirteLog("ReconnectManager: Reconnection first exception catch ", e);
        notifyReconnectionFailed(connection, e);
        Map<String, Object> printMap = new HashMap<>();
        printMap.put("status", "SmackException");
        printMap.put("error", e.getMessage());
        IMXMPPManager.instance().logXmppConnectionProcess(printMap);
    }

    final void handleOtherException(AbstractXMPPConnection connection, Exception e) {
        logger.e("Reconnection Thread exception : %s", e.getMessage());
        Logger.getLogger().wirteLog("ReconnectManager: Reconnection Thread second exception catch ", e);
        notifyReconnectionFailed(connection, e);
        Map<String, Object> printMap = new HashMap<>();
        printMap.put("status", "OtherException");
        printMap.put("error", e.getMessage());
        IMXMPPManager.instance().logXmppConnectionProcess(printMap);
    }

    /**
     * Invokes all connection listeners to notify that the reconnection attempt failed with an exception.
     *
     * @param e
     *            the Exception that occurred which prevented a successful reconnection.
     */
    protected void notifyReconnectionFailed(final XMPPConnection connection, final Exception e) {
        setReconnectionPolicy(ReconnectionPolicy.RANDOM_INCREASING_DELAY);
        // Iterates a copy-on-write snapshot, so a listener added or removed during a callback does
        // not change the current round.
        for (final ConnectionListener listener : connectionListeners) {
            if (listener != null) {
                listener.reconnectionFailed(e);
            }
        }
    }

    /**
     * Invokes all connection listeners to notify that the next reconnection attempt will be done in the given amount of time.
     *
     * @param seconds
     *            the remaining seconds before the next reconnection attempt.
     */
    protected void notifyAttemptToReconnectIn(XMPPConnection connection, int seconds) {
        logger.e("notifyAttemptToReconnectIn & seconds = %d", seconds);
        for (final ConnectionListener listener : connectionListeners) {
            if (listener != null) {
                listener.reconnectingIn(seconds);
            }
        }
    }

    /**
     * Invokes all connection listeners to notify that the reconnection has been successful.
     */
    protected void notifyReconnectionSuccessful(XMPPConnection connection) {
        logger.e("notifyReconnectionSuccessful");
        for (final ConnectionListener listener : connectionListeners) {
            if (listener != null) {
                listener.reconnectionSuccessful();
            }
        }
    }

    /**
     * Add a connection listener to the connection that will be notified when a reconnection was successful or failed.
     *
     * @param listener
     *            a connection listener to be notified about reconnection events.
     */
    public void addConnectionListener(ConnectionListener listener) {
        // Null is ignored, and the set keeps a listener added twice only once.
        if (listener == null) {
            return;
        }
        connectionListeners.add(listener);
    }

    /**
     * The connection listener won't be notified about reconnection events anymore.
     * <p>
     * If the listener is invalid or wasn't registered, then this does not have an effect.
     * </p>
     *
     * @param listener
     *            a connection listener previously registered to be notified about reconnection events.
     */
    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /**
     * Sets a fixed delay time, Reconnection policy will be set to FIXED_DELAY.
     *
     * @param seconds
     *            the number of seconds to sleep.
     */
    public void setFixedDelay(int seconds) {
        // Takes effect from the next wait the loop computes, and only until a failure resets the
        // policy.
        fixedDelay = seconds;
        setReconnectionPolicy(ReconnectionPolicy.FIXED_DELAY);
    }

    /**
     * Sets the reconnection policy. By default RANDOM_INCREASING_DELAY policy is used.
     *
     * @param policy
     *            the reconnection policy
     */
    public void setReconnectionPolicy(ReconnectionPolicy policy) {
        this.reconnectionPolicy = policy;
    }

    /**
     * For example, a connected but unauthenticated connection, with done false and auto reconnect
     * on, gives true, so login is tried again. Once it is authenticated the result is false and
     * the loop ends.
     */
    final boolean isReconnectionAllowed(XMPPConnection connection) {
        // 未关闭、未连接或未登录，并且开启了自动重连时才允许重连
        return !done && (!connection.isConnected() || !connection.isAuthenticated()) && isAutomaticReconnectEnabled();
    }

    /**
     * Enables automatic reconnection for this connection.
     */
    public synchronized void enableAutomaticReconnection() {
        // Throws IllegalStateException if the connection was already collected, which leaves auto
        // reconnect off. A second call while it is on does nothing.
        if (!automaticReconnectEnabled) {
            // Local variable to avoid racy checks on volatile connection field
            final XMPPConnection connection = weakRefConnection.get();
            if (connection == null) {
                throw new IllegalStateException("Connection instance no longer available");
            }
            automaticReconnectEnabled = true;
        }
    }

    /**
     * Disables automatic reconnection for this connection.
     */
    public synchronized void disableAutomaticReconnection() {
        // Turns reconnection off even when the connection is gone, and only logs that case. A
        // running loop is not interrupted; it stops at its next isReconnectionAllowed check.
        if (automaticReconnectEnabled) {
            XMPPConnection xmppConnection = weakRefConnection.get();
            // Local variable to avoid racy checks on volatile connection field
            if (xmppConnection == null) {
                Map<String, Object> printMap = new HashMap<>();
                printMap.put("status", "disableAutomaticReconnection");
                printMap.put("error", "Connection instance no longer available");
                IMXMPPManager.instance().logXmppConnectionProcess(printMap);
            }
            automaticReconnectEnabled = false;
        }
    }

    public boolean isAutomaticReconnectEnabled() {
        return automaticReconnectEnabled;
    }

    /**
     * take care of reconnection mechanism here, implemented when doing reconnection 。
     */
    protected synchronized void reconnect() {
        // If the connection was collected, a new connection is requested from IMConnectManager
        // instead, and no thread starts.
        final AbstractXMPPConnection connection = this.weakRefConnection.get();
        if (connection == null) {
            // 初始化连接，并尝试连接
            IMConnectManager.instance().mayBeInitConnnect(null);

            logger.e("Connection is null, will not reconnect");
            Map<String, Object> printMap = new HashMap<>();
            printMap.put("status", "connectionException");
            printMap.put("error", "null connection");
            IMXMPPManager.instance().logXmppConnectionProcess(printMap);
            return;
        } else {
            // At most one reconnection thread runs per manager; a request made while one is alive
            // is logged and dropped.
            if (reconnectionThread != null && reconnectionThread.isAlive()) {
                Map<String, Object> printMap = new HashMap<>();
                printMap.put("status", "skip reconnect");
                printMap.put("error", "reconnectionThread still alive");
                IMXMPPManager.instance().logXmppConnectionProcess(printMap);
                return;
            }
        }
        // The thread name includes the connection counter, which tells threads of different
        // connections apart.
        reconnectionThread = Async.go(reconnectionRunnable, "Smack Reconnection Manager (" + connection.getConnectionCounter() + ')');
    }

    /**
     * Forcefully aborts any possibly running reconnection.
     */
    public synchronized void abortPossiblyRunningReconnection() {
        // Interrupts the thread, which ends the run if it is sleeping or if connecting throws
        // InterruptedException. The field is cleared only when a live thread was found.
        if (reconnectionThread != null && reconnectionThread != null && reconnectionThread.isAlive()) {
            reconnectionThread.interrupt();
        } else {
            // There is no reconnection thread we need to abort.
            return;
        }
        reconnectionThread = null;
    }

    /**
     * Clears done, so reconnection is allowed again after a login.
     */
    public void authenticated(XMPPConnection connection, boolean resumed) {
        done = false;
    }

    /**
     * A deliberate close sets done. This stops a running loop at its next check and blocks new
     * attempts until done is cleared again.
     */
    public void connectionClosed() {
        done = true;
    }

    public void connectionClosedOnError(XMPPConnection connection, Exception e) {
        logger.e("connectionClosedOnError & errMsg : " + e.getMessage());

        // Clearing done first means an error close that follows a deliberate close still
        // reconnects.
        done = false;

        if (isAutomaticReconnectEnabled()) {

            // 冲突错误不重连，其余原因都会去重连
            if (e instanceof XMPPException.StreamErrorException) {
                XMPPException.StreamErrorException streamErrorE = (XMPPException.StreamErrorException) e;
                StreamError streamError = streamErrorE.getStreamError();
                // A conflict returns without any attempt and leaves a running thread untouched.
                if (StreamError.Condition.conflict == streamError.getCondition()) {
                    return;
                }
            }

            // Any running attempt is interrupted, and a fresh thread starts at attempt zero under
            // the random-increasing policy.
            if (isReconnectionAllowed(connection)) {
                setReconnectionPolicy(ReconnectionPolicy.RANDOM_INCREASING_DELAY);
                abortPossiblyRunningReconnection();
                reconnect();
            }
        }
    }

    /**
     * 读取xmpp配置中的runloop字段（值是1或0，没有时默认是1），不等于0时循环重连，等于0时执行一次重连。
     *
     * @return 是否循环重连
     */
    final boolean isInfiniteLoopMode() {
        // Also loops when the config is missing or its content cannot be parsed.
        boolean isInfinite = true;
        try {
            ConfigModel xmppConfig = IMCoreConfigManager.instance().getIMXmppConfig();
            if (xmppConfig != null) {
                JSONObject newVersionJson = new JSONObject(xmppConfig.configContent);
                int newVersionNum = newVersionJson.optInt("runloop", 1);
                isInfinite = (newVersionNum != 0);
            }
        } catch (Exception exception) {

        }
        return isInfinite;
    }

}
