/*
 * Pairs an SDK message with a PopActions value and a retry flag for translation, using the same
 * fields as ActionBaseTransMsgEvent.
 */
package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imlib.sdk.model.IMMessage;

public class ActionTranslateMessageEvent {
    public IMMessage message;
    public ChatMessageManager.PopActions action;
    public boolean retry;

    public ActionTranslateMessageEvent(IMMessage message, ChatMessageManager.PopActions action, boolean retry) {
        this.message = message;
        this.action = action;
        this.retry = retry;
    }
}
