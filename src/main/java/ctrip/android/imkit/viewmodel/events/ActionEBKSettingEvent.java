/*
 * Carries a chat ID and a settings action for that chat.
 */
package ctrip.android.imkit.viewmodel.events;

public class ActionEBKSettingEvent {
    public String chatId;
    public Action action;
    public ActionEBKSettingEvent(String chatId,Action action) {
        this.chatId = chatId;
        // A null action falls back to PAGE_OPEN, so the field is never null after construction
        // unless it is reassigned.
        this.action = action==null?Action.PAGE_OPEN:action;
    }

    public enum Action{
        SWITCH_OPEN,
        SWITCH_CLOSE,
        PAGE_OPEN
    }
}
