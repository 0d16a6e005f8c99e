/*
 * Tests the group settings page the way a user reaches it, by tapping the setting button in an
 * open group chat. openSettings builds a new group on the server returned by
 * ChatTestSupport.server(), signs user01 in, opens the group chat and then the settings page. Each
 * test drives that page through the Pages helpers and checks both what the screen shows and what
 * the server's store now holds. tearDown closes the pages after each test, and the next test
 * builds its own group.
 */
package ctrip.android.imkit.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import ctrip.android.chat.ChatTestSupport;
import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.R;
import ctrip.android.imkit.widget.ImkitSwitch;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import imserver.IMServer;
import imserver.ImStore;

/**
 * Group settings (CHAT_GROUP_SETTING), opened from the group chat's setting button as the app does: the member list,
 * the group name, my nick name in the group (EditNickNameFragment), mute and pin, against the IM server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GroupChatSettingFragmentTest {

    /**
     * Incremented before use in openSettings, so the first group is "team1" titled "Team 1". The
     * group-name assertion reads the same counter after the call, so it expects the title of the
     * group just built.
     */
    private static int groups;

    /**
     * Set by openSettings; the tests read its store to see what the app sent, such as the mute
     * flag or the member's nick.
     */
    private IMServer server;
    /**
     * The signed-in application from openSettings, used here to look up the string resources the
     * page shows.
     */
    private Application app;
    /** A group of this test alone (the tests of this class share the server and the app's data). */
    private String group;

    @After
    public void tearDown() {
        // Runs after every test, even a failed one, so a test's pages do not stay alive into the
        // next test.
        Pages.closeAll();
    }

    /** Signs user01 in, opens a group chat of user01, user02 and {@code others}, then its settings page. */
    private ChatActivity openSettings(String... others) throws Exception {
        // Fetched first because the users, the group and the message below are all added through
        // this server.
        server = ChatTestSupport.server();
        // A new id and title for each call, so no test meets a group another test has already
        // muted, pinned or renamed in.
        group = "team" + (++groups);
        // user01 and user02 take slots 0 and 1 and the extra members follow. With three others the
        // array holds 5 ids, which is the "(5)" the first test expects in the title.
        String[] members = new String[others.length + 2];
        members[0] = ChatTestSupport.USER;
        members[1] = ChatTestSupport.PARTNER;
        for (int i = 0; i < others.length; i++) {
            // A user is added only when the store lacks it, so an id that another test has already
            // added is not added a second time.
            if (server.store().user(others[i]) == null) {
                server.addUser(others[i], "token-" + others[i], "Member " + others[i]);
            }
            members[i + 2] = others[i];
        }
        server.addGroup(group, "Team " + groups, ChatTestSupport.PARTNER, members);
        // The group gets one message before sign-in, so the chat has history when it opens.
        server.sendMessage(ChatTestSupport.PARTNER, group, true, ImStore.TEXT, "Welcome");
        // Sign-in comes after the server data is in place, so the app sees the group and its
        // message from the start.
        app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        ChatActivity.startChatDetail(app, group, 0, ConversationType.GROUP_CHAT);
        // startChatDetail only asks the application to start an activity; Pages.open takes that
        // intent and builds the ChatActivity from it.
        ChatActivity activity = Pages.open(shadowOf(app).getNextStartedActivity());
        activity.findViewById(R.id.setting).performClick();
        Pages.idle(1500);
        // Confirms that the tap pushed the settings fragment, so the tests' view lookups search
        // that page.
        assertTrue(activity.getCurrentFragment() instanceof GroupChatSettingFragment);
        return activity;
    }

    @Test
    public void membersNameMuteAndPinShowOnTheScreenAndMuteOnTheServer() throws Exception {
        // Three extra members plus user01 and user02 make five.
        ChatActivity activity = openSettings("member3", "member4", "member5");
        final TextView title = Pages.view(activity, R.id.group_setting_title);
        // The title is the group-info string followed by the member count in parentheses.
        final String members = app.getString(R.string.key_im_servicechat_setting_groupinfo) + "(5)";
        // Polled rather than read once, because the count appears only after the member list has
        // loaded.
        Pages.await("the member count in the title", () -> members.equals(title.getText().toString()));
        assertEquals("Team " + groups, Pages.<TextView>view(activity, R.id.tv_group_name).getText().toString());
        // four members in the grid; the rest behind "all members"
        final RecyclerView grid = Pages.view(activity, R.id.rv_user_info);
        // The grid on the settings page shows four of the five members; the full list is one tap
        // further on.
        Pages.await("the member grid", () -> grid.getAdapter().getItemCount() == 4);
        Pages.view(activity, R.id.group_setting_all_text).performClick();
        Pages.idle(2000);
        assertTrue(activity.getCurrentFragment() instanceof ChooseGroupMemberFragment);
        final RecyclerView all = Pages.view(activity, R.id.chat_group_choose_recycler);
        // The full list must show all five members, unlike the grid.
        Pages.await("the five members", () -> all.getAdapter().getItemCount() == 5);
        // picking one opens the member's detail
        ((android.view.View) Pages.withText(activity.getCurrentFragment().getView(), "Member member4").getParent()).performClick();
        Pages.idle(1500);
        assertTrue(activity.getCurrentFragment() instanceof PersonDetailFragment);
        // Two back presses return from the member's detail to the member list and then to the
        // settings page, which the assertion after them checks.
        activity.onBackPressed();
        Pages.idle(500);
        activity.onBackPressed();
        Pages.idle(500);
        assertTrue(activity.getCurrentFragment() instanceof GroupChatSettingFragment);

        ImkitSwitch mute = Pages.view(activity, R.id.sc_message_block);
        mute.performClick();
        // The server's conversation record for user01 must become blocked; the short idle after it
        // lets the switch settle before its state is read.
        Pages.await("the mute on the server", () -> server.store().conv(ChatTestSupport.USER, group).isBlock);
        Pages.idle(500);
        assertTrue(mute.isChecked());

        ImkitSwitch pin = Pages.view(activity, R.id.sc_conversation_top);
        pin.performClick();
        Pages.idle(500);
        assertTrue(pin.isChecked());
        // The pin is checked on the SDK's local conversation info, not on the server: pinning must
        // leave a top time that is neither null nor empty.
        String topAt = IMSDK.getService(IMConversationService.class).converstaionInfo(group, false).getTopAtTime();
        assertFalse(topAt == null || topAt.isEmpty());
    }

    @Test
    public void myNickNameIsSavedOnTheServerAndShown() throws Exception {
        // No extra members; user01 and user02 are enough for the nick name.
        ChatActivity activity = openSettings();
        Pages.view(activity, R.id.group_setting_nick_name_layout).performClick();
        Pages.idle(1000);
        assertTrue(activity.getCurrentFragment() instanceof EditNickNameFragment);

        Pages.<EditText>view(activity, R.id.et_nickname).setText("Captain");
        Pages.view(activity, R.id.tv_save).performClick();
        // Saving must write the nick to user01's membership record on the server.
        Pages.await("the nick name on the server", () -> "Captain".equals(server.store().member(group, ChatTestSupport.USER).nick));
        // After a successful save the app returns to the settings page by itself; the test presses
        // nothing.
        Pages.await("the settings page again", () -> activity.getCurrentFragment() instanceof GroupChatSettingFragment);
        final TextView myNick = Pages.view(activity, R.id.tv_my_group_nickname);
        // The settings page then shows the new nick in the my-nick-name row.
        Pages.await("my nick name on the settings page", () -> "Captain".equals(myNick.getText().toString()));
    }

    @Test
    public void emptyOrWrongNickNamesAreRefused() throws Exception {
        ChatActivity activity = openSettings();
        Pages.view(activity, R.id.group_setting_nick_name_layout).performClick();
        Pages.idle(1000);
        EditText nick = Pages.view(activity, R.id.et_nickname);
        TextView save = Pages.view(activity, R.id.tv_save);

        // an empty name leaves Save off, and saving it anyway sends nothing
        nick.setText("");
        // With an empty field the Save button is disabled.
        assertFalse(save.isEnabled());
        save.performClick();
        Pages.idle(1000);
        assertTrue(activity.getCurrentFragment() instanceof EditNickNameFragment);
        // The refused empty name leaves the input marked as selected.
        assertTrue(nick.isSelected());

        // other characters than letters, digits, '-' and '_' are refused with their message
        nick.setText("Cap tain");
        // A space does not disable Save; the character rule is checked only when Save is tapped,
        // and a toast reports it.
        assertTrue(save.isEnabled());
        save.performClick();
        Pages.idle(1000);
        assertEquals(app.getString(R.string.imkit_nick_setting_limit_char), ShadowToast.getTextOfLatestToast());

        // fewer than four letters (a Chinese character counting two) leave Save off, and are refused for their length
        nick.setText("中a");
        // One Chinese character counting two plus one letter makes three, under the four needed,
        // so Save stays off.
        assertFalse(save.isEnabled());
        // "abc" also counts three, so Save stays off; tapping it anyway gives the length message.
        nick.setText("abc");
        assertFalse(save.isEnabled());
        save.performClick();
        Pages.idle(1000);
        assertEquals(app.getString(R.string.imkit_nick_setting_limit_length), ShadowToast.getTextOfLatestToast());

        assertTrue(activity.getCurrentFragment() instanceof EditNickNameFragment);
        // The nick stored on the server is still the empty string, so none of the refused names
        // reached it.
        assertEquals("", server.store().member(group, ChatTestSupport.USER).nick);
    }
}
