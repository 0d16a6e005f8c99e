package ctrip.android.imlib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ctrip.android.imlib.service.aidl.IXmppFacade;

/**
 * The older client's ChatService: the binder that it hands out builds its connection on first
 * use, also after a reset (CTChatClient.disconnect resets it).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest {

    @Test
    public void listenersAddedRightAfterAResetReachANewConnection() throws Exception {
        IXmppFacade facade = (IXmppFacade) Robolectric.buildService(ChatService.class).create().get().onBind(null);
        facade.resetConnection();

        // each threw a NullPointerException while no call had built the new connection
        facade.addConnectionListener(new CTChatClient.ConnectionObserver());
        facade.removeChatInputStatusListener(null);
    }
}
