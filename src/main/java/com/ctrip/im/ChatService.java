/*
 * Android service that hands bound clients one XmppFacade binder and lazily builds, caches and
 * tears down the chat back ends. onCreate prepares the binder and the notification manager, and
 * gives the application context to the helper classes and Config. Each create method builds its
 * object on the first call and returns the cached one afterwards. resetConnection drops the cached
 * XMPP adapter, so the next createConnection repeats parser registration and connection setup.
 * onDestroy clears notifications, disconnects an authenticated connection when the network is up,
 * and destroys the sync manager if one was built.
 */
package com.ctrip.im;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ctrip.im.service.CTChatSyncManager;
import com.ctrip.im.service.HttpConnectionAdapter;
import com.ctrip.im.service.XmppConnectionAdapter;
import com.ctrip.im.service.XmppFacade;
import com.ctrip.im.service.aidl.IXmppFacade;
import com.ctrip.im.utils.CommonUtil;
import com.ctrip.im.utils.ConnectivityUtil;
import com.ctrip.im.utils.CtripActionLogUtil;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.provider.DataFormProvider;
import org.jivesoftware.smackx.provider.DelayInfoProvider;
import org.jivesoftware.smackx.provider.MUCAdminProvider;
import org.jivesoftware.smackx.provider.MUCOwnerProvider;
import org.jivesoftware.smackx.provider.MUCUserProvider;

public class ChatService extends Service {

    /**
     * Null until createConnection runs, and null again after resetConnection; onDestroy checks for
     * null before using it.
     */
    private XmppConnectionAdapter connectionAdapter;
    private HttpConnectionAdapter httpAdapter;
    private CTChatSyncManager chatSyncManager;
    /**
     * Created once in onCreate; onBind returns this same instance to every client.
     */
    private IXmppFacade.Stub facadeStub;
    private NotificationManager notificationManager;
    private ConnectionConfiguration connectionConfig;

    public ChatService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        facadeStub = new XmppFacade(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The helpers get the application context rather than the service itself; Config receives
        // it here, before configureConnection asks Config for the host.
        CommonUtil.setContext(getApplicationContext());
        Config.setContext(getApplicationContext());
        CtripActionLogUtil.initUBTFromParameters();

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        notificationManager.cancelAll();
        // Disconnects only when logged in and the network is reachable; otherwise the adapter is
        // left as it is.
        if (connectionAdapter != null && connectionAdapter.isAuthentificated()
                && ConnectivityUtil.isNetworkAvailable(this)) {
            connectionAdapter.disconnect();
        }
        if (chatSyncManager != null) {
            chatSyncManager.destory();
        }
    }

    @Override
    public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
        // The incoming flags are ignored and a fixed 1 is passed to the base implementation, whose
        // return value is handed back unchanged.
        int isJniStart = 1;
        return super.onStartCommand(aIntent, isJniStart, aStartId);
    }

    @Override
    public IBinder onBind(Intent aIntent) {
        return facadeStub;
    }

    /**
     * Parsers and settings are set up only when no adapter is cached, so repeated calls return the
     * same adapter.
     */
    public XmppConnectionAdapter createConnection() {
        if (connectionAdapter == null) {
            registerProviders(ProviderManager.getInstance());
            configureConnection();
            connectionAdapter = new XmppConnectionAdapter(connectionConfig, this);
        }

        return connectionAdapter;
    }

    public HttpConnectionAdapter createHttpConnectionAdapter() {
        if (httpAdapter == null) {
            httpAdapter = new HttpConnectionAdapter();
        }
        return httpAdapter;
    }

    public CTChatSyncManager createChatSyncManager() {
        if (chatSyncManager == null) {
            chatSyncManager = new CTChatSyncManager(this);
        }
        return chatSyncManager;
    }

    /**
     * Only forgets the reference and does not disconnect the old adapter.
     */
    public void resetConnection() {
        connectionAdapter = null;
    }

    private void configureConnection() {

        // Global Smack reply timeout of 15 * 1000 = 15000 ms, which applies to every connection in
        // the process.
        SmackConfiguration.setPacketReplyTimeout(15 * 1000);
        connectionConfig = new ConnectionConfiguration(Config.getHOST(), 5222);
        // TLS is required, and the connection sends no initial presence, does not reconnect
        // automatically and does not fetch the roster at login.
        connectionConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);

        connectionConfig.setSendPresence(false);
        connectionConfig.setReconnectionAllowed(false);
        connectionConfig.setRosterLoadedAtLogin(false);
    }

    /**
     * Parsers are keyed by element name plus namespace, so the two "x" and the two "query"
     * registrations do not replace each other.
     */
    private void registerProviders(ProviderManager aProviderManager) {

        aProviderManager
                .addExtensionProvider("delay", "urn:xmpp:delay", new DelayInfoProvider());
        aProviderManager.addExtensionProvider("x", "http://jabber.org/protocol/muc#user",
                new MUCUserProvider());
        aProviderManager.addIQProvider("query", "http://jabber.org/protocol/muc#admin",
                new MUCAdminProvider());
        aProviderManager.addIQProvider("query", "http://jabber.org/protocol/muc#owner",
                new MUCOwnerProvider());
        aProviderManager
                .addExtensionProvider("x", "jabber:x:data", new DataFormProvider());

    }

    /**
     * Cancels one notification by id; the cancelAll call in onDestroy removes all of them.
     */
    public void deleteNotification(int aId) {
        notificationManager.cancel(aId);
    }


}
