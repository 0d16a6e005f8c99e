package ctrip.android.imkit.listv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;

import ctrip.android.chat.ChatTestSupport;
import ctrip.android.imkit.ChatListScreen;
import ctrip.android.imkit.R;
import imserver.IMServer;
import imserver.ImStore;

/** The row's delete button removes the conversation on the server and from the list. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChatListDeleteTest {

    @Test
    public void deleteRemovesConversation() throws Exception {
        final IMServer server = ChatTestSupport.server();
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, ImStore.TEXT, "Hi, are we still meeting tomorrow?");
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.GROUP, true, ImStore.TEXT, "Welcome to the group!");
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        final Activity list = ChatListScreen.open(app, false);
        ChatListScreen.waitForRows(list, "Group One", "User Two");
        // the counts of the start are in before the delete (the list counts on a pool of threads: the last one shown wins)
        ChatListScreen.waitFor("the unread total of both chats", () -> "消息(2)".equals(ChatListScreen.pageTitle(list)));

        ChatListScreen.row(list, "User Two").view.findViewById(R.id.rl_chat_list_delete).performClick();
        ChatListScreen.waitFor("the row to go", () -> ChatListScreen.row(list, "User Two") == null);

        assertEquals(Arrays.asList("Group One"), ChatListScreen.titles(list));
        assertTrue("the server still holds the conversation", server.store().conv(ChatTestSupport.USER, ChatTestSupport.PARTNER).removed);
        ChatListScreen.waitFor("the unread total without the deleted chat", () -> "消息(1)".equals(ChatListScreen.pageTitle(list)));
        assertEquals(1, ChatListScreen.busUnreadCount(list));
    }
}
