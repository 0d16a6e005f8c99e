/*
 * Holds the chat ID, agent UID and pass-through JSON string for an agent call.
 */
package ctrip.android.imkit.viewmodel.events;

public class ActionCallCtripAgent {
    public String chatId;
    public String passJson;
    public String agentUid;

    /**
     * agentUid is the second argument and passJson the third; both are strings, so the compiler
     * won't catch a swap.
     */
    public ActionCallCtripAgent(String chatId, String agentUid, String passJson) {
        this.chatId = chatId;
        this.passJson = passJson;
        this.agentUid = agentUid;
    }
}
