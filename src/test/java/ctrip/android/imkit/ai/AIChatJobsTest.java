/*
 * End-to-end tests that drive the AI and customer-service chat pages against the IMServer's AiApi.
 * Each test seeds questions, orders, agents or favourites on AiApi.Ai, signs in, and starts a chat
 * through IMPlusManager.startChatFromBusinessJob. It then builds the started activity itself and
 * acts on its views. openAIChat and openAgentSelect start a chat and return the activity built
 * from the intent the app started, and startedActivity does the same for any later screen. The
 * text finders walk only the visible view tree, while ChatTestSupport.waitFor polls until the
 * server or the page has answered. Every tap goes through click, which idles the main looper, so
 * queued UI work has run before the next check.
 */
package ctrip.android.imkit.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ctrip.android.chat.ChatTestSupport;
import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.R;
import ctrip.android.imkit.fragment.SingleChatJobsTest;
import ctrip.android.imkit.manager.IMPlusManager;
import ctrip.android.imkit.widget.dialog.IMKitRatingDialog;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.service.mobileconfig.CtripMobileConfigManager;
import imserver.AiApi;
import imserver.IMServer;
import imserver.ImStore;

/**
 * The AI and customer-service chats, each started from the module's start-chat entry against the IM server
 * stand-in (AiApi): the chat opens on the page its business type picks and the robot greets with the questions it
 * holds; typed, picked and FAQ questions get the robot's answers; orders and quick inputs; an agent takes over,
 * answers, the session ends and is rated; the exclusive, favourite and profile screens of the agents. Each test uses
 * business types of its own, so the sessions that earlier tests of the JVM left on the server are not met.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w411dp-h2000dp")
public class AIChatJobsTest {

    /** Business types and the page ChatActivity picks for each (jump types 1 to 9). */
    private static final Object[][] CHATS = {
            {1325, FlightAIFragment.class}, {1341, HotelAIFragment.class}, {1328, CommonAIFragment.class},
            {1356, EBKAIFragment.class}, {1357, EBKReverseFragment.class}, {1302, TrainAIFragment.class},
            {1105, TourAIFragment.class}, {1405, EBKAIFragment.class}, {1409, SpecialBusAIFragment.class}};

    @Test
    public void eachAIChatOpensWithTheRobotsGreetingAndQuestions() throws Exception {
        IMServer server = ChatTestSupport.server();
        AiApi.Ai ai = AiApi.of(server);
        // Every business type gets its own question, so each chat's greeting can be checked for
        // the question of that type alone.
        for (Object[] chat : CHATS) {
            ai.addQuestion((Integer) chat[0], "Question " + chat[0] + "?", "Answer " + chat[0]);
        }
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        for (Object[] chat : CHATS) {
            int bizType = (Integer) chat[0];
            FragmentActivity activity = openAIChat(app, bizType);
            // The chat page is the first fragment of ChatActivity, and its class must be the one
            // the CHATS row names; for example, 1357 gives EBKReverseFragment.
            Fragment page = activity.getSupportFragmentManager().getFragments().get(0);
            assertEquals("page for " + bizType, chat[1], page.getClass());
            // Starting the chat made the server open a group for this user and business type.
            assertNotNull(ai.groupOf(ChatTestSupport.USER, bizType));
            waitForText(activity, "Customer Service " + bizType);
            waitForText(activity, "Hello User One, I am your assistant. How can I help you?");
            waitForText(activity, "Question " + bizType + "?");
            activity.finish();
        }
    }

    @Test
    public void theRobotAnswersTypedPickedAndFaqQuestions() throws Exception {
        IMServer server = ChatTestSupport.server();
        AiApi.Ai ai = AiApi.of(server);
        // Two questions for type 1335; the robot's greeting lists the questions it holds, and the
        // test later taps one of them there.
        ai.addQuestion(1335, "How do I change my flight?", "Open the order and tap Change.");
        ai.addQuestion(1335, "How do I get a refund?", "Refunds reach your card within 7 days.");
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        FragmentActivity activity = openAIChat(app, 1335);
        String gid = ai.groupOf(ChatTestSupport.USER, 1335);
        // holderOf climbs to the message row. The later text searches then stay inside the
        // greeting or the FAQ card, while the same question text also appears elsewhere on screen.
        View greeting = holderOf(waitForText(activity, "I am your assistant"));
        View faq = holderOf(waitForText(activity, "these are the questions asked most"));

        // typed: the robot matches the text; the user likes the answer
        sendText(activity, "how do I change my flight?");
        View answer = holderOf(waitForText(activity, "Open the order and tap Change."));
        click(answer.findViewById(R.id.chatitem_like_img));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // the judgement is sent 300 ms after the tap
        ChatTestSupport.waitFor("the judged answer on the server", () -> ai.evaluations().size() == 1);
        // The evaluations map is keyed by the judged message's id as text, so the key is parsed
        // back to look the message up in the store and check its body.
        ImStore.Msg judged = server.store().message(Long.parseLong(ai.evaluations().keySet().iterator().next()));
        assertTrue(judged.body.contains("Open the order and tap Change."));
        assertEquals("GOOD", ai.evaluations().values().iterator().next());
        // picked from the robot's list: the robot answers the question it names
        click(findText(greeting, "How do I get a refund?"));
        waitForText(activity, "Refunds reach your card within 7 days.");
        // picked from the FAQ card
        click(findText(faq, "How do I change my flight?"));
        // A count of 2 is awaited because the typed question already produced this answer once, so
        // a plain search would pass before the FAQ pick had been answered.
        waitForCount(activity, "Open the order and tap Change.", 2);
        // a question the robot does not hold
        sendText(activity, "Where is my luggage?");
        waitForText(activity, "Sorry, I have no answer to \"Where is my luggage?\" yet.");

        // Collects the user's questions from the stored messages: only those sent by the signed-in
        // user whose JSON body carries the CBZ06 marker, read for their title.
        List<String> asked = new ArrayList<>();
        for (ImStore.Msg m : server.store().messages(ChatTestSupport.USER, gid, 0, 0, 100)) {
            if (m.from.equals(ChatTestSupport.USER) && m.body.contains("\"CBZ06\"")) {
                // Each title is put at the front, so matching the oldest-first list below means
                // messages() yields the newest first.
                asked.add(0, JSONObject.parseObject(m.body).getString("title"));
            }
        }
        // The typed question keeps its lower-case "how" as typed, while the picked ones carry the
        // question text as the server holds it.
        assertEquals(Arrays.asList("how do I change my flight?", "How do I get a refund?",
                "How do I change my flight?", "Where is my luggage?"), asked);
    }

    @Test
    public void aSentMessageIsRecalledFromItsLongPressMenu() throws Exception {
        IMServer server = ChatTestSupport.server();
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        FragmentActivity activity = openAIChat(app, 1339);
        String gid = AiApi.of(server).groupOf(ChatTestSupport.USER, 1339);
        sendText(activity, "Please cancel my booking");
        // Sending is asynchronous, so the store is polled until the text arrives; the message
        // found is kept to watch its status.
        ChatTestSupport.waitFor("the text on the server", () -> sentText(server, gid, "Please cancel my booking") != null);
        ImStore.Msg sent = sentText(server, gid, "Please cancel my booking");

        View screen = activity.getWindow().getDecorView();
        ChatTestSupport.waitFor("the own text", () -> findExact(screen, "Please cancel my booking") != null);
        TextView own = findExact(screen, "Please cancel my booking");
        // recall is offered once the page has the server's confirmation, which may come after the server has stored it
        final View status = SingleChatJobsTest.row(own).findViewById(R.id.chat_message_status);
        // The row's status view carries its IMMessage under the tag key chat_status_tag, and that
        // message's send status is read here.
        ChatTestSupport.waitFor("the own text confirmed", () ->
                ((IMMessage) status.getTag(R.id.chat_status_tag)).getSendStatus() == MessageSendStatus.SENT);
        // longPressAndPick opens the message's long-press menu and taps the entry with the recall
        // string.
        SingleChatJobsTest.longPressAndPick(app, own, R.string.key_im_servicechat_recall);

        // The Msg found earlier is polled as it is; its status reaches 2 once the server has
        // recalled it.
        ChatTestSupport.waitFor("the message recalled on the server", () -> sent.status == 2);
        waitForText(activity, activity.getString(R.string.key_im_servicechat_recall_fromyou));
        // the server's answer: the first recall shows its guide
        String guide = activity.getString(R.string.key_im_servicechat_recall_guide);
        ChatTestSupport.waitFor("the recall guide", () -> ShadowDialog.getLatestDialog() != null
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), guide) != null);
        // findExact needs the whole text to be equal, so the recall notice does not match; a null
        // result means the original bubble text is gone.
        assertEquals(null, findExact(screen, "Please cancel my booking"));
    }

    static ImStore.Msg sentText(IMServer server, String gid, String text) {
        // Returns the first message in the store's listing of the group for the user that was sent
        // by the user and whose body contains the text, or null when none does.
        for (ImStore.Msg m : server.store().messages(ChatTestSupport.USER, gid, 0, 0, 100)) {
            if (m.from.equals(ChatTestSupport.USER) && m.body.contains(text)) return m;
        }
        return null;
    }

    @Test
    public void anOrderPickedFromTheListIsSentAndQuickInputsAsk() throws Exception {
        IMServer server = ChatTestSupport.server();
        AiApi.Ai ai = AiApi.of(server);
        ai.addQuestion(1338, "How do I change my flight?", "Open the order and tap Change.");
        // Orders of the same user and type (1001), of the same user under another type (1004), and
        // of another user under the same type (1003). Only orders like the first may be listed,
        // and 1001 becomes the chat's own order.
        ai.addOrder(ChatTestSupport.USER, 1338, "1001", "Flight to Paris", "Booked");
        ai.addOrder(ChatTestSupport.USER, 1335, "1004", "Flight to Nice", "Paid");
        ai.addOrder(ChatTestSupport.PARTNER, 1338, "1003", "Flight to Oslo", "Paid");
        // the host's mobile config: where the order list and the quick inputs of business type 1338 come from
        CtripMobileConfigManager.setConfig("IMPlus_Order_Faq_Config",
                "[{\"bizType\":[1338],\"chooseOrder\":\"13500/json/getChooseOrders\"}]");
        CtripMobileConfigManager.setConfig("IMPlus_I_Want_Config",
                "[{\"bizType\":1338,\"soaUrl\":\"13500/json/getQuickInputs\"}]");
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        JSONObject order = new JSONObject();
        order.put("ctype", "ORD");
        order.put("cid", "1001");
        order.put("title", "Flight to Paris");
        order.put("desc", "Booked");
        // The order JSON travels under ext.orderInfo of the start parameters, which makes 1001 the
        // chat's order.
        FragmentActivity activity = openAIChat(app, 1338, order);
        String gid = ai.groupOf(ChatTestSupport.USER, 1338);
        waitForText(activity, "Flight to Paris");

        // the chat's own order is left out of the list: with no other order there is none to pick
        click(activity.findViewById(R.id.chat_title_order));
        ChatTestSupport.waitFor("the no-order notice", () -> activity.getString(R.string.key_common_popup_tip_no_more_order)
                .equals(ShadowToast.getTextOfLatestToast()));
        // With nothing to pick, only the toast shows and no popup is opened.
        assertEquals(null, shadowOf(app).getLatestPopupWindow());
        // A second order of this user and type, so the next tap has exactly one order to list.
        ai.addOrder(ChatTestSupport.USER, 1338, "1002", "Flight to Rome", "Paid");
        Thread.sleep(400); // a tap within 300 ms of the last one is not taken

        // the order list holds the user's other orders of this business type
        click(activity.findViewById(R.id.chat_title_order));
        final PopupWindow[] pop = new PopupWindow[1];
        ChatTestSupport.waitFor("the order list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                pop[0] = shadowOf(app).getLatestPopupWindow();
                return pop[0] != null && pop[0].isShowing();
            }
        });
        View list = pop[0].getContentView();
        // Measuring the popup's content at exactly 1080 wide and at most 2000 high, then laying it
        // out, makes the list create its rows so findText can reach them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        assertNotNull(findText(list, "Flight to Rome"));
        // Only Rome is listed: Paris is the chat's own order, Oslo belongs to another user and
        // Nice to another business type.
        assertEquals(null, findText(list, "Flight to Paris"));
        assertEquals(null, findText(list, "Flight to Oslo"));
        assertEquals(null, findText(list, "Flight to Nice"));
        click(findText(list, "Flight to Rome"));

        // the picked order is the chat's order now, and the chat is told so
        waitForText(activity, "Flight to Rome");
        ChatTestSupport.waitFor("the order change notice on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ImStore.Msg m : server.store().messages(ChatTestSupport.USER, gid, 0, 0, 100)) {
                    // The notice is a CUSTOM_SYS message whose body carries the NBZ38 marker and
                    // the new order id 1002.
                    if (m.msgType == AiApi.CUSTOM_SYS && m.body.contains("NBZ38") && m.body.contains("1002")) return true;
                }
                return false;
            }
        });

        // a quick input asks the robot its question
        View quickInputs = activity.findViewById(R.id.chat_extend_guide);
        // The quick inputs appear in the chat_extend_guide view once loaded from the configured
        // service; the question is tapped there after it shows up.
        click(waitForText(quickInputs, "How do I change my flight?"));
        waitForText(activity, "Open the order and tap Change.");
    }

    @Test
    public void anAgentTakesOverAnswersEndsAndIsRated() throws Exception {
        IMServer server = ChatTestSupport.server();
        AiApi.Ai ai = AiApi.of(server);
        ai.addAgent("agent01", "Alice", 1342, false);
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        FragmentActivity activity = openAIChat(app, 1342);
        String gid = ai.groupOf(ChatTestSupport.USER, 1342);
        waitForText(activity, "I am your assistant");

        // the user asks for an agent and confirms; the server hands the session to its free agent
        View transfer = activity.findViewById(R.id.chat_trans_agent);
        // The transfer button already shows in robot mode, before any agent is involved.
        assertEquals(View.VISIBLE, transfer.getVisibility());
        click(transfer);
        // The transfer asks first, and clickInDialog taps the confirm button once that dialog
        // shows.
        clickInDialog(activity.getString(R.string.key_im_servicechat_confirm));
        waitForText(activity, "Alice is now serving you");
        // openSession gives the group's open session on the server; its agent is the one agent
        // added for 1342 in this test.
        AiApi.Session session = ai.openSession(gid);
        assertEquals("agent01", session.agentUid);

        // the agent answers; the user's reply goes to the group as a chat message
        server.sendMessage("agent01", gid, true, ImStore.TEXT, "Hi, this is Alice. How can I help?");
        waitForText(activity, "Hi, this is Alice. How can I help?");
        View close = activity.findViewById(R.id.close_customer);
        // close_customer shows once the page has switched to agent mode; the reply is sent only
        // after that.
        ChatTestSupport.waitFor("the agent mode", () -> close.getVisibility() == View.VISIBLE);
        sendText(activity, "Please move me to an aisle seat.");
        ChatTestSupport.waitFor("the user's reply on the server", () -> {
            // The group is read as agent01, and the user's reply must be there with its body
            // exactly as typed.
            for (ImStore.Msg m : server.store().messages("agent01", gid, 0, 0, 20)) {
                if (m.from.equals(ChatTestSupport.USER) && m.body.equals("Please move me to an aisle seat.")) return true;
            }
            return false;
        });

        // the user ends the session and rates the agent in the rating dialog; with no star chosen nothing is sent
        click(close);
        final Dialog[] rating = new Dialog[1];
        ChatTestSupport.waitFor("the rating dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            rating[0] = d instanceof IMKitRatingDialog && d.isShowing() ? d : null;
            return rating[0] != null;
        });
        // By the time the rating dialog shows, the server has marked the session finished.
        assertTrue(session.finished);
        View dialogView = rating[0].getWindow().getDecorView();
        assertNotNull(findText(dialogView, "Alice"));
        // Done with no star chosen only shows the choose-satisfaction toast; the 500 ms sleep
        // gives any rating request time to arrive before the server is checked for none.
        click(dialogView.findViewById(R.id.rate_done));
        assertEquals(activity.getString(R.string.imkit_ai_rate_choose_satisfaction),
                ShadowToast.getTextOfLatestToast());
        Thread.sleep(500);
        assertTrue(ai.ratings().isEmpty());
        View stars = dialogView.findViewById(R.id.rate_score);
        // A touch at x 100000, far past the star bar's right edge, picks the top score, which the
        // server records as 5 below.
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100000, 1, 0));
        click(dialogView.findViewById(R.id.rate_done));
        ChatTestSupport.waitFor("the rating on the server", () -> !ai.ratings().isEmpty());
        AiApi.Rating r = ai.ratings().get(0);
        assertEquals("agent01", r.agentId);
        assertEquals(session.sid, r.sid);
        assertEquals(5, r.score);
        assertEquals("OP", r.scoreType);
    }

    @Test
    public void exclusiveFavouriteAndProfileScreensShowTheAgents() throws Exception {
        IMServer server = ChatTestSupport.server();
        AiApi.Ai ai = AiApi.of(server);
        // Two agents for type 1500 are added with the flag true, which makes the chat start on the
        // agent choice; agent03 is the user's one favourite.
        AiApi.Agent bella = ai.addAgent("agent02", "Bella", 1500, true);
        bella.tags = "Patient,Expert";
        AiApi.Agent chen = ai.addAgent("agent03", "Chen", 1500, true);
        chen.hometown = "Chengdu";
        chen.hobby = "Hiking";
        ai.addFavorite(ChatTestSupport.USER, "agent03");
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);

        // with exclusive agents for the business type the user first picks one (started from a page of the host)
        FragmentActivity select = openAgentSelect(app, 1500);
        waitForText(select, "Bella");
        waitForText(select, "Chen");
        TextView favoriteCount = select.findViewById(R.id.my_favorite_num);
        // The count turns to 1, the single favourite held on the server, once the screen has
        // loaded it.
        ChatTestSupport.waitFor("the favourite count", () -> "1".equals(favoriteCount.getText().toString()));

        // the favourite agents, and the profile of one of them
        click(select.findViewById(R.id.my_favorite_num));
        // The tap only starts an intent; startedActivity builds the favourites screen from it, as
        // it does for each later screen.
        FragmentActivity favorites = startedActivity(app, FavoriteAgentListActivity.class);
        click(waitForText(favorites, "Chen"));
        FragmentActivity profile = startedActivity(app, AgentProfileActivity.class);
        waitForText(profile, "Chengdu");
        waitForText(profile, "Hiking");
        String favorited = profile.getString(R.string.key_im_servicechat_favorite_favorited);
        // The profile shows the favourited string because agent03 is a favourite; tapping it
        // removes the favourite on the server, after which the favourite-op tip appears.
        TextView favorite = waitForText(profile, favorited);
        click(favorite);
        ChatTestSupport.waitFor("the favourite removed on the server", () -> ai.favorites(ChatTestSupport.USER).isEmpty());
        waitForText(profile, profile.getString(R.string.key_commons_popup_tip_comments_fav_op));

        // an exclusive agent's details, and the chat with that agent
        click(waitForText(select, "Bella"));
        FragmentActivity detail = startedActivity(app, ExclusiveAgentDetailActivity.class);
        waitForText(detail, "Expert");
        click(detail.findViewById(R.id.agent_ask));
        FragmentActivity chat = startedActivity(app, ChatActivity.class);
        waitForText(chat, "I am your assistant");
        CommonAIFragment page = (CommonAIFragment) chat.getSupportFragmentManager().getFragments().get(0);
        // isExclusiveMode on the page shows that the chat was entered from an exclusive agent's
        // detail screen.
        assertTrue("exclusive mode", page.isExclusiveMode);
        // The session for 1500 is held by agent02, the agent whose detail screen was opened.
        assertEquals("agent02", ai.openSession(ai.groupOf(ChatTestSupport.USER, 1500)).agentUid);
    }

    @Test
    public void withOneExclusiveAgentTheFavouritesEntryStillShows() throws Exception {
        // A single agent with the flag true still opens the agent choice, and the favourites entry
        // must both exist and open its list.
        AiApi.of(ChatTestSupport.server()).addAgent("agent05", "Erin", 1700, true);
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        FragmentActivity select = openAgentSelect(app, 1700);
        waitForText(select, "Erin");
        // The entry is polled for presence before the tap, since findViewById returns null until
        // the layout holds it.
        ChatTestSupport.waitFor("the favourites entry", () -> select.findViewById(R.id.my_favorite_num) != null);
        click(select.findViewById(R.id.my_favorite_num));
        startedActivity(app, FavoriteAgentListActivity.class);
    }

    @Test
    public void anAgentsDetailsShowWhatTheServerHolds() throws Exception {
        AiApi.Agent fay = AiApi.of(ChatTestSupport.server()).addAgent("agent06", "Fay", 1800, true);
        fay.tags = "Calm,Precise";
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        // the agent as a screen handed it on earlier, before the server's data changed
        ctrip.android.imlib.sdk.implus.ai.Agent shown = new ctrip.android.imlib.sdk.implus.ai.Agent();
        shown.uid = "agent06";
        shown.nick = "Fay";
        shown.ext = new ctrip.android.imlib.sdk.implus.ai.Agent.AgentExt();
        shown.ext.tags = "Newcomer";
        Intent intent = new Intent(app, ExclusiveAgentDetailActivity.class);
        intent.putExtra(ExclusiveAgentDetailActivity.agentDataKey, shown);
        // The screen is built directly with the earlier Agent extra tagged Newcomer; finding
        // Precise shows that it displays the tags the server holds now.
        FragmentActivity detail = Robolectric.buildActivity(ExclusiveAgentDetailActivity.class, intent).setup().get();
        waitForText(detail, "Precise");
    }

    @Test
    public void withNoAgentOnDutyTheTransferIsNotOffered() throws Exception {
        IMServer server = ChatTestSupport.server();
        AiApi.Ai ai = AiApi.of(server);
        // The one agent for 1600 is set offline, so no agent is on duty for that type.
        ai.addAgent("agent04", "Dora", 1600, false).online = false;
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        FragmentActivity activity = openAIChat(app, 1600);
        waitForText(activity, "I am your assistant");
        click(activity.findViewById(R.id.chat_trans_agent));
        // the server's answer: nobody works now; the user is told so and stays with the robot
        final Dialog[] notice = new Dialog[1];
        ChatTestSupport.waitFor("the notice", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            notice[0] = d != null && d.isShowing() && findText(d.getWindow().getDecorView(), "No agent is working now.") != null ? d : null;
            return notice[0] != null;
        });
        // No agent was assigned to the group's open session.
        assertEquals(null, ai.openSession(ai.groupOf(ChatTestSupport.USER, 1600)).agentUid);
        // The page stays in robot mode after the notice.
        assertTrue(((BaseAIFragment) activity.getSupportFragmentManager().getFragments().get(0)).isChatRobotMode);
    }

    /** Waits for the app to start an activity of the class and creates it. */
    static FragmentActivity startedActivity(Application app, Class<? extends FragmentActivity> cls) throws Exception {
        final Intent[] intent = new Intent[1];
        // Each poll takes the next started intent and drops it unless it targets cls, so intents
        // for other screens are lost; the match is kept in an array because the lambda cannot
        // assign a local.
        ChatTestSupport.waitFor(cls.getSimpleName(), () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && cls.getName().equals(next.getComponent().getClassName())) intent[0] = next;
            return intent[0] != null;
        });
        return Robolectric.buildActivity(cls, intent[0]).setup().get();
    }

    /** Clicks the button with this text in the dialog shown last. */
    static void clickInDialog(String text) throws Exception {
        final TextView[] button = new TextView[1];
        ChatTestSupport.waitFor("a dialog with \"" + text + "\"", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only the latest dialog is searched, and only while it shows, for a TextView whose
            // whole text equals the button text.
            button[0] = d != null && d.isShowing() ? findExact(d.getWindow().getDecorView(), text) : null;
            return button[0] != null;
        });
        click(button[0]);
    }

    /** Starts a customer-service chat as a business page does and opens the chat page it leads to. */
    static FragmentActivity openAIChat(Application app, int bizType) throws Exception {
        // No order: the start parameters get no ext entry.
        return openAIChat(app, bizType, null);
    }

    /** A business type's chat started from a page of the host, where exclusive agents first open the agent choice. */
    static FragmentActivity openAgentSelect(Application app, int bizType) throws Exception {
        JSONObject params = new JSONObject();
        params.put("bizType", String.valueOf(bizType));
        params.put("pageId", "10650000");
        // This start passes a freshly built plain Activity as context, while openAIChat passes the
        // Application.
        IMPlusManager.startChatFromBusinessJob(Robolectric.buildActivity(Activity.class).setup().get(), params, null);
        return startedActivity(app, ExclusiveAgentSelectActivity.class);
    }

    /** The same, for an order ({ctype, cid, title, desc}) when one is given. */
    static FragmentActivity openAIChat(Application app, int bizType, JSONObject order) throws Exception {
        JSONObject params = new JSONObject();
        if (order != null) {
            JSONObject ext = new JSONObject();
            ext.put("orderInfo", order);
            params.put("ext", ext);
        }
        // bizType is sent as a string, and the order goes under ext.orderInfo only when one is
        // given.
        params.put("bizType", String.valueOf(bizType));
        params.put("pageId", "10650000");
        IMPlusManager.startChatFromBusinessJob(app, params, null);
        final Intent[] intent = new Intent[1];
        ChatTestSupport.waitFor("the chat page of " + bizType, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Started intents for any other screen are taken and dropped while waiting for the
                // chat.
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && ChatActivity.class.getName().equals(next.getComponent().getClassName())) {
                    intent[0] = next;
                }
                return intent[0] != null;
            }
        });
        // The app only records the intent, so the test creates and sets up the ChatActivity itself
        // from it.
        return Robolectric.buildActivity(ChatActivity.class, intent[0]).setup().get();
    }

    static void sendText(FragmentActivity activity, String text) throws Exception {
        TextView input = activity.findViewById(R.id.chat_input);
        // Idling the main looper after setting the text lets the page react to the input before
        // the send button is tapped.
        input.setText(text);
        ShadowLooper.idleMainLooper();
        click(activity.findViewById(R.id.chat_chat_send_button));
    }

    /** Clicks the view, or the nearest clickable view that holds it. */
    static void click(View view) {
        View v = view;
        while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        // A view with no clickable ancestor up to the root fails here with its own description.
        assertNotNull("nothing clickable at " + view, v);
        v.performClick();
        // Idling the main looper runs what the click posted before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    /** The message row (the chat list's child) that holds the view. */
    static View holderOf(View view) {
        View v = view;
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    static void waitForCount(FragmentActivity activity, String text, int count) throws Exception {
        ChatTestSupport.waitFor(count + " times \"" + text + "\" on the screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // At least count matches satisfy the wait, so further copies of the text do not
                // fail it.
                return countText(activity.getWindow().getDecorView(), text) >= count;
            }
        });
    }

    static int countText(View view, String text) {
        // A view that is not VISIBLE counts nothing, together with its children; each visible
        // TextView containing the text counts once, and containers add up their children.
        if (view.getVisibility() != View.VISIBLE) return 0;
        int n = view instanceof TextView && ((TextView) view).getText().toString().contains(text) ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) n += countText(((ViewGroup) view).getChildAt(i), text);
        }
        return n;
    }

    static TextView waitForText(FragmentActivity activity, String text) throws Exception {
        return waitForText(activity.getWindow().getDecorView(), text);
    }

    static TextView waitForText(View root, String text) throws Exception {
        final TextView[] found = new TextView[1];
        ChatTestSupport.waitFor("\"" + text + "\" on the screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The search runs again on every poll because rows are added as messages arrive.
                found[0] = findText(root, text);
                return found[0] != null;
            }
        });
        return found[0];
    }

    static TextView findExact(View view, String text) {
        // Views that are not VISIBLE are skipped with their subtree; the first TextView in
        // depth-first order whose full text equals the given text is returned.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView t = findExact(((ViewGroup) view).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    static TextView findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // Matches on containment and skips null text, so the first depth-first hit can be a longer
        // line that only contains the searched text.
        if (view instanceof TextView && ((TextView) view).getText() != null
                && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) view).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
