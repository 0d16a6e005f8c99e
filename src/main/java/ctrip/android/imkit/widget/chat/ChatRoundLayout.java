/*
 * Lays out children as a LinearLayout whose drawing is clipped to a rectangle with 8 dp rounded
 * corners covering the view's bounds. init sets a hardware layer and a transparent background and
 * builds the corner radii. onSizeChanged resizes the clip rectangle to the new width and height.
 * onDraw rebuilds the rounded path from that rectangle, clips to it, and then draws.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import ctrip.android.imkit.utils.DensityUtils;

public class ChatRoundLayout extends LinearLayout {
    private Path mPath;
    private RectF mRectF;

    private float[] radiusArray;

    public ChatRoundLayout(Context context) {
        super(context);
        init();
    }

    public ChatRoundLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatRoundLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Giving the layout a background makes Android call onDraw for this ViewGroup, which skips
        // drawing by default.
        setBackgroundColor(Color.TRANSPARENT);
        mPath = new Path();
        int radius = DensityUtils.dp2px(getContext(), 8);
        mRectF = new RectF();
        // Eight values, an x and y radius for each of the four corners, all 8 dp.
        radiusArray = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Reset first so the path holds just one rounded rectangle, sized from the rectangle set
        // in onSizeChanged.
        mPath.reset();
        mPath.addRoundRect(mRectF, radiusArray, Path.Direction.CW);
        canvas.clipPath(mPath);
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mRectF.set(0, 0, w, h);
        mPath.addRoundRect(mRectF, radiusArray, Path.Direction.CW);
    }
}
