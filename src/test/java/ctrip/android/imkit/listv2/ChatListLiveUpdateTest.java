package ctrip.android.imkit.listv2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;

import ctrip.android.chat.ChatTestSupport;
import ctrip.android.imkit.ChatListScreen;
import ctrip.android.imkit.ChatListScreen.Row;
import imserver.IMServer;
import imserver.ImStore;

/** A message from another user, relayed over XMPP while the list is open, updates that user's row and count and moves it to the top. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChatListLiveUpdateTest {

    @Test
    public void newMessageUpdatesRowLive() throws Exception {
        IMServer server = ChatTestSupport.server();
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, ImStore.TEXT, "Hi, are we still meeting tomorrow?");
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.GROUP, true, ImStore.TEXT, "Welcome to the group!");
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        final Activity list = ChatListScreen.open(app, false);
        ChatListScreen.waitForRows(list, "Group One", "User Two");
        assertEquals(Arrays.asList("Group One", "User Two"), ChatListScreen.titles(list));
        assertEquals("1", ChatListScreen.row(list, "User Two").unread);

        final ImStore.Msg live = server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, ImStore.TEXT, "I'm on my way");
        ChatListScreen.waitFor("the live message in its row", () -> "I'm on my way".equals(ChatListScreen.row(list, "User Two").message));

        Row partner = ChatListScreen.row(list, "User Two");
        assertEquals("2", partner.unread);
        assertEquals(ChatListScreen.clock(live.createTime), partner.time);
        assertEquals(Arrays.asList("User Two", "Group One"), ChatListScreen.titles(list));
        ChatListScreen.waitFor("the new unread total in the title", () -> "消息(3)".equals(ChatListScreen.pageTitle(list)));
    }
}
