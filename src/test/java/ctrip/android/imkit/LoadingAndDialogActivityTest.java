/*
 * Two tests on screens that the module starts on top of a chat. The first starts a
 * customer-service chat through IMPlusManager with business type 1325. It follows
 * LoadingDialogActivity while BaseActivity.loadingInstance points at it and its
 * LoadingDialogFragment shows, until the server's answer finishes it and starts a ChatActivity.
 * The second calls NotificationUtil.checkSelfMessage with the signed-in uid and with another uid;
 * only the other uid starts IMDialogActivity, whose bottom button finishes it and starts the home
 * intent. Each test signs in and opens a single chat first, so an activity exists to start from.
 */
package ctrip.android.imkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import ctrip.android.chat.ChatTestSupport;
import ctrip.android.imkit.manager.IMPlusManager;
import ctrip.android.imkit.utils.NotificationUtil;
import ctrip.android.imkit.widget.LoadingDialogFragment;
import ctrip.android.kit.utils.IMDialogActivity;

/**
 * The loading screen opens while a customer-service chat is being started with the IM server stand-in and closes
 * once the server has answered; the dialog screen asks about a message for another account and closes on a choice.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LoadingAndDialogActivityTest {

    @Test
    public void loadingShowsWhileChatStartsAndClosesOnAnswer() throws Exception {
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        ChatActivity chat = ChatScreenSupport.openChat(app, ChatTestSupport.PARTNER);

        IMPlusManager.InternalOption option = new IMPlusManager.InternalOption();
        option.bizType = 1325;
        IMPlusManager.startChatForAgent(chat, option, null);
        final Activity loading = ChatScreenSupport.openStarted(chat);
        assertTrue(loading instanceof LoadingDialogActivity);
        // The loading screen is reachable through the static BaseActivity.loadingInstance while it
        // is open; the assertNull after the server's answer checks that closing clears it again.
        assertTrue(BaseActivity.loadingInstance == loading);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof LoadingDialogFragment);
        assertTrue(spinner.isShowing());

        // The server starts the session: the chat with its group opens and the loading screen closes.
        ChatScreenSupport.waitFor("the loading screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // waitFor polls until the server's answer has made the screen call finish(); the
                // spinner and the static field are checked only after that.
                return loading.isFinishing();
            }
        });
        assertFalse(spinner.isShowing());
        assertNull(BaseActivity.loadingInstance);
        // The first activity started after the loading screen closes is the chat for the new
        // session.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void messageForAnotherAccountAsksInDialogScreen() throws Exception {
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        ChatActivity chat = ChatScreenSupport.openChat(app, ChatTestSupport.PARTNER);

        // A message for the signed-in account asks nothing.
        assertTrue(NotificationUtil.checkSelfMessage(chat, ChatTestSupport.USER.toUpperCase()));
        // checkSelfMessage returned true for the signed-in uid even in upper case, so the
        // comparison ignores case, and no screen was started for it.
        assertNull(shadowOf(app).getNextStartedActivity());

        // A different uid returns false and, as a side effect, starts IMDialogActivity from the
        // chat.
        assertFalse(NotificationUtil.checkSelfMessage(chat, "traveller42"));
        Activity ask = ChatScreenSupport.openStarted(chat);
        assertTrue(ask instanceof IMDialogActivity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(ask.getString(R.string.key_im_servicechat_uid_different_title_app),
                ((TextView) dialog.findViewById(R.id.dialog_text_title)).getText().toString());
        // The sub-title is the "uid now" string followed by the other uid masked: traveller42
        // appears as tra****er42.
        assertEquals(ask.getString(R.string.key_im_servicechat_uidnow) + "tra****er42",
                ((TextView) dialog.findViewById(R.id.dialog_text_sub_title)).getText().toString());

        // Staying with this account goes to the app's home and closes the screen.
        dialog.findViewById(R.id.button_bottom).performClick();
        // Tapping the bottom button finishes the dialog screen before the home intent is checked.
        assertTrue(ask.isFinishing());
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("ctrip://wireless"), home.getData());
    }
}
