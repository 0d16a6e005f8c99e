/*
 * Event object carrying only the chat id it applies to.
 */
package ctrip.android.imkit.viewmodel.events;

/**
 * 获取FAQ事件
 */
public class ActionGetFAQEvent {

    public String chatId;

    public ActionGetFAQEvent(String chatId) {
        this.chatId = chatId;
    }
}
