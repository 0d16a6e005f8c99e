package ctrip.android.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

import ctrip.android.bus.Bus;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.login.IMLoginService;

/** The app started with nobody signed in: the chat list is not opened, the host is asked for its sign-in instead. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SignedOutStartTest {

    @Test
    public void chatListWhileSignedOutAsksForSignIn() throws Exception {
        ChatTestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(IMSDK.getService(IMLoginService.class).isLogined());

        Bus.callData(page, "imkit/chatlist");

        assertNull(shadowOf(app).getNextStartedActivity());
        boolean asked = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CtripLoginManager")) {
            asked |= item.msg.contains("login requested (source just_login)");
        }
        assertTrue("no sign-in asked for", asked);
    }
}
