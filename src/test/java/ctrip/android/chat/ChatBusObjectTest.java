package ctrip.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.concurrent.Callable;

import ctrip.android.bus.Bus;
import ctrip.android.chat.helper.user.UserHelper;
import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imkit.ChatActivity;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.model.IMConversation;
import imserver.IMServer;
import imserver.ImStore;

/** The app's bus objects: "chat/..." reaches ChatInitializer and ChatBusDispatcher, "imkit/..." IMKitBusObject, each answering from the module's real state. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChatBusObjectTest {

    @Test
    public void chatAndImkitCallsReachTheModule() throws Exception {
        IMServer server = ChatTestSupport.server();
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, ImStore.TEXT, "hello");
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, ImStore.TEXT, "are you there?");
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);

        CTIMHelperHolder.setUserHelper(null);
        Bus.callData(null, "chat/imInitHelper");
        assertTrue(CTIMHelperHolder.getUserHelper() instanceof UserHelper);

        final Object[] unread = new Object[1];
        ChatTestSupport.waitFor("the two unread messages", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Bus.callData(app, "chat/get_all_unread_message_count", "ctrip", new IMResultCallBack<Object>() {
                    @Override
                    public void onResult(ErrorCode errorCode, Object result, Exception exception) {
                        unread[0] = result;
                    }
                });
                return Integer.valueOf(2).equals(unread[0]);
            }
        });

        IMConversation conversation = (IMConversation) Bus.callData(app, "chat/get_conversation", "ctrip",
                ConversationType.CHAT, ChatTestSupport.PARTNER, null);
        assertNotNull(conversation);
        assertEquals(ChatTestSupport.PARTNER, conversation.getPartnerId());

        Bus.callData(app, "imkit/chatlist");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
    }
}
