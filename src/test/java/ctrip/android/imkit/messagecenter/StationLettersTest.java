package ctrip.android.imkit.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ctrip.android.chat.ChatTestSupport;
import ctrip.android.imkit.ChatListScreen;
import ctrip.android.imkit.R;
import imserver.IMServer;
import imserver.ImStore;

/**
 * The first list's message-centre strip (站内信): each service with its count of new notices, and the newest new
 * notice, which stays away once closed until a newer one comes.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StationLettersTest {

    @Test
    public void servicesShowNewCountsAndClosedNoticeStaysClosed() throws Exception {
        IMServer server = ChatTestSupport.server();
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, ImStore.TEXT, "Hi");
        server.addAppService(1, "Trip notices", true);
        server.addAppService(2, "Order updates", false);
        server.postAppMessage(ChatTestSupport.USER, 1, "Check-in open", "Your flight check-in is open", "");
        server.postAppMessage(ChatTestSupport.USER, 2, "Order paid", "Your order 123 is paid", "");
        server.postAppMessage(ChatTestSupport.USER, 2, "Order shipped", "Your order 123 shipped", "");
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);

        final Activity list = ChatListScreen.open(app, false);
        ChatListScreen.waitFor("the newest notice", () -> "Order shipped".equals(lastNotice(list)));
        assertEquals("[Order updates 2, Trip notices 1]", services(list).toString());
        assertEquals("Your order 123 shipped", ((TextView) list.findViewById(R.id.station_letters_last_content)).getText().toString());

        list.findViewById(R.id.station_letters_last_close).performClick();
        assertNull(lastNotice(list));
        final Activity again = ChatListScreen.open(app, false);
        ChatListScreen.waitFor("the services", () -> services(again).size() == 2);
        ChatListScreen.settle(1000);
        assertNull("a closed notice came back", lastNotice(again));

        server.postAppMessage(ChatTestSupport.USER, 1, "Gate changed", "Your gate is now B12", "");
        final Activity later = ChatListScreen.open(app, false);
        ChatListScreen.waitFor("the newer notice", () -> "Gate changed".equals(lastNotice(later)));
        assertEquals("[Order updates 2, Trip notices 2]", services(later).toString());
    }

    private static String lastNotice(Activity list) {
        TextView title = (TextView) list.findViewById(R.id.station_letters_last_title);
        return title.isShown() ? title.getText().toString() : null;
    }

    private static List<String> services(Activity list) {
        List<String> services = new ArrayList<>();
        ViewGroup strip = (ViewGroup) list.findViewById(R.id.station_letters_services);
        for (int i = 0; strip.isShown() && i < strip.getChildCount(); i++) {
            View item = strip.getChildAt(i);
            TextView count = (TextView) item.findViewById(R.id.station_letter_count);
            services.add(((TextView) item.findViewById(R.id.station_letter_title)).getText() + " " + (count.isShown() ? count.getText() : ""));
        }
        Collections.sort(services);
        return services;
    }
}
