/*
 * Shows a bottom sheet with a two-page pager for the timer: page 0 is the stopwatch mode and page
 * 1 is the audio count mode. Each page shows only its own switch row, and the switch is checked
 * when the shared preferences hold a value other than -1 for that mode. Clicking a row toggles its
 * switch and posts stop and start events addressed to both page fragments. Turning one mode on
 * always turns the other off. While the sheet is between onStart and onStop, sticky events tagged
 * "TimerDialog" can uncheck a switch.
 */
package ru.syvitro.skachat.dialogs;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.syvitro.skachat.R;
import ru.syvitro.skachat.dao.Data;
import ru.syvitro.skachat.dialogs.ui.TimerAudioCountFragment;
import ru.syvitro.skachat.dialogs.ui.TimerStopwatchFragment;
import ru.syvitro.skachat.helper.Helper;

public class TimerDialog extends BottomSheetDialogFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private final String TAG = "TimerDialog";

    private RelativeLayout sectionSwitchStopwatch;
    private RelativeLayout sectionSwitchAudioCount;
    private SwitchCompat switchStopwatch;
    private SwitchCompat switchAudioCount;
    private WormDotsIndicator dotsIndicator;
    private ViewPager2 viewPager;
    /**
     * This field is static, so all instances share it. It is only assigned in
     * initializeComponents, so checkTimer and the page callback must run after that.
     */
    private static SharedPreferences pref;

    public TimerDialog() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BottomSheetDialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The animation is set on the window attributes directly, before the content is inflated.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        getDialog()
                .getWindow()
                .setBackgroundDrawable(getResources().getDrawable(R.color.colorTransBlack));
        getDialog().setCanceledOnTouchOutside(true);

        View view = View.inflate(getActivity(),
                Helper.isThemeDark() ? R.layout.lay_timer_bottom_action_dark : R.layout.lay_timer_bottom_action_light, null);
        // The order matters: pref and the switches are set here, before the pager adapter is
        // attached and before checkTimer reads pref.
        initializeComponents(view);
        setDialogStateExpanded(this.getDialog());
        setViewPager();
        setOnClickListeners(sectionSwitchStopwatch, sectionSwitchAudioCount);
        checkTimer();

        return view;
    }

    /**
     * Only the stopwatch switch is synced here. The audio count switch is synced when page 1 is
     * selected. The default -1 means no stored time; for example, a stored 600 checks the switch.
     */
    private void checkTimer() {
        if (pref.getInt("pref_timer_sec", -1) != -1)
            switchStopwatch.setChecked(true);
    }

    /**
     * Expands the sheet on show and sets any later drag back to expanded, so the sheet stays open
     * at full height.
     */
    private void setDialogStateExpanded(final Dialog dialog) {
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                // Dragging snaps the sheet back to expanded, so it can't be dragged down
                behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        if (newState == BottomSheetBehavior.STATE_DRAGGING)
                            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                    @Override public void onSlide(@NonNull View bottomSheet, float slideOffset) { }
                });
            }
        });
    }

    private void initializeComponents(View view) {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        sectionSwitchStopwatch = view.findViewById(R.id.section_switch_stopwatch);
        sectionSwitchAudioCount = view.findViewById(R.id.section_switch_audio_count);

        switchStopwatch = view.findViewById(R.id.swt_stopwatch);
        switchStopwatch.setOnCheckedChangeListener(this);
        switchAudioCount = view.findViewById(R.id.swt_audio_count);
        switchAudioCount.setOnCheckedChangeListener(this);

        viewPager = view.findViewById(R.id.vp);
        // On each page change, only the matching switch row is shown and its switch is re-read
        // from preferences. For example, with pref_timer_count at 5, selecting page 1 checks the
        // audio count switch.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    sectionSwitchStopwatch.setVisibility(View.VISIBLE);
                    sectionSwitchAudioCount.setVisibility(View.GONE);
                    switchStopwatch.setChecked(pref.getInt("pref_timer_sec", -1) != -1);
                } else {
                    sectionSwitchStopwatch.setVisibility(View.GONE);
                    sectionSwitchAudioCount.setVisibility(View.VISIBLE);
                    switchAudioCount.setChecked(pref.getInt("pref_timer_count", -1) != -1);
                }
            }
        });

        dotsIndicator = view.findViewById(R.id.dots_indicator);
    }

    private void setViewPager() {
        // The child fragment manager and the dialog's lifecycle make this dialog the owner of the
        // page fragments.
        SectionPagerAdapter pageAdapter = new SectionPagerAdapter(getChildFragmentManager(), getLifecycle());
        viewPager.setAdapter(pageAdapter);
        // The dots are bound only after the adapter is set, so they can read the page count.
        dotsIndicator.setViewPager2(viewPager);
    }

    private void setOnClickListeners(View... views) {
        for (View view : views)
            view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // For example, with the stopwatch off, a click checks it, unchecks audio count, and then
        // posts stopTimerAudioCount before startTimerStopwatch, so the other mode is stopped
        // before the new one starts.
        if (id == R.id.section_switch_stopwatch) {
            if (switchStopwatch.isChecked()) {
                switchStopwatch.setChecked(false);
                sendEventBus("stopTimerStopwatch");

            } else {
                switchStopwatch.setChecked(true);
                switchAudioCount.setChecked(false);
                sendEventBus("stopTimerAudioCount");
                sendEventBus("startTimerStopwatch");
            }

        } else if (id == R.id.section_switch_audio_count) {
            if (switchAudioCount.isChecked()) {
                switchAudioCount.setChecked(false);
                sendEventBus("stopTimerAudioCount");

            } else {
                switchAudioCount.setChecked(true);
                switchStopwatch.setChecked(false);
                sendEventBus("stopTimerStopwatch");
                sendEventBus("startTimerAudioCount");
            }
        }
    }

    /**
     * The event is posted without sticky, so only subscribers registered at that moment receive
     * it. The two tags address both page fragments.
     */
    private void sendEventBus(String action) {
        EventBus.getDefault().post(new Data(new String[]{"TimerStopwatchFragment", "TimerAudioCountFragment"}, action));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check avoids registering twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { }

    /**
     * As a sticky subscriber, this also receives the last matching event as soon as it registers.
     * Delivery is on the main thread, where the switches may be changed.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
        // Only the "TimerDialog" tag is acted on. A null action on that tag ends the whole method,
        // and unknown actions are ignored.
        if (data.getTags() == null)
            return;

        for (String tag : data.getTags()) {
            if (tag != null) {
                if (tag.equals("TimerDialog")) {
                    if (data.getAction() == null)
                        return;
                    switch (data.getAction()) {
                        case "switch_state_stopwatch":
                            // This only unchecks the switch. It posts no stop event and leaves the
                            // preferences unchanged.
                            switchStopwatch.setChecked(false);
                            break;

                        case "switch_state_audio_count":
                            switchAudioCount.setChecked(false);
                            break;
                    }
                }
            }
        }
    }

    /**
     * The adapter has two fixed pages: position 0 gives the stopwatch fragment, and any other
     * position gives the audio count fragment.
     */
    public static class SectionPagerAdapter extends FragmentStateAdapter {
        public SectionPagerAdapter(FragmentManager fm, Lifecycle lifecycle) {
            super(fm, lifecycle);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            if (position == 0) {
                return TimerStopwatchFragment.getInstance();
            } else {
                return TimerAudioCountFragment.getInstance();
            }
        }

        @Override
        public int getItemCount() { return 2; }
    }
}
