/*
 * Shows a typing indicator of three dots that repeatedly fills in one dot after another. setData
 * starts a message loop on a Handler, and each message moves a counter forward, redraws the dots
 * and schedules the next message 600 ms later. Removing the pending message before each send keeps
 * only one loop running per holder.
 */
package ctrip.android.imkit.widget.chat;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;

import ctrip.android.imkit.R;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;

import java.util.List;

public class ChatUserTypingMessageHolder extends BaseChatUserMessageHolder<IMCustomMessage> {

    private View[] typingDots;
    private Handler handler;
    private ValueAnimator valueAnimator;
    private int count;
    /**
     * The value -1 is replaced before its first use, since each message increments count before
     * changeTypingDot reads the index.
     */
    private int currentIndex = -1;

    public ChatUserTypingMessageHolder(Context context, boolean isSelf) {
        super(context, isSelf);
        typingDots = new View[]{
                itemView.findViewById(R.id.typing_dot1),
                itemView.findViewById(R.id.typing_dot2),
                itemView.findViewById(R.id.typing_dot3),
        };
        // The handler field is always null at this point because field initializers ran before
        // this check, so a handler is created here.
        if (handler == null) {
            initHandler();
        }
    }

    private void initHandler() {
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                count++;
                // Cycles 1, 2, 0, 1 and so on: index 1 hides dot 3 and shows dot 2, index 2 shows
                // dot 3 so all three appear, and index 0 hides dots 2 and 3.
                currentIndex = count % 3;
                changeTypingDot();
                handler.removeMessages(0);
                // The delay is 300 * 2, so one step happens every 600 ms.
                handler.sendEmptyMessageDelayed(0, 300 * 2);
                return true;
            }
        });
    }

    @Override
    public void setData(ImkitChatMessage message, IMCustomMessage content) {
        super.setData(message, content);
        if (handler == null) {
            initHandler();
        }
        // Removing the pending message first restarts the loop immediately on each bind instead of
        // adding a second loop.
        handler.removeMessages(0);
        handler.sendEmptyMessage(0);
    }

    private void changeTypingDot() {
        if (typingDots != null && typingDots.length > 0) {
            for (int index = 0, length = typingDots.length; index < length; index++) {
                // Only dots after the current one are hidden, and dots before it keep the
                // visibility from earlier steps.
                if (index > currentIndex) {
                    typingDots[index].setVisibility(View.INVISIBLE);
                }
            }
            typingDots[currentIndex].setVisibility(View.VISIBLE);
        }
    }

    private AlphaAnimation getAnimation(int index) {
        final AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setStartOffset(index == 0 ? 300 * 2 : 0);
        animation.setDuration(300 / 3);
        animation.setFillBefore(true);
        animation.setFillAfter(true);
        return animation;
    }

    @Override
    protected void onViewRecycled() {
        super.onViewRecycled();
        // Stops the loop when the view is recycled; setData builds a new handler if the holder is
        // bound again.
        handler.removeMessages(0);
        handler = null;
        super.onViewRecycled();
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        // Returns null, so no pop actions are supplied for the typing bubble.
        return null;
    }

    @Override
    protected int contentResId() {
        return isSelf ? R.layout.imkit_chat_item_typing_left : R.layout.imkit_chat_item_typing_left;
    }
}
