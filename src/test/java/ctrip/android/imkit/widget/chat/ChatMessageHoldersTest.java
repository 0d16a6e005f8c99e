/*
 * Stores nine history messages from PARTNER in the group before signing in, opens the group chat
 * through the intent the app builds, and sends two notices live once the history shows. Each check
 * finds the shown row that holds a holder-specific view and reads that row's text, so a message
 * bound to the wrong holder leaves its view missing and fails. The image check polls until the
 * picture fetched from the server is set as a bitmap.
 */
package ctrip.android.imkit.widget.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.concurrent.Callable;

import ctrip.android.chat.ChatTestSupport;
import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.ChatScreenSupport;
import ctrip.android.imkit.R;
import ctrip.android.imlib.sdk.constant.ConversationType;
import imserver.IMServer;
import imserver.ImStore;

/**
 * The holders ChatMessageHolderFactory picks for each kind of message the IM server delivers show that message:
 * a group's history with text, image, audio, video, file, location, card, @-remind and custom messages, and the
 * custom system and group system notices that arrive live, in the group opened as the app opens it (on a screen
 * tall enough to show them all).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "h2400dp")
public class ChatMessageHoldersTest {

    @Test
    public void eachKindOfMessageShowsInItsHolder() throws Exception {
        IMServer server = ChatTestSupport.server();
        String partner = ChatTestSupport.PARTNER;
        String group = ChatTestSupport.GROUP;
        // One uploaded PNG's URL is used as the image message, the video cover and the card
        // picture, so all three load the same 24 by 16 bitmap from the server.
        String picture = ChatScreenSupport.upload(server, "image", png(24, 16), "image/png");
        server.sendMessage(partner, group, true, 0, "Plain text");
        server.sendMessage(partner, group, true, 1, "{\"url\":\"" + picture + "\",\"thumbUrl\":\"" + picture
                + "\",\"thumbWidth\":24,\"thumbHeight\":16,\"width\":24,\"height\":16}");
        server.sendMessage(partner, group, true, 4, "{\"url\":\"" + server.url() + "files/v.amr\",\"duration\":7,\"size\":900,\"fileName\":\"v.amr\"}");
        server.sendMessage(partner, group, true, 3, "{\"url\":\"" + server.url() + "files/clip.mp4\",\"cover\":\"" + picture
                + "\",\"duration\":65,\"size\":2097152,\"width\":24,\"height\":16}");
        server.sendMessage(partner, group, true, 5, "{\"fileTitle\":\"[文件]\",\"fileName\":\"itinerary.pdf\",\"fileUrl\":\""
                + server.url() + "files/itinerary.pdf\",\"fileSize\":2048,\"fileType\":\"pdf\"}");
        server.sendMessage(partner, group, true, 6, "{\"lat\":31.2304,\"lng\":121.4737,\"poiname\":\"People's Square\","
                + "\"address\":\"120 Renmin Avenue\",\"country\":\"中国\",\"city\":\"Shanghai\",\"thumburl\":\"\",\"coordinateType\":\"0\"}");
        server.sendMessage(partner, group, true, 2, "{\"title\":\"Harbour Hotel\",\"content\":\"Two nights from 12 May\","
                + "\"imageUrl\":\"" + picture + "\",\"clickUrl\":\"https://example.com/hotel\",\"ext\":\"\"}");
        server.sendMessage(partner, group, true, 9, "{\"content\":\"@User One see you at the lobby\",\"senderNickName\":\"User Two\","
                + "\"remindUserList\":\"[\\\"user01\\\"]\"}");
        server.sendMessage(partner, group, true, 7, "{\"title\":\"A custom note\",\"action\":\"CBZ99\",\"ext\":{}}");
        // Signing in only after the messages are stored makes them reach the client as history
        // rather than live.
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);

        ChatActivity.startChatDetail(app, group, 0, ConversationType.GROUP_CHAT);
        // The activity is built from the intent that startChatDetail started, so it receives the
        // extras the app passes for this group.
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        // Waiting for the first history message means the list is loaded before the notices are
        // sent and any row is read.
        ChatScreenSupport.waitForText(chat, "Plain text");
        // notices come live (the history leaves out those not addressed to this user)
        server.sendMessage(partner, group, true, 1007, "{\"title\":\"The organiser changed the meeting point\",\"action\":\"NBZ99\","
                + "\"ext\":\"{}\",\"isPresent\":true}");
        server.sendMessage(partner, group, true, 1001, "User Three joined the group");
        // The audio duration of 7 seconds is shown as the number followed by a double quote: 7".
        assertEquals("7\"", text(row(chat, R.id.recorder_time), R.id.recorder_time));
        // A 65-second video shows as minutes and two-digit seconds: 65 = 1 * 60 + 5, so "1:05".
        assertEquals("1:05", text(row(chat, R.id.tv_video_time), R.id.tv_video_time));
        assertEquals("itinerary.pdf", text(row(chat, R.id.file_name), R.id.file_name));
        // The 2048-byte file shows as 2048 / 1024 = 2.0 with one decimal, followed by KB.
        assertEquals("2.0KB", text(row(chat, R.id.file_name), R.id.file_size));
        assertEquals("People's Square", text(row(chat, R.id.chat_location_address), R.id.chat_location_address));
        assertEquals("Harbour Hotel", text(row(chat, R.id.chat_mix_msg_title), R.id.chat_mix_msg_title));
        // The description is read from the same row that was found through its title view.
        assertEquals("Two nights from 12 May", text(row(chat, R.id.chat_mix_msg_title), R.id.chat_mix_msg_desc));
        ChatScreenSupport.waitForText(chat, "@User One see you at the lobby");
        ChatScreenSupport.waitForText(chat, "A custom note");
        // waitForText hands back the view holding the text; it must be a TextView whose whole text
        // is exactly the notice title.
        assertEquals("The organiser changed the meeting point",
                ((TextView) ChatScreenSupport.waitForText(chat, "The organiser changed the meeting point")).getText().toString());
        assertEquals("User Three joined the group", ((TextView) ChatScreenSupport.waitForText(chat, "User Three joined the group")).getText().toString());
        // The picture is fetched from the server after the row is bound, so the ImageView holds no
        // BitmapDrawable at first and the check has to poll.
        ChatScreenSupport.waitFor("the picture in the image message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View image = row(chat, R.id.chat_message_image);
                return image != null && ((ImageView) image.findViewById(R.id.chat_message_image)).getDrawable() instanceof BitmapDrawable;
            }
        });
    }

    /** The shown row of the chat's list that holds a view {@code id}, or null. */
    private static View row(ChatActivity chat, int id) {
        RecyclerView list = chat.findViewById(R.id.chat_recycler);
        // Only the list's attached children are searched, so a row outside the laid-out area is
        // not found; the tall screen in the class's Config keeps all messages in view.
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            // isShown also needs every ancestor to be visible, so a row that has the view but
            // keeps it hidden does not match.
            if (view != null && view.isShown()) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        // A missing row fails with this message instead of a NullPointerException on the next
        // line.
        assertTrue("no row with the view", row != null);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Builds a width by height bitmap filled with one colour and returns it encoded as PNG bytes,
     * for the upload at the start of the test.
     */
    private static byte[] png(int width, int height) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff22aa66);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
