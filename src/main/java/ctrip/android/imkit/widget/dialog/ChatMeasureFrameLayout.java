/*
 * FrameLayout that calls one optional ChatMeasureFinish after every onMeasure, so the caller can
 * act once child sizes are known.
 */
package ctrip.android.imkit.widget.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ChatMeasureFrameLayout extends FrameLayout {

    private ChatMeasureFinish finish;
    public ChatMeasureFrameLayout(@NonNull Context context) {
        super(context);
    }

    public ChatMeasureFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatMeasureFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces any earlier callback; passing null turns the notification off.
     */
    public void setOnMeasureFinish(ChatMeasureFinish finish){
        this.finish = finish;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after super.onMeasure, so measured sizes are already set; the framework may measure
        // more than once per layout, so this can fire repeatedly.
        if (finish != null) {
            finish.onMeasureFinish();
        }
    }
}
