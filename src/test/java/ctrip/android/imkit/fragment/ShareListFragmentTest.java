package ctrip.android.imkit.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ctrip.android.bus.Bus;
import ctrip.android.chat.ChatTestSupport;
import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatShareModel;
import imserver.IMServer;
import imserver.ImStore;

/**
 * The share list (CHAT_SHARE_LIST): opened through "imkit/goShareListPage" and through ChatActivity.startSharePage;
 * picking a conversation sends it the shared card, against the IM server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ShareListFragmentTest {

    private IMServer server;
    private Application app;

    @After
    public void tearDown() {
        Pages.closeAll();
    }

    private void signIn() throws Exception {
        server = ChatTestSupport.server();
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, ImStore.TEXT, "Hi");
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.GROUP, true, ImStore.TEXT, "Welcome");
        app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
    }

    private List<ImStore.Msg> messagesWithPartner() {
        return server.store().messages(ChatTestSupport.USER, ChatTestSupport.PARTNER, 0, 0, 100);
    }

    @Test
    public void shareListPageListsTheConversationsAndBackCancels() throws Exception {
        signIn();
        Bus.callData(app, "imkit/goShareListPage");
        ChatActivity activity = Pages.open(shadowOf(app).getNextStartedActivity());
        View page = activity.getWindow().getDecorView();
        Pages.withText(page, "User Two");
        Pages.withText(page, "Group One");

        int messages = messagesWithPartner().size();
        activity.findViewById(R.id.share_list_back).performClick();
        Pages.idle(500);
        assertEquals(app.getString(R.string.imkit_share_canceled), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(messages, messagesWithPartner().size());
    }

    @Test
    public void pickedConversationGetsTheSharedCard() throws Exception {
        signIn();
        // the app's page that shares (the share page needs an Activity to start from)
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ChatActivity.startSharePage(host, new ChatShareModel("Hotel Deal", "Two nights", "https://example.com/deal",
                "https://example.com/deal.png"));
        ChatActivity share = Pages.open(shadowOf(host).getNextStartedActivity());

        ((View) Pages.withText(share.getWindow().getDecorView(), "User Two").getParent()).performClick();
        Pages.idle(300);

        // the share page closes and opens that chat, which sends the card and shows it
        assertTrue(share.isFinishing());
        ChatActivity chat = Pages.open(shadowOf(share).getNextStartedActivity());
        assertTrue(chat.getCurrentFragment() instanceof BizSingleChatFragment);
        Pages.idle(2000);
        Pages.withText(chat.getWindow().getDecorView(), "Hotel Deal");
        Pages.withText(chat.getWindow().getDecorView(), "Two nights");

        // the card is on the server, sent once by user01 to user02
        ImStore.Msg card = messagesWithPartner().get(0);
        assertEquals(ChatTestSupport.USER, card.from);
        assertEquals(2, card.msgType);
        JSONObject body = JSONObject.parseObject(card.body);
        assertEquals("Hotel Deal", body.getString("title"));
        assertEquals("Two nights", body.getString("content"));
        assertEquals("https://example.com/deal", body.getString("clickUrl"));
        assertEquals(1, countCards());
    }

    private int countCards() {
        int cards = 0;
        for (ImStore.Msg m : messagesWithPartner()) {
            cards += m.msgType == 2 ? 1 : 0;
        }
        return cards;
    }
}
