/*
 * Tests the share list the app opens through the "imkit/goShareListPage" bus call, either bare or
 * with a share model and a result listener. signIn gives user01 one single chat and one group chat
 * on the server and then signs in. The tests pick a conversation on the screen, or pass a
 * conversation id, and then check the opened chat, the card message the server stored, and the
 * results the listener collected. tearDown closes the pages and resets the chat opener before the
 * next test.
 */
package ctrip.android.imkit.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ctrip.android.bus.Bus;
import ctrip.android.chat.ChatTestSupport;
import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.R;
import ctrip.android.imkit.manager.ChatDetailStartManager;
import ctrip.business.share.CTShare;
import ctrip.business.share.CTShareModel;
import ctrip.business.share.util.CTShareConfig;
import imserver.IMServer;
import imserver.ImStore;

/**
 * The share list (CHAT_SHARE_LIST): opened through "imkit/goShareListPage", bare or with the host's share model and listener;
 * picking a conversation sends it the shared card, against the IM server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ShareListFragmentTest {

    /**
     * Set by signIn; the tests read the messages it stores to see what the share sent.
     */
    private IMServer server;
    /**
     * The signed-in application, used both to start the bare share page and to read string
     * resources.
     */
    private Application app;

    @After
    public void tearDown() {
        // Pages are closed before the chat opener is cleaned, so no open page is left pointing at
        // it.
        Pages.closeAll();
        // the chat opener keeps its first caller's page until cleaned, as the chat list does when it closes
        ChatDetailStartManager.instance(null).clean();
    }

    private void signIn() throws Exception {
        server = ChatTestSupport.server();
        // One message from user02 to user01 and one in the group, so the share list has both a
        // single and a group conversation to show, as "User Two" and "Group One".
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, ImStore.TEXT, "Hi");
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.GROUP, true, ImStore.TEXT, "Welcome");
        // Sign-in follows the messages, so both conversations exist when the app starts.
        app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
    }

    /**
     * Up to 100 messages between user01 and partnerId, as the server stores them; assertCard
     * treats the first entry as the newest.
     */
    private List<ImStore.Msg> messagesWith(String partnerId) {
        return server.store().messages(ChatTestSupport.USER, partnerId, 0, 0, 100);
    }

    @Test
    public void shareListPageListsTheConversationsAndBackCancels() throws Exception {
        signIn();
        // A bare call with no share model and no listener.
        Bus.callData(app, "imkit/goShareListPage");
        ChatActivity activity = Pages.open(shadowOf(app).getNextStartedActivity());
        // The whole window is searched, so the test does not depend on which fragment holds the
        // list.
        View page = activity.getWindow().getDecorView();
        Pages.withText(page, "User Two");
        Pages.withText(page, "Group One");

        // Counted before cancelling, so the test can prove that back sends nothing.
        int messages = messagesWith(ChatTestSupport.PARTNER).size();
        activity.findViewById(R.id.share_list_back).performClick();
        Pages.idle(500);
        // Back shows the cancelled toast, finishes the share page and leaves the message count
        // unchanged.
        assertEquals(app.getString(R.string.imkit_share_canceled), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(messages, messagesWith(ChatTestSupport.PARTNER).size());
    }

    @Test
    public void sharedThroughTheBusGoesToThePickedConversations() throws Exception {
        signIn();
        // the app's page that shares, with its share model and result listener
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<CTShare.CTShareResult> results = new ArrayList<>();
        // The model holds title, content, page URL and image URL. The listener collects results
        // but no error texts.
        Bus.callData(host, "imkit/goShareListPage", new CTShareModel("Hotel Deal", "Two nights",
                "https://example.com/deal", "https://example.com/deal.png"), listener(results, null));
        // The share page is the next activity the host asked to start.
        ChatActivity share = Pages.open(shadowOf(host).getNextStartedActivity());

        ((View) Pages.withText(share.getWindow().getDecorView(), "User Two").getParent()).performClick();
        // The chat is not opened from the host: the share page finishes and starts it itself.
        Pages.idle(300);

        // the share page closes and opens that chat, which sends the card and shows it
        assertTrue(share.isFinishing());
        // The chat is the next activity the share page started.
        ChatActivity chat = Pages.open(shadowOf(share).getNextStartedActivity());
        // Picking user02 opens a BizSingleChatFragment page.
        assertTrue(chat.getCurrentFragment() instanceof BizSingleChatFragment);
        Pages.idle(2000);
        Pages.withText(chat.getWindow().getDecorView(), "Hotel Deal");
        Pages.withText(chat.getWindow().getDecorView(), "Two nights");
        // The server must hold the card exactly once, sent by user01 with the model's title,
        // content and URL.
        assertCard(messagesWith(ChatTestSupport.PARTNER), "Hotel Deal", "Two nights", "https://example.com/deal");

        // a second share, to the group
        Bus.callData(host, "imkit/goShareListPage", new CTShareModel("City Tour", "Three days",
                "https://example.com/tour", "https://example.com/tour.png"), listener(results, null));
        share = Pages.open(shadowOf(host).getNextStartedActivity());
        ((View) Pages.withText(share.getWindow().getDecorView(), "Group One").getParent()).performClick();
        Pages.idle(300);
        chat = Pages.open(shadowOf(share).getNextStartedActivity());
        // Picking the group opens a BizGroupChatFragment page.
        assertTrue(chat.getCurrentFragment() instanceof BizGroupChatFragment);
        Pages.idle(2000);
        Pages.withText(chat.getWindow().getDecorView(), "City Tour");
        assertCard(messagesWith(ChatTestSupport.GROUP), "City Tour", "Three days", "https://example.com/tour");
        // One success per share, in the order they were made.
        assertEquals(Arrays.asList(CTShare.CTShareResult.CTShareResultSuccess,
                CTShare.CTShareResult.CTShareResultSuccess), results);
    }

    @Test
    public void sharedWithAConversationIdGoesThereAndWithoutUrlFails() throws Exception {
        signIn();
        // Each call in this test gets the same results and errors lists, so results index 1 below
        // is the second share.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<CTShare.CTShareResult> results = new ArrayList<>();
        List<String> errors = new ArrayList<>();

        // without a URL: Fail, no page and nothing sent
        int messages = messagesWith(ChatTestSupport.PARTNER).size();
        // A model with a null page URL.
        Bus.callData(host, "imkit/goShareListPage", new CTShareModel("Hotel Deal", "Two nights", null, null),
                listener(results, errors));
        Pages.idle(2000);
        // No page is started and no message is sent; the listener gets Fail with the error text
        // shown.
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(messages, messagesWith(ChatTestSupport.PARTNER).size());
        assertEquals(Arrays.asList(CTShare.CTShareResult.CTShareResultFail), results);
        assertEquals(Arrays.asList("title and pageUrl not null"), errors);

        // with the conversation id: that chat opens, without the list, and sends the card
        Bus.callData(host, "imkit/goShareListPage", new CTShareModel("Spa Day", "One morning",
                "https://example.com/spa", "https://example.com/spa.png"), listener(results, errors), ChatTestSupport.PARTNER);
        ChatActivity chat = Pages.open(shadowOf(host).getNextStartedActivity());
        assertTrue(chat.getCurrentFragment() instanceof BizSingleChatFragment);
        Pages.idle(2000);
        Pages.withText(chat.getWindow().getDecorView(), "Spa Day");
        assertCard(messagesWith(ChatTestSupport.PARTNER), "Spa Day", "One morning", "https://example.com/spa");
        // Index 0 holds the earlier Fail, so the success of this share is the second entry.
        assertEquals(CTShare.CTShareResult.CTShareResultSuccess, results.get(1));
    }

    /**
     * Records every result in order. Error texts are kept only when an errors list was given and
     * the text is not null.
     */
    private static CTShareConfig.CTIMShareResultListener listener(final List<CTShare.CTShareResult> results,
            final List<String> errors) {
        return new CTShareConfig.CTIMShareResultListener() {
            @Override
            public void onIMShareResultBlock(CTShare.CTShareResult result, String errorMessage) {
                results.add(result);
                if (errors != null && errorMessage != null) {
                    errors.add(errorMessage);
                }
            }
        };
    }

    /** The latest message on the server is the card, sent once by user01 with the model's texts. */
    private static void assertCard(List<ImStore.Msg> messages, String title, String content, String url) {
        // The first message in the list is taken as the newest one, the card.
        ImStore.Msg card = messages.get(0);
        assertEquals(ChatTestSupport.USER, card.from);
        assertEquals(2, card.msgType);
        // The card's body is JSON; the checks read its title, content and clickUrl fields.
        JSONObject body = JSONObject.parseObject(card.body);
        assertEquals(title, body.getString("title"));
        assertEquals(content, body.getString("content"));
        assertEquals(url, body.getString("clickUrl"));
        // Counts every message whose body equals the card's body. Exactly one proves that picking
        // the conversation did not send the card twice.
        int cards = 0;
        for (ImStore.Msg m : messages) {
            cards += card.body.equals(m.body) ? 1 : 0;
        }
        assertEquals(1, cards);
    }
}
