package ctrip.android.imkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import ctrip.android.chat.ChatTestSupport;
import imserver.IMServer;

/**
 * From a single chat: a file message the partner sends through the IM server stand-in is downloaded on the
 * preview screen and then offered, through the module's file provider, to the app that views its type.
 * Alone in its class: the module's download folder is fixed once a process, while each test has its own app folders
 * that the file provider serves.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FilePreviewTest {

    private static final int FILE = 5;

    @Test
    public void fileMessageDownloadsOnPreviewAndOpensInViewer() throws Exception {
        IMServer server = ChatTestSupport.server();
        byte[] pdf = "%PDF-1.4 trip plan".getBytes(StandardCharsets.UTF_8);
        String url = ChatScreenSupport.upload(server, "file", pdf, "application/pdf");
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        ChatActivity chat = ChatScreenSupport.openChat(app, ChatTestSupport.PARTNER);

        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, FILE, "{\"fileTitle\":\"trip-plan.pdf\","
                + "\"fileName\":\"trip-plan.pdf\",\"fileUrl\":\"" + url + "\",\"fileSize\":" + pdf.length + ",\"fileType\":\"pdf\",\"ext\":\"\"}");
        View name = ChatScreenSupport.waitForText(chat, "trip-plan.pdf");
        while (name.getId() != R.id.file_layout) {
            name = (View) name.getParent();
        }
        name.performClick();
        final Activity preview = ChatScreenSupport.openStarted(chat);
        assertTrue(preview instanceof FilePreviewActivity);
        final TextView button = preview.findViewById(R.id.file_open);
        assertEquals("trip-plan.pdf", ((TextView) preview.findViewById(R.id.file_name)).getText().toString());
        assertEquals(preview.getString(R.string.key_im_servicechat_downloadstart), button.getText().toString());

        // On mobile data the download is confirmed first.
        button.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.findViewById(R.id.button_right).performClick();
        ChatScreenSupport.waitFor("the download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return preview.getString(R.string.key_im_servicechat_fileotherapp).equals(button.getText().toString());
            }
        });
        File downloaded = ChatScreenSupport.downloadedCopy(pdf);
        assertNotNull("no downloaded copy of the file", downloaded);
        assertEquals(preview.getString(R.string.key_im_servicechat_fileopenfailed),
                ((TextView) preview.findViewById(R.id.file_size)).getText().toString());

        // Opening hands the downloaded file to the app that views PDFs, through the module's file provider.
        ComponentName viewer = new ComponentName("example.pdfviewer", "example.pdfviewer.ViewActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter views = new IntentFilter(Intent.ACTION_VIEW);
        views.addCategory(Intent.CATEGORY_DEFAULT);
        views.addDataType("application/pdf");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, views);
        button.performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", target.getType());
        assertEquals(FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", downloaded), target.getData());
    }
}
