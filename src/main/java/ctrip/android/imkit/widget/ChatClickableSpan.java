/*
 * Styles a tappable range in a message card with a fixed colour and no underline, and passes each
 * tap to the listener given at construction.
 */
package ctrip.android.imkit.widget;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 列表消息卡片的点击效果
 */
public class ChatClickableSpan extends ClickableSpan {

    private View.OnClickListener mListener;

    public ChatClickableSpan(View.OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(0xFF19A0F0);
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View widget) {
        // A null listener is allowed: the span still draws styled, but taps are ignored.
        if (mListener != null) mListener.onClick(widget);
    }
}
