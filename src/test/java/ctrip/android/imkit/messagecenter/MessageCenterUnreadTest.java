package ctrip.android.imkit.messagecenter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

import ctrip.android.bus.Bus;
import ctrip.android.chat.ChatTestSupport;
import ctrip.android.imkit.ChatListScreen;
import ctrip.android.imkit.R;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import imserver.IMServer;
import imserver.ImStore;

/**
 * The unread count of the message centre: the list's title and the count the bus reports to the host (asked when
 * the list sends "com.ctrip.messagebox.update") are the unread chat messages, a muted conversation's left out; the
 * message-centre entries of the second list carry their unread notices.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MessageCenterUnreadTest {

    @Test
    public void listAndBusReportUnreadMessages() throws Exception {
        IMServer server = ChatTestSupport.server();
        server.addUser("user03", "token03", "User Three");
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, ImStore.TEXT, "Hi, are we still meeting tomorrow?");
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, ImStore.TEXT, "Bring the tickets");
        server.sendMessage("user03", ChatTestSupport.USER, false, ImStore.TEXT, "Lunch on Friday?");
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.GROUP, true, ImStore.TEXT, "Welcome to the group!");
        server.store().setBlock(ChatTestSupport.USER, ChatTestSupport.GROUP, "groupchat", true);
        server.addAppService(2, "Order updates", false);
        server.postAppMessage(ChatTestSupport.USER, 2, "Order paid", "Your order 123 is paid", "");
        server.postAppMessage(ChatTestSupport.USER, 2, "Order shipped", "Your order 123 shipped", "");
        final Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);

        // the host's message centre: asks the chat module for its count whenever the list tells it to update
        final List<Integer> reported = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bus.callData(app, "chat/get_all_unread_message_count_for_unblock_conv", "", new IMResultCallBack() {
                    @Override
                    public void onResult(ErrorCode errorCode, Object result, Exception e) {
                        reported.add((Integer) result);
                    }
                }, null, -1);
            }
        }, new IntentFilter("com.ctrip.messagebox.update"));

        final Activity list = ChatListScreen.open(app, true);
        ChatListScreen.waitForRows(list, "Group One", "User Three", "User Two", "Order updates");
        ChatListScreen.waitFor("the unread total in the title", () -> "消息(3)".equals(ChatListScreen.pageTitle(list)));

        assertEquals("2", ChatListScreen.row(list, "User Two").unread);
        assertEquals("1", ChatListScreen.row(list, "User Three").unread);
        // the muted group shows a dot, not a count
        assertEquals("", ChatListScreen.row(list, "Group One").unread);
        assertEquals(View.VISIBLE, ChatListScreen.row(list, "Group One").view.findViewById(R.id.contact_unread_dot).getVisibility());
        assertEquals("2", ChatListScreen.row(list, "Order updates").unread);
        assertEquals("Your order 123 shipped", ChatListScreen.row(list, "Order updates").message);

        assertEquals(3, reported.get(reported.size() - 1).intValue());
        assertEquals(4, ChatListScreen.busUnreadCount(app));
    }
}
