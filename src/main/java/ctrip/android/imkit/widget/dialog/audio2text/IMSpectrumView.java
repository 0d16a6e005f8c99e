/*
 * Draws 16 rounded bars along the bottom edge, each given a new random height on every draw.
 * setVoiceSize clamps the level to the range 35 to 85 and posts a redraw, and onDraw scales the
 * random range from minHeight up to the full view height. The measured width is forced to exactly
 * fit the bars.
 */
package ctrip.android.imkit.widget.dialog.audio2text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.Random;

public class IMSpectrumView extends View {
    private int barSize = 16;
    private int barWidth;
    private int barSpace;
    private Paint paint;
    private int minHeight;
    private Random random = new Random();

    private final int maxVoiceSize = 85;
    private final int minVoiceSize = 35;
    private int currentVoiceSize = 60;

    public IMSpectrumView(Context context) {
        super(context);
        init();
    }

    public IMSpectrumView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IMSpectrumView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        barWidth = dp2px(2);
        barSpace = dp2px(3);
        minHeight = dp2px(5);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#D7DBE0"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getMeasuredHeight();
        // Example: height 100, minHeight 10 and level 60 give (90*25/50)+1 = 46, so bars rise from
        // 10 to 55px. At level 35 the range is 1, so the bars stay flat. The guard covers a view
        // shorter than minHeight.
        int maxVariety = (int) ((height - minHeight) * (currentVoiceSize - minVoiceSize) * 1.0f / (maxVoiceSize - minVoiceSize)) + 1;
        if (maxVariety <= 0) {
            maxVariety = 1;
        }
        for (int i = 0; i < barSize; i++) {
            int variety = random.nextInt(maxVariety);
            // Bar i starts at i*(space+width) and uses barWidth as its corner radius; its top is
            // raised by the random variety plus minHeight.
            canvas.drawRoundRect(i * (barSpace + barWidth), height - variety - minHeight,
                    i * (barSpace + barWidth) + barWidth, height, barWidth, barWidth, paint);
        }

    }

    /**
     * Values outside 35 to 85 are clamped. postInvalidate lets this be called from threads other
     * than the UI thread.
     */
    public void setVoiceSize(int voiceSize) {
        currentVoiceSize = voiceSize;
        if (currentVoiceSize < minVoiceSize) {
            currentVoiceSize = minVoiceSize;
        } else if (currentVoiceSize > maxVoiceSize) {
            currentVoiceSize = maxVoiceSize;
        }
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example at density 2: bars of 4px and spaces of 6px give 16*4+15*6 = 154px.
        int width = barSize * barWidth + (barSize - 1) * barSpace;
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    private int dp2px(float dpVal) {
        // Adds 0.5 so the result rounds to the nearest pixel instead of truncating.
        return (int) (dpVal * getResources().getDisplayMetrics().density + 0.5f);
    }

}
