// Stand-in for the unserved MultiWaveHeader library (com.scwang.wave): two sine waves drawn in code.
package com.scwang.wave;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** Draws two translucent sine waves along its bottom; start() makes them flow sideways. */
public class MultiWaveHeader extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private ValueAnimator animator;
    private boolean running;
    private float phase;

    public MultiWaveHeader(Context context) {
        this(context, null);
    }

    public MultiWaveHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
    }

    /** Starts the waves flowing; they keep going until the view leaves the window. */
    public void start() {
        running = true;
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, (float) (2 * Math.PI));
            animator.setDuration(3000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(a -> {
                phase = (float) a.getAnimatedValue();
                invalidate();
            });
        }
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) {
            start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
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

    /** One wave: its crest line sits at level * h, its height is a tenth of the view. */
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
