/*
 * Reports a finished rating for a chat, with the rated AI message model and an isBot flag.
 */
package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imlib.sdk.implus.AIMsgModel;

public class ActionRateFinishEvent {
    public String chatId;
    public AIMsgModel qa;
    public boolean isBot;

    public ActionRateFinishEvent(String chatId,AIMsgModel qa,boolean isBot){
        this.chatId = chatId;
        this.qa = qa;
        this.isBot = isBot;
    }
}
