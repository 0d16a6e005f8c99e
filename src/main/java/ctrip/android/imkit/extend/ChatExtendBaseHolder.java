/*
 * Abstract chat holder base for extension message views; it only passes the item view up to
 * BaseChatHolder.
 */
package ctrip.android.imkit.extend;

import android.view.View;

import ctrip.android.imkit.widget.chat.BaseChatHolder;

public abstract class ChatExtendBaseHolder extends BaseChatHolder {

    public ChatExtendBaseHolder(View view) {
        super(view);
    }
}
