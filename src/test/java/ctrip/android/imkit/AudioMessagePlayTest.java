package ctrip.android.imkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import ctrip.android.chat.ChatTestSupport;
import ctrip.android.imlib.sdk.utils.FileUtil;
import imserver.IMServer;

/**
 * A received recording is downloaded from the IM server stand-in and played on tap. Alone in its class: FileUtil's
 * folders are constants fixed at their first use, Robolectric gives each test a new app folder, and the player
 * is handed the file through the app's FileProvider, which accepts only files in the app's own folder.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AudioMessagePlayTest {

    private static final int AUDIO = 4;

    @Test
    public void receivedAudioPlaysOnTapAfterDownload() throws Exception {
        IMServer server = ChatTestSupport.server();
        final byte[] audio = {'#', '!', 'A', 'M', 'R', '\n', 9, 8, 7, 6};
        final String url = ChatScreenSupport.upload(server, "voice", audio, "audio/amr");
        // Android's media player: any source plays as a 3 s recording.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        final MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        ChatActivity chat = ChatScreenSupport.openChat(app, ChatTestSupport.PARTNER);

        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, AUDIO,
                "{\"url\":\"" + url + "\",\"duration\":3,\"size\":10}");
        View length = ChatScreenSupport.waitForText(chat, "3\"");
        View bubble = length;
        while (!bubble.isClickable()) bubble = (View) bubble.getParent();
        bubble.performClick();

        ChatScreenSupport.waitFor("the recording to play", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player[0] != null && player[0].isPlaying();
            }
        });
        // It plays the copy downloaded from the server, handed on through the app's FileProvider.
        File downloaded = null;
        for (File f : new File(FileUtil.IM_AUDIO_FOLDER).listFiles()) {
            if (Arrays.equals(audio, Files.readAllBytes(f.toPath()))) downloaded = f;
        }
        assertNotNull("no downloaded copy of the recording", downloaded);
        Uri shared = FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", downloaded);
        assertEquals(DataSource.toDataSource(app, shared), shadowOf(player[0]).getDataSource());
    }
}
