package ctrip.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.concurrent.Callable;

import ctrip.android.imlib.sdk.config.IMSDKOptions;
import ctrip.android.imlib.sdk.constant.EnvType;
import ctrip.business.chat.ChatUtil;
import imserver.IMServer;
import imserver.ImStore;

/** ChatUtil's values for the host: SDK options by app environment, and unread counts from the signed-in user's messages (also as the React Native plug-in answers them). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChatUtilTest {

    @After
    public void clearEnvironment() {
        System.clearProperty("ctrip.env");
    }

    @Test
    public void sdkOptionsFollowTheAppEnvironment() {
        System.setProperty("ctrip.env", "UAT");
        IMSDKOptions uat = ChatUtil.getDefaultIMSDKOption();
        assertEquals(EnvType.UAT, uat.envType);
        assertTrue(uat.enableLog);

        System.setProperty("ctrip.env", "BAOLEI");
        assertEquals(EnvType.FAT, ChatUtil.getDefaultIMSDKOption().envType);

        System.clearProperty("ctrip.env");
        IMSDKOptions prd = ChatUtil.getDefaultIMSDKOption();
        assertEquals(EnvType.PRD, prd.envType);
        assertFalse(prd.enableLog);
        assertEquals(0, prd.accountType);
    }

    @Test
    public void unreadCountsComeFromTheSignedInUsersMessages() throws Exception {
        assertFalse(ChatUtil.returnChatHasMessage().getBoolean("hasMessage"));

        IMServer server = ChatTestSupport.server();
        for (int i = 0; i < 3; i++) {
            server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, ImStore.TEXT, "message " + i);
        }
        ChatTestSupport.startSignedIn(ChatTestSupport.USER);

        assertEquals(ChatTestSupport.USER, ChatUtil.getLoginInfo(null).getAccount());
        ChatTestSupport.waitFor("the three synced messages", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return ChatUtil.returnChatHasMessage().getInt("count") == 3;
            }
        });
        assertTrue(ChatUtil.returnChatHasMessage().getBoolean("hasMessage"));
        assertEquals(3, ChatUtil.getUnreadMessageCntForConversation(ChatTestSupport.PARTNER).getInt("count"));
        assertEquals(0, ChatUtil.getUnreadMessageCntForConversation(ChatTestSupport.GROUP).getInt("count"));

        WritableNativeMap param = new WritableNativeMap();
        param.putString("conversationId", ChatTestSupport.PARTNER);
        final Object[] answer = new Object[2];
        new CRNChatPlugin().getUnReadCntForConversation(null, "Chat/getUnReadCntForConversation", param, new Callback() {
            @Override
            public void invoke(Object... args) {
                answer[0] = args[0];
                answer[1] = args[1];
            }
        });
        assertEquals("Chat/getUnReadCntForConversation", ((ReadableMap) answer[0]).getString("url"));
        assertEquals(3, ((ReadableMap) answer[1]).getInt("count"));
    }
}
