package ctrip.android.imkit.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import ctrip.android.chat.ChatTestSupport;
import ctrip.android.imkit.utils.Constants;
import ctrip.android.imkit.viewmodel.ChatListModel;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;
import imserver.IMServer;
import imserver.ImStore;

/**
 * The message centre in the chat list: its services come from the IM server, with the time of
 * their newest notice, and the ones that the stored config pins are kept at the top while they
 * are in the list.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MessageCenterManagerTest {

    @Test
    public void servicesComeFromTheServerAndConfiguredOnesArePinned() throws Exception {
        IMServer server = ChatTestSupport.server();
        // a server east of UTC writes its times as "/Date(ms+0800)/"
        server.store().timeZone = TimeZone.getTimeZone("Asia/Shanghai");
        server.addAppService(9001, "Trip notices", true);
        ImStore.AppMessage notice = server.postAppMessage(ChatTestSupport.USER, 9001, "Flight", "Your flight leaves at 9", "https://example.invalid/f");
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);

        final List<List<ChatListModel>> results = new ArrayList<>();
        MessageCenterManager.getMessageCenterInfo(app, false, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorCode, Object result, Exception exception) {
                results.add(errorCode == ErrorCode.SUCCESS ? (List<ChatListModel>) result : new ArrayList<ChatListModel>());
            }
        });
        ChatTestSupport.waitFor("the message centre list", () -> !results.isEmpty());
        List<ChatListModel> services = results.get(0);
        assertEquals(1, services.size());
        ChatListModel service = services.get(0);
        assertEquals("9001", service.getPartnerId());
        assertEquals("Trip notices", service.getTitle());
        assertEquals("Your flight leaves at 9", service.getMessage());
        assertEquals(1, service.getUnReadCount());
        assertEquals(String.valueOf(notice.postTime), service.getLastActivityTime());

        // the config pins 9001 and 9002; only the service in the list is pinned, and a
        // conversation pinned elsewhere stays pinned
        SharedPreferencesUtil.put(app, MessageCenterManager.MESSAGE_TOP_KEY,
                "[{\"ConfigCategory\":\"top_messages\",\"ConfigContent\":"
                        + "\"[{\\\"MsgServiceID\\\":\\\"9001\\\"},{\\\"MsgServiceID\\\":\\\"9002\\\"}]\"}]");
        Constants.addTopConversationID(ChatTestSupport.PARTNER);
        MessageCenterManager.parseTopMessageID(services);
        assertEquals(Arrays.asList("9001"), MessageCenterManager.mTopMessageID);
        assertTrue(Constants.mTops.contains("9001"));
        assertFalse(Constants.mTops.contains("9002"));

        MessageCenterManager.parseTopMessageID(new ArrayList<ChatListModel>());
        assertFalse(Constants.mTops.contains("9001"));
        assertTrue(Constants.mTops.contains(ChatTestSupport.PARTNER));
    }
}
