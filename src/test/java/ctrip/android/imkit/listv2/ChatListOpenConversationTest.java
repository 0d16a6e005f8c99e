package ctrip.android.imkit.listv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import ctrip.android.chat.ChatTestSupport;
import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.ChatListScreen;
import ctrip.android.imkit.R;
import imserver.IMServer;
import imserver.ImStore;

/** Tapping a row opens that conversation's chat screen (ChatActivity, single chat with the row's partner). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChatListOpenConversationTest {

    @Test
    public void tapOpensChatScreen() throws Exception {
        IMServer server = ChatTestSupport.server();
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, ImStore.TEXT, "Hi, are we still meeting tomorrow?");
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.GROUP, true, ImStore.TEXT, "Welcome to the group!");
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        Activity list = ChatListScreen.open(app, false);
        ChatListScreen.waitForRows(list, "Group One", "User Two");

        ChatListScreen.row(list, "User Two").view.findViewById(R.id.chat_layout).performClick();
        ChatListScreen.waitFor("the chat screen to start", () -> shadowOf(list).peekNextStartedActivity() != null);

        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        ChatActivity.Options options = (ChatActivity.Options) intent.getSerializableExtra("chatOptions");
        assertEquals(ChatTestSupport.PARTNER, options.chatId);
        assertEquals(ChatActivity.PAGE.CHAT_SINGLE.ordinal(), intent.getIntExtra("goto_page", 0));
        final Activity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        ChatListScreen.waitFor("the conversation's message on the chat screen",
                () -> ChatListScreen.findText(chat.getWindow().getDecorView(), "Hi, are we still meeting tomorrow?") != null);
        assertNotNull(ChatListScreen.findText(chat.getWindow().getDecorView(), "User Two"));
    }
}
