/*
 * Holds one extension registration: a message content class, an optional action string, a view
 * type and the factory that builds its chat holder. Every constructor fills the fields through the
 * setters. Action defaults to null, and the two-argument form sets the view type to -2. Equality
 * looks only at message class and action, so two registrations for the same class with different
 * actions stay distinct.
 */
package ctrip.android.imkit.extend;

import android.text.TextUtils;

import ctrip.android.imlib.sdk.model.IMMessageContent;

public class ChatExtendObject<T extends IMMessageContent> {
    private int viewType;
    private Class<T> messageClass;
    private ChatExtendHolderFactory listener;
    private String action;

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public Class<T> getMessageClass() {
        return messageClass;
    }

    public void setMessageClass(Class<T> messageClass) {
        this.messageClass = messageClass;
    }

    public ChatExtendHolderFactory getListener() {
        return listener;
    }

    public void setListener(ChatExtendHolderFactory listener) {
        this.listener = listener;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public ChatExtendObject(Class<T> messageClass, ChatExtendHolderFactory listener) {
        setAction(null);
        setViewType(-2);
        setMessageClass(messageClass);
        setListener(listener);
    }

    public ChatExtendObject(int viewType, Class<T> messageClass, ChatExtendHolderFactory listener) {
        setAction(null);
        setViewType(viewType);
        setMessageClass(messageClass);
        setListener(listener);
    }

    public ChatExtendObject(String action, int viewType, Class<T> messageClass, ChatExtendHolderFactory listener) {
        setAction(action);
        setViewType(viewType);
        setMessageClass(messageClass);
        setListener(listener);
    }

    @Override
    public boolean equals(Object obj) {
        // When the other object has a message class, equal means same class and same action.
        // TextUtils.equals treats two null actions as equal, e.g. (TextMsg, null) equals (TextMsg,
        // null) but not (TextMsg, "a"). View type and listener are ignored.
        if (obj != null && (obj instanceof ChatExtendObject)) {
            ChatExtendObject<T> item = (ChatExtendObject<T>) obj;
            if (item.getMessageClass() != null) {
                return item.messageClass.equals(messageClass) && TextUtils.equals(item.action, action);
            }
        }
        // Reached when the other object is not a ChatExtendObject or has no message class; falls
        // back to identity comparison.
        return super.equals(obj);
    }
}
