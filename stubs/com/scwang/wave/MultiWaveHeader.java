// Stand-in for the unserved MultiWaveHeader library (com.scwang.wave): two sine waves drawn in code.
package com.scwang.wave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws two translucent sine waves along its bottom; start() makes them flow sideways.
 * The flow is stepped by delayed Handler messages (20 a second) while the view is attached,
 * not by a frame animator, so a test host that runs all due tasks is never kept busy.
 */
public class MultiWaveHeader extends View {

    private static final long TICK_MS = 50;
    /** One full wave length every 3 seconds. */
    private static final float PHASE_STEP = (float) (2 * Math.PI * TICK_MS / 3000.0);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private boolean running;
    private float phase;

    public MultiWaveHeader(Context context) {
        this(context, null);
    }

    public MultiWaveHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
    }

    /** Starts the waves flowing; they flow whenever the view is in a window. */
    public void start() {
        running = true;
        handler.removeCallbacks(tick);
        if (isAttachedToWindow()) {
            handler.postDelayed(tick, TICK_MS);
        }
    }

    private void tick() {
        phase = (phase + PHASE_STEP) % (float) (2 * Math.PI);
        invalidate();
        if (running && isAttachedToWindow()) {
            handler.postDelayed(tick, TICK_MS);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) {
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
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        drawWave(canvas, w, h, phase, 0.55f, Color.argb(90, 255, 255, 255));
        drawWave(canvas, w, h, -phase * 1.5f + 1f, 0.7f, Color.argb(150, 255, 255, 255));
    }

    /** One wave: its middle line sits at level * h, its height is a tenth of the view. */
    private void drawWave(Canvas canvas, int w, int h, float shift, float level, int color) {
        float amplitude = h * 0.1f;
        float base = h * level;
        path.reset();
        path.moveTo(0, h);
        int step = Math.max(1, w / 60);
        for (int x = 0; x <= w; x += step) {
            double angle = 2 * Math.PI * x / w + shift;
            path.lineTo(x, base + (float) (amplitude * Math.sin(angle)));
        }
        path.lineTo(w, h);
        path.close();
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }
}
