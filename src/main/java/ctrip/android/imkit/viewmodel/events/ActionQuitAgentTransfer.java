/*
 * Carries the chat ID whose agent transfer is being quit.
 */
package ctrip.android.imkit.viewmodel.events;

public class ActionQuitAgentTransfer {
    public String chatId;

     public ActionQuitAgentTransfer(String chatId){
         this.chatId = chatId;
     }
}
