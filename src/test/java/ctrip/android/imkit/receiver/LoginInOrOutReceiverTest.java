/*
 * Signs the SDK in as USER, then fires the host's login for the same user and waits until the
 * older client reports its init finished. It then checks that the older client holds that user's
 * id and token and wrote the id to the chat_config preferences. It also checks that the SDK keeps
 * its stored group conversation, its login and its connection, and that the server still counts
 * the user online.
 */
package ctrip.android.imkit.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.concurrent.atomic.AtomicBoolean;

import ctrip.android.chat.ChatTestSupport;
import ctrip.android.imlib.CTChatClient;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.db.store.CTChatConversationDbStore;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.socket.IMConnectionService;
import ctrip.android.imlib.utils.CommonUtil;
import ctrip.business.login.CtripLoginManager;
import imserver.IMServer;
import imserver.ImStore;

/**
 * A sign-in while the app runs: the host's login broadcast reaches LoginInOrOutReceiver (manifest), which logs the
 * older chat client (ctrip.android.imlib.CTChatClient) in through LoginInOrOutManager, with its ChatService; the
 * SDK's own login, XMPP connection and stored conversations stay.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LoginInOrOutReceiverTest {

    @Test
    public void signInBroadcastLogsTheOlderClientInAndKeepsTheSdkConnected() throws Exception {
        IMServer server = ChatTestSupport.server();
        // The SDK is already signed in before the host login, so the checks below show that the
        // second login left the first one in place.
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        final AtomicBoolean loggedIn = new AtomicBoolean();
        // The listener is added before the login call, so an init that finishes quickly is not
        // missed; it only flips the flag that waitFor polls.
        CTChatClient.addOnFinishedListener(new CTChatClient.OnInitFinisedListener() {
            @Override
            public void onChatSDKinited() {
                loggedIn.set(true);
            }
        });

        ImStore.User user = server.store().user(ChatTestSupport.USER);
        // The token and nickname come from the server's own record of the user, so the older
        // client logs in with credentials the server holds.
        CtripLoginManager.login(ChatTestSupport.USER, user.token, user.nickName, null);
        ChatTestSupport.waitFor("the older client's login", loggedIn::get);

        assertTrue(CTChatClient.isInited());
        assertEquals(ChatTestSupport.USER, CommonUtil.getCTLoginInfo().getUserID());
        assertEquals(user.token, CommonUtil.getCTLoginInfo().getAuth());
        assertEquals(ChatTestSupport.USER, app.getSharedPreferences("chat_config", Context.MODE_PRIVATE).getString("userId", ""));
        // both clients use the same database file: the SDK's conversations are still there
        assertNotNull(CTChatConversationDbStore.instance().conversationForId(ChatTestSupport.GROUP));
        // These checks run after the older client's login, so a login that ended the SDK's session
        // fails here rather than in the wait.
        assertTrue(IMSDK.getService(IMLoginService.class).isLogined());
        assertTrue(IMSDK.getService(IMConnectionService.class).isConnected());
        assertTrue(server.online(ChatTestSupport.USER));
    }
}

