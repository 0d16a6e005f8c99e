package ctrip.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import ctrip.android.bus.Bus;
import imserver.ImStore;

/** A message for the signed-in user while no chat screen is open reaches MessageReceiver, which raises an Android notification titled with the sender's name. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MessageNotificationTest {

    @Test
    public void newMessageInBackgroundRaisesNotification() throws Exception {
        ChatTestSupport.server().addGroup("group02", "Group Two", ChatTestSupport.PARTNER, ChatTestSupport.USER);
        ChatTestSupport.server().store().setBlock(ChatTestSupport.USER, "group02", "groupchat", true);
        // a partner the app knows: the sign-in's sync stores the name (a first message from a stranger is
        // notified while the name is still being fetched, and may show the masked uid)
        ChatTestSupport.server().sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, ImStore.TEXT, "hello");
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        ChatTestSupport.server().sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, ImStore.TEXT, "see you at eight");
        ChatTestSupport.waitFor("the notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(manager).getAllNotifications().isEmpty();
            }
        });

        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("User Two", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("see you at eight", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // the host quits the app: the chat notifications go
        Bus.callData(app, "imkit/appQuit");
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // groups the sync stored and nobody opened: the muted one raises none, the other one titled with its name
        ChatTestSupport.server().sendMessage(ChatTestSupport.PARTNER, "group02", true, ImStore.TEXT, "muted news");
        ChatTestSupport.server().sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.GROUP, true, ImStore.TEXT, "lunch at noon");
        ChatTestSupport.waitFor("the group's notification", () -> !shadowOf(manager).getAllNotifications().isEmpty());
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Group One", notification.extras.getString(Notification.EXTRA_TITLE));
        // the member's name is not stored yet (the group's page was never opened): the sender shows as the masked uid
        assertEquals("us***2:lunch at noon", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    /** The host's push service hands on an offline push for the signed-in user: a notification; one for another user: none. */
    @Test
    public void pushForTheSignedInUserRaisesNotification() throws Exception {
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        app.sendBroadcast(push("{\"_to\":\"user03\",\"_from\":\"user04\",\"_mid\":\"900\"}", "not for you"));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        app.sendBroadcast(push("{\"_to\":\"" + ChatTestSupport.USER + "\",\"_from\":\"" + ChatTestSupport.PARTNER
                + "\",\"_mid\":\"901\",\"_type\":1}", "are you coming?"));
        ChatTestSupport.waitFor("the notification", () -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("User Two", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("are you coming?", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    private static Intent push(String ext, String body) {
        return new Intent("ctrip.business.push.receiver.1.2043").setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("PARAM_PUSH_MSG_TITLE", "User Two").putExtra("PARAM_PUSH_MSG_BODY", body)
                .putExtra("PARAM_PUSH_MSG_EXT", ext);
    }
}
