/*
 * Tests the single chat opened through ChatActivity.startChatDetail, with user01 signed in and
 * user02 as the partner, on the server from ChatTestSupport. Each test prepares the server, signs
 * in, opens the chat with open(), acts on the screen with real clicks and touch events, and then
 * checks both the views and the server's stored messages. The static helpers wait for a sent
 * message on the server (awaitSent, awaitSentBody), wait for a row to lose its progress and failed
 * marks (awaitSentMark), find message rows and the lowest shown view (row, lastShown), and read
 * the newest stored message (last). ShadowMimeBitmapFactory is registered so that decoding a
 * picked image also reports its MIME type.
 */
package ctrip.android.imkit.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ctrip.android.chat.ChatTestSupport;
import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.ChatScreenSupport;
import ctrip.android.imkit.R;
import ctrip.android.imkit.widget.chat.MaskLongClickLayout;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.support.audio.CTChatAudioManager;
import imserver.IMServer;
import imserver.ImStore;

/**
 * The single chat, opened the way the app opens it (ChatActivity.startChatDetail) against the IM server
 * stand-in: the history with the partner's name and avatar; sending text, emoji, a picture from the gallery picker,
 * a recording and a file, each ending marked as sent; a message arriving live; copy and delete from the long-press
 * menu; a message its sender revokes giving way to the notice.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = ShadowMimeBitmapFactory.class)
public class SingleChatJobsTest {

    /**
     * Message type codes compared with ImStore.Msg.msgType by awaitSent: IMAGE for the gallery
     * test, AUDIO for the recording, FILE for the picked document.
     */
    static final int IMAGE = 1;
    static final int AUDIO = 4;
    static final int FILE = 5;

    @After
    public void tearDown() {
        // Closes every chat each test opened, including the several opened by the business-type
        // test.
        Pages.closeAll();
    }

    /** Opens the chat with {@code partner} as the app does (ChatActivity.startChatDetail). */
    static ChatActivity open(Application app, String partner, ConversationType type) throws Exception {
        // A plain chat passes business type 0.
        return open(app, partner, 0, type);
    }

    static ChatActivity open(Application app, String partner, int bizType, ConversationType type) throws Exception {
        // The app only asks the application to start the chat; Pages.open builds that activity
        // from the intent.
        ChatActivity.startChatDetail(app, partner, bizType, type);
        return Pages.open(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void cardDraggedSidewaysOpensNoMenu() throws Exception {
        IMServer server = ChatTestSupport.server();
        // A type-7 message whose JSON body holds a title, an action and a link.
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, 7,
                "{\"title\":\"Your booking was changed\",\"action\":\"CBZ47\",\"ext\":{\"url\":\"https://example.com/booking\"}}");
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        ChatActivity chat = open(app, ChatTestSupport.PARTNER, ConversationType.CHAT);
        // The title's text view is found first, then the loop climbs its parents to the
        // MaskLongClickLayout that handles the press.
        View card = ChatScreenSupport.waitForText(chat, "Your booking was changed");
        while (!(card instanceof MaskLongClickLayout)) card = (View) card.getParent();

        // the finger goes down on the card and slides far sideways, keeping level, and stays down past the long-press time
        long down = SystemClock.uptimeMillis();
        // The finger goes down at (20, 20) inside the card.
        card.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // 50 ms later it is at (220, 21): 200 px sideways and 1 px down. No UP event follows, so
        // the finger is still down while the looper runs.
        card.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 220, 21, 0));
        // One second passes, more than the long-press delay.
        ChatScreenSupport.idle(1000);

        // No popup window means the sideways drag cancelled the long press.
        assertNull(shadowOf(app).getLatestPopupWindow());
    }

    @Test
    public void openShowsHistoryWithNameAndAvatar() throws Exception {
        IMServer server = ChatTestSupport.server();
        // The partner's avatar is set to a 6x4 PNG uploaded to the server; its size is what the
        // wait below looks for.
        server.store().user(ChatTestSupport.PARTNER).avatar = ChatScreenSupport.upload(server, "image", png(6, 4), "image/png");
        // One message from each side, the partner's first, so the screen must keep that order.
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, ImStore.TEXT, "Hi, are we still meeting tomorrow?");
        server.sendMessage(ChatTestSupport.USER, ChatTestSupport.PARTNER, false, ImStore.TEXT, "Yes, at ten.");
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);

        ChatActivity chat = open(app, ChatTestSupport.PARTNER, ConversationType.CHAT);

        // The title shows the partner's display name, "User Two".
        assertEquals("User Two", ((TextView) chat.findViewById(R.id.chat_title)).getText().toString());
        // row() climbs from each text view to its row in the message list, so the two rows'
        // positions can be compared.
        final View received = row(ChatScreenSupport.waitForText(chat, "Hi, are we still meeting tomorrow?"));
        View sent = row(ChatScreenSupport.waitForText(chat, "Yes, at ten."));
        // The older message's row must end at or above the top of the newer one.
        assertTrue("the older message is above", received.getBottom() <= sent.getTop());
        // The avatar loads later, so the test waits for a drawable exactly 6x4, which can only be
        // the uploaded image.
        ChatScreenSupport.waitFor("the partner's avatar", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Drawable d = ((ImageView) received.findViewById(R.id.chat_image)).getDrawable();
                return d != null && d.getIntrinsicWidth() == 6 && d.getIntrinsicHeight() == 4;
            }
        });
    }

    @Test
    public void businessTypeOpensItsOwnSingleChatPage() throws Exception {
        IMServer server = ChatTestSupport.server();
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, ImStore.TEXT, "Your car is waiting");
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        // Parallel arrays: the i-th business type must open the i-th fragment class, for example
        // 108 opens CarSingleChatFragment and 1 opens BizSingleChatFragment.
        int[] bizTypes = {108, 5, 114, 1};
        Class<?>[] pages = {CarSingleChatFragment.class, BnBSingleChatFragment.class, HotelSingleChatFragment.class, BizSingleChatFragment.class};

        for (int i = 0; i < bizTypes.length; i++) {
            ChatActivity chat = open(app, ChatTestSupport.PARTNER, bizTypes[i], ConversationType.CHAT);
            // An exact class check, so a page of another subclass would fail even where instanceof
            // would pass.
            assertEquals(pages[i], chat.getCurrentFragment().getClass());
            // Each page, whatever its class, must still load the history and show the partner's
            // name.
            ChatScreenSupport.waitForText(chat, "Your car is waiting");
            assertEquals("User Two", ((TextView) chat.findViewById(R.id.chat_title)).getText().toString());
        }
    }

    @Test
    public void sendTextShowsItSentAndTheServerHoldsIt() throws Exception {
        // The server is set up although the test sends nothing to it directly.
        ChatTestSupport.server();
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        ChatActivity chat = open(app, ChatTestSupport.PARTNER, ConversationType.CHAT);

        ((EditText) chat.findViewById(R.id.chat_input)).setText("See you at ten");
        // Sending goes through the real send button, not an SDK call.
        chat.findViewById(R.id.chat_chat_send_button).performClick();

        // The text must show on the screen and reach the server, the input must be cleared, and
        // the row must lose its pending marks.
        ChatScreenSupport.waitForText(chat, "See you at ten");
        awaitSentBody(ChatTestSupport.PARTNER, "See you at ten");
        assertEquals("", ((EditText) chat.findViewById(R.id.chat_input)).getText().toString());
        awaitSentMark(chat, "See you at ten");
    }

    @Test
    public void emojiFromThePanelIsSentInTheText() throws Exception {
        ChatTestSupport.server();
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        ChatActivity chat = open(app, ChatTestSupport.PARTNER, ConversationType.CHAT);

        EditText input = chat.findViewById(R.id.chat_input);
        // The cursor goes to the end of "Great ", so the emoji is appended there rather than
        // inserted at the start.
        input.setText("Great ");
        input.setSelection(input.length());
        chat.findViewById(R.id.chat_btn_emoji).performClick();
        Pages.idle(500);
        // The first child of the emoji pager is taken as the first GridView page of the panel.
        GridView page = (GridView) ((ViewGroup) chat.findViewById(R.id.vp_chat_emoji_layout)).getChildAt(0);
        // The emoji's text is read from item 1 before the click, so the expected input does not
        // depend on which emoji sits there.
        String emoji = ((TextView) page.getChildAt(1).findViewById(R.id.tv_emoji_item)).getText().toString();
        page.performItemClick(page.getChildAt(1), 1, page.getItemIdAtPosition(1));
        // The click inserts the emoji at the cursor: "Great " followed by the emoji.
        assertEquals("Great " + emoji, ((EditText) chat.findViewById(R.id.chat_input)).getText().toString());
        chat.findViewById(R.id.chat_chat_send_button).performClick();

        // The server must store the text with the emoji as part of the message body.
        awaitSentBody(ChatTestSupport.PARTNER, "Great " + emoji);
        ChatScreenSupport.waitForText(chat, "Great " + emoji);
    }

    @Test
    public void imagePickedInTheGalleryIsUploadedAndShown() throws Exception {
        IMServer server = ChatTestSupport.server();
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        // Storage permissions are granted before the chat opens, so picking the picture is not
        // held up by a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ChatActivity chat = open(app, ChatTestSupport.PARTNER, ConversationType.CHAT);
        File photo = new File(app.getCacheDir(), "beach.png");
        // A 40x30 PNG written to the cache, the photo the user will pick.
        Files.write(photo.toPath(), png(40, 30));

        // The more panel opens first; the picture entry is inside it.
        chat.findViewById(R.id.chat_btn_more).performClick();
        Pages.idle(300);
        chat.findViewById(R.id.chat_picture).performClick();
        Pages.idle(300);
        // The gallery picker (the host's album screen) asks Android's image picker; the user picks the photo.
        Activity album = ChatScreenSupport.openStarted(chat);
        // The album screen must ask Android with ACTION_GET_CONTENT; the test answers with the
        // photo's file URI as the result.
        Intent pick = shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(album).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // Waits until user01's newest message to user02 on the server is an image.
        ImStore.Msg sent = awaitSent(ChatTestSupport.PARTNER, IMAGE);
        JSONObject body = JSONObject.parseObject(sent.body);
        // The thumbnail size in the body equals the source image, 40x30.
        assertEquals(40, body.getIntValue("thumbWidth"));
        assertEquals(30, body.getIntValue("thumbHeight"));
        // The image URL must point to this server, so the file was uploaded before the message was
        // sent.
        assertTrue(body.getString("url"), body.getString("url").startsWith(server.url()));
        awaitSentMark(chat, R.id.chat_message_image);
        final ChatActivity screen = chat;
        // The row must end up showing a bitmap 40 pixels wide, the downloaded photo.
        ChatScreenSupport.waitFor("the image in the message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ImageView image = (ImageView) lastShown(screen, R.id.chat_message_image);
                return image != null && image.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 40;
            }
        });
    }

    @Test
    public void recordedAudioIsUploadedAndShownWithItsLength() throws Exception {
        ChatTestSupport.server();
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        // Recording needs the microphone and storage permissions, granted before the chat opens.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatActivity chat = open(app, ChatTestSupport.PARTNER, ConversationType.CHAT);

        // Voice input replaces the text field with the record button, which must be shown.
        chat.findViewById(R.id.chat_voice_input).performClick();
        Pages.idle(300);
        View record = chat.findViewById(R.id.recordButton);
        assertTrue(record.isShown());
        // Hold the button: the recorder starts; the microphone fills the file for two seconds.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // 700 ms of running gives the recorder time to start and pick its output file.
        Pages.idle(700);
        // A few bytes are written to the recorder's current path, so the file sent is not empty.
        Files.write(new File(CTChatAudioManager.getInstance().getCurrentFilePath()).toPath(), new byte[]{'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3, 4});
        Pages.idle(2000);
        // The finger lifts with an event time of 2700 ms after the press at 0, and about 2.7 s of
        // real time has passed.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 2700, MotionEvent.ACTION_UP, 10, 10, 0));

        ImStore.Msg sent = awaitSent(ChatTestSupport.PARTNER, AUDIO);
        JSONObject body = JSONObject.parseObject(sent.body);
        // The body reports 2 seconds, and the row shows 2 followed by a double quote mark.
        assertEquals(2, body.getIntValue("duration"));
        // The audio URL points to the current server, so the recording was uploaded.
        assertTrue(body.getString("url"), body.getString("url").startsWith(IMServer.current().url()));
        ChatScreenSupport.waitForText(chat, "2\"");
        awaitSentMark(chat, R.id.recorder_time);
    }

    @Test
    public void fileChosenIsUploadedAndShownWithItsName() throws Exception {
        ChatTestSupport.server();
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        ChatActivity chat = open(app, ChatTestSupport.PARTNER, ConversationType.CHAT);
        File report = new File(app.getCacheDir(), "report.pdf");
        // A small file with a .pdf name, whose type the chat accepts.
        Files.write(report.toPath(), "%PDF-1.4 quarterly report".getBytes(StandardCharsets.UTF_8));

        pickFile(app, chat, report);
        // The dialog names the file; "send", and again on a mobile network.
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirmation names the file after a fixed prefix.
        assertEquals("[文件]report.pdf", ((TextView) confirm.findViewById(R.id.dialog_send_file_name)).getText().toString());
        confirm.findViewById(R.id.button_right).performClick();
        Pages.idle(300);
        // When tapping send has opened another dialog, that one is confirmed too; otherwise the
        // file is already on its way.
        if (ShadowDialog.getLatestDialog() != confirm) {
            ShadowDialog.getLatestDialog().findViewById(R.id.button_right).performClick();
        }

        ImStore.Msg sent = awaitSent(ChatTestSupport.PARTNER, FILE);
        JSONObject body = JSONObject.parseObject(sent.body);
        // The body carries the file's name and its exact length in bytes.
        assertEquals("report.pdf", body.getString("fileName"));
        assertEquals(report.length(), body.getLongValue("fileSize"));
        ChatScreenSupport.waitForText(chat, "report.pdf");
        // The row holding the file name must end up with no progress and no failed mark.
        awaitSentMark(chat, R.id.file_name);
    }

    @Test
    public void fileOfATypeThatCannotBeSentOnlyGetsANotice() throws Exception {
        ChatTestSupport.server();
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        ChatActivity chat = open(app, ChatTestSupport.PARTNER, ConversationType.CHAT);
        File program = new File(app.getCacheDir(), "setup.exe");
        // An .exe file, a type the chat refuses.
        Files.write(program.toPath(), new byte[]{'M', 'Z', 0, 0});
        // The newest message before picking, to compare with afterwards.
        ImStore.Msg before = last(ChatTestSupport.USER, ChatTestSupport.PARTNER);

        pickFile(app, chat, program);

        Dialog notice = ShadowDialog.getLatestDialog();
        // Only the not-supported notice opens; it has a title and no file-name view, so it is not
        // the send confirmation.
        assertEquals(app.getString(R.string.key_im_servicechat_filenotsupport), ((TextView) notice.findViewById(R.id.dialog_title)).getText().toString());
        assertNull(notice.findViewById(R.id.dialog_send_file_name));
        Pages.idle(1000);
        // After a second of running, the newest message is still the same, so nothing was sent.
        assertEquals(before, last(ChatTestSupport.USER, ChatTestSupport.PARTNER));
    }

    @Test
    public void recordingShorterThanASecondIsDropped() throws Exception {
        ChatTestSupport.server();
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatActivity chat = open(app, ChatTestSupport.PARTNER, ConversationType.CHAT);
        ImStore.Msg before = last(ChatTestSupport.USER, ChatTestSupport.PARTNER);

        chat.findViewById(R.id.chat_voice_input).performClick();
        Pages.idle(300);
        View record = chat.findViewById(R.id.recordButton);
        // Pressed at event time 0 and released at 800 ms, below one second.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Pages.idle(700);
        String recording = CTChatAudioManager.getInstance().getCurrentFilePath();
        // A few bytes are written at the recorder's path, so the drop is judged on length, not on
        // an empty file.
        Files.write(new File(recording).toPath(), new byte[]{'#', '!', 'A', 'M', 'R', '\n'});
        record.dispatchTouchEvent(MotionEvent.obtain(0, 800, MotionEvent.ACTION_UP, 10, 10, 0));

        Pages.idle(1500);
        // Nothing is sent, and the recording file is deleted from disk.
        assertEquals(before, last(ChatTestSupport.USER, ChatTestSupport.PARTNER));
        assertTrue("the short recording is thrown away", !new File(recording).exists());
    }

    /**
     * Opens "file" in the chat's more panel and picks {@code file} in the document picker Android offers (a file
     * manager is installed to answer it).
     */
    private static void pickFile(Application app, ChatActivity chat, File file) throws Exception {
        // Registers an app that answers an openable ACTION_GET_CONTENT for any type, so Android
        // has a document picker to offer.
        Intent documents = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        ResolveInfo fileManager = new ResolveInfo();
        fileManager.activityInfo = new ActivityInfo();
        fileManager.activityInfo.packageName = "com.example.files";
        fileManager.activityInfo.name = "com.example.files.Pick";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(documents, fileManager);

        chat.findViewById(R.id.chat_btn_more).performClick();
        Pages.idle(300);
        // The panel entry is found by its label, then the loop climbs to the first ancestor with a
        // tag, the clickable item.
        View fileButton = ChatScreenSupport.findText(chat, chat.getString(R.string.key_im_servicechat_file));
        while (fileButton.getTag() == null) {
            fileButton = (View) fileButton.getParent();
        }
        fileButton.performClick();
        // Starts for result are drained until the one with request code 104; any other request
        // started on the way is skipped.
        ShadowActivity.IntentForResult chooser = shadowOf(chat).getNextStartedActivityForResult();
        while (chooser != null && chooser.requestCode != 104) {
            chooser = shadowOf(chat).getNextStartedActivityForResult();
        }
        assertNotNull("the document picker was not asked", chooser);
        // The document request is wrapped in a chooser, so the test answers the chooser intent
        // with the file's URI.
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(chat).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Pages.idle(300);
    }

    @Test
    public void messageFromThePartnerArrivesLive() throws Exception {
        IMServer server = ChatTestSupport.server();
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        ChatActivity chat = open(app, ChatTestSupport.PARTNER, ConversationType.CHAT);
        // The message must not be on screen before the server sends it.
        assertNull(ChatScreenSupport.findText(chat, "I'm at the lobby"));

        // Sent only after the chat is open, so it can reach the screen only by live delivery, not
        // by loading history.
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, ImStore.TEXT, "I'm at the lobby");

        ChatScreenSupport.waitForText(chat, "I'm at the lobby");
    }

    @Test
    public void longPressCopiesAndDeletesAMessage() throws Exception {
        IMServer server = ChatTestSupport.server();
        // The stored message is kept, so the test can later check whose view it was deleted from.
        final ImStore.Msg received = server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, ImStore.TEXT, "Room 1208, tower B");
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        final ChatActivity chat = open(app, ChatTestSupport.PARTNER, ConversationType.CHAT);

        // The menu's copy action must put the exact message text on the clipboard.
        longPressAndPick(app, ChatScreenSupport.waitForText(chat, "Room 1208, tower B"), R.string.key_common_button_hotelchat_longpress_paste);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Room 1208, tower B", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The message is long-pressed again, because the first menu closed when copy was tapped.
        longPressAndPick(app, ChatScreenSupport.waitForText(chat, "Room 1208, tower B"), R.string.key_im_servicechat_delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.key_im_servicechat_deleteprompt), ((TextView) confirm.findViewById(R.id.dialog_text_title)).getText().toString());
        // The right button confirms the delete.
        confirm.findViewById(R.id.button_right).performClick();
        ChatScreenSupport.waitFor("the message to leave the screen and the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold: the text has left the screen, and the server marks the message
                // deleted for user01.
                return ChatScreenSupport.findText(chat, "Room 1208, tower B") == null && received.deletedFor.contains(ChatTestSupport.USER);
            }
        });
    }

    @Test
    public void messageTheOtherUserRevokesGivesWayToTheNotice() throws Exception {
        IMServer server = ChatTestSupport.server();
        // The partner's message is kept for its msgId, which the revoke needs.
        ImStore.Msg slip = server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, ImStore.TEXT, "Meet at gate 9");
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        final ChatActivity chat = open(app, ChatTestSupport.PARTNER, ConversationType.CHAT);
        ChatScreenSupport.waitForText(chat, "Meet at gate 9");

        // Revoked by its sender after it is already on the screen.
        server.revokeMessage(ChatTestSupport.PARTNER, slip.msgId);

        // The notice names the partner, formatted with "User Two", and the original text is gone.
        ChatScreenSupport.waitForText(chat, app.getString(R.string.key_im_servicechat_recall_fromother, "User Two"));
        assertNull(ChatScreenSupport.findText(chat, "Meet at gate 9"));
    }

    /** Long-presses the message that shows {@code text} and taps the action named {@code action} in the menu that opens. */
    public static void longPressAndPick(Application app, View text, int action) throws Exception {
        // The press goes to the text view; the menu is read as the latest popup window the
        // application shadow saw.
        text.performLongClick();
        Pages.idle(300);
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        assertNotNull("no menu opened", menu);
        ArrayList<View> found = new ArrayList<>();
        menu.getContentView().findViewsWithText(found, app.getString(action), View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view must carry the action's text, so a missing or a doubled action fails
        // here.
        assertEquals("no \"" + app.getString(action) + "\" in the menu", 1, found.size());
        found.get(0).performClick();
        // Lets the action's work run on the looper before the caller checks its effect.
        Pages.idle(300);
    }

    /** The message row (the list's child) that holds {@code view}. */
    public static View row(View view) {
        View v = view;
        // Climbs until the parent is the chat_recycler list. For a view outside the list it stops
        // at the top of its hierarchy, whose parent is not a View.
        while (v.getParent() instanceof View && ((View) v.getParent()).getId() != R.id.chat_recycler) {
            v = (View) v.getParent();
        }
        assertNotNull(v);
        return v;
    }

    /** Waits until the server holds a message of {@code msgType} the user sent to {@code partner}, and returns it. */
    static ImStore.Msg awaitSent(final String partner, final int msgType) throws Exception {
        // Only user01's newest message to the partner counts, so an older message of the same type
        // does not end the wait.
        ChatScreenSupport.waitFor("the sent message on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ImStore.Msg m = last(ChatTestSupport.USER, partner);
                return m != null && m.msgType == msgType;
            }
        });
        // Read again after the wait, returning the message that matched.
        return last(ChatTestSupport.USER, partner);
    }

    /** Waits until the newest message the user sent to {@code partner} is {@code body} on the server. */
    static void awaitSentBody(final String partner, final String body) throws Exception {
        ChatScreenSupport.waitFor("\"" + body + "\" on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ImStore.Msg m = last(ChatTestSupport.USER, partner);
                // Compares the whole body, so a longer text that only starts with body does not
                // match.
                return m != null && body.equals(m.body);
            }
        });
    }

    /** Waits until the lowest row with a view {@code id} shows the message as sent: no progress, no failed mark. */
    static void awaitSentMark(final ChatActivity chat, final int id) throws Exception {
        awaitSentMark(new Callable<View>() {
            @Override
            public View call() {
                // Looked up afresh on each poll, because rows are rebound while the list updates.
                return lastShown(chat, id);
            }
        });
    }

    /** Waits until the row showing {@code text} shows the message as sent. */
    static void awaitSentMark(final ChatActivity chat, final String text) throws Exception {
        awaitSentMark(new Callable<View>() {
            @Override
            public View call() {
                // Looked up afresh on each poll, so a row that appears later is still found.
                return ChatScreenSupport.findText(chat, text);
            }
        });
    }

    private static void awaitSentMark(final Callable<View> content) throws Exception {
        ChatScreenSupport.waitFor("the sent status", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                View shown = content.call();
                // No view yet means the message is not on screen, so the wait goes on.
                if (shown == null) {
                    return false;
                }
                View row = row(shown);
                // Sent means neither the failed mark nor the progress view in that row is shown.
                return !row.findViewById(R.id.chat_message_status).isShown()
                        && !row.findViewById(R.id.chat_message_status_progress).isShown();
            }
        });
    }

    /** The view {@code id} in the lowest shown row of the chat's list that has one, or null. */
    static View lastShown(ChatActivity chat, int id) {
        RecyclerView list = chat.findViewById(R.id.chat_recycler);
        // Children are walked from the last to the first, so the lowest row on screen that shows
        // the view wins.
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    /** The newest message {@code from} sent to the user or group {@code partner}, as the server holds it. */
    static ImStore.Msg last(String from, String partner) {
        ImStore.Msg last = null;
        // Reads up to 100 messages of user01's conversation with partner from the current server,
        // and keeps the one from the given sender with the highest msgId.
        for (ImStore.Msg m : IMServer.current().store().messages(ChatTestSupport.USER, partner, 0, Long.MAX_VALUE, 100)) {
            if (from.equals(m.from) && (last == null || m.msgId > last.msgId)) {
                last = m;
            }
        }
        // Null when that sender has no message in the conversation.
        return last;
    }

    static byte[] png(int width, int height) {
        // A bitmap of the given size filled with one colour; tests read only its width and height
        // back.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encoded as PNG, so the bytes can be uploaded as image/png or written to a .png file.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
