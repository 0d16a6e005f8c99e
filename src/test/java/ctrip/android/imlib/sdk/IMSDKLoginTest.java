/*
 * Robolectric tests of the IM SDK's sign-in. Each test starts from IMSDKTestSupport.startSignedIn,
 * which inits the SDK only once per process, so all tests share one session and one XMPP
 * connection. The tests check the login state and the navigated XMPP settings, that TLS is
 * required and in use, and that a dropped socket is reconnected.
 */
package ctrip.android.imlib.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import ctrip.android.imlib.sdk.communication.xmpp.IMReconnectManager;
import ctrip.android.imlib.sdk.communication.xmpp.IMXMPPManager;
import ctrip.android.imlib.sdk.config.IMXmppConfig;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.socket.IMConnectionService;
import ctrip.base.component.CtripBaseApplication;
import imserver.IMServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = CtripBaseApplication.class)
public class IMSDKLoginTest {

    /** Init, login, navigation and the XMPP login to the server the navigation names. */
    @Test
    public void initLogsInAndConnectsToTheNavigatedServer() throws Exception {
        IMServer server = IMSDKTestSupport.startSignedIn();
        assertTrue(IMSDK.getService(IMLoginService.class).isLogined());
        assertEquals(IMSDKTestSupport.USER, IMSDK.getService(IMLoginService.class).currentAccount());
        assertEquals(server.xmppPort(), IMXmppConfig.getXmppPort());
        assertEquals(server.domain(), IMXmppConfig.getXmppDomain());
        assertTrue(IMSDK.getService(IMConnectionService.class).isConnected());
    }

    /**
     * Reads IMXMPPManager's private mXMPPConnection field by reflection, so renaming that field or
     * changing its type makes these tests fail only at run time.
     */
    private static XMPPTCPConnection xmppConnection() throws Exception {
        Field field = IMXMPPManager.class.getDeclaredField("mXMPPConnection");
        field.setAccessible(true);
        return (XMPPTCPConnection) field.get(IMXMPPManager.instance());
    }

    /** The XMPP login requires TLS, and the signed-in connection is encrypted. */
    @Test
    public void signedInConnectionIsEncrypted() throws Exception {
        IMSDKTestSupport.startSignedIn();
        XMPPTCPConnection connection = xmppConnection();
        // In required mode Smack refuses to connect unless TLS is set up, and isSecureConnection
        // confirms that TLS is actually in use on the live connection.
        assertEquals(ConnectionConfiguration.SecurityMode.required, connection.getConfiguration().getSecurityMode());
        assertTrue(connection.isSecureConnection());
    }

    /** A dropped XMPP socket is found by the connection check and the reconnection loop logs in again. */
    @Test
    public void droppedConnectionIsReconnected() throws Exception {
        IMSDKTestSupport.startSignedIn();
        XMPPTCPConnection connection = xmppConnection();
        // Sets a fixed retry delay of 1 on this connection's reconnect manager before the
        // connection is dropped, so the reconnection retry below comes quickly.
        IMReconnectManager.getInstanceFor(connection).setFixedDelay(1);
        // Closes the socket at once, as a lost network would, so the connection service must
        // report not connected straight away.
        connection.instantShutdown();
        assertFalse(IMSDK.getService(IMConnectionService.class).isConnected());

        // The check finds the dead socket and starts reconnecting, and waitFor polls until the
        // service reports connected again.
        IMXMPPManager.instance().checkConnection();
        IMSDKTestSupport.waitFor("the reconnection", new Callable<Boolean>() {
            public Boolean call() {
                return IMSDK.getService(IMConnectionService.class).isConnected();
            }
        });
    }
}
