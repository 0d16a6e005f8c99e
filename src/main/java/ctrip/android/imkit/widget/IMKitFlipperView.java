/*
 * View flipper that reports the newly shown child to a listener each time a flip's in-animation
 * ends. postStart sets the listener and begins flipping. postStop stops flipping and clears the
 * listener. removeAllViews calls postStop before removing the children.
 */
package ctrip.android.imkit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 自定义IMKitFlipperView
 */
public class IMKitFlipperView extends ViewFlipper {

    public interface FlipperListener {
        void onFlip(View view);
    }

    private FlipperListener mListener;

    /**
     * Only stores the listener; it does not start flipping.
     */
    public void setFlipperListener(FlipperListener listener) {
        this.mListener = listener;
    }

    public IMKitFlipperView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public IMKitFlipperView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private Context mContext;

    private void init(Context context) {
        this.mContext = context;

        // Uses the in-animation if one is set already, for example from layout attributes. The
        // listener fires when each flip's animation ends.
        Animation inAnimation = this.getInAnimation();
        if (inAnimation == null) {
            // Without an in-animation at construction no animation listener is registered, so
            // onFlip never fires, even after postStart.
            return;
        }
        inAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (IMKitFlipperView.this.mListener != null) {
                    IMKitFlipperView.this.mListener.onFlip(IMKitFlipperView.this.getCurrentView());
                }
            }
        });
    }

    public void postStart(FlipperListener listener) {
        this.mListener = listener;
        startFlipping();
    }

    public void postStop() {
        stopFlipping();
        // Because the listener is cleared after stopping, an animation end that arrives later
        // finds a null listener and is not reported.
        mListener = null;
    }

    @Override
    public void removeAllViews() {
        postStop();
        super.removeAllViews();
    }
}
