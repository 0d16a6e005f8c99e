/*
 * Draws a blurred rounded-rectangle shadow into a bitmap and sets it as this FrameLayout's
 * background. The children are padded in by the blur radius plus the offset so they sit inside the
 * shadow. Shape, blur, offsets and color are read from XML once in the constructor through
 * initView. onSizeChanged rebuilds the bitmap for a non-empty size when no background exists,
 * resizing is set to rebuild, or a rebuild was requested. invalidateShadow() requests a rebuild,
 * which onLayout carries out when the size has not changed.
 */
package ctrip.android.imkit.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.ResourceUtil;

/**
 * 自定义容器，用于设置阴影
 */
public class IMKitShadowLayout extends FrameLayout {
    private float mCornerRadius;    // 圆角半径
    private float mShadowRadius;    // 阴影半径：用来控制阴影的模糊程度
    private float mDx;
    private float mDy;
    private int mShadowColor;
    /**
     * When true, every non-empty size change rebuilds the shadow bitmap; when false, a resize
     * makes a new bitmap only if no background is set yet or invalidateShadow() was called.
     */
    private boolean mInvalidateShadowOnSizeChanged = true;
    /**
     * Set by invalidateShadow() and cleared by whichever of onSizeChanged or onLayout rebuilds the
     * bitmap first, so one request yields one rebuild.
     */
    private boolean mForceInvalidateShadow = false;


    public IMKitShadowLayout(Context context) {
        super(context);
        initView(context, null);
    }

    public IMKitShadowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public IMKitShadowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    /**
     * Returning zero keeps the background bitmap and any minimum size out of measurement, so a
     * bitmap built for an old size never holds the view at that size.
     */
    @Override
    protected int getSuggestedMinimumWidth() {
        return 0;
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bitmap.createBitmap throws for a zero width or height, so empty sizes are skipped.
        if (w > 0 && h > 0) {
            if (getBackground() == null || mInvalidateShadowOnSizeChanged || mForceInvalidateShadow) {
                mForceInvalidateShadow = false;
                setBackgroundCompat(w, h);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // onSizeChanged runs before this during a layout pass, so if the size also changed it has
        // already cleared the flag and no second bitmap is built here.
        if (mForceInvalidateShadow) {
            mForceInvalidateShadow = false;
            setBackgroundCompat(right - left, bottom - top);
        }
    }

    public void setInvalidateShadowOnSizeChanged(boolean invalidateShadowOnSizeChanged) {
        mInvalidateShadowOnSizeChanged = invalidateShadowOnSizeChanged;
    }

    public void invalidateShadow() {
        mForceInvalidateShadow = true;
        // Requesting layout makes onLayout run, which rebuilds the background even when the size
        // stays the same.
        requestLayout();
        invalidate();
    }

    private void initView(Context context, AttributeSet attrs) {
        initAttributes(context, attrs);
        // Children are inset by blur radius plus offset magnitude on both opposite sides, e.g.
        // shadowRadius 8 px and dx -3.5 px give 11 px left and right after the int cast.
        int xPadding = (int) (mShadowRadius + Math.abs(mDx));
        int yPadding = (int) (mShadowRadius + Math.abs(mDy));
        setPadding(xPadding, yPadding, xPadding, yPadding);
    }

    private void setBackgroundCompat(int w, int h) {

        Bitmap bitmap = createShadowBitmap(w, h,
                mCornerRadius, mShadowRadius, mDx, mDy, mShadowColor, Color.TRANSPARENT);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        // setBackground is not used on API 16 and below; those versions take the older
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(drawable);
        } else {
            setBackground(drawable);
        }

    }

    private void initAttributes(Context context, AttributeSet attributeSet) {
        TypedArray attr = getTypedArray(context, attributeSet, R.styleable.IMKitShadowLayout);
        // If no TypedArray comes back, every shadow field keeps its zero value, so padding is
        // zero.
        if (attr == null) {
            return;
        }
        try {
            // Corner and shadow radius default to 4 dp and the offsets to zero when the XML omits
            // them.
            mCornerRadius = attr.getDimension(R.styleable.IMKitShadowLayout_im_sl_cornerRadius, DensityUtils.dp2px(4));
            mShadowRadius = attr.getDimension(R.styleable.IMKitShadowLayout_im_sl_shadowRadius, DensityUtils.dp2px(4));
            mDx = attr.getDimension(R.styleable.IMKitShadowLayout_im_sl_dx, 0);
            mDy = attr.getDimension(R.styleable.IMKitShadowLayout_im_sl_dy, 0);
            mShadowColor = attr.getColor(R.styleable.IMKitShadowLayout_im_sl_shadowColor, ResourceUtil.getColor(R.color.imkit_666666_8));
        } finally {
            attr.recycle();
        }
    }

    private TypedArray getTypedArray(Context context, AttributeSet attributeSet,
                                     int[] attr) {
        return context.obtainStyledAttributes(attributeSet, attr, 0, 0);
    }


    private Bitmap createShadowBitmap(int shadowWidth, int shadowHeight, float cornerRadius, float shadowRadius,
                                      float dx, float dy, int shadowColor, int fillColor) {
        Bitmap output = Bitmap.createBitmap(shadowWidth, shadowHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // The round rect starts inset by the blur radius on every side so the blur fits inside the
        // bitmap.
        RectF shadowRect = new RectF(
                shadowRadius,
                shadowRadius,
                shadowWidth - shadowRadius,
                shadowHeight - shadowRadius);

        // Both signs shrink the rect by |dy| at top and bottom, so a 200x100 bitmap with radius 8
        // and dy 4 gives (8, 12, 192, 84); the shadow layer's own offset then shifts the shadow
        // into the freed space.
        if (dy > 0) {
            shadowRect.top += dy;
            shadowRect.bottom -= dy;
        } else if (dy < 0) {
            shadowRect.top += Math.abs(dy);
            shadowRect.bottom -= Math.abs(dy);
        }

        if (dx > 0) {
            shadowRect.left += dx;
            shadowRect.right -= dx;
        } else if (dx < 0) {
            shadowRect.left += Math.abs(dx);
            shadowRect.right -= Math.abs(dx);
        }

        Paint shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        // fillColor is transparent as called from setBackgroundCompat, so only the shadow cast by
        // the layer shows.
        shadowPaint.setColor(fillColor);
        shadowPaint.setStyle(Paint.Style.FILL);
        // The layout editor preview skips the shadow layer.
        if (!isInEditMode()) {
            // 添加阴影
            shadowPaint.setShadowLayer(shadowRadius, dx, dy, shadowColor);
        }

        // 有阴影的地方，画灰蒙蒙的窗格
        canvas.drawRoundRect(shadowRect, cornerRadius, cornerRadius, shadowPaint);
        return output;
    }
}
