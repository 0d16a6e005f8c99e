package ctrip.android.chat;

import android.app.Activity;
import android.app.Application;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import ctrip.android.bus.Bus;
import ctrip.android.imkit.ChatListScreen;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.socket.IMConnectionService;
import ctrip.android.service.mobileconfig.CtripMobileConfigManager;
import ctrip.business.login.CtripLoginManager;
import imserver.IMServer;
import imserver.ImStore;

/**
 * The app started with nobody signed in and in the foreground; the user signs in and the host calls "chat/initSDK".
 * The navigation answers late, after the SDK built its XMPP connection on the fallback server: the SDK still
 * connects, to the navigation's server, and another user's message shows live on the chat list.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SignInAfterSignedOutStartTest {

    @Test
    public void signInAfterSignedOutStartConnectsToTheNavigatedServer() throws Exception {
        final IMServer server = ChatTestSupport.server();
        // The stand-in's navigation answer, given 2 s after the SDK has built its connection.
        server.http().register("18088/json/getImServer", call -> {
            for (int i = 0; i < 200 && !IMSDK.getService(IMConnectionService.class).isConnectionInited(); i++) {
                Thread.sleep(50);
            }
            Thread.sleep(2000);
            JSONObject xmpp = new JSONObject().fluentPut("domain", server.domain()).fluentPut("host", server.xmppHost()).fluentPut("port", server.xmppPort());
            return new JSONObject().fluentPut("serverList", new JSONArray().fluentAdd(xmpp));
        });
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, ImStore.TEXT, "Hi");
        System.setProperty("robolectric.bindRealServices", "true");
        CtripMobileConfigManager.setConfig("IMReconnectConfig", "{\"newIMVersion\":1}");
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(Activity.class).setup();

        CtripLoginManager.login(ChatTestSupport.USER, server.store().user(ChatTestSupport.USER).token, "User One", null);
        Bus.callData(app, "chat/initSDK");
        ChatTestSupport.waitFor("the XMPP connection", () -> IMSDK.getService(IMConnectionService.class).isConnected());

        final Activity list = ChatListScreen.open(app, false);
        ChatListScreen.waitForRows(list, "User Two");
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, ImStore.TEXT, "I'm on my way");
        ChatListScreen.waitFor("the live message", () -> "I'm on my way".equals(ChatListScreen.row(list, "User Two").message));
    }
}
