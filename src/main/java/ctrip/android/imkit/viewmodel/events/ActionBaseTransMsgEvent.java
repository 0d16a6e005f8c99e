/*
 * Pairs an SDK message with a ChatMessageManager.PopActions value and a retry flag, all fixed by
 * the constructor.
 */
package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imlib.sdk.model.IMMessage;

public class ActionBaseTransMsgEvent {
    public IMMessage message;
    public ChatMessageManager.PopActions action;
    public boolean retry;

    public ActionBaseTransMsgEvent(IMMessage message, ChatMessageManager.PopActions action, boolean retry) {
        this.message = message;
        this.action = action;
        this.retry = retry;
    }
}
