package ru.syvitro.skachat.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.room.Room;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import ru.syvitro.skachat.CustomAsyncTask;
import ru.syvitro.skachat.MainActivity;
import ru.syvitro.skachat.R;
import ru.syvitro.skachat.constants.Constant;
import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.db.DBContext;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.holder.PlaylistHolder;
import ru.syvitro.skachat.listener.OnAudioUrlUpdateListener;
import ru.syvitro.skachat.receiver.AudioReceiver;
import ru.syvitro.skachat.util.ApiUtil;
import ru.syvitro.skachat.util.MediaUtil;

/**
 * Implements the MediaPlayer callbacks itself so that play() can register this same instance as
 * the listener for prepare, seek, completion, error and buffering events, and it also receives
 * audio focus changes requested in onCreate.
 */
public class AudioService extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Only getInstance assigns this, and it builds the object with new rather than through the
     * service lifecycle. The intent-sending methods below work through the Context passed to them,
     * so they don't depend on this object being the running service.
     */
    private static AudioService musicService;
    /**
     * Last Context handed to startAudioService, pauseAudioService, resumeAudioService, playNext or
     * playPrevious. showNotification returns early while it is null, and the skip paths pass it
     * back into playNext and playPrevious.
     */
    private static Context context;

    private final String TAG = AudioService.class.getSimpleName();
    /**
     * Static so that every AudioService object sees the same player. releaseMP sets it to null,
     * and playMusic and play create a new one on demand, so each use first checks for null.
     */
    private static MediaPlayer mediaPlayer = new MediaPlayer();
    private final Binder mBinder = new MusicServiceBinder();
    /**
     * isLoading is true from play() until onPrepared; while it is set, pause, seek and position
     * queries do nothing or return 0. resetted is true after a reset and false once prepareAsync
     * has been called, and onPrepared starts playback only when it is false. isPlaying here only
     * remembers whether a focus loss interrupted playback. isCached is set by playMusic and read
     * by play and cacheAudio.
     */
    private boolean isPaused = false, isLoading = true, isPlaying = false, resetted, isCached;

    /**
     * currentPlayingLine holds the playlist index taken from Audio.getLine; seconds is a working
     * copy of the sleep-timer value; selectedSpeedIndex points into PLAYBACK_SPEED_LIST.
     */
    private int currentPlayingLine, seconds, selectedSpeedIndex = 0;
    /**
     * changePlaybackSpeed walks this array in order and wraps, so the speeds cycle 1.0, 1.25, 1.5,
     * 0.5, 0.75 and back to 1.0.
     */
    public static final float[] PLAYBACK_SPEED_LIST = {1.0f, 1.25f, 1.5f, 0.5f, 0.75f};
    /**
     * Set true when playback actually starts (onPrepared, resumeMusic) and false on pause or
     * dismiss. The focus and MediaSession handlers use it to decide between pausing and resuming.
     */
    private static boolean isPlayingService = false;
    private PendingIntent result;
    private static boolean isActive = false;
    private Intent response, durIntent, notifIntent, bufferIntent;
    private Audio currentAudio;
    private Audio next, prev;

    /**
     * Default artwork, built once in showNotification and used whenever cover download is skipped
     * or fails. lastCover is the cover address LoadImageAsync downloads.
     */
    private static Bitmap icon;
    private AudioManager mAudioManager;
    private AudioReceiver audioReceiver;

    /**
     * timer drives the 100 ms progress broadcasts started by setDuration; timerStop and
     * tTaskStopTimer run the 1 s sleep-timer countdown from the "start_timer" action.
     */
    private Timer timer, timerStop;
    private TimerTask tTaskStopTimer;
    private Notification.Builder builder;
    private static WeakReference<NotificationManager> mNotificationManager;
    private static String lastCover;
    private SharedPreferences pref;
    private MediaSession mediaSession;
    private MediaMetadata.Builder metadataBuilder;
    private PlaybackState.Builder stateBuilder;

    /**
     * Creates the shared object lazily on first call and returns the same one afterwards.
     */
    public static AudioService getInstance() {
        if (musicService == null) {
            musicService = new AudioService();
        }
        return musicService;
    }

    /**
     * Every AudioManager focus-loss code is negative and every gain code is positive, so this
     * single comparison covers permanent, transient and ducking losses. On loss the service pauses
     * and records in isPlaying whether it had been playing; on gain it resumes only if that flag
     * was set. Example: playing, transient loss gives pauseMusic and isPlaying true, and the next
     * gain calls resumeMusic.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        try {
            if (focusChange <= 0) {
                //LOSS -> PAUSE
                if (isPlayingService()) {
                    pauseMusic();
                    isPlaying = true;
                } else {
                    isPlaying = false;
                }
            } else {
                //GAIN -> PLAY
                if (!isPlayingService() && isPlaying) {
                    resumeMusic();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setPlaying(boolean playing) {
        isPlayingService = playing;
    }

    public void setActivateStatus(boolean isActive) {
        AudioService.isActive = isActive;
    }

    public boolean isPlayingService() {
        return isPlayingService;
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * Sends command 3 with the chosen Audio. On Android O and later the service is started as a
     * foreground service, which must call startForeground soon after; onStartCommand does that by
     * calling showNotification(true, true), whose LoadImageAsync ends in startForeground.
     */
    public void startAudioService(Context ct, Audio selectedItem) {
        context = ct;

        Intent intent = new Intent(context, AudioService.class);
        intent.putExtra("command", 3);
        intent.putExtra("audio", selectedItem);
        intent.setAction("start_action_player");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.getApplicationContext().startService(intent);
        }
    }

    /**
     * Sends command 7 without an audio extra; the service pauses only if the track has finished
     * loading and is playing.
     */
    public void pauseAudioService(Context ct) {
        context = ct;

        Intent intent = new Intent(context, AudioService.class);
        intent.putExtra("command", 7);
        intent.setAction("pause_action_player");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.getApplicationContext().startService(intent);
        }

        isActive = true;
    }

    /**
     * Sends command 6. The action string does not decide the path, because onStartCommand checks
     * for extras before it looks at actions other than the timer ones.
     */
    public void resumeAudioService(Context ct) {
        context = ct;

        Intent intent = new Intent(context, AudioService.class);
        intent.putExtra("command", 6);
        intent.setAction("start_action_player");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.getApplicationContext().startService(intent);
        }

        isActive = true;
    }

    /**
     * Registers AudioReceiver for the "close" and "pause" broadcasts, headset plug and
     * media-button intents, and requests audio focus once for the whole lifetime of the service;
     * onDestroy unregisters the receiver and abandons that focus.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        pref = PreferenceManager.getDefaultSharedPreferences(this);

        audioReceiver = new AudioReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("close");
        filter.addAction("pause");
        filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ComponentName mRemoteControlResponder = new ComponentName(this, AudioReceiver.class);
        if (audioManager != null)
            audioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);

        registerReceiver(audioReceiver, filter);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null)
            mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Dispatch order matters: a null intent does nothing, then the two timer actions, then any
     * intent with extras goes to the command branch, and only intents without extras reach the
     * action switch. Notification buttons build intents with no extras, which is why they land in
     * the switch.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        } else if (intent.getAction().equals("start_timer")) {
            // Only one sleep countdown runs at a time. The task fires at once and then every 1000
            // ms; a positive stored value is decremented, zero pauses playback, and a negative
            // value (the -1 default) just stops the timer. Example: with 3 stored, runs at 0, 1
            // and 2 s store 2, 1 and 0, and the run at 3 s reads 0 and broadcasts "pause".
            if (timerStop == null) {
                timerStop = new Timer();
                tTaskStopTimer = new TimerTask() {
                    @Override
                    public void run() {
                        seconds = pref.getInt("pref_timer_sec", -1);
                        if (seconds > 0) {
                            --seconds;
                            pref.edit().putInt("pref_timer_sec", seconds).apply();
                        } else if (seconds == 0) {
                            // The pause broadcast and the clean-up are posted to the main looper,
                            // because this task runs on the Timer's own thread.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                sendBroadcast(new Intent("pause"));
                                pref.edit().putInt("pref_timer_sec", -1).apply();
                                tTaskStopTimer.cancel();
                                timerStop.cancel();
                                tTaskStopTimer = null;
                                timerStop = null;
                            });
                        } else {
                            pref.edit().putInt("pref_timer_sec", -1).apply();
                            tTaskStopTimer.cancel();
                            timerStop.cancel();
                            tTaskStopTimer = null;
                            timerStop = null;
                        }
                    }
                };
                timerStop.schedule(tTaskStopTimer, 0, 1000);
            }
        } else if (intent.getAction().equals("stop_timer")) {
            // Resets the stored countdown to -1 so a later "start_timer" run treats it as unset,
            // then stops the running countdown.
            pref.edit().putInt("pref_timer_sec", -1).apply();
            tTaskStopTimer.cancel();
            timerStop.cancel();
            tTaskStopTimer = null;
            timerStop = null;
        } else if (intent.getExtras() != null) {

            try {
                // A missing command extra yields -1, which matches none of the branches below, so
                // such an intent only refreshes the session and notification.
                int command = intent.getIntExtra("command", -1);

                // getParcelableExtra returns null when the extra is absent, as with the command 6
                // and 7 intents; initMediaSessions and showNotification then return at once
                // because currentAudio is null.
                currentAudio = intent.getParcelableExtra("audio");
                initMediaSessions();
                // Shown before playback starts so that a foreground start on Android O and later
                // gets its notification promptly.
                showNotification(true, true);

                // If playback is paused on the same track that was last playing, it resumes from
                // the current position. Otherwise the track is looked up in the playlist by its
                // line, so the playlist's copy of the item is what gets played.
                if (command == 3) {
                    if (isPaused && Helper.getInstance().checkSameAudio(PlaylistHolder.getInstance().getLastPlaying(), currentAudio))
                        resumeMusic();
                    else playMusic(PlaylistHolder.getInstance().getPlaylist().get(currentAudio.getLine()), "play");

                } else if (command == 7) {
                    if (mediaPlayer != null && !isLoading) {
                        if (mediaPlayer.isPlaying()) {
                            pauseMusic();
                        }
                    }
                } else if (command == 6) {
                    resumeMusic();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (intent.getAction() != null) {
            initMediaSessions();

            switch (intent.getAction()) {
                // The single play/pause notification button toggles according to the player's real
                // state, and does nothing while a track is still loading.
                case "play":
                    if (mediaPlayer != null && !isLoading) {
                        if (mediaPlayer.isPlaying()) {
                            pauseMusic();
                        } else {
                            resumeMusic();
                        }
                    }
                    break;
                // Both calls use the user token and id stored in preferences, with "default" as
                // the fallback, and act on the current track.
                case "add":
                    ApiUtil.getInstance(getApplicationContext()).addToMyMusic(pref.getString("pref_vk_user_token", "default"), pref.getString("pref_vk_user_id", "default"), currentAudio);
                    break;
                case "remove":
                    ApiUtil.getInstance(getApplicationContext()).
                            removeFromMyMusic(pref.getString("pref_vk_user_id", "default"), currentAudio);
                    break;
                // Reached from the notification's close button; the swipe-away delete intent sends
                // a "close" broadcast to AudioReceiver instead.
                case "close":
                    killMusicService();
                    break;
                // These reuse the Context stored by an earlier call, because notification intents
                // bring none.
                case "next":
                    playNext(context);
                    break;
                case "prev":
                    playPrevious(context);
                    break;
            }
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Clears the builder, pauses through dismissMusic, which broadcasts command 8 without
     * rebuilding the notification, and 500 ms later leaves the foreground state and removes the
     * notification.
     */
    private void killMusicService() {
        builder = null;
        dismissMusic();
        new Handler().postDelayed(() -> stopForeground(true), 500);
    }

    /**
     * On the first bind, sends the current state to the UI: command 1 while loading, otherwise 0,
     * with the playing item (or else the last playing one) in place of currentAudio. It then
     * starts the 100 ms progress timer, which onUnbind stops again.
     */
    @Override
    public IBinder onBind(Intent intent) {

        if (PlaylistHolder.getInstance() != null) {
            response = new Intent("audio").
                    putExtra("command", isLoading ? 1 : 0).
                    putExtra("audio", currentAudio).
                    putExtra("is_paused", isPaused);

            if (PlaylistHolder.getInstance().getItemPlaying() != null) {
                response.putExtra("audio", PlaylistHolder.getInstance().getItemPlaying());
            } else if (PlaylistHolder.getInstance().getLastPlaying() != null) {
                response.putExtra("audio", PlaylistHolder.getInstance().getLastPlaying());
            }

            sendBroadcast(response);
            setDuration();
        }

        return mBinder;
    }

    /**
     * Sends the same kind of state broadcast as onBind, with is_loading included, and restarts the
     * progress timer that onUnbind stopped.
     */
    @Override
    public void onRebind(Intent intent) {
        if (PlaylistHolder.getInstance() != null) {
            if (PlaylistHolder.getInstance().getItemPlaying() != null) {
                response.putExtra("audio", PlaylistHolder.getInstance().getItemPlaying());
            } else if (PlaylistHolder.getInstance().getLastPlaying() != null) {
                response.putExtra("audio", PlaylistHolder.getInstance().getLastPlaying());
            }

            response = new Intent("audio").
                    putExtra("command", isLoading ? 1 : 0).
                    putExtra("is_paused", isPaused).
                    putExtra("audio", currentAudio).
                    putExtra("is_loading", isLoading);
            sendBroadcast(response);
            setDuration();
        }

        super.onRebind(intent);
    }

    /**
     * Stops the progress broadcasts because no client is listening, and sends a final state so
     * receivers stay consistent.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        finishTimer();

        response = new Intent("audio").
                putExtra("command", isLoading ? 1 : 0).
                putExtra("is_paused", isPaused).
                putExtra("audio", currentAudio).
                putExtra("is_loading", isLoading);
        sendBroadcast(response);

        // Allow clients to rebind
        return true;
    }

    /**
     * A cancelled java.util.Timer cannot be reused, so the old one is cancelled and a new one is
     * created each time. Each 100 ms tick posts a command 9 broadcast with playing_ms to the main
     * thread, and pushes a PlaybackState with the current position from the timer thread.
     */
    private void setDuration() {
        finishTimer();
        timer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(() -> {
                    durIntent = new Intent("audio");
                    durIntent.
                            putExtra("command", 9).
                            putExtra("playing_ms", getCurrentPosition()).
                            putExtra("is_paused", isPaused);
                    sendBroadcast(durIntent);
                });

                if (mediaSession != null) {
                    stateBuilder = new PlaybackState.Builder();
                    stateBuilder.setActions(
                            PlaybackState.ACTION_PLAY |
                                    PlaybackState.ACTION_PAUSE |
                                    PlaybackState.ACTION_PLAY_PAUSE |
                                    PlaybackState.ACTION_SKIP_TO_NEXT |
                                    PlaybackState.ACTION_SEEK_TO |
                                    PlaybackState.ACTION_SKIP_TO_PREVIOUS);

                    try {
                        if (mediaPlayer != null) {
                            stateBuilder.setState(mediaPlayer.isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                                    getCurrentPosition(), 1, SystemClock.elapsedRealtime());
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    mediaSession.setPlaybackState(stateBuilder.build());
                }
            }
        };
        timer.schedule(timerTask, 0, 100L);
    }

    /**
     * Replaces the empty onBufferingUpdate listener with one that turns the buffered percentage
     * into milliseconds from the item's getDurationMS value times 1000. The 1000L makes the
     * product a long before it is divided. Example: 240 and 50 % give 240 * 1000 * 50 / 100 =
     * 120000. Without an item it falls back to the last played one, and without either it reports
     * 0.
     */
    private void setBufferPosition() {

        if (mediaPlayer != null) {
            mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> {
                bufferIntent = new Intent("audio");
                try {
                    int buffered;

                    if (PlaylistHolder.getInstance().getItemPlaying() != null)
                        buffered = (int) (PlaylistHolder.getInstance().getItemPlaying().getDurationMS() * 1000L * percent / 100);
                    else if (PlaylistHolder.getInstance().getLastPlaying() == null)
                        buffered = 0;
                    else
                        buffered = (int) (PlaylistHolder.getInstance().getLastPlaying().getDurationMS() * 1000L * percent / 100);

                    bufferIntent.putExtra("command", 10).
                            putExtra("buffer_ms", buffered).
                            putExtra("is_paused", isPaused);
                    sendBroadcast(bufferIntent);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
        }
    }

    /**
     * Cancels and purges the progress timer but keeps the reference; setDuration always creates a
     * fresh Timer.
     */
    private void finishTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    /**
     * Drops the player, unregisters the receiver registered in onCreate, ignoring the exception
     * thrown if it was never registered, and gives up the focus requested there.
     */
    @Override
    public void onDestroy() {
        releaseMP();

        try {
            unregisterReceiver(audioReceiver);
        } catch (Exception ex) {
            // receiver was not registered
        }

        mAudioManager.abandonAudioFocus(this);

        super.onDestroy();
    }

    /**
     * Для обновления текущего трека
     *
     * @param selectedItem выбранный трек
     */
    public void playMusic(Audio selectedItem, String action) {
        // The item is marked as playing before any branch runs, so a skip through playItemByAction
        // computes its next or previous line from this item. resetted stays true until play()
        // reaches prepareAsync, so onPrepared starts nothing in between.
        PlaylistHolder.getInstance().setItemPlaying(selectedItem);

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        try {
            mediaPlayer.reset();
            resetted = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A track counts as cached only if a file exists at the path Helper derives for it.
        isCached = new File(Helper.getInstance().getCachePath(selectedItem)).exists();

        if (selectedItem.isBlock() && !isCached) {
            playItemByAction(action);
        } else if (selectedItem.getType() == 1 && !selectedItem.getLink().startsWith("https://")) {
            updateUrlAndPlayAudio(selectedItem, action);
        } else {
            play(selectedItem);
        }
    }

    /**
     * Without a network this shows a toast and runs the clean-up in onDestroy. Otherwise the API
     * supplies an updated Audio: an empty link skips to the next or previous item according to the
     * action, a usable link is played, and a failure runs onDestroy.
     */
    private void updateUrlAndPlayAudio(Audio selectedItem, String action) {
        if (!Helper.isNetworkReady()) {
            Toast.makeText(this, getResources().getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();
            onDestroy();
        } else {
            ApiUtil.getInstance(this).getAudioData(selectedItem,
                    pref.getString("pref_vk_user_token", "default"), new OnAudioUrlUpdateListener() {
                        @Override
                        public void onSuccess(Audio audio) {
                            if (audio.getLink() == null || audio.getLink().isEmpty()) {
                                Toast.makeText(getApplicationContext(), "Audio not found", Toast.LENGTH_SHORT).show();
                                playItemByAction(action);
                            } else {
                                play(audio);
                            }
                        }

                        @Override
                        public void onFailed() {
                            onDestroy();
                        }
                    });
        }
    }

    /**
     * Only "next" and "prev" move; any other action leaves playback stopped.
     */
    private void playItemByAction(String action) {
        if (action.equals("next"))
            playNext(context);
        else if (action.equals("prev"))
            playPrevious(context);
    }

    /**
     * Auto-caching is decided by the preference string made by Arrays.toString of the chosen
     * categories, for example "[0, 2]". Section 2 needs "0", section 3 needs "1" and section 9
     * needs "2", matched with contains. With "[0, 2]", a section 9 track contains "2" and is
     * cached.
     */
    private void play(Audio selectedItem) {
        currentAudio = selectedItem;
        String preferences = pref.getString("pref_auto_cache_categories", Arrays.toString(new Integer[]{}));

        if (preferences != null) {
            if (selectedItem.getSection() == 2
                    && preferences.contains("0")) {
                cacheAudio(selectedItem, pref);

            } else if (selectedItem.getSection() == 3
                    && preferences.contains("1")) {
                cacheAudio(selectedItem, pref);

            } else if (selectedItem.getSection() == 9
                    && preferences.contains("2")) {
                cacheAudio(selectedItem, pref);
            }
        }

        // Tells receivers a new track is loading, with the buffer position at 0; the broadcast is
        // sent before isLoading is set below.
        response = new Intent("audio").
                putExtra("command", 1).
                putExtra("buffer_ms", 0).
                putExtra("audio", currentAudio).
                putExtra("is_paused", isPaused).
                putExtra("is_loading", isLoading);
        sendBroadcast(response);

        // From here on, pause, seek and position queries are ignored until onPrepared clears the
        // flag.
        isLoading = true;

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        try {
            // setDataSource is allowed only in the Idle state, so the player is reset again even
            // though playMusic already did so.
            mediaPlayer.reset();

            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            mediaPlayer.setAudioAttributes(attributes);

            // A partial wake lock keeps the CPU running during playback with the screen off; it
            // needs the WAKE_LOCK permission.
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            // The source is chosen by type. Type 0 uses MediaUtil's local path, type 2 the cache
            // file only when it exists, type 1 its link when a network is available, and type 3 a
            // download-folder file or its link. When no branch sets a source, prepareAsync in the
            // Idle state throws IllegalStateException, which the catch below handles.
            if (currentAudio.getType() == 0) {
                mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(
                        MediaUtil.getInstance(context).getLocalAudioPath(currentAudio)));

            } else if (isCached && currentAudio.getType() == 2) {
                mediaPlayer.setDataSource(Helper.getInstance().getCachePath(currentAudio));

            } else if (currentAudio.getType() == 1) {
                if (Helper.isNetworkReady()) mediaPlayer.setDataSource(currentAudio.getLink());
                else
                    Toast.makeText(this, getResources().getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();

            } else if (currentAudio.getType() == 3) {
                if (currentAudio.getLink().startsWith("/tree")) {
                    // Links starting with "/tree" are rebuilt as the download folder plus "/Artist
                    // - Title.mp3"; for artist "A" and title "B" that is folder + "/A - B.mp3".
                    String downloadFolder = "/" + currentAudio.getArtist() + " - " + currentAudio.getTitle() + ".mp3";

                    Uri path = Uri.parse(
                            pref.getString("pref_download_folder", Helper.getInstance().getDefaultDownloadPath()) + downloadFolder);
                    mediaPlayer.setDataSource(getApplicationContext(), path);

                } else mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(currentAudio.getLink()));
            }

            // prepareAsync returns at once and onPrepared starts playback later. Clearing resetted
            // afterwards lets that callback go ahead unless another reset happens first.
            mediaPlayer.prepareAsync();
            resetted = false;

        } catch (Exception ex) {
            releaseMP();
            showNotification(false, false);
            Toast.makeText(this, getResources().getString(R.string.msj_something_went_wrong), Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
            return;
        }

        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // This instance's empty buffering listener applies only until onPrepared calls
        // setBufferPosition, which installs the listener that reports buffer_ms.
        mediaPlayer.setOnBufferingUpdateListener(this);

        showNotification(true, true);
    }

    /**
     * Queues the track for DownloadService unless it is already queued or cached. The Room
     * database is opened on each call and allows main-thread queries because this runs on the
     * caller's thread. The item's action is set to the cache label before the storage-permission
     * check, and the counter is incremented and the item queued only when permission is granted.
     */
    private void cacheAudio(Audio selectedItem, SharedPreferences pref) {
        DBContext dbContext = Room
                .databaseBuilder(this, DBContext.class, "frogo")
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries().build();

        if (dbContext.dbActions().getDownloadingAudio(selectedItem.getId(), selectedItem.getOwnerId(), selectedItem.getAction()) == null && !isCached) {
            if (Helper.isNetworkReady()) {
                selectedItem.setAction(getResources().getString(R.string.txt_cache));
                // A service has no Activity for Helper's permission request and ad dialogs: with
                // storage access it queues the item and starts the cache run itself.
                if (Helper.checkStoragePermission(this)) {
                    int totalCaching = pref.getInt("total_caching_count", 0);
                    pref.edit().putInt("total_caching_count", totalCaching + 1).apply();
                    dbContext.dbActions().addDownloadingAudio(selectedItem);
                    ContextCompat.startForegroundService(this, new Intent(this, DownloadService.class).setAction("start_cache"));
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Pauses the same way pauseMusic does but leaves the notification untouched and broadcasts
     * command 8; killMusicService uses it before removing the notification.
     */
    public void dismissMusic() {
        Audio lastPlaying = PlaylistHolder.getInstance().getLastPlaying();
        Audio itemPlaying = PlaylistHolder.getInstance().getItemPlaying();

        if (lastPlaying != null)
            currentAudio = lastPlaying;
        else if (itemPlaying != null)
            currentAudio = itemPlaying;

        if (mediaPlayer == null) return;

        if (!isLoading) {
            mediaPlayer.pause();
            isPlayingService = false;
            isPaused = true;
            PlaylistHolder.getInstance().setPaused();

            sendBroadcast(new Intent("audio").
                    putExtra("command", 8).
                    putExtra("audio", currentAudio).
                    putExtra("is_paused", isPaused));
        }
    }

    /**
     * Prefers the last playing item as currentAudio and pauses only once loading is done. The
     * notification is rebuilt as not ongoing, so LoadImageAsync calls stopForeground(false) and
     * the user can swipe it away.
     */
    public void pauseMusic() {
        Audio lastPlaying = PlaylistHolder.getInstance().getLastPlaying();
        Audio itemPlaying = PlaylistHolder.getInstance().getItemPlaying();

        if (lastPlaying != null)
            currentAudio = lastPlaying;
        else if (itemPlaying != null)
            currentAudio = itemPlaying;

        if (mediaPlayer == null) return;

        if (!isLoading) {
            mediaPlayer.pause();
            isPlayingService = false;
            isPaused = true;
            PlaylistHolder.getInstance().setPaused();
            showNotification(false, false);

            sendBroadcast(new Intent("audio").
                    putExtra("command", 7).
                    putExtra("audio", currentAudio).
                    putExtra("is_paused", isPaused));
        }
    }

    /**
     * With no player, the last playing item is restarted from the beginning through playMusic.
     * With a loaded, paused player, it continues in place and broadcasts command 6. In any other
     * state, such as loading or already playing, nothing happens.
     */
    public void resumeMusic() {
        try {
            Audio lastPlaying = PlaylistHolder.getInstance().getLastPlaying();

            if (mediaPlayer == null) {
                if (lastPlaying != null) {
                    playMusic(lastPlaying, "play");
                }
            } else if (isPaused && !isLoading) {
                currentAudio = lastPlaying;
                mediaPlayer.start();
                isPlayingService = true;
                isPaused = false;
                PlaylistHolder.getInstance().setItemPlaying(lastPlaying);
                showNotification(true, true);

                sendBroadcast(new Intent("audio").
                        putExtra("command", 6).
                        putExtra("audio", currentAudio).
                        putExtra("is_paused", isPaused));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops the progress timer, resets the player and drops the reference, so getCurrentPosition
     * returns 0 and the next playMusic or play call creates a fresh player.
     */
    public void releaseMP() {
        if (null != mediaPlayer) {
            try {
                finishTimer();
                mediaPlayer.reset();
                resetted = true;
                mediaPlayer = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public boolean playNext(Context ct) {
        context = ct;

        if (PlaylistHolder.getInstance().getPlaylist().size() == 0) return false;

        if (PlaylistHolder.getInstance().getItemPlaying() != null)
            currentPlayingLine = PlaylistHolder.getInstance().getItemPlaying().getLine();
        else if (PlaylistHolder.getInstance().getLastPlaying() != null)
            currentPlayingLine = PlaylistHolder.getInstance().getLastPlaying().getLine();

        Log.d(TAG, currentPlayingLine + ", " + PlaylistHolder.getInstance().getPlaylist().size());
        if (currentPlayingLine + 1 < PlaylistHolder.getInstance().getPlaylist().size()) {
            // 1 - shuffle on, 0 - shuffle off
            switch (pref.getInt("pref_shuffle_state", 0)) {
                case 1:
                    int position = new Random().nextInt(PlaylistHolder.getInstance().getPlaylist().size());
                    next = PlaylistHolder.getInstance().getPlaylist().get(position);
                    break;

                case 0:
                    next = PlaylistHolder.getInstance().getPlaylist().get(currentPlayingLine + 1);
                    break;
            }
        } else {
            next = PlaylistHolder.getInstance().getPlaylist().get(0);
        }

        playMusic(next, "next");
        return true;
    }

    /**
     * Seeks are dropped while no player exists or a track is loading; the completed seek then
     * updates the session in onSeekComplete.
     */
    public void playHere(int playbackPosition) {
        if (mediaPlayer == null || isLoading) return;

        mediaPlayer.seekTo(playbackPosition);
    }

    public boolean playPrevious(Context ct) {
        context = ct;

        if (getCurrentPosition() > 3000) {
            mediaPlayer.seekTo(0);
            return false;
        }

        if (PlaylistHolder.getInstance().getPlaylist().size() == 0) return false;

        if (PlaylistHolder.getInstance().getItemPlaying() != null) {
            currentPlayingLine = PlaylistHolder.getInstance().getItemPlaying().getLine();
        } else if (PlaylistHolder.getInstance().getLastPlaying() != null)
            currentPlayingLine = PlaylistHolder.getInstance().getLastPlaying().getLine();

        if (currentPlayingLine - 1 < 0 || currentPlayingLine > PlaylistHolder.getInstance().getPlaylist().size()) {
            prev = PlaylistHolder.getInstance().getPlaylist().get(PlaylistHolder.getInstance().getPlaylist().size() - 1);
        } else {
            // 1 - shuffle on, 0 - shuffle off
            switch (pref.getInt("pref_shuffle_state", 0)) {
                case 1:
                    int position = new Random().nextInt(PlaylistHolder.getInstance().getPlaylist().size());
                    prev = PlaylistHolder.getInstance().getPlaylist().get(position);
                    break;

                case 0:
                    prev = PlaylistHolder.getInstance().getPlaylist().get(currentPlayingLine - 1);
                    break;
            }
        }

        playMusic(prev, "prev");
        return true;
    }

    /**
     * Speed control needs API 23 (PlaybackParams). setPlaybackParams with a nonzero speed starts a
     * paused player, so it is paused again when isPaused is set. The new speed is stored in
     * Constant.playbackSpeed and announced with command 11.
     */
    public void changePlaybackSpeed() {
        if (mediaPlayer == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            selectedSpeedIndex++;

            if (selectedSpeedIndex == PLAYBACK_SPEED_LIST.length) {
                selectedSpeedIndex = 0;
            }

            try {
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().
                        setSpeed(PLAYBACK_SPEED_LIST[selectedSpeedIndex]));

                if (isPaused) mediaPlayer.pause();
                Constant.playbackSpeed = PLAYBACK_SPEED_LIST[selectedSpeedIndex];

                response = new Intent("audio").
                        putExtra("command", 11);
                sendBroadcast(response);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Called from both the main thread and the timer thread. It returns 0 while loading or without
     * a player, because querying a player that is not prepared is not allowed.
     */
    public synchronized int getCurrentPosition() {
        if (mediaPlayer == null) return 0;

        if (!isLoading) {
            return mediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    /**
     * Returns early without a context or current track. The content PendingIntent, the
     * NotificationManager and the default icon are built once and reused. The actions are added in
     * a fixed order (close, prev, play/pause, next, then an optional add/remove), and that order
     * is what the compact-view indices refer to. The finished builder goes to LoadImageAsync,
     * which sets the artwork, posts the notification and starts or stops the foreground state.
     */
    private void showNotification(boolean isPlaying, boolean isOngoing) {
        if (context == null || currentAudio == null) return;

        if (icon == null || notifIntent == null || result == null) {
            // main activity should be open
            notifIntent = new Intent(this, MainActivity.class);
            notifIntent.setAction("player");
            // The back stack built here lets a tap on the notification open MainActivity with the
            // "player" action over its declared parent activities.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // Добавляем Intent, который запускает основное Activity, в стек
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(notifIntent);
            // Получаем ожидающее Intent с полученным стеком, которое можно
            // использовать из Notification
            result = stackBuilder.getPendingIntent(
                    0,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

            mNotificationManager = new WeakReference<>((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));

            icon = Helper.getInstance().getBitmapFromVectorDrawable(
                    Helper.isThemeDark() ? R.drawable.ic_def_audio_dark : R.drawable.ic_def_audio_light);
        }

        // Sent when the user removes the notification, which is possible only while it is not
        // ongoing; AudioReceiver listens for "close".
        Intent closeIntent = new Intent("close");
        PendingIntent deleteIntent = PendingIntent.getBroadcast(context,
                0,
                closeIntent,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_IMMUTABLE);

        builder = new Notification.Builder(this).
                setContentIntent(result).
                setSmallIcon(R.drawable.ic_note_white).
                setOngoing(isOngoing).
                setLargeIcon(icon).
                setShowWhen(false).
                setDeleteIntent(deleteIntent).
                setContentTitle((currentAudio == null ? PlaylistHolder.getInstance().getItemPlaying() : currentAudio).getTitle()).
                setContentText((currentAudio == null ? PlaylistHolder.getInstance().getItemPlaying() : currentAudio).getArtist()).
                addAction(R.drawable.ic_notif_close, "close", retrievePlaybackAction(5)).
                addAction(R.drawable.ic_notif_prev, "prev", retrievePlaybackAction(3)).
                addAction(isPlaying ? R.drawable.ic_notif_pause : R.drawable.ic_notif_play, isPlaying ? "pause" : "play", retrievePlaybackAction(1)).
                addAction(R.drawable.ic_notif_next, "next", retrievePlaybackAction(2)).
                setVisibility(Notification.VISIBILITY_PUBLIC);

        // Type 1 and 2 tracks get a fifth button: remove when the owner id equals the stored user
        // id, add otherwise, with "demo" as the fallback id.
        if (currentAudio.getType() == 1 || currentAudio.getType() == 2) {
            if (currentAudio.getOwnerId().equals(pref.getString("pref_vk_user_id", "demo"))) {
                builder.addAction(R.drawable.ic_notif_remove, "remove", retrievePlaybackAction(6));
            } else {
                builder.addAction(R.drawable.ic_notif_add, "add", retrievePlaybackAction(4));
            }
        }

        updateMediaSession(isPlaying);
        // Indices 1, 2 and 3 are prev, play/pause and next in the order they were added, so close
        // and add/remove show only in the expanded view. updateMediaSession runs first so the
        // session behind the token carries the current metadata.
        builder.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(1, 2, 3).setMediaSession(mediaSession.getSessionToken()));

        // Android O and later require a channel. Creating one that already exists with the same id
        // does not change the importance the user set; older versions use priority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("channel_player",
                    Constant.NOTIFICATION_CHANNEL_PLAYER_NAME, NotificationManager.IMPORTANCE_LOW);

            builder.setChannelId("channel_player");
            if (mNotificationManager != null) mNotificationManager.get().createNotificationChannel(mChannel);
            builder.setColorized(true);
        } else {
            builder.setPriority(Notification.PRIORITY_LOW);
        }

        // The cover is fetched off the calling thread; the notification is posted only when that
        // task finishes.
        new LoadImageAsync(builder, currentAudio, isOngoing).executeOnThreadPool();
    }

    /**
     * Each button becomes an explicit service intent whose action onStartCommand's switch handles.
     * They carry no extras, which keeps them out of the command branch. PendingIntent matching
     * compares actions, so the entries that share request code 4 stay distinct. Unknown values
     * return null.
     */
    private PendingIntent retrievePlaybackAction(int which) {
        // Action is clicked
        Intent action;
        final ComponentName serviceName = new ComponentName(this, AudioService.class);
        switch (which) {
            case 1:
                // Play and pause
                action = new Intent("play");
                action.setComponent(serviceName);
                return PendingIntent.getService(this, 1, action, Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_IMMUTABLE);
            case 2:
                // Skip to next
                action = new Intent("next");
                action.setComponent(serviceName);
                return PendingIntent.getService(this, 2, action, Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_IMMUTABLE);
            case 3:
                // Skip to prev
                action = new Intent("prev");
                action.setComponent(serviceName);
                return PendingIntent.getService(this, 3, action, Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_IMMUTABLE);
            case 4:
                // Add item to user music list
                action = new Intent("add");
                action.setComponent(serviceName);
                return PendingIntent.getService(this, 4, action, Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_IMMUTABLE);
            case 5:
                // Close
                action = new Intent("close");
                action.setComponent(serviceName);
                return PendingIntent.getService(this, 4, action, Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_IMMUTABLE);
            case 6:
                // Remove item from user music list
                action = new Intent("remove");
                action.setComponent(serviceName);
                return PendingIntent.getService(this, 4, action, Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_IMMUTABLE);
            default:
                break;
        }
        return null;
    }

    /**
     * Stores the audio session id in preferences for other parts of the app. If a reset happened
     * after prepareAsync, resetted is true and the prepared player is not started. Otherwise it
     * starts playback, installs the buffer listener, clears the loading and paused flags, and
     * broadcasts command 0.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        int audioSessionId = mediaPlayer.getAudioSessionId();
        pref.edit().putInt("pref_audio_session_id", audioSessionId).apply();

        if (!resetted) {
            mediaPlayer.start();
            isActive = true;
            isPlayingService = true;
            setBufferPosition();
            isLoading = false;
            isPaused = false;

            response = new Intent("audio").
                    putExtra("command", 0).
                    putExtra("is_paused", isPaused).
                    putExtra("audio", currentAudio);
            sendBroadcast(response);
        }
    }

    /**
     * Carries one notification build through CustomAsyncTask's hooks: the cover address is settled
     * before the task runs, the artwork is loaded in doInBackground, and the notification is
     * posted in onPostExecute.
     */
    private class LoadImageAsync extends CustomAsyncTask {
        private final String TAG = "LoadImageAsync";
        private final boolean isOngoing;
        private final Notification.Builder mBuilder;
        private final Audio musicItem;

        private String newCover;

        public LoadImageAsync(Notification.Builder builder, Audio item, boolean isOngoing) {
            this.isOngoing = isOngoing;
            this.mBuilder = builder;
            this.musicItem = item;

            if (musicItem != null)
                newCover = musicItem.getCover();
        }

        /**
         * Makes the static lastCover equal the item's cover when it has one, and clears it when
         * the cover is null or is the literal text "null". Example: cover "x" gives lastCover "x";
         * cover "null" gives null.
         */
        @Override
        protected void onPreExecute() {
            Log.e(TAG, "onPreExecute: ");
            if (lastCover == null && newCover != null) {
                lastCover = newCover;
            }
            if (lastCover != null && newCover != null) {
                if (!lastCover.equals(newCover)) {
                    lastCover = newCover;
                }
            }
            if (musicItem != null && musicItem.getCover() != null && musicItem.getCover().equals("null")) {
                lastCover = null;
            }
            if (musicItem != null && musicItem.getCover() == null) {
                lastCover = null;
            }
        }

        /**
         * Type 0 items use their embedded bitmap. Other types download lastCover through
         * FirebasePerfUrlConnection, which wraps the URL stream for performance monitoring, when a
         * network is available, and use the default icon when it is not or when reading fails.
         */
        @Override
        protected Object doInBackground() {
            Log.e(TAG, "doInBackground: ");

            if (musicItem.getType() == 0) {
                mBuilder.setLargeIcon(musicItem.getBitmapCover());

            } else if (Helper.isNetworkReady()) {
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(
                            FirebasePerfUrlConnection.openStream(new URL(lastCover)));
                    mBuilder.setLargeIcon(bitmap);

                } catch (IOException e) {
                    e.printStackTrace();
                    mBuilder.setLargeIcon(icon);
                }
            } else {
                mBuilder.setLargeIcon(icon);
            }
            return null;
        }

        /**
         * Posts the notification under id 102. An ongoing one also makes the service foreground
         * under the same id, so the same notification is updated; otherwise the service leaves the
         * foreground state and keeps the notification shown.
         */
        @Override
        protected void onPostExecute(Object object) {
            Log.e(TAG, "onPostExecute: ");
            Notification mNotification = mBuilder.build();
            mNotificationManager.get().notify(102, mNotification);

            if (isOngoing) startForeground(102, mNotification);
            else stopForeground(false);
        }
    }

    /**
     * A failed source (such as a stream URL that does not load during prepareAsync) is handled as
     * play() handles one that fails at once: the player is dropped, so the next play or resume
     * starts a new one, and the notification shows play. Returning true marks the error as
     * handled, so MediaPlayer does not call onCompletion afterwards.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        releaseMP();
        showNotification(false, false);
        Toast.makeText(this, getResources().getString(R.string.msj_something_went_wrong), Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Runs when a track ends. The track-count sleep timer comes first: a positive pref_timer_count
     * is decremented, and reaching 0 pauses at the start of the track and resets it to -1.
     * Example: with 2 stored, the first completion leaves 1 and playback goes on, and the second
     * pauses. Otherwise the repeat state picks the next step.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        int repeatState = pref.getInt("pref_repeat_state", -1);

        int lastPosition = PlaylistHolder.getInstance().getPlaylist().size() - 1;
        Audio lastAudio = PlaylistHolder.getInstance().getPlaylist().get(lastPosition);
        Audio itemPlaying = PlaylistHolder.getInstance().getItemPlaying();

        int timerCount = pref.getInt("pref_timer_count", -1);
        if (timerCount > 0) {
            pref.edit().putInt("pref_timer_count", --timerCount).apply();

            if (pref.getInt("pref_timer_count", -1) == 0) {
                pauseMusic();
                mediaPlayer.seekTo(0);
                pref.edit().putInt("pref_timer_count", -1).apply();
                return;
            }
        }

        // 1 - repeat one, -1 - repeat off, 0 - repeat all
        if (repeatState == 1) {
            // Setting isPaused and clearing isLoading lets resumeMusic's guard pass, so the same
            // prepared track restarts from 0 without reloading.
            if (itemPlaying == null) return;

            isPaused = true;
            isLoading = false;
            mediaPlayer.seekTo(0);
            resumeMusic();

        } else if (repeatState == -1) {
            if (itemPlaying != null && itemPlaying.getId().equals(lastAudio.getId())) {
                pauseMusic();
                mediaPlayer.seekTo(0);
            } else {
                playNext(context);
            }

        } else if (repeatState == 0) {
            playNext(context);
        }
    }

    /**
     * Creates the session once and refreshes its metadata, actions and state. The duration of type
     * 1 and 2 items is scaled by 1000 and others are used as is, so 180 becomes 180000 for type 1.
     * The position is reported as unknown here; updateMediaSession and the progress timer fill it
     * in. The callback is replaced on each call.
     */
    private void initMediaSessions() {
        if (currentAudio == null) return;

        try {
            if (mediaSession == null)
                mediaSession = new MediaSession(getApplicationContext(), "sample session");

            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

            // Create a new MediaMetadata instance to add the metadata to the MediaSession
            // Use the MediaMetadata.Builder.putString and MediaMetadata.Builder.putLong to add
            // metadata.
            metadataBuilder = new MediaMetadata.Builder();

            metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, currentAudio.getTitle());
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, currentAudio.getArtist());
            metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION,
                    currentAudio.getType() == 1 || currentAudio.getType() == 2
                            ? (currentAudio.getDurationMS() * 1000L) : currentAudio.getDurationMS());

            // Set the metadata for the session using MediaSession.setMetadata
            mediaSession.setMetadata(metadataBuilder.build());

            stateBuilder = new PlaybackState.Builder();
            stateBuilder.setActions(
                    PlaybackState.ACTION_PLAY |
                            PlaybackState.ACTION_PAUSE |
                            PlaybackState.ACTION_PLAY_PAUSE |
                            PlaybackState.ACTION_SKIP_TO_NEXT |
                            PlaybackState.ACTION_SEEK_TO |
                            PlaybackState.ACTION_SKIP_TO_PREVIOUS);

            try {
                if (mediaPlayer != null) {
                    stateBuilder.setState(mediaPlayer.isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                            PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1, SystemClock.elapsedRealtime());
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            mediaSession.setPlaybackState(stateBuilder.build());

            mediaSession.setActive(true);
            // Handles callbacks from a media controller
            mediaSession.setCallback(new MediaSession.Callback() {
                // Play and pause from controllers are guarded by isPlayingService, so a repeated
                // command does not toggle back; skip and seek run 100 ms later through a Handler
                // on the current looper.
                @Override
                public void onPlay() {
                    super.onPlay();
                    if (!isPlayingService)
                        resumeMusic();
                }

                @Override
                public void onPause() {
                    super.onPause();
                    if (isPlayingService)
                        pauseMusic();
                }

                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                    new Handler().postDelayed(() -> playNext(context), 100);
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                    new Handler().postDelayed(() -> playPrevious(context), 100);
                }

                @Override
                public void onSeekTo(long playbackPosition) {
                    super.onSeekTo(playbackPosition);
                    new Handler().postDelayed(() -> playHere((int) playbackPosition), 100);
                }
            });

        } catch (Exception e) {
            // media session setup failures are ignored
        }
    }

    /**
     * Same metadata as initMediaSessions, but the playing or paused state comes from the caller's
     * flag rather than the player, and the current position is included, so the notification and
     * the session agree.
     */
    void updateMediaSession(boolean isPlaying) {
        try {
            if (mediaSession == null)
                mediaSession = new MediaSession(getApplicationContext(), "sample session");

            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

            // Create a new MediaMetadata instance to add the metadata to the MediaSession
            // Use the MediaMetadata.Builder.putString and MediaMetadata.Builder.putLong to add
            // metadata.
            metadataBuilder = new MediaMetadata.Builder();

            metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, currentAudio.getTitle());
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, currentAudio.getArtist());
            metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION,
                    currentAudio.getType() == 1 || currentAudio.getType() == 2
                            ? (currentAudio.getDurationMS() * 1000L) : currentAudio.getDurationMS());

            // Set the metadata for the session using MediaSession.setMetadata
            mediaSession.setMetadata(metadataBuilder.build());

            stateBuilder = new PlaybackState.Builder();
            stateBuilder.setActions(
                    PlaybackState.ACTION_PLAY |
                            PlaybackState.ACTION_PAUSE |
                            PlaybackState.ACTION_PLAY_PAUSE |
                            PlaybackState.ACTION_SKIP_TO_NEXT |
                            PlaybackState.ACTION_SEEK_TO |
                            PlaybackState.ACTION_SKIP_TO_PREVIOUS);

            try {
                if (mediaPlayer != null) {
                    stateBuilder.setState(!isPlaying ? PlaybackState.STATE_PAUSED
                                    : PlaybackState.STATE_PLAYING,
                            getCurrentPosition(), 1, SystemClock.elapsedRealtime());
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            mediaSession.setPlaybackState(stateBuilder.build());

            mediaSession.setActive(true);
        } catch (Exception ex) {
            // media session update failures are ignored
        }

    }

    /**
     * Pushes the new position to the session right after a seek. This update also happens while no
     * client is bound and the 100 ms timer is stopped.
     */
    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        if (this.mediaSession != null) {
            stateBuilder = new PlaybackState.Builder();
            stateBuilder.setActions(
                    PlaybackState.ACTION_PLAY |
                            PlaybackState.ACTION_PAUSE |
                            PlaybackState.ACTION_PLAY_PAUSE |
                            PlaybackState.ACTION_SKIP_TO_NEXT |
                            PlaybackState.ACTION_SEEK_TO |
                            PlaybackState.ACTION_SKIP_TO_PREVIOUS);

            try {
                if (AudioService.mediaPlayer != null) {
                    stateBuilder.setState(AudioService.mediaPlayer.isPlaying()
                                    ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                            getCurrentPosition(), 1, SystemClock.elapsedRealtime());
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            this.mediaSession.setPlaybackState(stateBuilder.build());
        }
    }

    /**
     * Receives updates only between play() registering this instance and onPrepared, after which
     * setBufferPosition's listener takes over.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
    }

    /**
     * Returned from onBind. getService hands bound clients the running service instance, whereas
     * getInstance returns a separate object built with new.
     */
    public class MusicServiceBinder extends Binder {
        public AudioService getService() {
            // Return this instance of AudioService so clients can call public methods
            return AudioService.this;
        }
    }
}
