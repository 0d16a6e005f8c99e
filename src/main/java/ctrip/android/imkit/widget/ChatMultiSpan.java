/*
 * Foreground color span that can apply bold text and the color independently, each controlled by
 * its own flag.
 */
package ctrip.android.imkit.widget;

import android.graphics.Typeface;
import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

public class ChatMultiSpan extends ForegroundColorSpan {
    private boolean isBold;
    private boolean changeColor;

    public ChatMultiSpan( @ColorInt int color, boolean changeColor, boolean isBold) {
        super(color);
        this.isBold = isBold;
        this.changeColor = changeColor;
    }

    /**
     * This constructor leaves both flags false, so a span restored from a Parcel neither bolds nor
     * recolors.
     */
    public ChatMultiSpan(@NonNull Parcel src) {
        super(src);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        if (isBold) {
            // Replaces the paint's typeface with the default bold face, so any other font family
            // is dropped.
            ds.setTypeface(Typeface.DEFAULT_BOLD);
        }
        if (changeColor) {
            super.updateDrawState(ds);
        }
    }
}
