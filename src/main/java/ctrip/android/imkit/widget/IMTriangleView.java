/*
 * Draws one filled triangle whose orientation is picked by im_paint_location and whose colour
 * comes from im_paint_color. Width and height are read once, as dimensions, from the layout_width
 * and layout_height attributes instead of the measured size. onDraw builds a three-point path for
 * the chosen location and fills it.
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

/**
 * 三角形
 * im_paint_location=0、左
 * im_paint_location=1、上
 * im_paint_location=2、右
 * im_paint_location=3、下
 * im_paint_location=4、左上
 * im_paint_location=5、右上
 * im_paint_location=6、右下
 * im_paint_location=7、左下
 */
public class IMTriangleView extends View {
    /**
     * All stay 0 when no attributes are given, which leaves a zero-size path.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    private int mLocation = 0;
    private int mBackground = 0;

    /**
     * The only constructor takes an AttributeSet, so the view is set up from XML attributes.
     */
    public IMTriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.IMTriangleView);
            mHeight = (int)typedArray.getDimension(R.styleable.IMTriangleView_android_layout_height, 0);
            mWidth = (int)typedArray.getDimension(R.styleable.IMTriangleView_android_layout_width, 0);
            mLocation = typedArray.getInt(R.styleable.IMTriangleView_im_paint_location, 0);
            // Opaque white is used when no colour attribute is set.
            mBackground = typedArray.getColor(R.styleable.IMTriangleView_im_paint_color, 0xFFFFFFFF);
            typedArray.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mBackground);
        Path path = new Path();

        // Example for location 0 with width 10 and height 20: the tip is at (0, 10) and the base
        // runs from (10, 0) to (10, 20), so it points left.
        if (mLocation == 0) {            //左
            path.moveTo(0, mHeight / 2);
            path.lineTo(mWidth, 0);
            path.lineTo(mWidth, mHeight);
        } else if (mLocation == 1) {     //上
            path.moveTo(mWidth / 2, 0);
            path.lineTo(mWidth, mHeight);
            path.lineTo(0, mHeight);
        } else if (mLocation == 2) {     //右
            path.moveTo(mWidth, mHeight / 2);
            path.lineTo(0, mHeight);
            path.lineTo(0, 0);
        } else if (mLocation == 3) {    //下
            path.moveTo(mWidth / 2, mHeight);
            path.lineTo(0, 0);
            path.lineTo(mWidth, 0);
        }else if(mLocation == 4){
            path.moveTo(0, 0);
            path.lineTo(0, mHeight);
            path.lineTo(mWidth, 0);
        }else if(mLocation == 5){
            path.moveTo(0, 0);
            path.lineTo(mWidth, mHeight);
            path.lineTo(mWidth, 0);
        }else if(mLocation == 6){
            path.moveTo(mWidth, 0);
            path.lineTo(0, mHeight);
            path.lineTo(mWidth, mHeight);
        }else if(mLocation == 7){
            path.moveTo(0, 0);
            path.lineTo(0, mHeight);
            path.lineTo(mWidth, mHeight);
        }

        // Closing joins the third point back to the first; a location outside 0 to 7 leaves the
        // path empty and nothing is filled.
        path.close();

        canvas.drawPath(path, paint);
    }
}
