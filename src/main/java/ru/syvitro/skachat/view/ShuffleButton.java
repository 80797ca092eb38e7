/*
 * Image button that keeps shuffle as 0 or 1 in state, loads and saves it through shared
 * preferences, and shows it through alpha, an accent tint and the content description.
 * Construction and each click both go through showState, and onDraw paints a glyph only when no
 * image is set.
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
 * Player shuffle toggle. Each click flips "pref_shuffle_state" in the default preferences
 * (0 off, 1 on), which AudioService reads to pick the next track. On shows the icon in the accent
 * colour, off shows it faded. Without an image from the layout a shuffle glyph is drawn.
 */
public class ShuffleButton extends AppCompatImageView {

    /**
     * Public so other code can read the same key.
     */
    public static final String PREF_SHUFFLE_STATE = "pref_shuffle_state";

    private final SharedPreferences pref;
    private final Paint glyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int accentColor;
    private final int normalColor;
    private int state;

    public ShuffleButton(Context context) {
        this(context, null);
    }

    public ShuffleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShuffleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        accentColor = ContextCompat.getColor(context, R.color.colorBlue);
        normalColor = pref.getBoolean("pref_theme_is_dark", true) ? Color.WHITE : Color.BLACK;
        glyphPaint.setTextAlign(Paint.Align.CENTER);
        // Any stored value other than 1 reads as off, so state holds only 0 or 1.
        state = pref.getInt(PREF_SHUFFLE_STATE, 0) == 1 ? 1 : 0;
        showState();
    }

    @Override
    public boolean performClick() {
        state = state == 1 ? 0 : 1;
        // Saved before super runs, so a click listener already sees the new state.
        pref.edit().putInt(PREF_SHUFFLE_STATE, state).apply();
        showState();
        return super.performClick();
    }

    private void showState() {
        boolean on = state == 1;
        setAlpha(on ? 1f : 0.4f);
        // SRC_IN tints the layout image fully in the accent colour.
        if (on) setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        else clearColorFilter();
        setContentDescription(on ? "Перемешивание включено" : "Перемешивание выключено");
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // super has already drawn the layout image, so the glyph serves only as a fallback.
        if (getDrawable() != null) return;
        float size = Math.min(getWidth(), getHeight());
        glyphPaint.setTextSize(size * 0.6f);
        // The text is coloured here because the colour filter tints only the image.
        glyphPaint.setColor(state == 1 ? accentColor : normalColor);
        float cx = getWidth() / 2f;
        // ascent is negative, so subtracting half of descent + ascent centres the glyph
        // vertically.
        float cy = getHeight() / 2f - (glyphPaint.descent() + glyphPaint.ascent()) / 2f;
        canvas.drawText("\u21C4", cx, cy, glyphPaint);
    }
}
