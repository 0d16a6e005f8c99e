/*
 * Edit field that intercepts the context-menu paste: when the audio player manager holds a copied
 * chat message, the message goes to the paste listener and no text is inserted; otherwise the
 * normal text paste runs.
 */
package ctrip.android.chat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.ctrip.im.service.CTChatMessage;

import ctrip.android.chat.utils.AudioPlayerManager;

public class ChatEditText extends EditText {
    
    private PasteListener pasteListener;
    
    private Context context = null;
    
    public ChatEditText(Context context) {
        super(context);
        this.context = context;
    }

    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    
    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste){
            CTChatMessage message = AudioPlayerManager.getInstance(context).getCopiedMessage();
            if (message != null) {
                if (pasteListener != null){
                    pasteListener.onMessagePasted(message);
                }
                // The paste is consumed even with no listener set, so a copied message always
                // blocks the text paste.
                return true;
            }
        }
        return super.onTextContextMenuItem(id);
    }
    
    public void addOnCTChatMessagePausedListener(PasteListener object) {
        // Only one listener is kept; a new one replaces the old.
        pasteListener = object;
    }
    
    public interface PasteListener {
        public abstract void onMessagePasted(CTChatMessage message);
    }

}
