/*
 * Image span that sizes an emoji drawable to the current text height plus a 4dp margin and keeps
 * an info string that emojiInfo returns. getSize stores the paint's text height in textSize.
 * getDrawable then sets the drawable's bounds to a square of that size. draw does not measure, so
 * it relies on getSize having already run.
 */
package ctrip.android.imkit.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ctrip.android.imkit.utils.DensityUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * 表情图片span，按文字高度设置大小
 */
public class ChatEmojiSpanV2 extends ImageSpan {

    private static HashMap<Integer, SparseArray<java.lang.ref.WeakReference<Drawable>>>
            drawableCache = new HashMap<>();

    private int drawableId;
    private String emojiInfo;
    /**
     * Stays 0 until getSize runs; before that, getDrawable yields a square only extraHeight wide.
     */
    private int textSize;
    private int extraHeight = 0;

    ChatEmojiSpanV2(@NonNull Context source, int drawableId, String emojiInfo) {
        super(source.getResources().getDrawable(drawableId));
        this.drawableId = drawableId;
        this.emojiInfo = emojiInfo;
        extraHeight = DensityUtils.dp2px(source, 4);
    }

    public String emojiInfo() {
        return emojiInfo;
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
        textSize = (int) measureTextHeight(paint);
        if (fm != null) {
            Paint.FontMetricsInt fmP = paint.getFontMetricsInt();
            int fontHeight = fmP.bottom - fmP.top;
            // For example, text height 30, extraHeight 8 and font height 40 give drHeight 38 and
            // expectHeight 10. That sets top and ascent to -29 and bottom and descent to 9.
            int expectHeight = fontHeight / 4;
            // 经调试，这里为了适应内容对齐，top/bottom的值适当偏心往下走比较合适
            int drHeight = textSize + extraHeight;
            int fmPlus = drHeight / 2 - expectHeight;
            fm.top = -(drHeight / 2 + expectHeight);
            fm.ascent = fm.top;
            fm.bottom = fmPlus;
            fm.descent = fmPlus;
        }
        // Returns the square's side, so the horizontal advance matches the drawn bounds.
        return textSize + extraHeight;
    }

    @Override
    public Drawable getDrawable() {
        Drawable drawable = super.getDrawable();
        // Bounds are reset on every call because textSize can change between getSize calls.
        drawable.setBounds(0, 0, textSize + extraHeight, textSize + extraHeight);
        return drawable;
    }

    public static float measureTextHeight(Paint paint) {
        if (paint == null)
            return 0;
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        return fontMetrics.descent - fontMetrics.ascent;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        // Unlike ChatEmojiSpan, draw does not remeasure, so it uses the textSize from the last
        // getSize call.
        Drawable b = getDrawable();
        canvas.save();
        // Centers vertically in the line, then lifts the drawable by a quarter of extraHeight, the
        // same formula as ChatEmojiSpan.
        int yy = (bottom - top - b.getBounds().bottom - extraHeight / 2) / 2 + top;
        canvas.translate(x, yy);
        b.draw(canvas);
        canvas.restore();
    }

}
