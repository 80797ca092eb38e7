/*
 * Image button that keeps the repeat mode in state, loads and saves it through shared preferences,
 * and shows it through alpha, a colour filter, the content description and a drawn badge.
 * Construction and each click both end in showState, which sets the look and invalidates, and
 * onDraw then adds the fallback glyph and the "1" badge.
 */
package ru.syvitro.skachat.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import ru.syvitro.skachat.R;

/**
 * Player repeat mode. Each click moves "pref_repeat_state" in the default preferences through
 * -1 (off) → 0 (repeat all) → 1 (repeat one) → -1, as AudioService reads it when a track ends.
 * Off shows the icon faded, repeat all in the accent colour, repeat one in the accent colour with
 * a small "1". Without an image from the layout a repeat glyph is drawn.
 */
public class RepeatButton extends AppCompatImageView {

    /**
     * Public so other code can read the same key.
     */
    public static final String PREF_REPEAT_STATE = "pref_repeat_state";

    private final SharedPreferences pref;
    private final Paint glyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int accentColor;
    private final int normalColor;
    private int state;

    public RepeatButton(Context context) {
        this(context, null);
    }

    public RepeatButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RepeatButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        accentColor = ContextCompat.getColor(context, R.color.colorBlue);
        // Colour of the drawn glyph when repeat is off, picked once from the theme preference.
        normalColor = pref.getBoolean("pref_theme_is_dark", true) ? Color.WHITE : Color.BLACK;
        glyphPaint.setTextAlign(Paint.Align.CENTER);
        state = pref.getInt(PREF_REPEAT_STATE, -1);
        // A stored value outside -1..1 falls back to off, so the cycle in performClick starts from
        // a known state.
        if (state < -1 || state > 1) state = -1;
        showState();
    }

    @Override
    public boolean performClick() {
        // Example: -1 becomes 0, 0 becomes 1, and 1 becomes -1.
        state = state == -1 ? 0 : state == 0 ? 1 : -1;
        pref.edit().putInt(PREF_REPEAT_STATE, state).apply();
        showState();
        // super runs after the new state is saved, so a click listener reads the new value.
        return super.performClick();
    }

    private void showState() {
        boolean on = state != -1;
        setAlpha(on ? 1f : 0.4f);
        // SRC_IN replaces the layout image's colours with the accent colour and keeps its shape.
        if (on) setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        else clearColorFilter();
        setContentDescription(state == 1 ? "Повтор трека" : state == 0 ? "Повтор списка" : "Повтор выключен");
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // Drawn text takes its colour from state here, because the colour filter set in showState
        // tints only the image.
        int color = state == -1 ? normalColor : accentColor;
        glyphPaint.setColor(color);
        if (getDrawable() == null) {
            glyphPaint.setTextSize(size * 0.6f);
            float cy = getHeight() / 2f - (glyphPaint.descent() + glyphPaint.ascent()) / 2f;
            canvas.drawText("\u21BB", getWidth() / 2f, cy, glyphPaint);
        }
        if (state == 1) {
            glyphPaint.setTextSize(size * 0.3f);
            glyphPaint.setFakeBoldText(true);
            // The badge sits near the top right corner: its centre is 15% of size in from the
            // right edge, and its baseline is 30% of size down.
            canvas.drawText("1", getWidth() - size * 0.15f, size * 0.3f, glyphPaint);
            // Reset so that later text drawn with this paint is not bold.
            glyphPaint.setFakeBoldText(false);
        }
    }
}
