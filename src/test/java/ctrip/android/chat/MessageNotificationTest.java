package ctrip.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.concurrent.Callable;

import ctrip.android.bus.Bus;
import imserver.ImStore;

/** A message for the signed-in user while no chat screen is open reaches MessageReceiver, which raises an Android notification titled with the sender's name. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MessageNotificationTest {

    @Test
    public void newMessageInBackgroundRaisesNotification() throws Exception {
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
    }
}
