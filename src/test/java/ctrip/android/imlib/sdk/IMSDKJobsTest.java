/*
 * Each test starts with USER signed in, drives one IMSDK service call and turns its asynchronous
 * callback into a value through await, which polls until an AtomicReference is set. Most checks
 * then compare up to three views of one result: the object the callback gave, the row in the local
 * database stores and the record in the server's store. The send helpers only accept a final SENT
 * or ERROR status. The upload-failure tests switch the server's upload answer and put it back
 * afterwards.
 */
package ctrip.android.imlib.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.callback.IMSendMessageCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.config.IMSDKConfig;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.db.store.CTChatConversationDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.group.IMGroupService;
import ctrip.android.imlib.sdk.listener.IMChatManagerListener;
import ctrip.android.imlib.sdk.manager.MessageCenter;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMCustomSysMessage;
import ctrip.android.imlib.sdk.model.IMFileMessage;
import ctrip.android.imlib.sdk.model.IMGroupInfo;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMRevokeMessageNotification;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.imlib.sdk.model.IMUserInfo;
import ctrip.android.imlib.sdk.msg.IMChatService;
import ctrip.android.imlib.sdk.msg.MessageBuilder;
import ctrip.android.imlib.sdk.support.CtripFileUploader;
import ctrip.android.imlib.sdk.user.IMUserService;
import ctrip.base.component.CtripBaseApplication;
import imserver.IMServer;
import okhttp3.MediaType;
import okhttp3.Response;

