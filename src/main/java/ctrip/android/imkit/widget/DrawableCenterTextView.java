/*
 * Centres a left compound drawable together with the text as one block by shifting the canvas
 * right before the normal text view draw.
 */
package ctrip.android.imkit.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import ctrip.android.kit.widget.IMTextView;

public class DrawableCenterTextView extends IMTextView{
    public DrawableCenterTextView(final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DrawableCenterTextView(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableCenterTextView(final Context context) {
        super(context);
    }


    @Override
    protected void onDraw(final Canvas canvas) {
        final Drawable[] drawables = this.getCompoundDrawables();
        if (drawables != null) {
            // Only the left drawable (index 0) is measured; without one the text draws unshifted.
            final Drawable drawable = drawables[0];
            if (drawable != null) {
                final float textWidth = this.getPaint().measureText(this.getText().toString());
                final int drawablePadding = this.getCompoundDrawablePadding();
                int drawableWidth = 0;
                drawableWidth = drawable.getIntrinsicWidth();
                final float bodyWidth = textWidth + drawableWidth + drawablePadding;
                // The shift is half of the width left over, e.g. a 300px view with 100px text, a
                // 24px icon and 8px padding moves right by (300 - 132) / 2 = 84px.
                canvas.translate((this.getWidth() - bodyWidth) / 2, 0);
            }
        }
        super.onDraw(canvas);
    }

}
