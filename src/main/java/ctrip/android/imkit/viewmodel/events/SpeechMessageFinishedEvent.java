package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imlib.sdk.constant.MessagePlayStatus;
import ctrip.android.imlib.sdk.model.IMMessage;

/**
 * A speech message finished playing; lastPlayStatus is its status before this playback.
 */
public class SpeechMessageFinishedEvent {
    public IMMessage ctChatMessage;
    public MessagePlayStatus lastPlayStatus;

    public SpeechMessageFinishedEvent(IMMessage ctChatMessage, MessagePlayStatus lastPlayStatus) {
        this.ctChatMessage = ctChatMessage;
        this.lastPlayStatus = lastPlayStatus;
    }
}
