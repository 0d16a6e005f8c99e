package ctrip.android.imkit.widget.speech;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The wave shown while speech is recorded: a few sine lines that move while running, their
 * height following the last volume reported (0 to 100).
 */
public class WaveLineView extends View {

    /**
     * Told when the wave can't be drawn, so the panel can report the problem.
     */
    public interface WaveCallBack {
        void onCallBack();
    }

    private static final int LINES = 3;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private WaveCallBack waveCallBack;
    private boolean running;
    private float volume;
    private float phase;

    public WaveLineView(Context context) {
        this(context, null);
    }

    public WaveLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        paint.setColor(Color.parseColor("#0086F6"));
    }

    public void setWaveCallBack(WaveCallBack waveCallBack) {
        this.waveCallBack = waveCallBack;
    }

    public void startAnim() {
        running = true;
        invalidate();
    }

    public boolean isRunning() {
        return running;
    }

    public void setVolume(int volume) {
        this.volume = Math.max(0, Math.min(100, volume));
    }

    @Override
    protected void onDetachedFromWindow() {
        running = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            int width = getWidth();
            int height = getHeight();
            if (width <= 0 || height <= 0) {
                return;
            }
            float mid = height / 2f;
            // A quiet line keeps a small swing so the wave still shows it is listening.
            float amplitude = mid * (0.1f + 0.9f * volume / 100f);
            for (int line = 0; line < LINES; line++) {
                float scale = 1f - line * 0.3f;
                paint.setAlpha(255 - line * 70);
                path.reset();
                for (int x = 0; x <= width; x += 4) {
                    // The ends are pinned to the middle so each line reads as one wave.
                    float envelope = (float) Math.sin(Math.PI * x / width);
                    float y = mid + (float) Math.sin(2 * Math.PI * x / width * 1.5 + phase + line) * amplitude * scale * envelope;
                    if (x == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }
                canvas.drawPath(path, paint);
            }
            if (running) {
                phase += 0.15f;
                postInvalidateOnAnimation();
            }
        } catch (RuntimeException e) {
            running = false;
            if (waveCallBack != null) {
                waveCallBack.onCallBack();
            }
        }
    }
}
