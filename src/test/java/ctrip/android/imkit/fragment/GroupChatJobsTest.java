/*
 * Runs the group chat page against the shared server to check card messages, members' names,
 * @-mentions and resending a refused message. Every test first calls server(), which adds user03
 * to the server and to the group only if the server lacks that user. Each test then signs user01
 * in and opens the group through SingleChatJobsTest.open. The checks read the screen through
 * ChatScreenSupport text lookups and SingleChatJobsTest.row, and read the server store directly or
 * through SingleChatJobsTest's await and last helpers. tearDown calls Pages.closeAll after each
 * test.
 */
package ctrip.android.imkit.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import ctrip.android.chat.ChatTestSupport;
import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.ChatScreenSupport;
import ctrip.android.imkit.R;
import ctrip.android.imlib.sdk.constant.ConversationType;
import imserver.IMServer;
import imserver.ImStore;

/**
 * The group chat (BizGroupChatFragment) opened from its id against the IM server stand-in: the members'
 * names (group nick names first), @-mentioning a member picked in ChooseGroupMemberFragment, and resending a
 * message the server refused.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GroupChatJobsTest {

    /**
     * Passed as the message type to awaitSent in the mention test, which waits for a group message
     * of that type from user01.
     */
    private static final int REMIND = 9;
    private static final String THIRD = "user03";

    @After
    public void tearDown() {
        Pages.closeAll();
    }

    private static IMServer server() throws Exception {
        IMServer server = ChatTestSupport.server();
        // The null check does the setup only once per server. Later calls leave user03 and the
        // group untouched, including any group nick set on members meanwhile.
        if (server.store().user(THIRD) == null) {
            server.addUser(THIRD, "token03", "User Three");
            // user03 joins with an empty group nick, so the chat falls back to the user name "User
            // Three".
            server.store().group(ChatTestSupport.GROUP).members.put(THIRD, member(THIRD, ""));
        }
        return server;
    }

    private static ImStore.Member member(String uid, String nick) {
        ImStore.Member member = new ImStore.Member();
        member.uid = uid;
        member.nick = nick;
        return member;
    }

    @Test
    @Config(qualifiers = "h2400dp")
    public void cardsWithoutExtShowInTheirHolders() throws Exception {
        IMServer server = server();
        String group = ChatTestSupport.GROUP;
        // Three type-7 messages whose JSON bodies hold a title and an action but no ext field. The
        // test expects each to show in its own holder, found by the room-name and email views.
        server.sendMessage(ChatTestSupport.PARTNER, group, true, 7, "{\"title\":\"A gift for you\",\"action\":\"CHT01\"}");
        server.sendMessage(ChatTestSupport.PARTNER, group, true, 7, "{\"title\":\"Room offer\",\"action\":\"ebk_room_message\"}");
        server.sendMessage(ChatTestSupport.PARTNER, group, true, 7, "{\"title\":\"Booking email\",\"action\":\"CBZ07\"}");
        server.sendMessage(ChatTestSupport.PARTNER, group, true, ImStore.TEXT, "After the cards");
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);

        ChatActivity chat = SingleChatJobsTest.open(app, group, ConversationType.GROUP_CHAT);

        // Waiting for the message sent after the cards means the history has loaded before the
        // card views are checked.
        ChatScreenSupport.waitForText(chat, "After the cards");
        ChatScreenSupport.waitForText(chat, "A gift for you");
        assertTrue(chat.findViewById(R.id.ebk_room_name).isShown());
        assertTrue(chat.findViewById(R.id.email_message_desc).isShown());
    }

    @Test
    public void openShowsTheHistoryUnderGroupNickNamesOrUserNames() throws Exception {
        IMServer server = server();
        // The partner gets a group nick while user03 keeps an empty one. One row should show the
        // nick and the other the user name.
        server.store().member(ChatTestSupport.GROUP, ChatTestSupport.PARTNER).nick = "Captain Two";
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.GROUP, true, ImStore.TEXT, "Bus leaves at eight");
        server.sendMessage(THIRD, ChatTestSupport.GROUP, true, ImStore.TEXT, "I'll be there");
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);

        ChatActivity chat = SingleChatJobsTest.open(app, ChatTestSupport.GROUP, ConversationType.GROUP_CHAT);

        // "Group One" on screen shows the page has opened on the group.
        ChatScreenSupport.waitForText(chat, "Group One");
        View fromTwo = SingleChatJobsTest.row(ChatScreenSupport.waitForText(chat, "Bus leaves at eight"));
        View fromThree = SingleChatJobsTest.row(ChatScreenSupport.waitForText(chat, "I'll be there"));
        assertEquals("Captain Two", ((TextView) fromTwo.findViewById(R.id.chat_title)).getText().toString());
        assertEquals("User Three", ((TextView) fromThree.findViewById(R.id.chat_title)).getText().toString());
    }

    @Test
    public void atMemberPickedInTheMemberListIsSentAsAMention() throws Exception {
        server().store().member(ChatTestSupport.GROUP, ChatTestSupport.PARTNER).nick = "Captain Two";
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        final ChatActivity chat = SingleChatJobsTest.open(app, ChatTestSupport.GROUP, ConversationType.GROUP_CHAT);

        EditText input = chat.findViewById(R.id.chat_input);
        // Typing "@" after a space is expected to open the member picker, as the next step waits
        // for.
        input.append("Hi @");
        // The member list opens with the other members under their group nick names; picking one hands the choice
        // back to the input.
        final ChooseGroupMemberFragment members = awaitMemberList(chat);
        final RecyclerView list = members.getView().findViewById(R.id.chat_group_choose_recycler);
        ChatScreenSupport.waitFor("the members in the list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two rows means the picker lists user02 and user03. The next assertion checks
                // that user01, the signed-in user, is left out.
                return list.getAdapter().getItemCount() == 2;
            }
        });
        assertNull(ChatScreenSupport.findText(chat, "User One"));
        View two = ChatScreenSupport.findText(chat, "Captain Two");
        assertNotNull(ChatScreenSupport.findText(chat, "User Three"));
        // Climbs from the name text to the view placed directly in the RecyclerView, the row that
        // takes the click.
        while (!(two.getParent() instanceof RecyclerView)) {
            two = (View) two.getParent();
        }
        two.performClick();
        Pages.idle(500);
        // Picking inserts the group nick and a trailing space after the "@".
        assertEquals("Hi @Captain Two ", input.getText().toString());
        input.append("the bus is here");
        chat.findViewById(R.id.chat_chat_send_button).performClick();

        ImStore.Msg sent = SingleChatJobsTest.awaitSent(ChatTestSupport.GROUP, REMIND);
        JSONObject body = JSONObject.parseObject(sent.body);
        assertEquals("Hi @Captain Two the bus is here", body.getString("content"));
        // The mention carries user02's uid, not the group nick shown in the text.
        assertEquals(JSONArray.parseArray("[\"user02\"]"), JSONArray.parseArray(body.getString("remindUserList")));
        ChatScreenSupport.waitForText(chat, "Hi @Captain Two the bus is here");
    }

    @Test
    public void atRightAfterALetterOrDigitOpensNoMemberList() throws Exception {
        server();
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        ChatActivity chat = SingleChatJobsTest.open(app, ChatTestSupport.GROUP, ConversationType.GROUP_CHAT);

        EditText input = chat.findViewById(R.id.chat_input);
        // Each "@" follows a letter or digit. No picker should open, so the chat stays on top and
        // the text stays as typed.
        input.append("mail me at two@");
        input.append(" 2@");
        Pages.idle(500);

        assertTrue(chat.getCurrentFragment() instanceof BizGroupChatFragment);
        assertEquals("mail me at two@ 2@", input.getText().toString());
    }

    @Test
    public void messageTheServerRefusedIsResentFromItsFailedMark() throws Exception {
        IMServer server = server();
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        final ChatActivity chat = SingleChatJobsTest.open(app, ChatTestSupport.GROUP, ConversationType.GROUP_CHAT);
        // The server takes no message from a user outside the group.
        ImStore.Member me = server.store().group(ChatTestSupport.GROUP).members.remove(ChatTestSupport.USER);

        ((EditText) chat.findViewById(R.id.chat_input)).setText("Anyone at the gate?");
        chat.findViewById(R.id.chat_chat_send_button).performClick();
        final View row = SingleChatJobsTest.row(ChatScreenSupport.waitForText(chat, "Anyone at the gate?"));
        ChatScreenSupport.waitFor("the failed mark", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row.findViewById(R.id.chat_message_status).isShown();
            }
        });
        // The server holds no message from user01 in the group, so the send really was refused.
        assertNull(SingleChatJobsTest.last(ChatTestSupport.USER, ChatTestSupport.GROUP));

        // With user01 back in the group, tapping the failed mark resends the message.
        server.store().group(ChatTestSupport.GROUP).members.put(ChatTestSupport.USER, me);
        row.findViewById(R.id.chat_message_status).performClick();

        SingleChatJobsTest.awaitSentBody(ChatTestSupport.GROUP, "Anyone at the gate?");
        ChatScreenSupport.waitFor("the sent message without its failed mark", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View shown = ChatScreenSupport.findText(chat, "Anyone at the gate?");
                return shown != null && !SingleChatJobsTest.row(shown).findViewById(R.id.chat_message_status).isShown();
            }
        });
        // Exactly one shown copy means the resent message took the failed row's place rather than
        // adding a second row.
        assertEquals(1, shownCount(chat, "Anyone at the gate?"));
    }

    /** How many shown views hold {@code text}. */
    private static int shownCount(ChatActivity chat, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT collects views whose text contains the given text, ignoring case.
        chat.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        int shown = 0;
        for (View view : found) {
            // Only shown views are counted, so hidden or detached views that still hold the text
            // don't add to the count.
            if (view.isShown()) {
                shown++;
            }
        }
        return shown;
    }

    /** Waits until the member list is the page on top of the chat. */
    private static ChooseGroupMemberFragment awaitMemberList(final ChatActivity chat) throws Exception {
        ChatScreenSupport.waitFor("the member list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chat.getCurrentFragment() instanceof ChooseGroupMemberFragment;
            }
        });
        // Read again after the wait, because the fragment on top is the one the condition saw.
        return (ChooseGroupMemberFragment) chat.getCurrentFragment();
    }
}
