package ctrip.android.imkit.listv3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import ctrip.android.chat.ChatTestSupport;
import ctrip.android.imkit.ChatListScreen;
import ctrip.android.imkit.R;
import imserver.IMServer;
import imserver.ImStore;

/**
 * "全部已读" in the second list marks everything read: the chats and the message-centre notices on the server, the
 * counts on the rows and in the title, and the count the bus reports.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChatListMarkAllReadTest {

    @Test
    public void markAllReadClearsEveryCount() throws Exception {
        final IMServer server = ChatTestSupport.server();
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, ImStore.TEXT, "Hi, are we still meeting tomorrow?");
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, ImStore.TEXT, "Bring the tickets");
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.GROUP, true, ImStore.TEXT, "Welcome to the group!");
        server.addAppService(1, "Trip notices", true);
        server.addAppService(2, "Order updates", false);
        server.postAppMessage(ChatTestSupport.USER, 1, "Check-in open", "Your flight check-in is open", "");
        server.postAppMessage(ChatTestSupport.USER, 2, "Order paid", "Your order 123 is paid", "");
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        final Activity list = ChatListScreen.open(app, true);
        ChatListScreen.waitForRows(list, "Group One", "User Two", "Order updates");
        ChatListScreen.waitFor("the unread total in the title", () -> "消息(3)".equals(ChatListScreen.pageTitle(list)));
        assertEquals("2", ChatListScreen.row(list, "User Two").unread);

        list.findViewById(R.id.chat_list_clear_unread).performClick();
        ChatListScreen.waitFor("the counts to clear", () -> "消息".equals(ChatListScreen.pageTitle(list))
                && ChatListScreen.findText(list.getWindow().getDecorView(), "Check-in open") == null);

        for (ChatListScreen.Row row : ChatListScreen.rows(list)) {
            assertEquals(row.title, "", row.unread);
        }
        ChatListScreen.waitFor("the server to hold the chats read", () -> server.store().unreadCount(server.store().conv(ChatTestSupport.USER, ChatTestSupport.PARTNER)) == 0
                && server.store().unreadCount(server.store().conv(ChatTestSupport.USER, ChatTestSupport.GROUP)) == 0);
        for (ImStore.AppMessage notice : server.store().appMessages(ChatTestSupport.USER)) {
            assertEquals(notice.title, "READ", notice.status);
        }
        ChatListScreen.waitFor("the bus to report no unread", () -> ChatListScreen.busUnreadCount(list) == 0);
    }
}
