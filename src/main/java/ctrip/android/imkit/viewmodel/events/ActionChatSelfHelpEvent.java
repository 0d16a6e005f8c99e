/*
 * Bundles an integer code, the parent layout and the chat message for a self-help action. The
 * layout is a live view reference, so holding the event keeps that view reachable.
 */
package ctrip.android.imkit.viewmodel.events;

import android.view.ViewGroup;

import ctrip.android.imkit.viewmodel.ImkitChatMessage;

public class ActionChatSelfHelpEvent {
    public int code;
    public ViewGroup parentLayout;
    public ImkitChatMessage message;

    public ActionChatSelfHelpEvent(int code, ViewGroup parentLayout, ImkitChatMessage message) {
        this.code = code;
        this.parentLayout = parentLayout;
        this.message = message;
    }
}
