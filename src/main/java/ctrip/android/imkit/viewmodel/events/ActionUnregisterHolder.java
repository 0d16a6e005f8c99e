/*
 * Carries the chat ID whose holders are to be unregistered.
 */
package ctrip.android.imkit.viewmodel.events;

public class ActionUnregisterHolder {
    public String chatID;

    public ActionUnregisterHolder(String chatID) {
        this.chatID = chatID;
    }
}
