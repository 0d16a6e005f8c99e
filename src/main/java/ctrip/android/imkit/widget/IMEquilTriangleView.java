/*
 * Draws a line across the top of the view with a downward V-shaped notch and fills the notch with
 * a background colour. The notch starts at mPosition, sinks to the view height and rises again
 * over twice the height, with both sides at equal slopes. Position, stroke width and both colours
 * come from XML attributes, and setCenterPosition takes a centre x that the next onDraw turns into
 * the notch's left corner.
 */
package ctrip.android.imkit.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import ctrip.android.imkit.R;

public class IMEquilTriangleView extends View {

    private int mWidth=0;
    private int mHeight=0;
    private int mPosition=0;
    private int lineWidth =1;
    private int lineColor =0;
    private int mBackground=0;
    private boolean isResetPosition=false;

    public IMEquilTriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(attrs != null){
            TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.IMEquilTriangleView);
            mPosition = (int) arr.getDimension(R.styleable.IMEquilTriangleView_im_triangel_position, 0);
            lineWidth = (int) arr.getDimension(R.styleable.IMEquilTriangleView_im_triangel_line_width, 1);
            mBackground = arr.getColor(R.styleable.IMEquilTriangleView_im_triangel_bg_color, -1);
            lineColor = arr.getColor(R.styleable.IMEquilTriangleView_im_triangel_line_color, 0);
            arr.recycle();
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getViewModeSize(0, widthMeasureSpec);
        int height = getViewModeSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);

        mHeight = getMeasuredHeight();
        mWidth = getMeasuredWidth();

    }

    /**
     * @param defSize measureSpec值为UNSPECIFIED时的默认值。
     */
    private int getViewModeSize(int defSize, int measureSpec) {
        int viewSize = defSize;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        switch (mode) {
            case MeasureSpec.UNSPECIFIED:
                viewSize = defSize;
                break;
            // AT_MOST is treated like EXACTLY, so wrap_content fills the space the parent offers.
            case MeasureSpec.AT_MOST:
                viewSize = size;
                break;
            case MeasureSpec.EXACTLY:
                viewSize = size;
                break;
        }
        return viewSize;
    }

    /**
     * 设置中心位置坐标
     * @param centerX
     */
    public void setCenterPosition(int centerX){
        // Marks the value for a single conversion in onDraw; calling again before a draw just
        // overwrites it. It does not call invalidate, so the change shows on the next draw.
        this.isResetPosition=true;
        this.mPosition = centerX;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(isResetPosition){
            // Converts the centre to the left corner once, e.g. centre 100 with height 12 gives
            // 88, so the notch spans 88 to 112 with its tip at 100.
            this.mPosition = this.mPosition-this.mHeight;
            this.isResetPosition=false;
        }
        canvas.save();
        Path path = new Path();
        float toR = this.mPosition+this.mHeight;
        Paint rotatePaint = new Paint();
        rotatePaint.setAntiAlias(true);
        rotatePaint.setStyle(Paint.Style.STROKE);
        rotatePaint.setStrokeWidth(this.lineWidth);//描边宽度
        rotatePaint.setColor(this.lineColor);

        // Stroke path: along the top to the notch, down to the tip at lineWidth above the bottom,
        // back up at notch end plus height, then on to the right edge.
        path.moveTo(0,0);
        path.lineTo(this.mPosition,0);
        path.lineTo(toR,this.mHeight -this.lineWidth); // 由上到下
        path.lineTo(toR+this.mHeight,0);
        path.lineTo(this.mWidth,0);
        canvas.drawPath(path, rotatePaint);
        canvas.restore();

        // The same Path object gets a second, closed contour for the notch; clipping to the path
        // limits drawColor to the notch area.
        path.moveTo(0,0);
        path.lineTo(this.mPosition+this.lineWidth,0);
        path.lineTo(toR,this.mHeight -this.lineWidth); // 由上到下
        path.lineTo(this.mHeight+toR-this.lineWidth,0);
        path.close();
        canvas.clipPath(path);
        canvas.drawColor(this.mBackground);
    }


}
