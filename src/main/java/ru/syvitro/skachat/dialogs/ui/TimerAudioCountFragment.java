/*
 * Lets the user pick a count for the audio timer with a number picker and keeps the chosen count
 * in shared preferences under "pref_timer_count", where -1 means no timer is set. Start and stop
 * requests arrive as sticky EventBus Data events tagged with this class's simple name. When the
 * user changes the picker, the stored count is cleared and a "switch_state_audio_count" event is
 * posted to the listener tagged "TimerDialog".
 */
package ru.syvitro.skachat.dialogs.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.shawnlin.numberpicker.NumberPicker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.syvitro.skachat.R;
import ru.syvitro.skachat.dao.Data;
import ru.syvitro.skachat.helper.Helper;

public class TimerAudioCountFragment extends Fragment
        implements NumberPicker.OnValueChangeListener {

    private SharedPreferences pref;
    private NumberPicker numberPicker;
    /**
     * Incoming events are matched against this value, so senders must use the exact simple class
     * name "TimerAudioCountFragment" as a tag.
     */
    private final String TAG = TimerAudioCountFragment.class.getSimpleName();

    public TimerAudioCountFragment() {}

    public static Fragment getInstance() {
        return new TimerAudioCountFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The preferences and the picker are set up here, before onStart registers with EventBus,
        // so a sticky event replayed on registration finds both ready.
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        View view = inflater.inflate(Helper.isThemeDark() ?
                R.layout.lay_frag_audio_count_dark : R.layout.lay_frag_audio_count_light, container, false);
        initComponents(view);
        setTimer();
        return view;
    }

    private void setTimer() {
        // If a count is stored, reopening the view shows it again; with -1 the picker keeps its
        // layout default.
        int count = pref.getInt("pref_timer_count", -1);
        if (count != -1) {
            numberPicker.setValue(count);
        }
    }

    private void initComponents(View view) {
        numberPicker = view.findViewById(R.id.number_picker);
        numberPicker.setOnValueChangedListener(this);
    }

    // Changing the value switches the running timer off
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        EventBus.getDefault().post(new Data(new String[]{"TimerDialog"}, "switch_state_audio_count"));
        // Resetting to -1 means a later reopen will not restore the old count until a new start
        // event stores the current picker value.
        pref.edit().putInt("pref_timer_count", -1).apply();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check avoids registering twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
        if (data.getTags() == null) return;

        for (String tag : data.getTags()) {

            if (tag == null) continue;

            if (tag.equals(TAG)) {

                // A null action ends handling of the whole event, including any tags after this
                // one.
                if (data.getAction() == null) return;

                switch (data.getAction()) {
                    case "stopTimerAudioCount":
                        pref.edit().putInt("pref_timer_count", -1).apply();
                        break;
                    case "startTimerAudioCount":
                        // Starting stores whatever the picker shows at that moment; for example, a
                        // picker at 5 saves 5 for setTimer to restore.
                        pref.edit().putInt("pref_timer_count", numberPicker.getValue()).apply();
                        break;
                }
            }
        }
    }

}
