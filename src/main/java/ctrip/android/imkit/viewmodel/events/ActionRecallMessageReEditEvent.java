/*
 * Carries a chat ID, the original text of a recalled message to re-edit, and whether the re-edit
 * tip was already shown.
 */
package ctrip.android.imkit.viewmodel.events;

public class ActionRecallMessageReEditEvent {
    public String chatId;
    public String originText;
    public boolean reEditTipShown;

    public ActionRecallMessageReEditEvent(String chatId,String originText,boolean shown){
        this.chatId=chatId;
        this.originText = originText;
        this.reEditTipShown = shown;
    }
}
