/*
 * Drives a full-screen player view for the track held by a shared playlist holder, keeping it in
 * sync with a bound AudioService. Track state comes in two ways: the holder when the view is
 * created or resumed, then broadcasts with the action "audio", whose integer "command" extra picks
 * how the title, play/pause toggle, spinner, progress bar and cover scale change. User actions go
 * the other way: seek bars, buttons and cover swipes call the service through the binder, which
 * onStart binds and onStop releases. The system volume and a preference-stored background colour
 * are mirrored through a content observer and a preference listener.
 */
package ru.syvitro.skachat.ui.sections;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bullhead.equalizer.DialogEqualizerFragment;
import com.bullhead.equalizer.Settings;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import ru.syvitro.skachat.R;
import ru.syvitro.skachat.adapters.AudioCoverAdapter;
import ru.syvitro.skachat.constants.Constant;
import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.dialogs.TimerDialog;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.holder.PlaylistHolder;
import ru.syvitro.skachat.listener.AudioListener;
import ru.syvitro.skachat.services.AudioService;
import ru.syvitro.skachat.view.RepeatButton;
import ru.syvitro.skachat.view.ShuffleButton;

/**
 * Acts as the listener for its own seek bars, toggle, clicks and preference changes, so each
 * callback tells sources apart by view id or preference key.
 */
