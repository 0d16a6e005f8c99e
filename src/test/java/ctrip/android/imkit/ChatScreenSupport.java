package ctrip.android.imkit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.utils.FileUtil;
import imserver.IMServer;

/**
 * The user's part on the chat screens for the screen tests: opens a single chat the way the app does
 * (ChatActivity.startChatDetail, the activity Android would start), runs the main looper while time passes
 * (delayed posts of the screens run too), finds what a screen shows, opens the activity a screen started, and
 * uploads a file to the IM server stand-in as a partner's client would before sending it, and finds the copy the
 * module downloaded.
 */
public final class ChatScreenSupport {

    private ChatScreenSupport() {
    }

    /** Opens the single chat with {@code partner} through ChatActivity and waits until it has loaded. */
    public static ChatActivity openChat(Application app, String partner) throws Exception {
        ChatActivity.startChatDetail(app, partner, 0, ConversationType.CHAT);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("the chat was not opened", intent);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        idle(1000);
        return chat;
    }

    /** Builds and shows the activity that {@code from} started last. */
    public static Activity openStarted(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /** Runs the main looper for {@code ms} milliseconds of real and looper time. */
    public static void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /** Runs the main looper until {@code condition} holds, failing after 20 seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(50);
        }
    }

    /** The shown view whose text is {@code text}, or null. */
    public static View findText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown()) {
                return view;
            }
        }
        return null;
    }

    /** Waits until {@code activity} shows {@code text} and returns that view. */
    public static View waitForText(final Activity activity, final String text) throws Exception {
        waitFor("\"" + text + "\" on " + activity.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(activity, text) != null;
            }
        });
        return findText(activity, text);
    }

    /** Uploads {@code data} to the server's upload service ("file", "video", ...) and returns the URL it is served at. */
    public static String upload(IMServer server, String kind, byte[] data, String contentType) throws Exception {
        String base = server.url() + kind + "/v1/api/";
        String token = new String(read(new URL(base + "gettoken?clientid=test").openConnection()), StandardCharsets.UTF_8).trim();
        HttpURLConnection post = (HttpURLConnection) new URL(base + "upload?token=" + token).openConnection();
        post.setDoOutput(true);
        post.setRequestMethod("POST");
        post.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = post.getOutputStream()) {
            out.write(data);
        }
        String reply = new String(read(post), StandardCharsets.UTF_8);
        return new org.json.JSONObject(reply).getString("url");
    }

    private static byte[] read(java.net.URLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** The file the module's downloads folder holds with exactly these bytes, or null. */
    public static File downloadedCopy(byte[] data) throws Exception {
        File[] files = new File(FileUtil.IM_SAVE_FILE_FOLDER).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && Arrays.equals(data, Files.readAllBytes(file.toPath()))) {
                    return file;
                }
            }
        }
        return null;
    }
}
