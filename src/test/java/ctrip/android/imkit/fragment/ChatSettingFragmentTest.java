/*
 * Drives the single chat settings page through its real views under Robolectric and checks each
 * result in up to three places: the switches on screen, the app's own conversation and contact
 * records, and the server's store. Each test first calls openSettings. It creates a new partner on
 * the shared server, has that partner write to user01, signs user01 in, opens the chat and taps
 * its setting button. It also leaves the server, app and partner in fields that serverConversation
 * and the assertions read afterwards. The remark tests go on through openRemarks, and tearDown
 * calls Pages.closeAll after every test.
 */
package ctrip.android.imkit.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ctrip.android.chat.ChatTestSupport;
import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.R;
import ctrip.android.imkit.widget.ImkitSwitch;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.db.store.CTChatUserInfoDbStore;
import imserver.IMServer;
import imserver.ImStore;

/**
 * Single chat settings (CHAT_SINGLE_SETTING), opened from the chat page's setting button as the app does: pin, mute,
 * the person detail and its remark, against the IM server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChatSettingFragmentTest {

    /**
     * Counts partners across all tests of the class, so successive openSettings calls get friend1,
     * friend2 and so on. It is static because JUnit builds a new instance for each test. The
     * expected display name "Friend " + partners relies on it still holding the value the latest
     * openSettings set.
     */
    private static int partners;

    /**
     * Set by openSettings and null until it runs, so serverConversation and every server check
     * need openSettings called first.
     */
    private IMServer server;
    private Application app;
    /** A partner of this test alone (the tests of this class share the server and the app's data). */
    private String partner;

    @After
    public void tearDown() {
        Pages.closeAll();
    }

    /** Signs user01 in, opens the chat with a partner who wrote to user01, then its settings page. */
    private ChatActivity openSettings() throws Exception {
        server = ChatTestSupport.server();
        // The pre-increment runs before the concatenation, so the first call's partner is friend1
        // with display name "Friend 1".
        partner = "friend" + (++partners);
        server.addUser(partner, "token-" + partner, "Friend " + partners);
        // The partner writes to user01 on the server before user01 signs in.
        server.sendMessage(partner, ChatTestSupport.USER, false, ImStore.TEXT, "Hi");
        app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        ChatActivity.startChatDetail(app, partner, 0, ConversationType.CHAT);
        // startChatDetail only records an intent on the application; getNextStartedActivity takes
        // that intent, and Pages.open builds the chat activity from it.
        ChatActivity activity = Pages.open(shadowOf(app).getNextStartedActivity());
        activity.findViewById(R.id.setting).performClick();
        // Lets the page switch run before the assertion reads the top fragment.
        Pages.idle(1000);
        assertTrue(activity.getCurrentFragment() instanceof ChatSettingFragment);
        return activity;
    }

    /**
     * Looks the record up again on every call, so the await lambdas see the server's flag as it
     * changes.
     */
    private ImStore.Conv serverConversation() {
        return server.store().conv(ChatTestSupport.USER, partner);
    }

    @Test
    public void muteAndPinShowOnTheSwitchesAndMuteOnTheServer() throws Exception {
        ChatActivity activity = openSettings();
        // No remark is set yet, so the page shows the partner's server display name.
        assertEquals("Friend " + partners, Pages.<android.widget.TextView>view(activity, R.id.tv_user_name).getText().toString());

        ImkitSwitch mute = Pages.view(activity, R.id.sc_message_block);
        mute.performClick();
        // Mute is sent to the server, so the test waits for the store's flag before checking the
        // switch. The idle then lets the reply reach the view.
        Pages.await("the mute on the server", () -> serverConversation().isBlock);
        Pages.idle(500);
        assertTrue(mute.isChecked());
        // the model took the confirmed state: the next tap unmutes
        mute.performClick();
        Pages.await("the unmute on the server", () -> !serverConversation().isBlock);
        Pages.idle(500);
        assertFalse(mute.isChecked());

        ImkitSwitch pin = Pages.view(activity, R.id.sc_conversation_top);
        pin.performClick();
        Pages.idle(500);
        assertTrue(pin.isChecked());
        // pinning is kept by the app (the conversation's top time), not by the server
        String topAt = IMSDK.getService(IMConversationService.class).converstaionInfo(partner, false).getTopAtTime();
        assertFalse(topAt == null || topAt.isEmpty());

        // the settings page opened again shows the pin
        activity.onBackPressed();
        Pages.idle(500);
        activity.findViewById(R.id.setting).performClick();
        Pages.idle(1000);
        assertTrue(Pages.<ImkitSwitch>view(activity, R.id.sc_conversation_top).isChecked());
        assertFalse(Pages.<ImkitSwitch>view(activity, R.id.sc_message_block).isChecked());
    }

    @Test
    public void muteWithoutNetworkPutsTheSwitchBack() throws Exception {
        ChatActivity activity = openSettings();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app sees itself offline before the tap.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        ImkitSwitch mute = Pages.view(activity, R.id.sc_message_block);
        // The starting state is read rather than assumed. The tap must leave both the switch and
        // the server's flag at it, and show the network-check toast.
        boolean before = mute.isChecked();
        mute.performClick();
        Pages.idle(500);
        assertEquals(before, mute.isChecked());
        assertEquals(before, serverConversation().isBlock);
        assertEquals(app.getString(R.string.please_check_network), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the person detail from the settings avatar, and the remark page from its "more" menu. */
    private EditText openRemarks(ChatActivity activity) throws Exception {
        // The avatar leads to the person detail. Its right_text button opens the "more" dialog,
        // which ShadowDialog returns as the latest dialog.
        activity.findViewById(R.id.iv_user_avatar).performClick();
        Pages.idle(1500);
        assertTrue(activity.getCurrentFragment() instanceof PersonDetailFragment);
        Pages.view(activity, R.id.right_text).performClick();
        Pages.idle(300);
        Dialog more = ShadowDialog.getLatestDialog();
        more.findViewById(R.id.more_remark).performClick();
        Pages.idle(1000);
        assertTrue(activity.getCurrentFragment() instanceof PersonRemarksFragment);
        // the detail page has fetched the partner's contact info (the app keeps a remark on that record)
        Pages.await("the partner's contact info", () -> CTChatUserInfoDbStore.instance().userInfoForID(partner) != null);
        Pages.idle(500);
        return Pages.view(activity, R.id.person_remarks_memo);
    }

    @Test
    public void remarkSetOnThePersonDetailShowsThereOnTheSettingsAndOnTheServer() throws Exception {
        ChatActivity activity = openSettings();
        activity.findViewById(R.id.iv_user_avatar).performClick();
        Pages.idle(1500);
        // Before any remark the detail page also shows the server display name.
        assertEquals("Friend " + partners, Pages.<android.widget.TextView>view(activity, R.id.person_detail_name).getText().toString());

        activity.onBackPressed();
        Pages.idle(500);
        EditText remark = openRemarks(activity);
        remark.setText("Bob");
        // On the remark page right_text saves. The test waits for the server memo, the first
        // element of the memo array, and then for the return to the detail page.
        Pages.view(activity, R.id.right_text).performClick();
        Pages.await("the remark on the server", () -> "Bob".equals(server.store().memo(ChatTestSupport.USER, partner)[0]));
        Pages.await("the person detail again", () -> activity.getCurrentFragment() instanceof PersonDetailFragment);
        assertEquals("Bob", Pages.<android.widget.TextView>view(activity, R.id.person_detail_name).getText().toString());
        activity.onBackPressed();
        Pages.idle(500);
        assertTrue(activity.getCurrentFragment() instanceof ChatSettingFragment);
        // The remark replaces the display name both on the detail page and on the settings page
        // under it.
        assertEquals("Bob", Pages.<android.widget.TextView>view(activity, R.id.tv_user_name).getText().toString());
    }

    @Test
    public void remarkWithOtherCharactersIsRefusedAndAnEmptyOneClearsIt() throws Exception {
        ChatActivity activity = openSettings();
        // A remark is stored on the server before the pages open, so the refused input can be
        // checked against an unchanged "Bobby".
        server.store().setMemo(ChatTestSupport.USER, partner, "Bobby", "");
        EditText remark = openRemarks(activity);

        // The "!" breaks the remark's character rule: the limit toast shows, the remark page stays
        // on top and the server keeps "Bobby".
        remark.setText("Bob!");
        Pages.view(activity, R.id.right_text).performClick();
        Pages.idle(1000);
        assertEquals(app.getString(R.string.imkit_remark_input_limit_char), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getCurrentFragment() instanceof PersonRemarksFragment);
        assertEquals("Bobby", server.store().memo(ChatTestSupport.USER, partner)[0]);

        // An empty remark is accepted and clears the server memo, and the detail page goes back to
        // the display name.
        remark.setText("");
        Pages.view(activity, R.id.right_text).performClick();
        Pages.await("the cleared remark on the server", () -> "".equals(server.store().memo(ChatTestSupport.USER, partner)[0]));
        Pages.await("the person detail again", () -> activity.getCurrentFragment() instanceof PersonDetailFragment);
        assertEquals("Friend " + partners, Pages.<android.widget.TextView>view(activity, R.id.person_detail_name).getText().toString());
    }
}
