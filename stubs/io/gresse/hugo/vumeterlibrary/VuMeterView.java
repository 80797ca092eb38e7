// Stand-in for the unserved VuMeter library (io.gresse.hugo.vumeterlibrary): a few bouncing bars drawn in code.
package io.gresse.hugo.vumeterlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Three vertical bars. resume(true) makes them bounce; resume(false) shows them still at a
 * playing height. stop(true) lets them sink to rest; stop(false) drops them at once.
 * The bars move in steps driven by delayed Handler messages (12 a second) while the view is
 * attached, not by a frame animator, so a test host that runs all due tasks is never kept busy.
 */
public class VuMeterView extends View {

    private static final int BARS = 3;
    private static final float REST = 0.15f;
    private static final long TICK_MS = 80;
    /** How much of the full height the bars sink per step after stop(true). */
    private static final float SINK_PER_TICK = 0.25f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] heights = new float[BARS];
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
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
    }

    public void resume(boolean animate) {
        playing = true;
        if (animate) {
            startTicks();
        } else {
            stopTicks();
            heights[0] = 0.6f;
            heights[1] = 0.9f;
            heights[2] = 0.4f;
            invalidate();
        }
    }

    public void stop(boolean animate) {
        playing = false;
        if (animate) {
            startTicks();
        } else {
            stopTicks();
            for (int i = 0; i < BARS; i++) {
                heights[i] = REST;
            }
            invalidate();
        }
    }

    private void startTicks() {
        animating = true;
        handler.removeCallbacks(tick);
        if (isAttachedToWindow()) {
            handler.postDelayed(tick, TICK_MS);
        }
    }

    private void stopTicks() {
        animating = false;
        handler.removeCallbacks(tick);
    }

    private void tick() {
        if (playing) {
            long now = SystemClock.uptimeMillis();
            for (int i = 0; i < BARS; i++) {
                double speed = 0.006 + 0.003 * i;
                heights[i] = 0.2f + 0.8f * (float) Math.abs(Math.sin(now * speed + i * 1.3));
            }
        } else {
            boolean allAtRest = true;
            for (int i = 0; i < BARS; i++) {
                heights[i] = Math.max(REST, heights[i] - SINK_PER_TICK);
                if (heights[i] > REST) {
                    allAtRest = false;
                }
            }
            if (allAtRest) {
                animating = false;
            }
        }
        invalidate();
        if (animating && isAttachedToWindow()) {
            handler.postDelayed(tick, TICK_MS);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animating) {
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, TICK_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(tick);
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
