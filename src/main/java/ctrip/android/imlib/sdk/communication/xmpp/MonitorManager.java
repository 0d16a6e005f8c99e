/*
 * Wraps one XMPP TCP connection, with one manager per connection kept in a weak registry so the
 * registry itself keeps neither alive. The constructor installs two listeners. One clears a
 * message's pending entry when a send_result stanza with its id comes back; the other forwards
 * login and close events to IMReconnectManager. sendMessage records the send time and schedules a
 * check on a shared daemon timer thread; if the entry is still pending after the timeout, the
 * send-failed listeners receive the message. connectServerSync, verifyConnection and failed sends
 * all fall back to reconnect, which acts only while isNeedReConnect is true.
 */
package ctrip.android.imlib.sdk.communication.xmpp;

import ctrip.android.imlib.sdk.db.util.CTChatLogger;
import ctrip.android.imlib.sdk.utils.XmppUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.ping.PingManager;

/**
 * Watches one XMPP connection: connects and logs in on request, sends chat and typing messages,
 * reports a sent message whose send_result has not come back in time to the send-failed listeners,
 * and hands involuntary disconnects to IMReconnectManager.
 */
public class MonitorManager {

    /**
     * XMPP resource of this client, set by IMXMPPManager before the first connection.
     */
    public static String CLIENT_RESOURCE = "";

    /**
     * False after a voluntary disconnect, so nothing reconnects until the next send or login.
     */
    public static volatile boolean isNeedReConnect = true;

    /**
     * Milliseconds to wait for a send_result before a message counts as failed.
     */
    private static final long SEND_RESULT_TIMEOUT = 15000;
    /**
     * Keys are weak and values are WeakReferences, so a connection or manager that nothing else
     * refers to can be collected; getInstanceFor then builds a new manager.
     */
    private static final Map<XMPPTCPConnection, WeakReference<MonitorManager>> INSTANCES = new WeakHashMap<>();
    /**
     * One daemon thread, shared by all managers, runs both the send_result checks and the pings,
     * so a slow ping delays any timeout check queued behind it.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "IMMonitorManager");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final CTChatLogger logger = CTChatLogger.getLogger(MonitorManager.class);
    private final XMPPTCPConnection connection;
    private final List<MonitorListener> sendFailedListeners = new CopyOnWriteArrayList<>();
    /**
     * Ids of sent messages still waiting for send_result. An id is removed by the stanza listener,
     * by a failed sendStanza, or by the timeout task, whichever comes first.
     */
    private final Map<String, Long> pendingSendTimes = new ConcurrentHashMap<>();
    /**
     * Send times kept for getSendTime, which removes an entry when it reads it, so a second call
     * for the same message returns 0.
     */
    private final Map<String, Long> sendTimes = new ConcurrentHashMap<>();
    private volatile UBTLogListener ubtLogListener;

    /**
     * Synchronized because the WeakHashMap is not thread-safe; a cleared reference is treated like
     * a missing one and replaced.
     */
    public static synchronized MonitorManager getInstanceFor(XMPPTCPConnection connection) {
        WeakReference<MonitorManager> ref = INSTANCES.get(connection);
        MonitorManager manager = ref == null ? null : ref.get();
        if (manager == null) {
            manager = new MonitorManager(connection);
            INSTANCES.put(connection, new WeakReference<>(manager));
        }
        return manager;
    }

