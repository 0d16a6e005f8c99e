/*
 * Paints a header background: a gradient-filled rectangle mNormalHeight pixels tall, with a
 * downward bowl mArcHeight pixels deep below it. The constructor lets XML attributes override the
 * field defaults. onMeasure fixes the size and builds the horizontal gradient once, and onDraw
 * fills both shapes with that shaded paint, so a measure must come before the first draw.
 */
package ctrip.android.imkit.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.DensityUtils;

public class IMKitArcView extends View {
    /**
     * Field initialisers run after the super constructor, so getContext() already works here; XML
     * attributes may then replace these defaults.
     */
    private int mArcHeight = DensityUtils.dp2px(getContext(), 24);
    private int mNormalHeight = DensityUtils.dp2px(getContext(), 155);
    private int startColor = 0xFF00A7FA;
    private int endColor = 0xFF0076F5;
    private Paint mPaint;
    private int mWidth;
    private int mHeight;
    private LinearGradient mLinearGradient;

    public IMKitArcView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.IMArcView);
            mArcHeight = (int) array.getDimension(R.styleable.IMArcView_im_arc_height, mArcHeight);
            mNormalHeight = (int) array.getDimension(R.styleable.IMArcView_im_normal_height, mNormalHeight);
            startColor = array.getColor(R.styleable.IMArcView_im_start_color,startColor);
            endColor = array.getColor(R.styleable.IMArcView_im_end_color,endColor);
            array.recycle();
        }
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(new Rect(0, 0, mWidth, mNormalHeight), mPaint);

        Path path = new Path();
        path.moveTo(0, mNormalHeight);
        // The control point sits 2 × mArcHeight below the endpoints because a quadratic curve
        // reaches only half its control offset at its middle: with 155 and 24 the lowest point is
        // 155 + 24 = 179. The open path is filled as if closed along its straight top edge.
        path.quadTo(mWidth / 2, mNormalHeight + mArcHeight * 2, mWidth, mNormalHeight);
        canvas.drawPath(path, mPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Only exact specs update the size; in other modes the last value is kept, which is 0
        // before any exact measure.
        if (widthMode == MeasureSpec.EXACTLY) {
            mWidth = widthSize;
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            mHeight = heightSize;
        }
        setMeasuredDimension(mWidth, mHeight);
        // The gradient is built on the first measure only, so it spans the width known then,
        // running from startColor at x = 0 to endColor at mWidth.
        if (mLinearGradient == null) {
            mLinearGradient = new LinearGradient(0, 0, mWidth, 0, startColor, endColor, Shader.TileMode.MIRROR);
            mPaint.setShader(mLinearGradient);
        }
    }
}
