/*
 * Holds a rating tap on an AI message: the chat, message, score, worksheet, score type and
 * session.
 */
package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imlib.sdk.model.IMMessage;

public class AIRateMessageClickEvent {
    public String chatID;
    public IMMessage message;
    public int score;
    public long worksheetId;
    public String sessionId;
    public String scoreType;

    /**
     * scoreType comes before sessionId here, unlike the field order; both are strings, so swapped
     * arguments compile without error.
     */
    public AIRateMessageClickEvent(String chatID, IMMessage message,int score,long worksheetId,String scoreType,String sessionId) {
        this.chatID = chatID;
        this.message = message;
        this.score = score;
        this.worksheetId = worksheetId;
        this.sessionId = sessionId;
        this.scoreType = scoreType;
    }
}