/**
 * The IM library's jobs through IMSDK's services against the IM server stand-in, signed in as USER with PARTNER on
 * the other side.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CtripBaseApplication.class)
public class IMSDKJobsTest {

    /**
     * Set by setUp before each test; tests seed the server's store through it, send live messages
     * and inspect what it kept.
     */
    private IMServer server;

    @Before
    public void setUp() throws Exception {
        server = IMSDKTestSupport.startSignedIn();
    }

    /**
     * Polls through IMSDKTestSupport.waitFor until ref holds a value, then returns it; the
     * callbacks here set ref only for the outcome they accept, so any other outcome ends as a
     * waitFor failure naming what instead of a wrong value.
     */
    private static <T> T await(String what, final AtomicReference<T> ref) throws Exception {
        IMSDKTestSupport.waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ref.get() != null;
            }
        });
        return ref.get();
    }

    /**
     * Returns null for content that is not text, so comparing with a string fails the test instead
     * of throwing a ClassCastException.
     */
    private static String text(IMMessage message) {
        return message.getContent() instanceof IMTextMessage ? ((IMTextMessage) message.getContent()).getText() : null;
    }

    /**
     * Sends a one-to-one text to partner and blocks until the send reaches its final status.
     */
    private IMMessage sendText(String partner, String text) throws Exception {
        return send(MessageBuilder.createTextMessage(ConversationType.CHAT, partner, text));
    }

    private IMMessage send(IMMessage message) throws Exception {
        final AtomicReference<IMMessage> sent = new AtomicReference<>();
        IMSDK.getService(IMChatService.class).sendMessage(message, new IMSendMessageCallBack() {
            @Override
            public void onSent(IMMessage msg, MessageSendStatus status, String desc) {
                // Earlier statuses are skipped so the returned message is final; ERROR is accepted
                // too, so a failed send returns at once and the caller's status check reports it
                // instead of a timeout.
                if (status == MessageSendStatus.SENT || status == MessageSendStatus.ERROR) {
                    sent.set(msg);
                }
            }
        });
        return await("the send result", sent);
    }

    @Test
    public void conversationSyncBringsTheServersConversationAndLastMessage() throws Exception {
        // The message goes straight into the server's store, so the client can only learn of it
        // through the conversation list sync.
        server.store().post(IMSDKTestSupport.PARTNER, "chat", IMSDKTestSupport.USER, 0, "0", "only on the server", "", "");
        final IMConversationService conversations = IMSDK.getService(IMConversationService.class);
        conversations.fetchConversationList(20, true, null);
        IMSDKTestSupport.waitFor("the synced conversation", new Callable<Boolean>() {
            public Boolean call() {
                IMConversation conversation = conversations.converstaionInfo(IMSDKTestSupport.PARTNER, true);
                // The wait ends only once the conversation is present and its last message carries
                // the posted text.
                return conversation != null && conversation.getChatMessage() != null
                        && "only on the server".equals(text(conversation.getChatMessage()));
            }
        });
        assertEquals("chat", conversations.converstaionInfo(IMSDKTestSupport.PARTNER, false).getType());
    }

    @Test
    public void latestMessagesComeFromTheServerInOrder() throws Exception {
        // The ids come from the server's store in posting order, so each returned message can be
        // matched to its post below.
        long one = server.store().post(IMSDKTestSupport.PARTNER, "chat", IMSDKTestSupport.USER, 0, "0", "history one", "", "").msgId;
        long two = server.store().post(IMSDKTestSupport.PARTNER, "chat", IMSDKTestSupport.USER, 0, "0", "history two", "", "").msgId;
        final AtomicReference<List<IMMessage>> messages = new AtomicReference<>();
        IMSDK.getService(IMConversationService.class).fetchLatestMessagesInConversation(IMSDKTestSupport.PARTNER, 20,
                new IMResultCallBack<List<IMMessage>>() {
                    @Override
                    public void onResult(ErrorCode errorCode, List<IMMessage> result, Exception exception) {
                        if (errorCode == ErrorCode.SUCCESS && result != null) {
                            messages.set(result);
                        }
                    }
                });
        List<IMMessage> list = await("the latest messages", messages);
        // With one posted before two, the newest-first list holds two at index 0 and one at index
        // 1.
        assertEquals("newest first", String.valueOf(two), list.get(0).getMessageId());
        assertEquals("history two", text(list.get(0)));
        assertEquals(String.valueOf(one), list.get(1).getMessageId());
        assertEquals("history one", text(list.get(1)));
    }

    @Test
    public void sentTextGetsTheServersIdAndIsStoredThere() throws Exception {
        long start = System.currentTimeMillis();
        IMMessage sent = sendText(IMSDKTestSupport.PARTNER, "hello partner");
        // A send that only completed through the HTTP fallback takes 10 seconds or more and fails
        // here even with a SENT status.
        assertTrue("the XMPP send result came before the HTTP fallback", System.currentTimeMillis() - start < 10000);
        assertEquals(MessageSendStatus.SENT, sent.getSendStatus());
        // The id must be a positive number from the server, and that same id must find the body in
        // the server's store and the SENT row in the local store.
        assertTrue(Long.parseLong(sent.getMessageId()) > 0);
        assertEquals("hello partner", server.store().message(Long.parseLong(sent.getMessageId())).body);
        assertEquals(MessageSendStatus.SENT, CTChatMessageDbStore.instance().messageForId(sent.getMessageId()).getSendStatus());
    }

    @Test
    public void messageFromTheOtherUserArrivesLiveAndCountsAsUnreadUntilMarkedRead() throws Exception {
        final List<IMMessage> received = new CopyOnWriteArrayList<>();
        // Only onReceiveMessage records anything; the other callbacks are left empty.
        IMChatManagerListener listener = new IMChatManagerListener() {
            public void onReceiveMessage(List<IMMessage> msgList) {
                received.addAll(msgList);
            }

            public void onRecvRevokeMessageNotification(IMRevokeMessageNotification notification) {
            }

            public void onMessageSyncStatusChange(int code, boolean finished) {
            }

            public void onReceiveTypingMessage(int source, String to, String message) {
            }

            public void onReceiveMessageReceipt(String toAccount, String eventName, long time) {
            }
        };
        // The listener is added for the PARTNER conversation, so live messages from PARTNER reach
        // received.
        IMSDK.getService(IMChatService.class).addChatListener(listener, IMSDKTestSupport.PARTNER);
        IMConversationService conversations = IMSDK.getService(IMConversationService.class);
        // The count is taken before the send, so the check below needs exactly one more unread,
        // whatever was unread already.
        int unreadBefore = conversations.unReadMessageCountInConversation(IMSDKTestSupport.PARTNER);
        server.sendMessage(IMSDKTestSupport.PARTNER, IMSDKTestSupport.USER, false, 0, "live hello");
        IMSDKTestSupport.waitFor("the live message", new Callable<Boolean>() {
            public Boolean call() {
                for (IMMessage m : received) {
                    if ("live hello".equals(text(m))) return true;
                }
                return false;
            }
        });
        // Removed right after the wait, so it is gone before any assertion can fail.
        IMSDK.getService(IMChatService.class).removeChatListener(listener, IMSDKTestSupport.PARTNER);
        assertEquals(unreadBefore + 1, conversations.unReadMessageCountInConversation(IMSDKTestSupport.PARTNER));

        // Afterwards the conversation's unread count must be zero, not just one lower.
        conversations.markLocalMessagesReadInConversation(IMSDKTestSupport.PARTNER, null, false);
        assertEquals(0, conversations.unReadMessageCountInConversation(IMSDKTestSupport.PARTNER));
    }

    @Test
    public void systemNoticeIsBroadcastAsNotVisible() throws Exception {
        final AtomicReference<Boolean> visible = new AtomicReference<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts whose message content is an IMCustomSysMessage record the flag;
                // other chat broadcasts are ignored.
                IMMessage message = intent.getParcelableExtra(MessageCenter.CHAT_MESSAGE);
                if (message != null && message.getContent() instanceof IMCustomSysMessage) {
                    // With true as the default, a broadcast without the MESSAGE_VISIBLE extra
                    // reads as visible and fails the assertion below.
                    visible.set(intent.getBooleanExtra(MessageCenter.MESSAGE_VISIBLE, true));
                }
            }
        };
        // Registered before the server sends, so the notice's broadcast cannot arrive unseen.
        IMSDK.getContext().registerReceiver(receiver, new IntentFilter(IMSDKConfig.ACTION_CHAT_MESSAGE));
        server.sendMessage(IMSDKTestSupport.PARTNER, IMSDKTestSupport.USER, false, 1007,
                "{\"title\":\"User Two has joined\",\"action\":\"\",\"ext\":\"{}\"}");
        Boolean shown = await("the notice's broadcast", visible);
        // Unregistered as soon as the value is in, before the assertion can fail.
        IMSDK.getContext().unregisterReceiver(receiver);
        assertFalse(shown);
    }

    @Test
    public void revokedMessageIsMarkedSelfRevokedHereAndOnTheServer() throws Exception {
        // The revoke acts on a message that was really sent, so the server already holds it under
        // its id.
        IMMessage sent = sendText(IMSDKTestSupport.PARTNER, "to be revoked");
        final AtomicReference<IMResultCallBack.ErrorCode> result = new AtomicReference<>();
        IMSDK.getService(IMChatService.class).revokeMessage(sent, new IMResultCallBack<IMMessage>() {
            public void onResult(ErrorCode errorCode, IMMessage message, Exception exception) {
                result.set(errorCode);
            }
        });
        assertEquals(IMResultCallBack.ErrorCode.SUCCESS, await("the revoke", result));
        // The revoked status is checked on the in-memory message, on its local database row and on
        // the server's record.
        assertEquals(MessageSendStatus.SELF_REVOKE, sent.getSendStatus());
        assertEquals(MessageSendStatus.SELF_REVOKE, CTChatMessageDbStore.instance().messageForId(sent.getMessageId()).getSendStatus());
        assertEquals(2, server.store().message(Long.parseLong(sent.getMessageId())).status);
    }

    @Test
    public void deletingAMessageAndTheConversationRemovesThem() throws Exception {
        // The message goes to THIRD, so this test only deletes a conversation that its own send
        // created.
        IMMessage sent = sendText(IMSDKTestSupport.THIRD, "goes away");
        // deleteMessage must return true, and the local store must then report the message as
        // removed.
        assertTrue(IMSDK.getService(IMConversationService.class).deleteMessage(sent));
        assertTrue(CTChatMessageDbStore.instance().isMessageHasRemoved(sent.getMessageId()));

        final AtomicReference<Object> result = new AtomicReference<>();
        IMSDK.getService(IMConversationService.class).deleteRemoteConversation(IMSDKTestSupport.THIRD, true, new IMResultCallBack() {
            public void onResult(ErrorCode errorCode, Object o, Exception exception) {
                result.set(errorCode);
            }
        });
        assertEquals(IMResultCallBack.ErrorCode.SUCCESS, await("the conversation removal", result));
        // Once the remote delete succeeds, the local store must no longer hold the conversation
        // either.
        assertNull(CTChatConversationDbStore.instance().conversationInfo(IMSDKTestSupport.THIRD, false));
    }

    @Test
    public void userAndGroupInfoComeFromTheServer() throws Exception {
        final AtomicReference<IMUserInfo> user = new AtomicReference<>();
        IMSDK.getService(IMUserService.class).fetchUserInfos(IMSDKTestSupport.PARTNER, new IMResultCallBack<IMUserInfo>() {
            public void onResult(ErrorCode errorCode, IMUserInfo result, Exception exception) {
                // The error code is not checked here; the wait ends only when a profile with the
                // nickname User Two arrives.
                if (result != null && "User Two".equals(result.getNick())) {
                    user.set(result);
                }
            }
        });
        await("the partner's profile", user);

        final AtomicReference<IMGroupInfo> group = new AtomicReference<>();
        IMSDK.getService(IMGroupService.class).fetchGroupInfo(IMSDKTestSupport.GROUP, new IMResultCallBack<IMGroupInfo>() {
            public void onResult(ErrorCode errorCode, IMGroupInfo result, Exception exception) {
                if (errorCode == ErrorCode.SUCCESS && result != null) {
                    group.set(result);
                }
            }
        });
        assertEquals("Group One", await("the group's profile", group).getGroupName());
        final AtomicReference<List<IMGroupMember>> members = new AtomicReference<>();
        IMSDK.getService(IMGroupService.class).fetchGroupActiveMembers(IMSDKTestSupport.GROUP, 20, new IMResultCallBack<java.util.ArrayList<IMGroupMember>>() {
            public void onResult(ErrorCode errorCode, java.util.ArrayList<IMGroupMember> result, Exception exception) {
                // The result counts only when the list has exactly two members; any other size
                // keeps the wait going until it fails.
                if (errorCode == ErrorCode.SUCCESS && result != null && result.size() == 2) {
                    members.set(result);
                }
            }
        });
        await("the group's members", members);
        // After the fetch, the local lookup must find PARTNER as a member of GROUP.
        assertNotNull(IMSDK.getService(IMGroupService.class).groupMember(IMSDKTestSupport.PARTNER, IMSDKTestSupport.GROUP));
    }

    @Test
    public void fileMessageUploadsTheFileAndItsUrlDownloadsTheSameBytes() throws Exception {
        File file = File.createTempFile("report", ".txt");
        byte[] bytes = "a file the partner downloads".getBytes(StandardCharsets.UTF_8);
        // The exact bytes are kept so the download below can be compared with them.
        Files.write(file.toPath(), bytes);
        IMMessage message = MessageBuilder.createFileMessage(ConversationType.CHAT, IMSDKTestSupport.PARTNER, "[文件]",
                file.getAbsolutePath(), bytes.length, file.getName(), "", "");
        final AtomicReference<IMMessage> sent = new AtomicReference<>();
        IMSDK.getService(IMChatService.class).sendMessage(message, new IMSendMessageCallBack() {
            public void onSent(IMMessage msg, MessageSendStatus status, String desc) {
                if (status == MessageSendStatus.SENT || status == MessageSendStatus.ERROR) {
                    sent.set(msg);
                }
            }
        });
        assertEquals(MessageSendStatus.SENT, await("the file send", sent).getSendStatus());
        String url = ((IMFileMessage) sent.get().getContent()).getFileUrl();
        // A URL starting with http shows the upload replaced the local file path with a remote
        // address; the URL is also the failure message.
        assertTrue(url, url.startsWith("http"));

        final AtomicReference<byte[]> downloaded = new AtomicReference<>();
        IMHttpClientManager.instance().excuteDownload(url, new IMResultCallBack<Response>() {
            public void onResult(ErrorCode errorCode, Response response, Exception exception) {
                try {
                    // A null response or an exception while reading the body stores an empty
                    // array, so the wait still ends and the comparison fails on the bytes.
                    downloaded.set(response != null ? response.body().bytes() : new byte[0]);
                } catch (Exception e) {
                    downloaded.set(new byte[0]);
                }
            }
        });
        assertArrayEquals(bytes, await("the download", downloaded));
    }

    @Test
    public void aSentMessageAndItsStoredCopyAreOneInAHashSet() throws Exception {
        IMMessage sent = sendText(IMSDKTestSupport.PARTNER, "kept once");
        IMMessage stored = CTChatMessageDbStore.instance().messageForId(sent.getMessageId());
        // The stored copy is a separate object that still equals the sent one, and a HashSet of
        // both has size 1, so their hashCode values agree with equals.
        assertTrue(sent != stored && sent.equals(stored));
        assertEquals(1, new HashSet<>(Arrays.asList(sent, stored)).size());
    }

    /**
     * Writes text into a new temp file and sends it to PARTNER as a file message, returning the
     * message in its final state.
     */
    private IMMessage sendFile(String text) throws Exception {
        File file = File.createTempFile("report", ".txt");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), bytes);
        IMMessage message = MessageBuilder.createFileMessage(ConversationType.CHAT, IMSDKTestSupport.PARTNER, "[文件]",
                file.getAbsolutePath(), bytes.length, file.getName(), "", "");
        return send(message);
    }

    /**
     * Makes the server answer every upload with status, sends a file and returns its final status;
     * the finally puts the answer back to 200 even when the send throws.
     */
    private MessageSendStatus fileSendStatusWhenUploadsAnswer(int status, String text) throws Exception {
        server.http().answerUploadsWith(status);
        try {
            return sendFile(text).getSendStatus();
        } finally {
            server.http().answerUploadsWith(200);
        }
    }

    @Test
    public void fileSendFailsWhenTheServerKeepsAnsweringPartialContent() throws Exception {
        // An upload that the server only answers with partial content must leave the file message
        // with status ERROR, not SENT.
        assertEquals(MessageSendStatus.ERROR, fileSendStatusWhenUploadsAnswer(206, "never taken whole"));
    }

    @Test
    public void fileSendFailsWhenTheServerRefusesTheUpload() throws Exception {
        assertEquals(MessageSendStatus.ERROR, fileSendStatusWhenUploadsAnswer(500, "refused"));
    }

    /**
     * Uploads one public text/plain file on the im channel and waits for complete; only the list
     * given to complete is kept, and process updates are ignored.
     */
    private static ArrayList<CtripFileUploader.UploadResultInfo> upload(CtripFileUploader uploader, String text) throws Exception {
        File file = File.createTempFile("batch", ".txt");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        CtripFileUploader.FileUploadOption option = new CtripFileUploader.FileUploadOption();
        option.filePath = file.getAbsolutePath();
        option.channel = "im";
        option.isPublic = true;
        option.mediaType = MediaType.parse("text/plain");
        final AtomicReference<ArrayList<CtripFileUploader.UploadResultInfo>> done = new AtomicReference<>();
        uploader.uploadCommonFileList(new ArrayList<>(Arrays.asList(option)), null, new CtripFileUploader.UploadFileListCallBack() {
            public void process(CtripFileUploader.UploadResultInfo info) {
            }

            public void complete(ArrayList<CtripFileUploader.UploadResultInfo> results) {
                done.set(results);
            }
        });
        ArrayList<CtripFileUploader.UploadResultInfo> results = await("the upload of " + text, done);
        // One option in must give exactly one result, and its localFilePath ties that result to
        // the file just written.
        assertEquals(1, results.size());
        assertEquals(file.getAbsolutePath(), results.get(0).localFilePath);
        return results;
    }

    @Test
    public void oneUploaderCompletesTwoUploadsInTurn() throws Exception {
        CtripFileUploader uploader = new CtripFileUploader();
        // The same uploader starts the second upload only after the first has completed, and each
        // must report success.
        assertTrue(upload(uploader, "first").get(0).uploadResult);
        assertTrue(upload(uploader, "second").get(0).uploadResult);
    }
}