public class Player_ extends Fragment
        implements SeekBar.OnSeekBarChangeListener,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onAttach from the host context and cleared in onDetach; showAudioAction passes the
     * current track to it.
     */
    private AudioListener audioListener;

    private final String TAG = Player_.class.getSimpleName();
    private FrameLayout sectionPrev, sectionNext, sectionPlayPause, secCloseVolume,
            sectionShuffle, sectionRepeat, sectionAction, sectionStopwatch, sectionEqualizer,
            sectionVolume, background;
    private LinearLayout sectionPlaybackSpeed, sectionVolumeLayout;

    private ScaleAnimation anim;
    private RecyclerView rvCovers;
    private LinearLayoutManager linearLayoutManager;

    private ImageView stopwatch, icEqualizer;
    private TextView txtCurrentDur, txtAllDur, txtPlayerTitle, txtPlayerArtist, txtPlaybackSpeed;
    private SeekBar sbProgress, sbVolume;
    private ToggleButton playerPlayPause;
    private ShuffleButton playerShuffle;
    private RepeatButton playerRepeat;

    private AudioService audioService;
    /**
     * True only between onServiceConnected and onServiceDisconnected; onStop checks it before
     * unbinding.
     */
    private boolean mBound = false;
    /**
     * Records whether the covers currently sit at the shrunken 0.7 scale, so showAnimation runs
     * each scale change once rather than on every repeated pause or resume broadcast.
     */
    private boolean isScaled = false;
    private ProgressBar progress;

    private SharedPreferences pref;
    /**
     * The track shown by the broadcast handlers and the action menu; it starts from the holder and
     * is replaced only when a broadcast carries a non-null "audio" extra.
     */
    private Audio audio;
    private AudioManager audioManager;
    private ContentObserver volumeObserver;

    private boolean isPaused;

    private PlaylistHolder playlistHolder;
    private Helper helper;
    /**
     * Highest buffered position shown as secondary progress; setBufferMs only raises it, except
     * for a reset to zero.
     */
    private int lastBuffer = 0;
    /**
     * Acts as a one-shot gate: resetting it to 1 lets the next initTitle rebuild artist, title and
     * cover list, after which it becomes 2 and later calls only update durations and the toggle.
     */
    private int initTitle = 1;

    private static final long COVER_ANIM_DUR = 250;
    /**
     * Chooses the dark or light layout, wires all listeners to this fragment, reads the system
     * volume and the holder's track, then attaches a snap helper. The title itself is filled
     * later, in onResume, once the holder state is read again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        helper = Helper.getInstance();
        int layoutRes = Helper.isThemeDark() ?
                R.layout.lay_frag_player_dark :
                R.layout.lay_frag_player_light;

        View view = inflater.inflate(layoutRes, container, false);

        initializeComponents(view);
        setOnCheckedChangeListeners(playerPlayPause);
        setOnSeekBarChangeListener(sbProgress, sbVolume);
        setOnClickListeners(sectionPrev, sectionNext, sectionPlayPause, sectionShuffle, sectionRepeat,
                sectionAction, sectionStopwatch, sectionPlaybackSpeed, txtPlayerArtist,
                sectionEqualizer, sectionVolume, secCloseVolume);

        setSystemVolumeSeekBar();
        getAudioFromHolder();

        // Overrides the fling target so a fling moves exactly one cover from the centred one,
        // whatever its speed; once the list stops, the scroll listener plays the cover that lands
        // there.
        LinearSnapHelper snapHelper = new LinearSnapHelper() {

            @Override
            public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
                View centerView = findSnapView(layoutManager);
                if (centerView == null)
                    return RecyclerView.NO_POSITION;

                int position = layoutManager.getPosition(centerView);
                int targetPosition = -1;
                // A velocity of exactly zero counts as forward, so the target is position + 1. If
                // both axes could scroll, the vertical result would replace the horizontal one,
                // but the manager here is horizontal only.
                if (layoutManager.canScrollHorizontally()) {
                    if (velocityX < 0) {
                        targetPosition = position - 1;
                    } else {
                        targetPosition = position + 1;
                    }
                }

                if (layoutManager.canScrollVertically()) {
                    if (velocityY < 0) {
                        targetPosition = position - 1;
                    } else {
                        targetPosition = position + 1;
                    }
                }

                final int firstItem = 0;
                final int lastItem = layoutManager.getItemCount() - 1;
                // Clamps the target into the list, e.g. flinging back from position 0 gives -1,
                // which becomes 0; flinging forward from the last of 5 items gives 5, which
                // becomes 4.
                targetPosition = Math.min(lastItem, Math.max(targetPosition, firstItem));
                return targetPosition;
            }
        };
        snapHelper.attachToRecyclerView(rvCovers);

        return  view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting the gate lets the posted initTitle rebuild the cover adapter, so the screen
        // reflects any track change made while the fragment was not resumed.
        initTitle = 1;
        // Posting to the main looper defers the refresh until after the current message has been
        // handled. A playing item is shown unpaused; failing that, the last played item is shown
        // paused and the covers shrink when isPaused is set.
        new Handler().post(() -> {
            if (playlistHolder.getItemPlaying() != null) {
                initTitle(playlistHolder.getItemPlaying(), false);
            } else if (playlistHolder.getLastPlaying() != null) {
                initTitle(playlistHolder.getLastPlaying(), true);

                showAnimation(isPaused);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getActivity() == null)
            return;

        // The receiver and the service binding are paired with the unregister and unbind in
        // onStop, so broadcasts only update the view between onStart and onStop.
        getActivity().registerReceiver(receiver, new IntentFilter("audio"));
        Intent intent = new Intent(getActivity(), AudioService.class);
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        if (getActivity() != null)
            getActivity().unregisterReceiver(receiver);

        if (mBound && getActivity() != null) {
            getActivity().unbindService(mConnection);
        }

        super.onStop();
    }

    /**
     * Stores the service instance from the binder. Every method that calls audioService first
     * checks it for null, because clicks can arrive before the connection completes.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to AudioService, cast the IBinder and get the service instance
            AudioService.MusicServiceBinder binder = (AudioService.MusicServiceBinder) service;
            audioService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };

    /**
     * Dispatches on the "command" extra; values not listed here, or a missing extra (read as -1),
     * are ignored.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            switch (intent.getIntExtra("command", -1)) {
                case 1:
                    // New track: refresh the title and show loading
                    getAudioFromReceiver(intent);
                    isPaused = intent.getBooleanExtra("is_paused", false);
                    boolean isLoading = intent.getBooleanExtra("is_loading", true);

                    // Resetting the gate makes initTitle rebuild the adapter and texts for the new
                    // track, and setBufferMs(0) clears the secondary progress left over from the
                    // previous track.
                    initTitle = 1;
                    initTitle(audio, isPaused);
                    setBufferMs(0);

                    // The toggle gives way to the spinner when the broadcast marks the track
                    // paused or sets "is_loading" to false; otherwise the current visibilities
                    // stay as they are.
                    if (isPaused || !isLoading) {
                        playerPlayPause.setVisibility(View.INVISIBLE);
                        progress.setVisibility(View.VISIBLE);
                    }
                    break;
                // Both commands may carry a new track and end loading: the toggle returns, the
                // spinner hides, and the covers scale to match the paused state.
                case 0:
                case 6:
                    getAudioFromReceiver(intent);

                    isPaused = intent.getBooleanExtra("is_paused", false);
                    playerPlayPause.setVisibility(View.VISIBLE);
                    // setChecked here is not caused by a press, so onCheckedChanged ignores it and
                    // does not call back into the service.
                    playerPlayPause.setChecked(!isPaused);
                    progress.setVisibility(View.INVISIBLE);
                    showAnimation(isPaused);
                    break;
                // Same visual update as the case above but without reading a track from the
                // intent.
                case 7:
                case 8:
                    isPaused = intent.getBooleanExtra("is_paused", false);
                    playerPlayPause.setChecked(!isPaused);
                    playerPlayPause.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    showAnimation(isPaused);
                    break;
                case 10:
                    int buffer = intent.getIntExtra("buffer_ms", 0);
                    // Zero or negative buffer values are skipped, so this command alone never
                    // resets the secondary progress.
                    if (buffer > 0)
                        setBufferMs(buffer);
                    break;
                case 9:
                    int playing = intent.getIntExtra("playing_ms", 0);
                    // A playing position of 0 is skipped, so neither the bar nor the elapsed text
                    // moves back to zero from this command.
                    if (playing > 0) {
                        setProgressMs(playing);
                        txtCurrentDur.setText(helper.makeShortTimeString(playing));
                    }

                    // The timer icon is refreshed on every position update: both preferences at -1
                    // give the theme's plain icon, while any other value of either gives the dark
                    // icon.
                    int sec = pref.getInt("pref_timer_sec", -1);
                    int count = pref.getInt("pref_timer_count", -1);
                    if (sec == -1 && count == -1)
                        stopwatch.setImageResource(Helper.isThemeDark() ?
                                R.drawable.ic_stopwatch_white :
                                R.drawable.ic_stopwatch_light);
                    else
                        stopwatch.setImageResource(R.drawable.ic_stopwatch_dark);
                    break;
                case 11:
                    txtPlaybackSpeed.setText(String.valueOf(Constant.playbackSpeed));
                    break;
            }
        }
    };

    /**
     * Shrinks the covers to 0.7 around their centre when paused and grows them back when resumed.
     * setFillAfter keeps the end scale after the 250 ms animation, and isScaled is changed inside
     * the posted block, so a call that follows before the block runs still reads the old value.
     */
    private void showAnimation(boolean isPaused) {
        if (isPaused && !isScaled) {
            new Handler().post(() -> {
                anim = new ScaleAnimation(1f, 0.7f, 1f, 0.7f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setFillAfter(true);
                anim.setDuration(COVER_ANIM_DUR);
                anim.setInterpolator(new DecelerateInterpolator());
                rvCovers.startAnimation(anim);
                isScaled = true;
            });
        } else if (!isPaused && isScaled) {
            new Handler().post(() -> {
                anim = new ScaleAnimation(0.7f, 1f, 0.7f, 1f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setFillAfter(true);
                anim.setDuration(COVER_ANIM_DUR);
                anim.setInterpolator(new DecelerateInterpolator());
                rvCovers.startAnimation(anim);
                isScaled = false;
            });
        }
    }

    private void getAudioFromReceiver(Intent intent) {
        // A broadcast without a track keeps the previous one rather than clearing it.
        if (intent.getParcelableExtra("audio") != null)
            audio = intent.getParcelableExtra("audio");
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act: a progress drag seeks through the service, while a volume drag sets
        // the music stream with no flags. Calls from setProgress in the receiver or observer have
        // fromUser false and are ignored.
        if (seekBar.getId() == R.id.sb_progress) {
            if (fromUser) {
                playHere(progress);
            }
        } else if (seekBar.getId() == R.id.sb_volume) {
            if (fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The isPressed check lets only user presses reach the service; checked state set by
        // broadcasts or initTitle is skipped.
        if (buttonView.isPressed()) {
            if (buttonView.getId() == R.id.player_play_pause) {
                if (audioService == null)
                    return;
                // Checked means playing, so checking resumes and unchecking pauses.
                if (isChecked) {
                    audioService.resumeMusic();
                } else
                    audioService.pauseMusic();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.section_prev) {
            playPrevious();
        } else if (id == R.id.section_next) {
            playNext();
        } else if (id == R.id.section_player_action) {
            showAudioAction();
        } else if (id == R.id.section_play_pause) {
            // Wrapping performClick in setPressed makes the toggle pass the isPressed check in
            // onCheckedChanged, so a tap on the larger section behaves like a tap on the toggle
            // itself.
            playerPlayPause.setPressed(true);
            playerPlayPause.performClick();
            playerPlayPause.setPressed(false);
        } else if (id == R.id.section_shuffle) {
            playerShuffle.performClick();
        } else if (id == R.id.section_repeat) {
            playerRepeat.performClick();
        } else if (id == R.id.section_stopwatch) {
            showStopwatch();
        } else if (id == R.id.sec_equalizer) {
            showEqualizer();
        } else if (id == R.id.sec_playback_speed) {
            changePlaybackSpeed();
        } else if (id == R.id.sec_volume) {
            sectionVolume.setVisibility(View.GONE);
            sectionVolumeLayout.setVisibility(View.VISIBLE);
        } else if (id == R.id.close_volume) {
            sectionVolume.setVisibility(View.VISIBLE);
            sectionVolumeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement AudioListener; any other host stops attachment with a
        // RuntimeException.
        if (context instanceof AudioListener)
            audioListener = (AudioListener) context;
        else
            throw new RuntimeException(context + " must implement AudioListener");
    }

    @Override
    public void onDestroyView() {
        // Removes the observer that setSystemVolumeSeekBar registered for this view.
        if (getActivity() != null && volumeObserver != null)
            getActivity().getContentResolver().unregisterContentObserver(volumeObserver);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        audioListener = null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the dominant colour key has an effect; changes to all other preference keys are
        // ignored.
        switch (key) {
            case "pref_dominate_color":
                setDominatedColors();
                break;
        }
    }

    /**
     * Paints the background with the stored colour, falling back to the theme's primary colour
     * when none is stored.
     */
    private void setDominatedColors() {
        if (getActivity() == null)
            return;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int defaultColor = Helper.isThemeDark() ?
                getResources().getColor(R.color.colorDarkPrimary) :
                getResources().getColor(R.color.colorLightPrimary);
        int color = pref.getInt("pref_dominate_color", defaultColor);
        background.setBackgroundColor(color);
    }

    /**
     * Prefers the last played item over the current one here, the reverse of the order onResume
     * uses for the title.
     */
    private void getAudioFromHolder() {
        playlistHolder = PlaylistHolder.getInstance();
        Audio lastPlaying = playlistHolder.getLastPlaying();
        Audio itemPlaying = playlistHolder.getItemPlaying();

        if (lastPlaying != null) {
            audio = lastPlaying;
        } else if (itemPlaying != null) {
            audio = itemPlaying;
        }
    }

    private void initializeComponents(@NonNull View view) {
        // The fragment listens for preference changes from here on so that the background follows
        // colour updates.
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        pref.registerOnSharedPreferenceChangeListener(this);

        background = view.findViewById(R.id.background);
        rvCovers = view.findViewById(R.id.rv_covers);
        linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        rvCovers.setLayoutManager(linearLayoutManager);
        // When a swipe settles, the first visible cover's track starts playing. With the snap
        // helper centring one full-width item, that is the chosen cover, whose index is looked up
        // in the holder's playlist.
        rvCovers.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int position = linearLayoutManager.findFirstVisibleItemPosition();
                    List<Audio> list = PlaylistHolder.getInstance().getPlaylist();
                    audioService.playMusic(list.get(position), "play");
                }
            }
        });

        sectionPrev = view.findViewById(R.id.section_prev);
        sectionNext = view.findViewById(R.id.section_next);
        sectionPlayPause = view.findViewById(R.id.section_play_pause);
        sectionShuffle = view.findViewById(R.id.section_shuffle);
        sectionRepeat = view.findViewById(R.id.section_repeat);
        sectionAction = view.findViewById(R.id.section_player_action);
        sectionStopwatch = view.findViewById(R.id.section_stopwatch);
        sectionPlaybackSpeed = view.findViewById(R.id.sec_playback_speed);
        // Hidden instead of removed, so the layout keeps its spacing on devices below Android 6.0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            sectionPlaybackSpeed.setVisibility(View.INVISIBLE);
        sectionEqualizer = view.findViewById(R.id.sec_equalizer);

        sectionVolume = view.findViewById(R.id.sec_volume);
        sectionVolumeLayout = view.findViewById(R.id.sec_volume_layout);
        secCloseVolume = view.findViewById(R.id.close_volume);

        sbProgress = view.findViewById(R.id.sb_progress);
        sbVolume = view.findViewById(R.id.sb_volume);
        txtPlayerArtist = view.findViewById(R.id.player_artist);
        // Selecting the text views lets long artist and title lines scroll as a marquee.
        txtPlayerArtist.setSelected(true);
        txtPlayerTitle = view.findViewById(R.id.player_title);
        txtPlayerTitle.setSelected(true);
        stopwatch = view.findViewById(R.id.stopwatch);
        txtCurrentDur = view.findViewById(R.id.current_duration);
        txtAllDur = view.findViewById(R.id.all_duration);
        txtPlaybackSpeed = view.findViewById(R.id.txt_playback_speed);
        txtPlaybackSpeed.setText(String.valueOf(Constant.playbackSpeed));
        playerPlayPause = view.findViewById(R.id.player_play_pause);
        playerShuffle = view.findViewById(R.id.player_shuffle);
        playerRepeat = view.findViewById(R.id.player_repeat);

        progress = view.findViewById(R.id.prog_snackbar);
        icEqualizer = view.findViewById(R.id.ic_equalizer);
        // The active icon wins whenever the equalizer is enabled; otherwise the icon follows the
        // theme.
        icEqualizer.setImageResource(Settings.isEqualizerEnabled ? R.drawable.ic_equalizer_active :
                Helper.isThemeDark() ? R.drawable.ic_equalizer_white : R.drawable.ic_equalizer_black);
    }

    private void setOnCheckedChangeListeners(CompoundButton... buttons) {
        for (CompoundButton button : buttons)
            button.setOnCheckedChangeListener(this);
    }

    private void setOnClickListeners(View... views) {
        for (View view : views)
            view.setOnClickListener(this);
    }

    /**
     * Every view passed here is cast to SeekBar, so only seek bars may be given.
     */
    private void setOnSeekBarChangeListener(View... views) {
        for (View view : views)
            ((SeekBar) view).setOnSeekBarChangeListener(this);
    }

    private void setSystemVolumeSeekBar() {
        if (getActivity() == null)
            return;

        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // The volume bar uses the music stream's own scale, so its max and progress match the
            // values passed to setStreamVolume.
            int maxVal = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int val = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            sbVolume.setMax(maxVal);
            sbVolume.setProgress(val);
        }

        // The observer watches system settings so that hardware key volume changes move the bar.
        // Any exception from reading the volume is dropped. onDestroyView unregisters it.
        getActivity().getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI,
                true, volumeObserver = new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        if (audioManager != null && getActivity() != null) {
                            try {
                                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                sbVolume.setProgress(volume);
                            } catch (Exception ignored) {}
                        }
                    }
                });
    }

    /**
     * Sets the seek range, the toggle and the duration text on every call, but rebuilds artist,
     * title and covers only while the gate field is 1.
     */
    private void initTitle(Audio audio, boolean pause) {
        if (audio == null || getActivity() == null)
            return;

        try {
            // Type 0 uses getDurationMS as is; other types multiply it by 1000, e.g. 180 becomes a
            // max of 180000. A non-positive value or any exception falls back to a max of 100.
            if (audio.getType() == 0) {
                sbProgress.setMax((int) audio.getDurationMS());
            } else if (audio.getDurationMS() > 0) {
                sbProgress.setMax((int) (audio.getDurationMS() * 1000L));
            } else {
                sbProgress.setMax(100);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sbProgress.setMax(100);
        }

        playerPlayPause.setChecked(!pause);

        if (initTitle == 1) {
            txtPlayerArtist.setText(audio.getArtist());
            txtPlayerTitle.setText(audio.getTitle());
            // The adapter gets the whole holder playlist plus the track's line, and the list jumps
            // without animation to that line, so the centred cover matches the track.
            AudioCoverAdapter audioCoverAdapter = new AudioCoverAdapter(getActivity(), PlaylistHolder.getInstance().getPlaylist(), audio.getLine());
            rvCovers.setAdapter(audioCoverAdapter);
            linearLayoutManager.scrollToPosition(audio.getLine());
            initTitle++;
        }
        // Type 0 formats the stored number; other types show the track's own duration string, and
        // a null string leaves the previous text.
        if (audio.getType() == 0) {
            txtAllDur.setText(Helper.getInstance().makeShortTimeString(audio.getDurationMS()));
        } else if (audio.getDuration() != null) {
            txtAllDur.setText(audio.getDuration());
        }
    }

    private void setProgressMs(int playingMs) {
        sbProgress.setProgress(playingMs);
    }

    private void setBufferMs(int bufferMs) {
        // Keeps the largest buffer seen, e.g. 5000 then 3000 leaves 5000, while an explicit 0
        // resets it for a new track.
        if (lastBuffer < bufferMs || bufferMs == 0)
            lastBuffer = bufferMs;
        sbProgress.setSecondaryProgress(lastBuffer);
    }

    /**
     * Passes the raw seek bar value, which shares the scale set by initTitle.
     */
    private void playHere(int progress) {
        if (audioService == null)
            return;
        audioService.playHere(progress);
    }

    private void playNext() {
        if (getActivity() == null)
            return;
        if (audioService == null)
            return;
        audioService.playNext(getActivity());
    }

    private void playPrevious() {
        if (getActivity() == null)
            return;
        if (audioService == null)
            return;
        audioService.playPrevious(getActivity());
    }

    /**
     * Needs the service bound and a known track; the menu gets a one-item list with that track at
     * index 0.
     */
    private void showAudioAction() {
        if (getActivity() == null)
            return;
        if (audioService == null)
            return;
        if (audio == null)
            return;

        List<Audio> list = new ArrayList<>();
        list.add(audio);

        audioListener.onClickAudioAction(list, 0, null);
    }

    /**
     * The timer dialog is opened on the activity's fragment manager; its settings are read back
     * from preferences by the receiver's icon update.
     */
    private void showStopwatch() {
        if (getActivity() == null)
            return;

        TimerDialog dialog = new TimerDialog();
        dialog.show(getActivity().getSupportFragmentManager(), dialog.getTag());
    }

    private void changePlaybackSpeed() {
        if (audioService == null)
            return;
        audioService.changePlaybackSpeed();
    }

    /**
     * Opens the equalizer on the session id stored in preferences, 0 when absent. Its status
     * listener swaps the toolbar icon between active and theme-coloured as the equalizer is
     * switched.
     */
    private void showEqualizer() {
        if (getActivity() == null)
            return;

        DialogEqualizerFragment.newBuilder()
                .setAudioSessionId(pref.getInt("pref_audio_session_id", 0))
                .setStatusListener((compoundButton, status) ->
                        icEqualizer.setImageResource(
                        status ? R.drawable.ic_equalizer_active : Helper.isThemeDark() ?
                                R.drawable.ic_equalizer_white : R.drawable.ic_equalizer_black))
                .themeColor(getResources().getColor(Helper.isThemeDark() ? R.color.colorEqualizerDark :
                        R.color.colorDarkText))
                .setAccentColor(getResources().getColor(R.color.colorBlue))
                .build()
                .show(getActivity().getSupportFragmentManager(), "eq");
    }
}
