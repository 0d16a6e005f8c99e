/*
 * A multi-line edit text that, once its lines exceed maxLines, draws a white-to-transparent fade
 * over the top of the visible text. The gradient is created on the first size change and
 * re-bounded on every scroll to follow the scroll offset. It is drawn in onDraw only while the
 * text overflows. Touch handling stops the parent from intercepting moves while the text
 * overflows, so drags scroll the field itself.
 */
package ctrip.android.imkit.widget.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.kit.widget.IMEditText;

@SuppressLint("AppCompatCustomView")
public class IMKitRatingEditText extends IMEditText {

    public IMKitRatingEditText(Context context) {
        super(context);
        init(context, null);
    }

    public IMKitRatingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public IMKitRatingEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private GradientDrawable mGradientDrawable;
    private int mGradientHeight;

    private void init(Context context, AttributeSet attrs) {
        // The fade is 25dp tall, converted to pixels once.
        mGradientHeight = DensityUtils.dp2px(context, 25);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // After an edit that leaves the text overflowing, the gradient is invalidated so
                // it redraws.
                if (getLineCount() > getMaxLines() && mGradientDrawable != null) {
                    mGradientDrawable.invalidateSelf();
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = super.onTouchEvent(event);
        // While the text overflows, a move asks the parent not to intercept, and any other action
        // releases that request. Without overflow the parent is left alone.
        if (getLineCount() > getMaxLines()) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                getParent().requestDisallowInterceptTouchEvent(true);
            } else {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
        return ret;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradient is created only once. The radii array holds pairs for top-left, top-right,
        // bottom-right and bottom-left, so only the top two corners get the 5dp radius.
        if (mGradientDrawable == null) {
            mGradientDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Color.WHITE, Color.TRANSPARENT});
            float radius = DensityUtils.dp2px(getContext(), 5);
            mGradientDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.imkit_dp_0_5);
        // The top follows the scroll offset t. For example, with t = 100, a 0.5dp inset of 1px and
        // a 25dp height of 75px, the bounds run from 101 to 175, keeping the fade at the top of
        // the visible area.
        mGradientDrawable.setBounds(padding, padding + t, getMeasuredWidth() - padding, t + mGradientHeight);
        mGradientDrawable.invalidateSelf();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The gradient is drawn over the text only while the line count exceeds maxLines.
        if (getLineCount() > getMaxLines()) {
            mGradientDrawable.draw(canvas);
        }
    }
}
