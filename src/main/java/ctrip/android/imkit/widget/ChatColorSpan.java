/*
 * Colours a text range with a caller-chosen colour and removes the underline, while doing nothing
 * when tapped.
 */
package ctrip.android.imkit.widget;

import android.support.annotation.ColorInt;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ChatColorSpan extends ClickableSpan {

    @ColorInt
    private int textColor;

    public ChatColorSpan(@ColorInt int textColor) {
        this.textColor = textColor;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The superclass applies default link colour and underline first, so the two calls below
        // must follow it to override them.
        super.updateDrawState(ds);
        ds.setColor(textColor);
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View widget) {
    }
}
