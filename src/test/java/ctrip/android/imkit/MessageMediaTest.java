/*
 * Tests of what tapping media in a received message does in a single chat. Each test either
 * uploads its content to the IMServer or names a path the server lacks. It then signs in, opens
 * the chat with the partner, has the server send a TEXT, VIDEO or FILE message, waits for its text
 * on screen and taps it. A link goes through a ClickableSpan to a started ACTION_VIEW intent, and
 * a video is downloaded before the player plays it. A failed file download leaves the preview
 * ready to retry. The shadows of MediaPlayer, Dialog and Toast give the tests the player, the
 * confirm dialog and the toast text to check.
 */
package ctrip.android.imkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import ctrip.android.chat.ChatTestSupport;
import ctrip.android.imlib.sdk.utils.FileUtil;
import imserver.IMServer;

/**
 * From a single chat, on messages the partner sends through the IM server stand-in: a link in a text
 * message goes to the host's H5 container, a video message plays after it is downloaded from the server (or the
 * user is told that it could not be), and a file the server does not hold can be downloaded again on the preview
 * screen (the download that succeeds: FilePreviewTest).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MessageMediaTest {

    /**
     * Message types as sendMessage takes them; going by what each test then finds on screen, 0
     * gives a text bubble, 3 a video bubble and 5 a file bubble.
     */
    private static final int TEXT = 0, VIDEO = 3, FILE = 5;

    @Test
    public void linkInMessageOpensInH5Container() throws Exception {
        IMServer server = ChatTestSupport.server();
        // upload stores the HTML on the server and returns its URL, which is placed inside
        // ordinary text so the chat has to find the link itself.
        String page = ChatScreenSupport.upload(server, "file", "<html><body>Day 1: the Bund</body></html>".getBytes(StandardCharsets.UTF_8), "text/html");
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        ChatActivity chat = ChatScreenSupport.openChat(app, ChatTestSupport.PARTNER);

        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, TEXT, "The plan is at " + page + " see you");
        TextView text = (TextView) ChatScreenSupport.waitForText(chat, "The plan is at");
        // Exactly one span is expected, because the URL is the only part of the text the chat
        // turns into a link.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        // Calling onClick on the span does what a tap on the link would, without having to locate
        // the character under a touch.
        links[0].onClick(text);

        // The host's H5 container is asked to view the link (its stand-in hands it on with ACTION_VIEW).
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The started intent carries the uploaded URL unchanged as its data.
        assertEquals(Uri.parse(page), opened.getData());
    }

    @Test
    public void linkFollowedByALineBreakOpensOnlyTheLink() throws Exception {
        IMServer server = ChatTestSupport.server();
        String page = ChatScreenSupport.upload(server, "file", "<html><body>Day 2</body></html>".getBytes(StandardCharsets.UTF_8), "text/html");
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        ChatActivity chat = ChatScreenSupport.openChat(app, ChatTestSupport.PARTNER);

        // The URL is followed by a newline and more words. The data checked below equals the URL
        // alone, so the line break ends the link and "see you there" is not part of it.
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, TEXT, "Day 2: " + page + "\nsee you there");
        TextView text = (TextView) ChatScreenSupport.waitForText(chat, "Day 2: ");
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        assertEquals(Uri.parse(page), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void videoMessagePlaysAfterDownload() throws Exception {
        IMServer server = ChatTestSupport.server();
        // The 4096 bytes repeat 0..255 because each i is cut to a byte; downloadedCopy is later
        // given the same bytes to find the file the download wrote.
        final byte[] video = new byte[4096];
        for (int i = 0; i < video.length; i++) {
            video[i] = (byte) i;
        }
        final String url = ChatScreenSupport.upload(server, "video", video, "video/mp4");
        // Android's media player: any source plays as a 5 s video.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        final MediaPlayer[] player = new MediaPlayer[1];
        // The create listener keeps the MediaPlayer that the player screen creates, so the test
        // can poll isPlaying and read its data source. A one-element array holds it because a
        // lambda can only capture effectively final locals.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        ChatActivity chat = ChatScreenSupport.openChat(app, ChatTestSupport.PARTNER);

        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, VIDEO,
                "{\"url\":\"" + url + "\",\"cover\":\"cover.jpg\",\"duration\":5,\"size\":4096,\"width\":640,\"height\":360}");
        // The bubble shows the message's duration field 5 as 0:05; the text's parent holds the
        // video view that is tapped.
        View time = ChatScreenSupport.waitForText(chat, "0:05");
        ((View) time.getParent()).findViewById(R.id.chat_message_video).performClick();
        final Activity playerScreen = ChatScreenSupport.openStarted(chat);
        assertTrue(playerScreen instanceof ctrip.android.imkit.media.ChatVideoPlayerActivity);

        // Android's part: the video surface becomes available once the screen is drawn.
        TextureView surface = playerScreen.findViewById(R.id.tvs_video);
        // The player screen gets its surface only through this call, here with the message's 640
        // by 360 size.
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        ChatScreenSupport.waitFor("the video to play", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The null check covers the polls that run before the screen has created a
                // MediaPlayer and the listener has filled player[0].
                return player[0] != null && player[0].isPlaying();
            }
        });

        // It plays the file downloaded from the server, with the cover hidden and the message's duration shown.
        File downloaded = ChatScreenSupport.downloadedCopy(video);
        assertNotNull("no downloaded copy of the video", downloaded);
        // The player's source is the local path of the downloaded copy, not the server URL.
        assertEquals(DataSource.toDataSource(downloaded.getPath()), shadowOf(player[0]).getDataSource());
        assertEquals(View.GONE, playerScreen.findViewById(R.id.img_cover).getVisibility());
        // The player screen formats the same 5 seconds as 00:05, with two minute digits, while the
        // bubble showed 0:05.
        assertEquals("00:05", ((TextView) playerScreen.findViewById(R.id.tv_duration)).getText().toString());
    }

    @Test
    public void videoThatCannotBeDownloadedIsReported() throws Exception {
        IMServer server = ChatTestSupport.server();
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        ChatActivity chat = ChatScreenSupport.openChat(app, ChatTestSupport.PARTNER);

        // The URL points at files/video-gone.mp4, which nothing uploaded, so the server has no
        // such file to serve.
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, VIDEO, "{\"url\":\"" + server.url()
                + "files/video-gone.mp4\",\"cover\":\"cover.jpg\",\"duration\":7,\"size\":4096,\"width\":640,\"height\":360}");
        View time = ChatScreenSupport.waitForText(chat, "0:07");
        ((View) time.getParent()).findViewById(R.id.chat_message_video).performClick();
        final Activity playerScreen = ChatScreenSupport.openStarted(chat);
        TextureView surface = playerScreen.findViewById(R.id.tvs_video);
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);

        // The server has no such file: the user is told, and the download button shows again for a retry.
        ChatScreenSupport.waitFor("the failure toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return playerScreen.getString(R.string.imkit_download_failed).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After the failure both the download button and the cover are visible, the reverse of the
        // played video's hidden cover.
        assertEquals(View.VISIBLE, playerScreen.findViewById(R.id.img_download).getVisibility());
        assertEquals(View.VISIBLE, playerScreen.findViewById(R.id.img_cover).getVisibility());
    }

    @Test
    public void fileThatCannotBeDownloadedOffersRetry() throws Exception {
        IMServer server = ChatTestSupport.server();
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        ChatActivity chat = ChatScreenSupport.openChat(app, ChatTestSupport.PARTNER);

        // The declared fileSize of 2048 bytes is what the size line shows again after the download
        // fails.
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, FILE, "{\"fileTitle\":\"old-ticket.pdf\","
                + "\"fileName\":\"old-ticket.pdf\",\"fileUrl\":\"" + server.url() + "files/file-gone.pdf\",\"fileSize\":2048,\"fileType\":\"pdf\",\"ext\":\"\"}");
        View name = ChatScreenSupport.waitForText(chat, "old-ticket.pdf");
        // Climbs from the name's TextView through its parents to the file bubble's layout with id
        // file_layout, which is the view clicked.
        while (name.getId() != R.id.file_layout) {
            name = (View) name.getParent();
        }
        name.performClick();
        final Activity preview = ChatScreenSupport.openStarted(chat);
        final TextView button = preview.findViewById(R.id.file_open);
        button.performClick();
        // The download is confirmed first in a dialog; its right button starts it.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_right).performClick();

        // The server has no such file: the button offers to download again, with the file's size shown again.
        ChatScreenSupport.waitFor("the failed download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The download fails asynchronously, so the button text is polled until it turns
                // into the restart string.
                return preview.getString(R.string.key_im_servicechat_downloadrestart).equals(button.getText().toString());
            }
        });
        assertEquals(preview.getString(R.string.key_im_servicechat_downloadfailed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, preview.findViewById(R.id.file_loading).getVisibility());
        // The size line shows FileUtil's formatting of the message's 2048 bytes once more, in
        // place of the status text.
        assertEquals(FileUtil.formatFileSize(2048), ((TextView) preview.findViewById(R.id.file_size)).getText().toString());
    }
}
