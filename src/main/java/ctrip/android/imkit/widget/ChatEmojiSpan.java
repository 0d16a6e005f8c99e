/*
 * Image span that draws an emoji resource scaled to the height of the surrounding text and caches
 * the scaled drawables. Both getSize and draw measure the paint's text height into textSize before
 * calling getDrawable. getDrawable first looks in a static cache keyed by resource and size. On a
 * miss it renders the source bitmap onto a square of textSize plus an extra 4dp. Because the cache
 * is static, every instance shares it.
 */
package ctrip.android.imkit.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;
import android.util.ArrayMap;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ctrip.android.imkit.utils.DensityUtils;

import java.lang.ref.WeakReference;

/**
 * 表情图片span，按文字高度缩放并缓存绘制结果
 */
public class ChatEmojiSpan extends ImageSpan {

    /**
     * Keyed first by drawable resource id, then by integer text height. Weak references let scaled
     * drawables be collected when unused; they are rebuilt on the next lookup.
     */
    private static ArrayMap<Integer, SparseArray<java.lang.ref.WeakReference<Drawable>>> drawableCache = new ArrayMap<>();
    private Context context;
    private int drawableId;
    private int textSize;
    /**
     * Pixel padding added to both sides of the scaled square, set to 4dp in the constructor.
     */
    private int extraHeight = 0;

    private ChatEmojiSpan(@NonNull Context context, int source) {
        super(context, source, android.text.style.DynamicDrawableSpan.ALIGN_CENTER);
        drawableId = source;
        this.context = context;
        extraHeight = DensityUtils.dp2px(context, 4);
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
        // textSize must be set before getDrawable, so the cache lookup and scaling use the current
        // font height.
        textSize = (int) measureTextHeight(paint);
        Rect rect = getDrawable().getBounds();
        if (fm != null) {
            Paint.FontMetricsInt fmP = paint.getFontMetricsInt();
            int fontHeight = fmP.bottom - fmP.top;
            // 经调试，这里为了适应内容对齐，top/bottom的值适当偏心往下走比较合适
            int drHeight = rect.bottom - rect.top;
            // Moves the line box downward. For example, a 20px font height and a 24px drawable
            // give expectHeight 5, top and ascent -17, and bottom and descent 7, which covers the
            // full 24px.
            int expectHeight = fontHeight / 4;
            int fmPlus = drHeight / 2 - expectHeight;
            fm.top = -(drHeight / 2 + expectHeight);
            fm.ascent = fm.top;
            fm.bottom = fmPlus;
            fm.descent = fmPlus;
        }
        // The advance width is the drawable's right bound, which equals its width when the bounds
        // start at 0.
        return rect.right;
    }

    @Override
    public Drawable getDrawable() {
        SparseArray<java.lang.ref.WeakReference<Drawable>> sizeCache = drawableCache.get(drawableId);
        if (sizeCache == null) {
            sizeCache = new SparseArray<>();
            drawableCache.put(drawableId, sizeCache);
        }

        // Entries are keyed by the current textSize, so a span measured at two text sizes caches
        // two drawables.
        WeakReference<Drawable> weakReference = sizeCache.get(textSize);
        Drawable drawable = null;
        if (weakReference != null && weakReference.get() != null) {
            drawable = weakReference.get();
        }
        // On a miss or a collected reference, the superclass loads the resource again before any
        // rescaling.
        if (drawable == null) {
            drawable = super.getDrawable();
            // Non-bitmap drawables, or a textSize of 0, skip scaling and are cached exactly as the
            // superclass returned them.
            if (drawable instanceof BitmapDrawable && textSize > 0) {
                BitmapDrawable bd = (BitmapDrawable) drawable;
                // For example, textSize 40 with extraHeight 8 produces a 48x48 bitmap.
                Bitmap bitmap = Bitmap.createBitmap(textSize + extraHeight,
                        textSize + extraHeight, Bitmap.Config.ARGB_8888);
                Canvas cas = new Canvas(bitmap);
                Bitmap sourceBitmap = bd.getBitmap();
                // Both rectangles use the width as their height, so the whole source width is
                // stretched onto the full target square.
                Rect sourceRect = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getWidth());
                Rect toRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getWidth());
                cas.drawColor(Color.TRANSPARENT);
                cas.drawBitmap(sourceBitmap, sourceRect, toRect, new Paint());
                drawable = new BitmapDrawable(context.getResources(), bitmap);
                drawable.setBounds(toRect);
            }
            WeakReference<Drawable> weak = new WeakReference<>(drawable);
            sizeCache.put(textSize, weak);
            drawableCache.put(drawableId, sizeCache);
        }
        return drawable;
    }

    public static float measureTextHeight(Paint paint) {
        if (paint == null)
            return 0;
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Measures from ascent to descent using float metrics, unlike the top and bottom integer
        // metrics that getSize uses for font height.
        return fontMetrics.descent - fontMetrics.ascent;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        textSize = (int) measureTextHeight(paint);
        Drawable b = getDrawable();
        // Saving and restoring keeps the translation from affecting later drawing on the same
        // canvas.
        canvas.save();
        // Centers the drawable between top and bottom, then lifts it by a quarter of extraHeight.
        // For example, top 0, bottom 60, bounds bottom 48 and extraHeight 8 give (60-48-4)/2 = 4.
        int yy = (bottom - top - b.getBounds().bottom - extraHeight / 2) / 2 + top;
        canvas.translate(x, yy);
        b.draw(canvas);
        canvas.restore();
    }

    /**
     * @return new version of emoji image span.
     */
    public static ImageSpan get(Context context, int source, String info) {
        // The factory returns a ChatEmojiSpanV2 built with the same resource and info string, not
        // an instance of this class, whose constructor is private.
        return new ChatEmojiSpanV2(context, source, info);
    }

}
