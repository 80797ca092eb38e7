// Stand-in for the unserved IconSwitch library (com.polyak): a two-position switch drawn in code.
package com.polyak.iconswitch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A switch with a left and a right position. It draws a rounded track and a round thumb on the
 * checked side, in that side's thumb colour. A tap moves the thumb to the other side and tells
 * the listener; setChecked moves it without telling the listener.
 */
public class IconSwitch extends View {

    public enum Checked {
        LEFT, RIGHT
    }

    public interface CheckedChangeListener {
        void onCheckChanged(Checked current);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private Checked checked = Checked.LEFT;
    private int thumbColorLeft = Color.parseColor("#F44336");
    private int thumbColorRight = Color.parseColor("#2196F3");
    private CheckedChangeListener listener;

    public IconSwitch(Context context) {
        this(context, null);
    }

    public IconSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.argb(60, 0, 0, 0));
        setClickable(true);
        setFocusable(true);
    }

    public void setChecked(Checked checked) {
        if (checked == null || this.checked == checked) {
            return;
        }
        this.checked = checked;
        invalidate();
    }

    public Checked getChecked() {
        return checked;
    }

    public void setThumbColorLeft(int color) {
        thumbColorLeft = color;
        invalidate();
    }

    public void setThumbColorRight(int color) {
        thumbColorRight = color;
        invalidate();
    }

    public void setCheckedChangeListener(CheckedChangeListener listener) {
        this.listener = listener;
    }

    /** A tap (or a click from code) toggles the side and notifies the listener. */
    @Override
    public boolean performClick() {
        checked = checked == Checked.LEFT ? Checked.RIGHT : Checked.LEFT;
        invalidate();
        boolean handled = super.performClick();
        if (listener != null) {
            listener.onCheckChanged(checked);
        }
        return handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int w = resolveSize(Math.round(72 * density), widthMeasureSpec);
        int h = resolveSize(Math.round(36 * density), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) {
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float inset = h * 0.15f;
        rect.set(left + inset, top + inset, left + w - inset, top + h - inset);
        float trackRadius = rect.height() / 2f;
        canvas.drawRoundRect(rect, trackRadius, trackRadius, trackPaint);

        float radius = h / 2f - h * 0.05f;
        float cy = top + h / 2f;
        float cx = checked == Checked.LEFT ? left + h / 2f : left + w - h / 2f;
        thumbPaint.setColor(checked == Checked.LEFT ? thumbColorLeft : thumbColorRight);
        canvas.drawCircle(cx, cy, radius, thumbPaint);
    }
}
