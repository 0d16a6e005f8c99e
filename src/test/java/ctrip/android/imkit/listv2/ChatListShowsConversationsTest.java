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
import ctrip.android.imkit.ChatListScreen.Row;
import imserver.IMServer;
import imserver.ImStore;

/**
 * "imkit/chatlist" opens the first list (BizChatListFragmentV2): the signed-in user's conversations with their
 * title, last message, time and unread count, newest first, and the unread total in the page title.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChatListShowsConversationsTest {

    @Test
    public void listShowsConversationsNewestFirst() throws Exception {
        IMServer server = ChatTestSupport.server();
        server.addUser("user03", "token03", "User Three");
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, ImStore.TEXT, "Hi, are we still meeting tomorrow?");
        ImStore.Msg fromPartner = server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, ImStore.TEXT, "Bring the tickets");
        ImStore.Msg fromThird = server.sendMessage("user03", ChatTestSupport.USER, false, ImStore.TEXT, "Lunch on Friday?");
        ImStore.Msg inGroup = server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.GROUP, true, ImStore.TEXT, "Welcome to the group!");
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);

        Activity list = ChatListScreen.open(app, false);
        ChatListScreen.waitForRows(list, "Group One", "User Three", "User Two");

        assertEquals(Arrays.asList("Group One", "User Three", "User Two"), ChatListScreen.titles(list));
        Row group = ChatListScreen.row(list, "Group One");
        assertTrue(group.message, group.message.endsWith("：Welcome to the group!"));
        assertEquals(ChatListScreen.clock(inGroup.createTime), group.time);
        assertEquals("1", group.unread);
        Row third = ChatListScreen.row(list, "User Three");
        assertEquals("Lunch on Friday?", third.message);
        assertEquals(ChatListScreen.clock(fromThird.createTime), third.time);
        assertEquals("1", third.unread);
        Row partner = ChatListScreen.row(list, "User Two");
        assertEquals("Bring the tickets", partner.message);
        assertEquals(ChatListScreen.clock(fromPartner.createTime), partner.time);
        assertEquals("2", partner.unread);
        ChatListScreen.waitFor("the unread total in the title", () -> "消息(4)".equals(ChatListScreen.pageTitle(list)));
    }
}
