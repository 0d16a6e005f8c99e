package ctrip.android.imkit.viewmodel.events;

/**
 * Posted when a conversation was pinned (isTop true) or unpinned; id is the conversation id.
 */
public class TopConversationEvent {
    public String id;
    public boolean isTop;

    public TopConversationEvent(String id, boolean isTop) {
        this.id = id;
        this.isTop = isTop;
    }
}
