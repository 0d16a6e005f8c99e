/*
 * Only the event kind is fixed at construction. The conversation list, conversation id, error code
 * and sync status are set afterwards through setters. A subscriber reads the fields that fit the
 * kind it receives, and gets null for any field that was never set.
 */
package ctrip.android.imlib.sdk.event;

import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.model.IMConversation;

import java.util.List;

/**
 * Bus event for conversations that changed, were removed, or for a change of the sync status.
 */
public class IMConversationEvent {

    public enum Event {
        EVENT_CONVERSATION_CHANGE,
        EVENT_CONVERSATION_REMOVE,
        EVENT_CONVERSATION_SYNC
    }

    private final Event event;
    private List<IMConversation> conversationList;
    private String conversationId;
    private IMResultCallBack.ErrorCode errorCode;
    /**
     * Defaults to 0 when never set, so a subscriber cannot tell an unset status from a status of
     * 0.
     */
    private int syncStatus;

    public IMConversationEvent(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }

    public List<IMConversation> getConversationList() {
        return conversationList;
    }

    public void setConversationList(List<IMConversation> conversationList) {
        this.conversationList = conversationList;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public IMResultCallBack.ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(IMResultCallBack.ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }
}
