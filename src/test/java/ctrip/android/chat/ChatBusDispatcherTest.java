package ctrip.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ctrip.android.bus.Bus;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.callback.IMSendMessageCallBack;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMGroupInfo;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.imlib.sdk.model.IMUserInfo;
import ctrip.android.imlib.sdk.msg.MessageBuilder;
import imserver.IMServer;
import imserver.ImStore;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChatBusDispatcherTest {

    /** The "chat/..." data calls of ChatBusDispatcher, each with the parameters its callers hand in, answer from the SDK. */
    @Test
    public void dispatcherCallsAnswerFromWhatTheSdkHolds() throws Exception {
        IMServer server = ChatTestSupport.server();
        server.sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, ImStore.TEXT, "see you at nine");
        server.addGroup("group02", "Group Two", ChatTestSupport.PARTNER, ChatTestSupport.USER);
        server.sendMessage(ChatTestSupport.PARTNER, "group02", true, ImStore.TEXT, "muted news");
        server.store().setBlock(ChatTestSupport.USER, "group02", "groupchat", true);
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        final Map<String, Object> answers = new ConcurrentHashMap<>();

        Bus.callData(app, "chat/get_user_info_asyn", "ctrip", ChatTestSupport.PARTNER, answer(answers, "user"));
        Bus.callData(app, "chat/get_group_info_async", "ctrip", ChatTestSupport.GROUP, answer(answers, "group"));
        Bus.callData(app, "chat/get_group_member_async", "ctrip", ChatTestSupport.GROUP, ChatTestSupport.PARTNER, answer(answers, "member"));
        Bus.callData(app, "chat/get_conversations_callback", "ctrip", answer(answers, "conversations"));
        Bus.callData(app, "chat/get_messages", "ctrip", ConversationType.CHAT, ChatTestSupport.PARTNER, 20, null, answer(answers, "messages"));
        IMMessage text = MessageBuilder.createTextMessage(ConversationType.CHAT, ChatTestSupport.PARTNER, "on my way");
        Bus.callData(app, "chat/send_message", "ctrip", text, new IMSendMessageCallBack() {
            @Override
            public void onSent(IMMessage message, MessageSendStatus sendStatus, String desc) {
                if (sendStatus == MessageSendStatus.SENT) answers.put("sent", message);
            }
        });
        ChatTestSupport.waitFor("the answers", () -> answers.size() == 6);

        assertEquals("User Two", ((IMUserInfo) answers.get("user")).getNick());
        assertEquals("Group One", ((IMGroupInfo) answers.get("group")).getGroupName());
        assertEquals(ChatTestSupport.PARTNER, ((IMGroupMember) answers.get("member")).getUserId());
        List<String> partners = new ArrayList<>();
        for (IMConversation c : (List<IMConversation>) answers.get("conversations")) partners.add(c.getPartnerId());
        assertTrue(partners.toString(), partners.contains(ChatTestSupport.PARTNER) && partners.contains("group02"));
        // without blocked conversations when the caller asks so
        Bus.callData(app, "chat/get_conversations", "ctrip", false, answer(answers, "unblocked"));
        ChatTestSupport.waitFor("the unblocked conversations", () -> answers.containsKey("unblocked"));
        partners.clear();
        for (IMConversation c : (List<IMConversation>) answers.get("unblocked")) partners.add(c.getPartnerId());
        assertTrue(partners.toString(), partners.contains(ChatTestSupport.PARTNER) && !partners.contains("group02"));
        IMMessage history = null;
        for (IMMessage m : (List<IMMessage>) answers.get("messages")) {
            if (m.getContent() instanceof IMTextMessage && "see you at nine".equals(((IMTextMessage) m.getContent()).getText())) history = m;
        }
        assertNotNull(history);
        ImStore.Msg onServer = server.store().messages(ChatTestSupport.USER, ChatTestSupport.PARTNER, 0, 0, 1).get(0);
        assertTrue(onServer.body.contains("on my way"));

        assertEquals(Boolean.TRUE, Bus.callData(app, "chat/delete_message", "ctrip", history));
        assertTrue(CTChatMessageDbStore.instance().isMessageHasRemoved(history.getMessageId()));
    }

    private static IMResultCallBack<Object> answer(final Map<String, Object> answers, final String key) {
        return new IMResultCallBack<Object>() {
            @Override
            public void onResult(ErrorCode errorCode, Object result, Exception exception) {
                if (errorCode == ErrorCode.SUCCESS && result != null) answers.put(key, result);
            }
        };
    }
}
