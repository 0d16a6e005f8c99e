package ctrip.android.imkit.listv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;

import ctrip.android.chat.ChatTestSupport;
import ctrip.android.imkit.ChatListScreen;
import ctrip.android.imkit.R;
import ctrip.android.imlib.sdk.db.store.CTChatConversationDbStore;
import imserver.IMServer;
import imserver.ImStore;

/**
 * In the second list (BizChatListFragmentV3) a long press on a row offers pin/unpin and delete: pinning moves the
 * conversation above newer ones and marks it, unpinning puts it back in time order.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChatListPinTest {

    @Test
    public void pinMovesConversationToTop() throws Exception {
        IMServer server = ChatTestSupport.server();
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, ImStore.TEXT, "Hi, are we still meeting tomorrow?");
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.GROUP, true, ImStore.TEXT, "Welcome to the group!");
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        final Activity list = ChatListScreen.open(app, true);
        ChatListScreen.waitForRows(list, "Group One", "User Two");
        assertEquals(Arrays.asList("Group One", "User Two"), ChatListScreen.titles(list));

        choose(app, list, "User Two", "置顶");
        ChatListScreen.waitFor("the pinned row on top", () -> ChatListScreen.titles(list).equals(Arrays.asList("User Two", "Group One")));
        assertEquals(View.VISIBLE, ChatListScreen.row(list, "User Two").view.findViewById(R.id.top_tag).getVisibility());
        assertTrue(!TextUtils.isEmpty(CTChatConversationDbStore.instance().conversationForId(ChatTestSupport.PARTNER).getTopAtTime()));

        choose(app, list, "User Two", "取消置顶");
        ChatListScreen.waitFor("the row back in time order", () -> ChatListScreen.titles(list).equals(Arrays.asList("Group One", "User Two")));
        assertTrue(TextUtils.isEmpty(CTChatConversationDbStore.instance().conversationForId(ChatTestSupport.PARTNER).getTopAtTime()));
    }

    /** Long-presses the row and taps {@code operation} in the menu that pops up. */
    private static void choose(Application app, Activity list, String title, String operation) throws Exception {
        ChatListScreen.row(list, title).view.findViewById(R.id.chat_layout).performLongClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        ChatListScreen.findText(menu.getContentView(), operation).performClick();
        assertTrue(!menu.isShowing());
    }
}
