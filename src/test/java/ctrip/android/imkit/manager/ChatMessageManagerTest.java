package ctrip.android.imkit.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import ctrip.android.imkit.contract.IAudioController;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.model.IMAudioMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMSystemMessage;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;

/**
 * The chat page's message list as ChatMessageManager builds it, and the play state of audio
 * messages that it keeps per chat page.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageManagerTest {

    @Before
    public void setUp() {
        BaseContextUtil.setAppContext(RuntimeEnvironment.getApplication());
    }

    private static ImkitChatMessage message(String id, long receivedTime) {
        IMMessage m = IMMessage.obtain("user02", ConversationType.CHAT, IMTextMessage.obtain("text " + id));
        m.setMessageId(id);
        m.setReceivedTime(receivedTime);
        return ImkitChatMessage.parse(m);
    }

    @Test
    public void displayListDropsLocalMessagesMarksTimesAndPlacesNewMessageDivider() {
        Context context = RuntimeEnvironment.getApplication();
        ImkitChatMessage first = message("m1", 100_000L);
        ImkitChatMessage local = message("local", 0L);
        ImkitChatMessage second = message("m2", 130_000L);
        ImkitChatMessage third = message("m3", 200_000L);

        List<ImkitChatMessage> list = ChatMessageManager.instance().machiningMessagesWithTime(context, "user02",
                ConversationType.CHAT, Arrays.asList(first, local, second, third), "m2");

        // newest first; the local-only message is left out; the divider follows the first unread
        assertEquals(4, list.size());
        assertEquals("m3", list.get(0).getMessageId());
        assertEquals("m2", list.get(1).getMessageId());
        assertTrue(list.get(2).getContent() instanceof IMSystemMessage);
        assertEquals("m1", list.get(3).getMessageId());
        // a time is shown when more than a minute passed since the previous message
        assertTrue(first.isShouldShowTimeStamp());
        assertFalse(second.isShouldShowTimeStamp());
        assertTrue(third.isShouldShowTimeStamp());
    }

    @Test
    public void audioPlayStateIsKeptPerChatPageUntilItIsCleared() {
        IAudioController page = new IAudioController() {
        };
        IAudioController otherPage = new IAudioController() {
        };
        IMAudioMessage audio = IMAudioMessage.obtain("http://example.invalid/a.amr", null, 3);
        ChatMessageManager manager = ChatMessageManager.instance();

        manager.updateAudioStatus(page, audio, true);
        assertTrue(manager.isAudioPlaying(page, audio));
        assertFalse(manager.isAudioPlaying(otherPage, audio));

        manager.updateAudioStatus(page, audio, false);
        assertFalse(manager.isAudioPlaying(page, audio));

        manager.updateAudioStatus(page, audio, true);
        manager.stopAndClearAudio(page, RuntimeEnvironment.getApplication());
        assertFalse(manager.isAudioPlaying(page, audio));
    }
}
