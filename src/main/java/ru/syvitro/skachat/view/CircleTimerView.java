/*
 * Custom view that draws the time as a clockwise arc and knob starting at the top, with an mm:ss
 * label, and turns touches into whole-minute values. currentTime is the one state shared by
 * drawing, touch handling and the countdown. The countdown is a Runnable posted on a main-looper
 * Handler each second while started is true. Detaching removes pending ticks, and reattaching
 * posts a new one if started is still set, so a running countdown resumes.
 */
package ru.syvitro.skachat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import ru.syvitro.skachat.R;

/**
 * Sleep timer dial. The time is kept in seconds, from 0 to 60 minutes; one full turn is 60
 * minutes. Dragging around the dial sets whole minutes. Once started, the time counts down each
 * second until it reaches zero.
 */
public class CircleTimerView extends View {

    /**
     * Ticks and touches call back on the main thread; onTimerStart and onTimerPause run on
     * whatever thread calls startTimer or pauseTimer.
     */
    public interface CircleTimerListener {
        /** The countdown reached zero. */
        void onTimerStop();

        /** startTimer began a countdown from currentTime seconds. */
        void onTimerStart(int currentTime);

        /** pauseTimer stopped a running countdown with passedTime seconds left. */
        void onTimerPause(int passedTime);

        /** One second of the countdown passed; newValue seconds are left. */
        void onTimerTimingValueChanged(int newValue);

        /** The user let go of the dial at newValue seconds. */
        void onTimerSetValueChanged(int newValue);

        /** The user is dragging the dial; it now shows currentTime seconds. */
        void onTimerSetValueChange(int currentTime);
    }

