package ctrip.android.imkit.listv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import ctrip.android.chat.ChatTestSupport;
import ctrip.android.imkit.ChatListScreen;
import imserver.IMServer;
import imserver.ImStore;

/** An account with no conversations gets the list's empty state and no unread count. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChatListEmptyAccountTest {

    @Test
    public void emptyAccountShowsEmptyState() throws Exception {
        IMServer server = ChatTestSupport.server();
        server.addUser("user09", "token09", "New User");
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, ImStore.TEXT, "not for the new user");
        Application app = ChatTestSupport.startSignedIn("user09", false);
        final Activity list = ChatListScreen.open(app, false);
        ChatListScreen.settle(3000);

        assertTrue(ChatListScreen.rows(list).isEmpty());
        assertNotNull("no empty state", ChatListScreen.findText(list.getWindow().getDecorView(), "暂无消息"));
        assertEquals("消息", ChatListScreen.pageTitle(list));
        assertEquals(0, ChatListScreen.busUnreadCount(list));
    }
}
