// Stand-in for the unserved VuMeter library (io.gresse.hugo.vumeterlibrary): a few bouncing bars drawn in code.
package io.gresse.hugo.vumeterlibrary;

import android.animation.TimeAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Three vertical bars. resume(true) makes them bounce; resume(false) shows them still at a
 * playing height. stop(true) lets them sink to rest; stop(false) drops them at once.
 */
public class VuMeterView extends View {

    private static final int BARS = 3;
    private static final float REST = 0.15f;
    /** How fast (fraction of full height per ms) the bars sink after stop(true). */
    private static final float SINK_PER_MS = 1f / 300f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] heights = new float[BARS];
    private final TimeAnimator ticker = new TimeAnimator();
    private boolean playing;
    private boolean animating;

    public VuMeterView(Context context) {
        this(context, null);
    }

    public VuMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        for (int i = 0; i < BARS; i++) {
            heights[i] = REST;
        }
        ticker.setTimeListener((animation, totalTime, deltaTime) -> tick(totalTime, deltaTime));
    }

    public void resume(boolean animate) {
        playing = true;
        if (animate) {
            startTicker();
        } else {
            stopTicker();
            heights[0] = 0.6f;
            heights[1] = 0.9f;
            heights[2] = 0.4f;
            invalidate();
        }
    }

    public void stop(boolean animate) {
        playing = false;
        if (animate) {
            startTicker();
        } else {
            stopTicker();
            for (int i = 0; i < BARS; i++) {
                heights[i] = REST;
            }
            invalidate();
        }
    }

    private void startTicker() {
        animating = true;
        if (isAttachedToWindow() && !ticker.isStarted()) {
            ticker.start();
        }
    }

    private void stopTicker() {
        animating = false;
        ticker.cancel();
    }

    private void tick(long totalTime, long deltaTime) {
        if (playing) {
            for (int i = 0; i < BARS; i++) {
                double speed = 0.006 + 0.003 * i;
                heights[i] = 0.2f + 0.8f * (float) Math.abs(Math.sin(totalTime * speed + i * 1.3));
            }
        } else {
            boolean allAtRest = true;
            for (int i = 0; i < BARS; i++) {
                heights[i] = Math.max(REST, heights[i] - deltaTime * SINK_PER_MS);
                if (heights[i] > REST) {
                    allAtRest = false;
                }
            }
            if (allAtRest) {
                stopTicker();
            }
        }
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animating && !ticker.isStarted()) {
            ticker.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        ticker.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(24 * density), widthMeasureSpec),
                resolveSize(Math.round(24 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) {
            return;
        }
        float slot = w / BARS;
        float gap = slot * 0.25f;
        float bottom = getPaddingTop() + h;
        for (int i = 0; i < BARS; i++) {
            float left = getPaddingLeft() + i * slot + gap / 2f;
            canvas.drawRect(left, bottom - h * heights[i], left + slot - gap, bottom, paint);
        }
    }
}
