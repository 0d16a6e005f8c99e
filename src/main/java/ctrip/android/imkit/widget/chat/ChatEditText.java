/*
 * An edit field that takes over paste when ChatMessageManager holds a copied chat message. In that
 * case it passes the message to the paste listener instead of inserting clipboard text. When no
 * message is held, the normal text paste runs. onMenuItemClick runs the same check, so a menu item
 * wired to this field behaves the same way.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;

import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.kit.widget.IMEditText;

public class ChatEditText extends IMEditText implements MenuItem.OnMenuItemClickListener {


    public ChatEditText(Context context) {
        super(context);
        init();
    }

    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        switch (id) {
            case android.R.id.paste:
                // Returning true consumes the paste, so clipboard text is not inserted.
                if (doCopyImage()) {

                    return true;
                }
                break;

        }
        return super.onTextContextMenuItem(id);
    }

    private OnCTChatMessagePasteListener pasteListener;

    public void setOnCTChatMessagePasteListener(OnCTChatMessagePasteListener pausedListener) {
        this.pasteListener = pausedListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        return doCopyImage();

    }

    /**
     * Returns true whenever a message exists, even with no listener set. In that case the paste is
     * consumed and nothing happens.
     */
    private boolean doCopyImage() {
        IMMessage message = ChatMessageManager.instance().getCTChatMessage();
        if (message != null) {
            if (pasteListener != null) {
                pasteListener.onPaste(message);
            }
            return true;
        }
        return false;
    }

    public interface OnCTChatMessagePasteListener {
        void onPaste(IMMessage message);
    }

    public OnCTChatMessagePasteListener getPausedListener() {
        return pasteListener;
    }


}
