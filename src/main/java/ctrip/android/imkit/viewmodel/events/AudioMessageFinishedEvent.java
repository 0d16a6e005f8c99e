/*
 * Reports that audio playback of an SDK message ended, with the MessagePlayStatus recorded as
 * lastPlayStatus.
 */
package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imlib.sdk.constant.MessagePlayStatus;
import ctrip.android.imlib.sdk.model.IMMessage;

public class AudioMessageFinishedEvent {
    public IMMessage ctChatMessage;
    public MessagePlayStatus lastPlayStatus;

    public AudioMessageFinishedEvent(IMMessage ctChatMessage, MessagePlayStatus lastPlayStatus) {
        this.ctChatMessage = ctChatMessage;
        this.lastPlayStatus = lastPlayStatus;
    }
}