    private MonitorManager(final XMPPTCPConnection connection) {
        this.connection = connection;
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processStanza(Stanza packet) {
                // The answer to a sent message carries its stanza id.
                if (packet.getStanzaId() != null) {
                    // Once the id is removed here, the scheduled timeout task finds nothing and
                    // stays silent.
                    pendingSendTimes.remove(packet.getStanzaId());
                }
            }
        }, new StanzaFilter() {
            @Override
            public boolean accept(Stanza stanza) {
                // Only Message stanzas that XmppUtil.isImType marks as send_result count; all
                // other traffic is ignored.
                return stanza instanceof Message && XmppUtil.isImType(stanza, "send_result");
            }
        });
        final IMReconnectManager reconnectManager = IMReconnectManager.getInstanceFor(connection);
        reconnectManager.enableAutomaticReconnection();
        connection.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void authenticated(XMPPConnection xmppConnection, boolean resumed) {
                reconnectManager.authenticated(xmppConnection, resumed);
            }

            @Override
            public void connectionClosed() {
                reconnectManager.connectionClosed();
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                // A close that happens while isNeedReConnect is false, such as after a voluntary
                // disconnect, is not handed on, so no reconnection starts.
                if (isNeedReConnect) {
                    reconnectManager.connectionClosedOnError(connection, e);
                }
            }
        });
    }

    public void setUBTLogListener(UBTLogListener listener) {
        this.ubtLogListener = listener;
    }

    public void registerSendFailedListener(MonitorListener listener) {
        if (listener != null && !sendFailedListeners.contains(listener)) {
            sendFailedListeners.add(listener);
        }
    }

    public void unregisterSendFailedListener(MonitorListener listener) {
        sendFailedListeners.remove(listener);
    }

    /**
     * Connects and logs in with the credentials of the connection's configuration, blocking until
     * done. A failure starts the reconnection loop.
     */
    public boolean connectServerSync() {
        Map<String, String> trace = new HashMap<>();
        try {
            // Each step runs only if needed, so calling this again on a live, logged-in connection
            // just sends an available presence.
            if (!connection.isConnected()) {
                connection.connect();
            }
            if (!connection.isAuthenticated()) {
                connection.login();
            } else {
                connection.sendStanza(new Presence(Presence.Type.available));
            }
            trace.put("status", "connectServerSync success");
            logTrace(trace);
            // The result is read back from the connection after the steps rather than assumed.
            return connection.isAuthenticated();
        } catch (Exception e) {
            logger.e("connectServerSync error : %s", e.getMessage());
            trace.put("status", "connectServerSync fail");
            trace.put("error", String.valueOf(e.getMessage()));
            logTrace(trace);
            // Any exception, whether from connect, login or the presence send, starts reconnection
            // if it is allowed and returns false.
            reconnect();
            return false;
        }
    }

    /**
     * Sends a chat message; when no send_result with its id arrives within the timeout, the
     * send-failed listeners get it.
     */
    public void sendMessage(final Message message) throws SmackException.NotConnectedException, InterruptedException {
        final String id = message.getStanzaId();
        long now = System.currentTimeMillis();
        // Both maps get the timestamp before the send, so a send_result that arrives very quickly
        // still finds a pending entry to clear.
        sendTimes.put(id, now);
        pendingSendTimes.put(id, now);
        try {
            connection.sendStanza(message);
        } catch (SmackException.NotConnectedException | InterruptedException e) {
            // A send that never left is not kept pending, so the timeout task will not report it
            // as well; the caller gets the exception instead.
            pendingSendTimes.remove(id);
            reconnect();
            throw e;
        }
        // Scheduled only after a successful hand-off. For example, a message sent at t whose
        // send_result arrives at t+3 s is cleared, and the task at t+15 s does nothing. With no
        // reply by then, remove returns the time and the listeners fire.
        TIMER.schedule(new Runnable() {
            @Override
            public void run() {
                // remove settles the race with the stanza listener, since only one of them can get
                // a non-null value back.
                if (pendingSendTimes.remove(id) != null) {
                    Map<String, String> data = new HashMap<>();
                    data.put("msgId", id);
                    if (ubtLogListener != null) {
                        // The value passed is 15000 / 1000 = 15.0, the timeout in seconds.
                        ubtLogListener.LogMonitor("o_imtcp_send_timeout", (double) SEND_RESULT_TIMEOUT / 1000, data);
                    }
                    for (MonitorListener listener : sendFailedListeners) {
                        listener.sendMessageFail(message);
                    }
                }
            }
        }, SEND_RESULT_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    /**
     * When the message was last handed to the connection, or 0.
     */
    public long getSendTime(Message message) {
        // A null message or a null id gives 0.
        Long time = message == null || message.getStanzaId() == null ? null : sendTimes.remove(message.getStanzaId());
        return time == null ? 0 : time;
    }

    public void sendInputStateMessage(Message message) throws SmackException.NotConnectedException, InterruptedException {
        // Typing states go out without tracking, so they never reach the send-failed listeners.
        connection.sendStanza(message);
    }

    public void reconnect() {
        if (isNeedReConnect) {
            IMReconnectManager.getInstanceFor(connection).reconnect();
        }
    }

    /**
     * Pings the server off the caller's thread when logged in, and reconnects when the ping fails
     * or the connection is down.
     */
    public void verifyConnection() {
        // A closed or unauthenticated connection skips the ping and goes straight to reconnect.
        if (!connection.isConnected() || !connection.isAuthenticated()) {
            reconnect();
            return;
        }
        TIMER.execute(new Runnable() {
            @Override
            public void run() {
                boolean alive;
                try {
                    // Any exception from the ping counts the same as a failed ping.
                    alive = PingManager.getInstanceFor(connection).pingMyServer(false);
                } catch (Exception e) {
                    alive = false;
                }
                if (!alive) {
                    // The connection is shut down at once, before the reconnect attempt.
                    connection.instantShutdown();
                    reconnect();
                }
            }
        });
    }

    private void logTrace(Map<String, String> data) {
        if (ubtLogListener != null) {
            ubtLogListener.LogTrace("o_imtcp_monitor", data);
        }
    }
}