    /**
     * 60 minutes in seconds, and also the value at which the arc closes into a full circle.
     */
    private static final int MAX_TIME = 3600;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    /**
     * Bound to the main looper so the tick can call invalidate and touch view state.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private CircleTimerListener listener;
    private int currentTime;
    /**
     * Set only between startTimer and either pauseTimer or the tick that reaches zero; the tick
     * checks it, so a post left over after pausing does nothing.
     */
    private boolean started;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!started) return;
            // Clamped at 0 in case setCurrentTime set 0 while the countdown was running.
            currentTime = Math.max(currentTime - 1, 0);
            invalidate();
            if (listener != null) listener.onTimerTimingValueChanged(currentTime);
            // started is cleared before onTimerStop, so a listener that calls startTimer there is
            // not refused as already running.
            if (currentTime == 0) {
                started = false;
                if (listener != null) listener.onTimerStop();
            } else {
                // Reposts itself only while time remains, keeping one pending tick per running
                // countdown.
                handler.postDelayed(this, 1000);
            }
        }
    };

    public CircleTimerView(Context context) {
        this(context, null);
    }

    public CircleTimerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleTimerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Colours are read from the theme preference only once, at construction.
        boolean dark = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_theme_is_dark", true);
        int accent = ContextCompat.getColor(context, R.color.colorBlue);

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(dark ? Color.argb(60, 255, 255, 255) : Color.argb(40, 0, 0, 0));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(accent);
        knobPaint.setStyle(Paint.Style.FILL);
        knobPaint.setColor(accent);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(dark ? Color.WHITE : Color.BLACK);
    }

    public void setCircleTimerListener(CircleTimerListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the time in seconds, kept within 0 to 3600.
     */
    public void setCurrentTime(int time) {
        // Example: 4000 becomes 3600 and -5 becomes 0. A running countdown carries on from the new
        // value at the next tick.
        currentTime = Math.max(0, Math.min(MAX_TIME, time));
        invalidate();
    }

    /**
     * The time shown, in seconds.
     */
    public int getCurrentTime() {
        return currentTime;
    }

    /**
     * Starts counting down; does nothing when the time is zero or a countdown already runs.
     */
    public void startTimer() {
        if (currentTime <= 0 || started) return;
        started = true;
        if (listener != null) listener.onTimerStart(currentTime);
        // Removing first keeps a single tick queued even if one was left over.
        handler.removeCallbacks(tick);
        // The first decrement comes a full second later, so the starting value stays shown for
        // that second.
        handler.postDelayed(tick, 1000);
    }

    /**
     * Stops a running countdown, keeping the time left; does nothing when none runs.
     */
    public void pauseTimer() {
        if (!started) return;
        started = false;
        handler.removeCallbacks(tick);
        if (listener != null) listener.onTimerPause(currentTime);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Keeps the view square: if one side is unbounded, the other side is used, otherwise the
        // smaller side. Example: an exact width of 300 with an UNSPECIFIED height gives 300x300.
        int size = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? width
                : MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? height
                : Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        // Nothing is drawn while padding leaves no room or before layout gives the view a size.
        if (size <= 0) return;

        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float stroke = size / 18f;
        // The radius is pulled in by one stroke so that the knob, whose radius equals the stroke,
        // stays inside the bounds: radius + stroke = size / 2.
        float radius = size / 2f - stroke;

        trackPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        canvas.drawCircle(cx, cy, radius, trackPaint);

        // Example: 900 seconds gives 90 degrees, a quarter turn.
        float sweep = 360f * currentTime / MAX_TIME;
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // drawArc measures from the 3 o'clock position, so -90 starts the arc at the top.
        canvas.drawArc(arcRect, -90f, sweep, false, arcPaint);

        // The knob sits at the arc's end, using the same -90 shift so that 0 seconds lands at the
        // top.
        double angle = Math.toRadians(sweep - 90f);
        canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)),
                stroke, knobPaint);

        textPaint.setTextSize(size / 6f);
        String text = String.format(Locale.getDefault(), "%02d:%02d", currentTime / 60, currentTime % 60);
        // ascent is negative, so subtracting half of descent + ascent centres the text vertically
        // on cy.
        canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops scrolling parents from taking over the drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                setTimeFromTouch(event.getX(), event.getY(), false);
                return true;
            case MotionEvent.ACTION_MOVE:
                setTimeFromTouch(event.getX(), event.getY(), true);
                return true;
            case MotionEvent.ACTION_UP:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                // Release and cancel both report the final value.
                if (listener != null) listener.onTimerSetValueChanged(currentTime);
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) listener.onTimerSetValueChanged(currentTime);
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Turns the touch point into whole minutes, clockwise from the top. Crossing the top while
     * dragging stops at 0 or 60 minutes instead of jumping round.
     */
    private void setTimeFromTouch(float x, float y, boolean dragging) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Swapping the atan2 arguments to (dx, cy - y) gives 0 at the top and a clockwise
        // increase, because screen y grows downward. Example: a touch straight right of the centre
        // gives 90 degrees, which is 15 minutes.
        double degrees = Math.toDegrees(Math.atan2(x - cx, cy - y));
        if (degrees < 0) degrees += 360;
        // Each minute is 6 degrees, and rounding turns 357 degrees into 60 minutes.
        int minutes = (int) Math.round(degrees / 6d);

        int previousMinutes = currentTime / 60;
        // Example: dragging from 50 minutes past the top to 2 minutes gives 60, and dragging from
        // 10 minutes back past the top to 58 gives 0.
        if (dragging && previousMinutes >= 45 && minutes < 15) minutes = 60;
        else if (dragging && previousMinutes < 15 && minutes >= 45) minutes = 0;
        minutes = Math.max(0, Math.min(60, minutes));

        int time = minutes * 60;
        // The listener hears only real changes, so moves within the same minute stay quiet.
        if (time != currentTime) {
            currentTime = time;
            invalidate();
            if (listener != null) listener.onTimerSetValueChange(currentTime);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (started) {
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending ticks are removed so the handler holds no post for a detached view; started
        // keeps its value for reattaching.
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
