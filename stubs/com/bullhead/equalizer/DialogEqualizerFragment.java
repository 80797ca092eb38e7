// Stand-in for the unserved AndroidEqualizer library (com.bullhead.equalizer): an equalizer dialog built in code over android.media.audiofx.Equalizer.
package com.bullhead.equalizer;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An on/off switch and one slider per band of an Equalizer on the given audio session. The
 * switch sets Settings.isEqualizerEnabled, turns the effect on or off and calls the status
 * listener. The Equalizer is kept after the dialog closes, so the sound stays shaped; when it
 * can't be made, the bands are shown disabled.
 */
public class DialogEqualizerFragment extends DialogFragment {

    private static final String ARG_SESSION = "audio_session_id";
    private static final String ARG_THEME = "theme_color";
    private static final String ARG_ACCENT = "accent_color";

    /** Labels of the bands shown, disabled, when no Equalizer can be made. */
    private static final String[] PLACEHOLDER_BANDS = {"60 Гц", "230 Гц", "910 Гц", "3.6 кГц", "14 кГц"};

    private static final short DEFAULT_MIN_LEVEL = -1500;
    private static final short DEFAULT_MAX_LEVEL = 1500;

    private static Equalizer equalizer;
    private static int equalizerSession = -1;

    private CompoundButton.OnCheckedChangeListener statusListener;

    public DialogEqualizerFragment() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        int session = args.getInt(ARG_SESSION, 0);
        int themeColor = args.getInt(ARG_THEME, Color.WHITE);
        int accentColor = args.getInt(ARG_ACCENT, Color.parseColor("#2196F3"));
        int textColor = isDark(themeColor) ? Color.WHITE : Color.BLACK;

        Equalizer eq = obtainEqualizer(session);
        List<String> labels = new ArrayList<>();
        short minLevel = 0;
        short maxLevel = 0;
        if (eq != null) {
            try {
                short[] range = eq.getBandLevelRange();
                minLevel = range[0];
                maxLevel = range[1];
                if (maxLevel <= minLevel) {
                    // No usable range reported (Robolectric's Equalizer says [0, 0]): use the
                    // usual -15..+15 dB, in millibels.
                    minLevel = DEFAULT_MIN_LEVEL;
                    maxLevel = DEFAULT_MAX_LEVEL;
                }
                short bands = eq.getNumberOfBands();
                for (short band = 0; band < bands; band++) {
                    int milliHertz = eq.getCenterFreq(band);
                    labels.add(milliHertz > 0 ? frequencyLabel(milliHertz) : "Полоса " + (band + 1));
                }
                if (labels.isEmpty()) {
                    eq = null;
                }
            } catch (RuntimeException e) {
                eq = null;
            }
        }
        if (eq == null) {
            labels.clear();
            for (String label : PLACEHOLDER_BANDS) {
                labels.add(label);
            }
        }

        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(themeColor);
        int pad = dp(16);
        root.setPadding(pad, pad, pad, pad);

