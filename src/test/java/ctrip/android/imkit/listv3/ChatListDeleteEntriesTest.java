package ctrip.android.imkit.listv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

/**
 * Delete from the second list's long-press menu: a message-centre entry is deleted as the service's notices, a
 * conversation as the conversation; each leaves the other rows as they were.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChatListDeleteEntriesTest {

    @Test
    public void deleteMessageCentreEntryAndConversation() throws Exception {
        final IMServer server = ChatTestSupport.server();
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, ImStore.TEXT, "Hi, are we still meeting tomorrow?");
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.GROUP, true, ImStore.TEXT, "Welcome to the group!");
        server.addAppService(2, "Order updates", false);
        server.postAppMessage(ChatTestSupport.USER, 2, "Order paid", "Your order 123 is paid", "");
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        final Activity list = ChatListScreen.open(app, true);
        ChatListScreen.waitForRows(list, "Order updates", "Group One", "User Two");

        delete(app, list, "Order updates");
        ChatListScreen.waitFor("the entry to go", () -> ChatListScreen.row(list, "Order updates") == null);
        assertEquals(Arrays.asList("Group One", "User Two"), ChatListScreen.titles(list));
        assertTrue(server.store().appMessages(ChatTestSupport.USER).isEmpty());
        assertTrue(!server.store().conv(ChatTestSupport.USER, ChatTestSupport.GROUP).removed);

        delete(app, list, "Group One");
        ChatListScreen.waitFor("the conversation to go", () -> ChatListScreen.row(list, "Group One") == null);
        assertEquals(Arrays.asList("User Two"), ChatListScreen.titles(list));
        assertTrue(server.store().conv(ChatTestSupport.USER, ChatTestSupport.GROUP).removed);
        assertTrue(!server.store().conv(ChatTestSupport.USER, ChatTestSupport.PARTNER).removed);
    }

    private static void delete(Application app, Activity list, String title) {
        ChatListScreen.row(list, title).view.findViewById(R.id.chat_layout).performLongClick();
        ChatListScreen.findText(shadowOf(app).getLatestPopupWindow().getContentView(), "删除").performClick();
    }
}
