/*
 * Drives the stopwatch tab of the timer dialog through a CircleTimerView and keeps the started
 * value in shared preferences under "pref_timer_sec", where -1 means no timer. Sticky EventBus
 * Data events tagged with this class's simple name start or stop the dial. The dial's start and
 * pause callbacks send "start_timer" or "stop_timer" intents to AudioService. A user change to the
 * dial cancels the timer and posts "switch_state_stopwatch" to the "TimerDialog" listener.
 * onCreateView must run before the EventBus registration in onStart, so that the view and
 * preferences exist when a sticky event is replayed.
 */
package ru.syvitro.skachat.dialogs.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.syvitro.skachat.R;
import ru.syvitro.skachat.dao.Data;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.services.AudioService;
import ru.syvitro.skachat.view.CircleTimerView;

public class TimerStopwatchFragment extends Fragment
        implements CircleTimerView.CircleTimerListener {

    /**
     * This is the lowest value a started timer may have; the start case in onEvent raises smaller
     * values to it.
     */
    private static final int MIN_SEC = 60;

    private SharedPreferences pref;
    private CircleTimerView circleTimerView;

    private final String TAG = TimerStopwatchFragment.class.getSimpleName();
    private static TimerStopwatchFragment instance;

    public TimerStopwatchFragment() {}

    public static Fragment getInstance() {
        if (instance == null) {
            instance = new TimerStopwatchFragment();
        }
        return new TimerStopwatchFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        View view = inflater.inflate(Helper.isThemeDark() ?
                R.layout.lay_frag_stopwatch_dark: R.layout.lay_frag_stopwatch_light, container, false);
        initComponents(view);
        setTimer();
        return view;
    }

    private void initComponents(View view) {
        circleTimerView = view.findViewById(R.id.ctv);
        circleTimerView.setCircleTimerListener(this);
    }

    private void setTimer() {
        // A stored value means a timer was started and not cleared, so the dial is restored to
        // that value and started again; otherwise the dial starts from zero.
        int sec = pref.getInt("pref_timer_sec", -1);
        if (sec != -1) {
            circleTimerView.setCurrentTime(sec);
            circleTimerView.startTimer();
        } else {
            circleTimerView.setCurrentTime(0);
        }
    }

    @Override
    public void onTimerStop() {
        EventBus.getDefault().post(new Data(new String[]{"TimerDialog"}, "switch_state_stopwatch"));
    }

    @Override
    public void onTimerStart(int currentTime) {
        // With no activity attached there is no context to build the intent from, so the service
        // request is dropped.
        if (getActivity() == null) return;
        Intent intent = new Intent(getActivity(), AudioService.class);
        intent.setAction("start_timer");
        // The service is started through the application context rather than the activity itself.
        getActivity().getApplicationContext().startService(intent);
    }

    // Moving the dial while a timer runs switches it off
    @Override
    public void onTimerSetValueChange(int currentTime) {
        // A dial value of 0 is ignored. Otherwise the dialog's switch is toggled, the dial is
        // paused, and the stored value is reset to -1 so it is not restored when the view is
        // rebuilt.
        if (currentTime > 0) {
            EventBus.getDefault().post(new Data(new String[]{"TimerDialog"}, "switch_state_stopwatch"));
            circleTimerView.pauseTimer();
            pref.edit().putInt("pref_timer_sec", -1).apply();
        }
    }

    @Override
    public void onTimerPause(int passedTime) {
        // This uses the same guard as onTimerStart; without an activity no stop intent is sent.
        if (getActivity() == null) return;
        Intent intent = new Intent(getActivity(), AudioService.class);
        intent.setAction("stop_timer");
        getActivity().getApplicationContext().startService(intent);
    }

    @Override
    public void onTimerSetValueChanged(int newValue) {}

    @Override
    public void onTimerTimingValueChanged(int newValue) {}

    @Override
    public void onStart() {
        super.onStart();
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

            // Events carry a list of tags, and only the one equal to this class's simple name is
            // acted on.
            if (tag.equals(TAG)) {

                // A null action stops processing of every remaining tag for this event.
                if (data.getAction() == null) return;

                switch (data.getAction()) {
                    case "stopTimerStopwatch":
                        circleTimerView.pauseTimer();
                        pref.edit().putInt("pref_timer_sec", -1).apply();
                        break;
                    case "startTimerStopwatch":
                        // Values under MIN_SEC are raised to it. For example, a dial at 25 starts
                        // at 60 and 60 is stored, while a dial at 90 starts and stores 90.
                        if (circleTimerView.getCurrentTime() < MIN_SEC) {
                            circleTimerView.setCurrentTime(MIN_SEC);
                        }
                        circleTimerView.startTimer();
                        // The stored value is the one set at start, not the time remaining, so
                        // setTimer restarts the dial from this value whenever the view is
                        // recreated.
                        pref.edit().putInt("pref_timer_sec", circleTimerView.getCurrentTime()).apply();
                        break;
                }
            }
        }
    }

}
