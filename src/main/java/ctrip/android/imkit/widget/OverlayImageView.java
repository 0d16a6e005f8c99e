package ctrip.android.imkit.widget;

import android.content.Context;
import android.util.AttributeSet;

import ctrip.android.imkit.utils.DensityUtils;

/**
 * Image of a chat bubble: sized to the picture's aspect ratio, its longer side at most 150dp and
 * its shorter side at least 50dp, and clipped to rounded corners.
 */
public class OverlayImageView extends IMRoundAngleImageView {
    private int imageWidth;
    private int imageHeight;

    public OverlayImageView(Context context) {
        super(context);
    }

    public OverlayImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The picture's size in pixels; either side 0 or less keeps the size from the layout.
     */
    public void setImageLength(int width, int height) {
        if (width != imageWidth || height != imageHeight) {
            imageWidth = width;
            imageHeight = height;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (imageWidth <= 0 || imageHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float max = DensityUtils.dp2px(getContext(), 150);
        float min = DensityUtils.dp2px(getContext(), 50);
        float scale = max / Math.max(imageWidth, imageHeight);
        float w = imageWidth * scale;
        float h = imageHeight * scale;
        // A very long picture keeps its short side readable; the long side is then cut to max.
        if (Math.min(w, h) < min) {
            float up = min / Math.min(w, h);
            w = Math.min(max, w * up);
            h = Math.min(max, h * up);
        }
        setMeasuredDimension(resolveSize((int) w, widthMeasureSpec), resolveSize((int) h, heightMeasureSpec));
    }
}