        LinearLayout header = new LinearLayout(requireContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(requireContext());
        title.setText("Эквалайзер");
        title.setTextColor(textColor);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Switch toggle = new Switch(requireContext());
        toggle.setChecked(Settings.isEqualizerEnabled);
        if (Build.VERSION.SDK_INT >= 23) {
            toggle.setThumbTintList(ColorStateList.valueOf(accentColor));
        }
        header.addView(toggle);
        root.addView(header);

        if (eq == null) {
            TextView note = new TextView(requireContext());
            note.setText("Эквалайзер недоступен на этом устройстве");
            note.setTextColor(textColor);
            note.setPadding(0, dp(8), 0, 0);
            root.addView(note);
        }

        List<SeekBar> bars = new ArrayList<>();
        final Equalizer effect = eq;
        final short min = minLevel;
        for (int i = 0; i < labels.size(); i++) {
            LinearLayout row = new LinearLayout(requireContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(8), 0, 0);

            TextView label = new TextView(requireContext());
            label.setText(labels.get(i));
            label.setTextColor(textColor);
            row.addView(label, new LinearLayout.LayoutParams(dp(72), ViewGroup.LayoutParams.WRAP_CONTENT));

            SeekBar bar = new SeekBar(requireContext());
            bar.setProgressTintList(ColorStateList.valueOf(accentColor));
            bar.setThumbTintList(ColorStateList.valueOf(accentColor));
            if (effect != null) {
                final short band = (short) i;
                bar.setMax(maxLevel - minLevel);
                try {
                    int level = Math.max(minLevel, Math.min(maxLevel, effect.getBandLevel(band)));
                    bar.setProgress(level - minLevel);
                } catch (RuntimeException e) {
                    bar.setProgress((maxLevel - minLevel) / 2);
                }
                bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            try {
                                effect.setBandLevel(band, (short) (progress + min));
                            } catch (RuntimeException ignored) {
                                // The effect was released or lost its session: the slider just moves.
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            } else {
                bar.setMax(100);
                bar.setProgress(50);
            }
            bar.setEnabled(effect != null && Settings.isEqualizerEnabled);
            row.addView(bar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            root.addView(row);
            bars.add(bar);
        }

        toggle.setOnCheckedChangeListener((button, checked) -> {
            Settings.isEqualizerEnabled = checked;
            if (effect != null) {
                try {
                    effect.setEnabled(checked);
                } catch (RuntimeException ignored) {
                    // The effect could not be switched; the setting is still recorded.
                }
            }
            for (SeekBar bar : bars) {
                bar.setEnabled(effect != null && checked);
            }
            if (statusListener != null) {
                statusListener.onCheckedChanged(button, checked);
            }
        });
        return root;
    }

    /** The Equalizer for this session, made once and kept; null when the device can't make one. */
    private static synchronized Equalizer obtainEqualizer(int session) {
        if (equalizer != null && equalizerSession == session) {
            return equalizer;
        }
        if (equalizer != null) {
            try {
                equalizer.release();
            } catch (RuntimeException ignored) {
                // Already gone.
            }
            equalizer = null;
            equalizerSession = -1;
        }
        try {
            Equalizer eq = new Equalizer(0, session);
            eq.setEnabled(Settings.isEqualizerEnabled);
            equalizer = eq;
            equalizerSession = session;
        } catch (RuntimeException | LinkageError e) {
            equalizer = null;
        }
        return equalizer;
    }

    private static String frequencyLabel(int milliHertz) {
        int hz = milliHertz / 1000;
        if (hz >= 1000) {
            return String.format(Locale.US, "%.1f кГц", hz / 1000f);
        }
        return hz + " Гц";
    }

    private static boolean isDark(int color) {
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance < 128;
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public static final class Builder {
        private int audioSessionId;
        private CompoundButton.OnCheckedChangeListener statusListener;
        private int themeColor = Color.WHITE;
        private int accentColor = Color.parseColor("#2196F3");

        public Builder setAudioSessionId(int audioSessionId) {
            this.audioSessionId = audioSessionId;
            return this;
        }

        /** Called with the switch and its new state each time the equalizer is turned on or off. */
        public Builder setStatusListener(CompoundButton.OnCheckedChangeListener statusListener) {
            this.statusListener = statusListener;
            return this;
        }

        /** Background colour of the dialog. */
        public Builder themeColor(int themeColor) {
            this.themeColor = themeColor;
            return this;
        }

        /** Colour of the switch and the sliders. */
        public Builder setAccentColor(int accentColor) {
            this.accentColor = accentColor;
            return this;
        }

        public DialogEqualizerFragment build() {
            DialogEqualizerFragment fragment = new DialogEqualizerFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SESSION, audioSessionId);
            args.putInt(ARG_THEME, themeColor);
            args.putInt(ARG_ACCENT, accentColor);
            fragment.setArguments(args);
            fragment.statusListener = statusListener;
            return fragment;
        }
    }
}
