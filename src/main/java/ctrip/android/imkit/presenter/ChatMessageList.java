/*
 * A message list that also records each message added since the last translation request, so
 * startTranslate can send only the new messages to the translate manager and then forget them.
 */
package ctrip.android.imkit.presenter;

import androidx.annotation.NonNull;

import ctrip.android.imkit.manager.ChatTranslateManager;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;

import java.util.ArrayList;
import java.util.Collection;

class ChatMessageList extends ArrayList<ImkitChatMessage> {

    /**
     * Messages added through any add or addAll overload since the last startTranslate; removals
     * from the list itself leave it unchanged.
     */
    private ArrayList<ImkitChatMessage> pendingMessages = new ArrayList<>();
    private ChatTranslateManager translateManager;

    ChatMessageList(ChatTranslateManager translateManager) {
        this.translateManager = translateManager;

    }

    @Override
    public boolean add(ImkitChatMessage object) {
        pendingMessages.add(object);
        return super.add(object);
    }

    @Override
    public void add(int index, ImkitChatMessage object) {
        pendingMessages.add(object);
        super.add(index, object);
    }

    @Override
    public boolean addAll(@NonNull Collection<? extends ImkitChatMessage> collection) {
        pendingMessages.addAll(collection);
        return super.addAll(collection);
    }

    @Override
    public boolean addAll(int index, @NonNull Collection<? extends ImkitChatMessage> collection) {
        pendingMessages.addAll(collection);
        return super.addAll(index, collection);
    }

    public void startTranslate() {
        // With no translate manager the pending messages are kept, not cleared, and keep
        // accumulating.
        if (translateManager != null) {
            translateManager.requestTranslate(pendingMessages, null);
            pendingMessages.clear();
        }
    }
}
