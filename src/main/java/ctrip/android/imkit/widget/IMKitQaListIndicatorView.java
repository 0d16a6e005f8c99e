/*
 * Draws a horizontal scroll indicator: a rounded track filling the view and a rounded thumb,
 * 1/mSize of the width, that slides along it with the progress. setSize, the two colour setters
 * and setProgress feed onDraw, which paints the track and then the thumb with one shared Paint.
 */
package ctrip.android.imkit.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class IMKitQaListIndicatorView extends View {
    private Paint mPaint;
    private int mSize;
    private int mIndicatorColor;
    private int mIndicatorProgressColor;
    private float mProgress;
    private RectF mProgressRect;
    private RectF mBackgroundRect;

    public IMKitQaListIndicatorView(Context context) {
        super(context);
        init();
    }

    public IMKitQaListIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IMKitQaListIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mProgressRect = new RectF();
        mBackgroundRect = new RectF();
    }

    public void setSize(int size) {
        mSize = size;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The track rectangle follows the latest measured size.
        mBackgroundRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        drawProgress(canvas);
    }

    private void drawProgress(Canvas canvas) {
        mPaint.setColor(mIndicatorProgressColor);
        // The thumb travels over the width minus its own width, so progress 0 puts it at the left
        // edge and 1 at the right edge. With width 300 and size 3 the thumb is 100 wide, and
        // progress 0.5 gives left 100 and right 200. Widths divide as integers, and mSize must be
        // positive, since 0 throws on division.
        float left = (getMeasuredWidth() - getMeasuredWidth() / mSize) * mProgress;
        final float right = left + getMeasuredWidth() / mSize;
        mProgressRect.set(left, 0, right, getMeasuredHeight());
        canvas.drawRoundRect(mProgressRect, getMeasuredHeight(), getMeasuredHeight(), mPaint);

    }

    private void drawBackground(Canvas canvas) {
        mPaint.setColor(mIndicatorColor);
        canvas.drawRoundRect(mBackgroundRect, getMeasuredHeight(), getMeasuredHeight(), mPaint);
    }

    /**
     * The colour setters do not invalidate, so new colours show at the next draw.
     */
    public void setIndicatorColor(int indicatorColor) {
        mIndicatorColor = indicatorColor;
    }

    public void setIndicatorProgressColor(int indicatorProgressColor) {
        mIndicatorProgressColor = indicatorProgressColor;
    }

    /**
     * postInvalidate lets the progress be set from a thread other than the UI thread.
     */
    public void setProgress(float progress) {
        mProgress = progress;
        postInvalidate();
    }
}
