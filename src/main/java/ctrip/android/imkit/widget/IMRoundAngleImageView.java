/*
 * Clips what the image view draws in onDraw to a rounded rectangle covering the whole view, with a
 * 6dp corner radius converted to pixels once, at construction.
 */
package ctrip.android.imkit.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import ctrip.android.imkit.utils.DensityUtils;

/**
 * ImageView whose picture is clipped to rounded corners.
 */
public class IMRoundAngleImageView extends AppCompatImageView {
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private final float radius;

    public IMRoundAngleImageView(Context context) {
        this(context, null);
    }

    public IMRoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = DensityUtils.dp2px(context, 6);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt on every draw from the current size, so it follows resizes, and
        // padding is not excluded; restoring to the saved count keeps the clip from reaching later
        // drawing on the canvas.
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
