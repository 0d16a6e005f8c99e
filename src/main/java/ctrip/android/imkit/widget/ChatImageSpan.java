/*
 * Image span that reserves left and right margins around a drawable and vertically centers it in
 * the line. getSize adds both margins to the drawable's right bound and adjusts the font metrics
 * so the line box moves slightly downward. draw offsets the image by the left margin.
 */
package ctrip.android.imkit.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ChatImageSpan extends ImageSpan {
    private int marginLeft = 0;
    private int marginRight = 0;

    /**
     * Sizes are read from the drawable's getBounds, so bounds must be set before the span is
     * measured. Argument order is drawable, left margin, right margin.
     */
    public ChatImageSpan(@NonNull Drawable b, int left, int right) {
        super(b);
        this.marginRight = right;
        this.marginLeft = left;
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
        Rect rect = getDrawable().getBounds();
        if (fm != null) {
            Paint.FontMetricsInt fmP = paint.getFontMetricsInt();
            int fontHeight = fmP.bottom - fmP.top;
            // 经调试，这里为了适应内容对齐，top/bottom的值适当偏心往下走比较合适
            int drHeight = rect.bottom - rect.top;
            int expectHeight = fontHeight / 4;
            int fmPlus = drHeight / 2 - expectHeight;
            // For example, font height 40 and a 20px drawable give expectHeight 10, top and ascent
            // -20, and bottom and descent 0.
            fm.top = -(drHeight / 2 + expectHeight);
            fm.ascent = fm.top;
            fm.bottom = fmPlus;
            fm.descent = fmPlus;
        }
        return marginLeft + rect.right + marginRight;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        Drawable b = getDrawable();
        canvas.save();
        // Plain centering with no extra lift. For example, a line from 0 to 50 with bounds bottom
        // 20 places the image at 15.
        int yy = (bottom - top - b.getBounds().bottom) / 2 + top;
        canvas.translate(marginLeft + x, yy);
        b.draw(canvas);
        canvas.restore();
    }

}
