/*
 * Keeps a database queue of audio files to download or cache and works through it in order,
 * reporting progress as notifications through a ResultReceiver. onStartCommand maps start, pause,
 * resume and cancel intents to a result code held in receiverAction, then startLastDownloading
 * takes the first queued item, refreshes its link through ApiUtil when it is not https, and gives
 * it to a DownloadTask. The task streams the file to disk on a background thread and checks
 * receiverAction between chunks to stop on pause or cancel. It sends milestone percentages to
 * DownloadReceiver, which shows wait, progress, pause, error or success notifications. When the
 * task ends, onPostExecute records cache files and starts the next queued item, so the queue
 * drains by chaining from each finished task. The n/total counters shown in titles live in shared
 * preferences and are reset when a queue is cleared or runs empty.
 */
package ru.syvitro.skachat.services;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.room.Room;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.ImageData;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

import ru.syvitro.skachat.CustomAsyncTask;
import ru.syvitro.skachat.R;
import ru.syvitro.skachat.constants.Constant;
import ru.syvitro.skachat.dao.Artist;
import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.dao.Playlist;
import ru.syvitro.skachat.db.DBContext;
import ru.syvitro.skachat.db.SQLiteDb;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.listener.OnAudioUrlUpdateListener;
import ru.syvitro.skachat.util.ApiUtil;

/**
 * onBind returns null, so the service is driven only by start intents. Its progress and
 * receiverAction fields are written and read both on the main thread and by DownloadTask's
 * background thread.
 */
public class DownloadService extends Service {
    private final String TAG = "DownloadService";
    /**
     * Default shared preferences; they hold the user token for link refresh, the download folder
     * and the n/total counters read by the receiver's notification titles.
     */
    private SharedPreferences pref;
    /**
     * Created by the first onStartCommand, so sendToReceiver must not run before a start command
     * has arrived; its Handler belongs to the main thread that runs onStartCommand.
     */
    private DownloadReceiver receiver;
    /**
     * Built in onCreate; DownloadReceiver builds its own instance on the same database name.
     */
    private DBContext dbContext;
    /**
     * Percent of the file currently downloading, written by DownloadTask and read by
     * onStartCommand when it reports the state of a running download.
     */
    private int progress;
    /**
     * Serves both as the result code for the next sendToReceiver call and as the flag DownloadTask
     * polls between chunks. onStartCommand sets 8346 on cancel and 8347 on pause, which end the
     * read loop, while 8344 and 8348 let it continue; the task sets 8345 itself on an I/O error.
     */
    private int receiverAction;
    private Helper helper;
    /** The actions (download, cache) whose queue has a task running; a start command for one only queues. */
    private final Set<String> running = new HashSet<>();

    public DownloadService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        helper = Helper.getInstance();
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // fallbackToDestructiveMigration drops the tables on a schema version change that has no
        // migration, and allowMainThreadQueries lets onStartCommand and the receiver query the
        // queue synchronously on the main thread.
        dbContext = Room.databaseBuilder(getApplicationContext(), DBContext.class, "frogo")
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries()
                .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.e(TAG, "onTaskRemoved: ");
        // Only below Android O: when download-action items are still queued after the app's task
        // is removed, an alarm restarts this service one second later. ELAPSED_REALTIME does not
        // wake the device, so the restart waits until the device is awake.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (dbContext.dbActions().getDownloadingAudioListByAction(getApplicationContext().getResources().getString(R.string.txt_download)).size() > 0) {
                Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
                restartServiceIntent.setPackage(getPackageName());
                // Request code 1 keeps this PendingIntent apart from the receiver's, which all use
                // 0.
                PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT);
                AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
                alarmService.set(
                        AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + 1000,
                        restartServicePendingIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Created once and then reused, so the notification state it keeps, such as the last item,
        // file name and mode, carries over between commands.
        if (receiver == null) {
            receiver = new DownloadReceiver(getApplicationContext(), new Handler());
        }
        // A null intent, or one with no action, does nothing more than return.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            switch (action) {
                // When anything is queued, a wait notification (8350) goes out first with no item.
                // The code is then set back to 8344 so that a task still running, or the one
                // started next, is not stopped by a pause or cancel value left over from an
                // earlier command. A new run starts only when no cache task is running; otherwise
                // the new items wait for the chain in onPostExecute.
                case "start_cache":
                    if (dbContext.dbActions().getDownloadingAudioList().size() > 0) {
                        receiverAction = 8350;
                        sendToReceiver(null, progress, true);
                    }
                    receiverAction = 8344;
                    if (!running.contains(getApplicationContext().getResources().getString(R.string.txt_cache)))
                        startLastDownloading(getApplicationContext().getResources().getString(R.string.txt_cache));
                    break;
                // Same as start_cache but for the download queue, and the wait notification is
                // sent as not cache.
                case "start_download":
                    if (dbContext.dbActions().getDownloadingAudioList().size() > 0) {
                        receiverAction = 8350;
                        sendToReceiver(null, progress, false);
                    }
                    receiverAction = 8344;
                    if (!running.contains(getApplicationContext().getResources().getString(R.string.txt_download)))
                        startLastDownloading(getApplicationContext().getResources().getString(R.string.txt_download));
                    break;
                // Setting 8346 before anything else makes a running task stop at its next chunk,
                // delete its partial file and skip chaining. The receiver then removes the
                // notification, and the queue and this mode's counters are cleared.
                case "cancel_action_download":
                    receiverAction = 8346;
                    sendToReceiver(null, progress, false);
                    clearDownloadedList(false);
                    break;
                case "cancel_action_cache":
                    receiverAction = 8346;
                    sendToReceiver(null, progress, true);
                    clearDownloadedList(true);
                    break;
                // Resume does not check running: the pause already ended the previous task and
                // removed its mark, so a new task starts on the first queued item of this action
                // from byte zero, since the paused file was deleted. 8348 lets its read loop run,
                // and the receiver treats 8348 like a progress update.
                case "resume_action_download":
                    receiverAction = 8348;
                    startLastDownloading(getApplicationContext().getResources().getString(R.string.txt_download));
                    break;
                case "resume_action_cache":
                    receiverAction = 8348;
                    startLastDownloading(getApplicationContext().getResources().getString(R.string.txt_cache));
                    break;
                // The notification's pause button always sends pause_action_player, so that path
                // reports is_cache false; only pause_action_cache reports a cache pause. The
                // running task sees 8347 at its next chunk.
                case "pause_action_player":
                case "pause_action_cache":
                    receiverAction = 8347;
                    sendToReceiver(null, progress, "pause_action_cache".equals(action));
                    break;
            }
        }
        // START_NOT_STICKY: if the process is killed the system does not recreate the service to
        // redeliver intents; the queue stays in the database until the next start.
        return START_NOT_STICKY;
    }

    /**
     * Packs the values onReceiveResult reads and sends them under the current receiverAction, so
     * each caller sets that field first. item may be null for commands that concern no particular
     * file. is_success_download is true only at exactly 100.
     */
    private void sendToReceiver(Audio item, long progress, boolean isCache) {
        Bundle bundleData = new Bundle();
        bundleData.putParcelable("audio", item);
        bundleData.putBoolean("is_cache", isCache);
        bundleData.putBoolean("is_success_download", progress == 100);
        bundleData.putLong("current_download_progress", progress);
        receiver.send(receiverAction, bundleData);
    }

    /**
     * Takes the first queued item for this action and marks the action running. An empty queue
     * clears the mark and releases the wake lock taken in DownloadTask.onPreExecute. It is called
     * again after every finished, skipped or failed item, which is what moves the queue forward.
     */
    private void startLastDownloading(String action) {
        List<Audio> cacheList = dbContext.dbActions().getDownloadingAudioListByAction(action);
        if (cacheList.size() > 0) {
            running.add(action);
            checkUrlAndDownload(cacheList.get(0), action);
        } else {
            running.remove(action);
            helper.stopWakeLock();
        }
    }

    /**
     * Blocked items are removed and the next one is tried at once through a recursive call, so a
     * run of blocked items nests one call per item.
     */
    private void checkUrlAndDownload(Audio audio, String action) {
        //for restricted audios
        if (audio.isBlock()) {
            dbContext.dbActions().removeDownloadingAudio(audio.getId(), audio.getOwnerId());
            startLastDownloading(action);
            return;
        }

        // check link and update link if not valid anymore
        if (!audio.getLink().startsWith("https://")) {
            // The download then uses the Audio returned by the API callback, not the queued one.
            setAudioUrl(audio, action);
        } else {
            downloadAudio(audio, action);
        }
    }

    /**
     * Each item gets a new DownloadTask on the thread pool; the task chains to the next item
     * itself when it is done.
     */
    private void downloadAudio(Audio audio, String action) {
        new DownloadTask(audio, action).executeOnThreadPool();
    }

    /**
     * Asks ApiUtil for fresh data for item using the stored user token, or the string "default"
     * when none is saved. onFailed removes the item by its original id and owner and moves on to
     * the next queued one.
     */
    public void setAudioUrl(Audio item, String action) {
        ApiUtil.getInstance(this).getAudioData(item, pref.getString("pref_vk_user_token", "default"), new OnAudioUrlUpdateListener() {
            @Override
            public void onSuccess(Audio audio) {
                downloadAudio(audio, action);
            }

            @Override
            public void onFailed() {
                dbContext.dbActions().removeDownloadingAudio(item.getId(), item.getOwnerId());
                startLastDownloading(action);
            }
        });
    }

    /**
     * Resets one mode's counters so the next run's titles start again: the first number of n/total
     * goes back to 1 and the total to 0.
     */
    private void clearDownloadedList(boolean isCache) {
        dbContext.dbActions().clear();
        pref.edit()
                .putInt(isCache ? "last_cached_count" : "last_downloaded_count", 1)
                .putInt(isCache ? "total_caching_count" : "total_downloading_count", 0)
                .apply();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Turns the result codes from sendToReceiver into notifications. Because it is built with a
     * Handler, ResultReceiver delivers each result on that handler's thread even when DownloadTask
     * sends from a background thread. Its fields keep the last item and mode, so commands that
     * send no item still have a file name to show.
     */
    public class DownloadReceiver extends ResultReceiver {
        private final String TAG = "DownloadReceiver";
        private final NotificationManager notificationManager;
        private NotificationCompat.Builder notificationBuilder;
        private final DBContext dbContext;
        private final SharedPreferences pref;
        private final Context context;

        private PendingIntent pCancelDownIntent;
        private PendingIntent pPauseDownIntent;
        private PendingIntent pResumeDownIntent;
        /**
         * Mode of the last result; it picks between the cache and download texts, the counter keys
         * and the pending intent actions.
         */
        private boolean isCache;
        private Audio item;
        /**
         * Artist and title of the last item; it stays unchanged when a result carries no item.
         */
        private String fileName;

        /**
         * Opens its own database handle and, on Android O and later, creates the low-importance
         * channel that every notification here is posted to; creating a channel that already
         * exists changes nothing.
         */
        public DownloadReceiver(Context context, Handler handler) {
            super(handler);
            this.context = context;
            pref = PreferenceManager.getDefaultSharedPreferences(context);
            dbContext = Room.databaseBuilder(context, DBContext.class, "frogo")
                    .fallbackToDestructiveMigration()
                    .allowMainThreadQueries()
                    .build();
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("channel_download_progress",
                        Constant.NOTIFICATION_CHANNEL_DOWNLOAD_PROGRESS_NAME, NotificationManager.IMPORTANCE_LOW);// set the importance level
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel); // create channel
                }
            }
        }

        /**
         * Rebuilt on every result so the cancel and resume actions match the current mode. All
         * three use request code 0 but differ in action, so they stay separate PendingIntents; the
         * audio extra is not part of that identity, and onStartCommand reads only the action.
         */
        private void createPendingIntents() {
            // cancel download
            Intent cancelDownIntent = new Intent(context, DownloadService.class);
            cancelDownIntent.setAction(isCache ? "cancel_action_cache" : "cancel_action_download");
            cancelDownIntent.putExtra("audio", item);
            // On Android M and later FLAG_IMMUTABLE is used without FLAG_UPDATE_CURRENT, so an
            // existing PendingIntent with the same action keeps the extras it was first created
            // with.
            pCancelDownIntent = PendingIntent.getService(context, 0, cancelDownIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

            // pause download
            Intent pauseDownIntent = new Intent(context, DownloadService.class);
            pauseDownIntent.setAction("pause_action_player");
            pauseDownIntent.putExtra("audio", item);
            pPauseDownIntent = PendingIntent.getService(context, 0, pauseDownIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

            // resume download
            Intent resumeDownIntent = new Intent(context, DownloadService.class);
            resumeDownIntent.setAction(isCache ? "resume_action_cache" : "resume_action_download");
            resumeDownIntent.putExtra("audio", item);
            pResumeDownIntent = PendingIntent.getService(this.context, 0, resumeDownIntent,
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_IMMUTABLE);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // The work is posted again to a Handler on the current thread's looper, so it runs
            // after the message being handled.
            new Handler().post(() -> {
                item = resultData.getParcelable("audio");
                isCache = resultData.getBoolean("is_cache");
                long progress = resultData.getLong("current_download_progress");
                createPendingIntents();

                // Separators are removed so the name stays one path segment; for example, artist
                // "A/B" and title "Song" give "AB - Song". Without an item the previous fileName
                // is kept.
                if (item != null) {
                    fileName = item.getArtist().replace(File.separator, "") + " - " + item.getTitle().replace(File.separator, "");
                }

                // 8344 and 8348 both show progress, which turns into the success notification at
                // 100; 8345 shows the error, 8346 removes the notification, 8347 shows the pause
                // and 8350 the wait. Any other code shows nothing.
                if (resultCode == 8344) {
                    showNotifDownProgress(progress);
                } else if (resultCode == 8345) {
                    showNotifDownError();
                } else if (resultCode == 8346) {
                    cancelDownNotif();
                } else if (resultCode == 8348) {
                    showNotifDownProgress(progress);
                } else if (resultCode == 8347) {
                    showNotifDownPause(progress);
                } else if (resultCode == 8350) {
                    showNotifWait();
                }
            });
        }

        /**
         * Shows indeterminate progress with only a cancel action. The title counters come from
         * preferences: for example, last 3 and total 7 give the message followed by " 3/7", since
         * File.separator is "/" on Android.
         */
        private void showNotifWait() {
            String msg = isCache ? context.getResources().getString(R.string.msj_wait_caching) : context.getResources().getString(R.string.msj_wait_downloading);
            int lastDownloadedCount = pref.getInt(isCache ? "last_cached_count" : "last_downloaded_count", 1);
            int lastDownloadingTotal = pref.getInt(isCache ? "total_caching_count" : "total_downloading_count", 1);
            String title = msg + " " + lastDownloadedCount + File.separator + lastDownloadingTotal;

            notificationBuilder = new NotificationCompat.Builder(context, "channel_download_progress")
                    .setProgress(100, 0, true)
                    .setContentTitle(title)
                    .setOngoing(false)
                    .addAction(R.drawable.ic_stop, context.getResources().getString(R.string.txt_cancel), pCancelDownIntent)
                    .setSmallIcon(android.R.drawable.stat_sys_download);

            // From Android O on, the service keeps a single foreground notification with id 106
            // that each show method replaces. Below O a tagged notification with id 105 is posted
            // instead, so every cancel call must use the same tag and id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(106, notificationBuilder.build());
            } else {
                notificationManager.notify("download_taggg", 105, notificationBuilder.build());
            }
        }

        /**
         * Same reset as the service's clearDownloadedList, using the mode of the last result.
         */
        private void clearDownloadedList() {
            dbContext.dbActions().clear();
            pref.edit()
                    .putInt(isCache ? "last_cached_count" : "last_downloaded_count", 1)
                    .putInt(isCache ? "total_caching_count" : "total_downloading_count", 0)
                    .apply();
        }

        /**
         * stopForeground(true) leaves the foreground state and removes its notification; below O
         * the tagged notification is cancelled.
         */
        private void cancelDownNotif() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            } else {
                notificationManager.cancel("download_taggg", 105);
            }
        }

        /**
         * Shows the last reported percent with cancel and resume actions; setOngoing(true) keeps
         * it from being swiped away.
         */
        private void showNotifDownPause(long progress) {
            String title = isCache ? context.getResources().getString(R.string.txt_caching) :
                    context.getResources().getString(R.string.txt_downloading)
                            + " " + pref.getInt(isCache ? "last_cached_count" : "last_downloaded_count", 1)
                            + File.separator
                            + pref.getInt(isCache ? "total_caching_count" : "total_downloading_count", 1);

            notificationBuilder = new NotificationCompat.Builder(context, "channel_download_progress")
                    .setProgress(100, (int) progress, false)
                    .setContentTitle(title)
                    .setContentText(fileName)
                    .setOngoing(true)
                    .addAction(R.drawable.ic_stop, context.getResources().getString(R.string.txt_cancel), pCancelDownIntent)
                    .addAction(R.drawable.ic_play_dark, context.getResources().getString(R.string.txt_resume), pResumeDownIntent)
                    .setSmallIcon(android.R.drawable.stat_sys_download);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(106, notificationBuilder.build());
            } else {
                notificationManager.notify("download_taggg", 105, notificationBuilder.build());
            }
        }

        /**
         * Cancels the tagged notification, then clears the queue and this mode's counters before
         * posting the error. The text is fileName with any ".mp3" removed.
         */
        private void showNotifDownError() {
            notificationManager.cancel("download_taggg", 105);

            notificationBuilder = new NotificationCompat.Builder(context, "channel_download_progress")
                    .setContentTitle(context.getResources().getString(R.string.msj_download_error))
                    .setContentText(fileName.replace(".mp3", ""))
                    .setOngoing(false)
                    .setSmallIcon(R.drawable.ic_error);
            clearDownloadedList();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(106, notificationBuilder.build());
            } else {
                notificationManager.notify("download_taggg", 105, notificationBuilder.build());
            }
        }

        /**
         * At exactly 100 the success path runs. Otherwise the title reads, for example, "… 2/5"
         * from the counters, and the only action is pause.
         */
        private void showNotifDownProgress(long progress) {
            if (progress == 100) showNotifDownSuccess();
            else {
                String title = (isCache ? context.getResources().getString(R.string.txt_caching) :
                        context.getResources().getString(R.string.txt_downloading))
                                + " " + pref.getInt(isCache ? "last_cached_count" : "last_downloaded_count", 1)
                                + File.separator
                                + pref.getInt(isCache ? "total_caching_count" : "total_downloading_count", 1);

                notificationBuilder = new NotificationCompat.Builder(context, "channel_download_progress")
                        .setProgress(100, (int) progress, false)
                        .setContentTitle(title)
                        .setContentText(fileName)
                        .setOngoing(true)
                        .addAction(R.drawable.ic_pause_dark, context.getResources().getString(R.string.txt_pause), pPauseDownIntent)
                        .setSmallIcon(android.R.drawable.stat_sys_download);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForeground(106, notificationBuilder.build());
                } else {
                    notificationManager.notify("download_taggg", 105, notificationBuilder.build());
                }
            }
        }

        /**
         * Posts the success notification, then advances the counter: for example, last 2 of total
         * 5 becomes 3, which the next title shows.
         */
        private void showNotifDownSuccess() {
            notificationManager.cancel("download_taggg", 105);

            notificationBuilder = new NotificationCompat.Builder(context, "channel_download_progress")
                    .setContentTitle(isCache ? context.getResources().getString(R.string.msj_cached_successful) : context.getResources().getString(R.string.msj_download_successful))
                    .setContentText(fileName.replace(".mp3", ""))
                    .setOngoing(false)
                    .setSmallIcon(R.drawable.ic_success);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(106, notificationBuilder.build());
            } else {
                notificationManager.notify("download_taggg", 105, notificationBuilder.build());
            }

            int lastTotal = pref.getInt(isCache ? "last_cached_count" : "last_downloaded_count", 1);
            pref.edit().putInt(isCache ? "last_cached_count" : "last_downloaded_count", lastTotal + 1).apply();

            String message = isCache ? context.getResources().getString(R.string.msj_cached_successful) :
                    context.getResources().getString(R.string.msj_download_successful);
            Toast.makeText(context, fileName + " " + message, Toast.LENGTH_SHORT).show();

            String action;
            if (isCache)
                action = context.getResources().getString(R.string.txt_cache);
            else action = context.getResources().getString(R.string.txt_download);
            // DownloadTask already removed this item from the queue at 100 percent, so an empty
            // list here means it was the last of its mode. Both counters are then reset; otherwise
            // the wait notification replaces the success one under the same id.
            if (dbContext.dbActions().getDownloadingAudioListByAction(action).size() == 0)
                pref.edit()
                        .putInt(isCache ? "last_cached_count" : "last_downloaded_count", 1)
                        .putInt(isCache ? "total_caching_count" : "total_downloading_count", 0)
                        .apply();
            else {
                showNotifWait();
            }
        }
    }

    /**
     * Downloads one queued item to its final path and hands control back to the service when done.
     * Its flags let each milestone percent reach the receiver at most once per file.
     */
    protected class DownloadTask extends CustomAsyncTask {
        private final String TAG = "DownloadTask";
        private final Audio audio;
        private final String action;
        private String path;
        private boolean isShowed_5, isShowed_1;
        private boolean isShowed_15, isShowed_30, isShowed_40, isShowed_50, isShowed_60, isShowed_70, isShowed_80, isShowed_90, isShowed_100;

        public DownloadTask(Audio audio, String action) {
            this.audio = audio;
            this.action = action;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The wake lock taken here is released by startLastDownloading once the queue is
            // empty, or by onPostExecute after a pause or cancel.
            helper.startWakeLock();
        }

        @Override
        protected Object doInBackground() {
            setNotificationShowDefault();
            InputStream in = null;
            OutputStream out = null;
            long total = 0;

            String urlStr = audio.getLink();
            byte[] data = new byte[1024];
            // The shared progress is zeroed so that a command arriving before the first chunk
            // reports 0 rather than the previous file's value.
            progress = 0;
            int count;
            try {
                URL url = new URL(urlStr);

                URLConnection urlConnection;
                // The connection is wrapped for Firebase Performance monitoring; getContentLength
                // gives the size used to compute percentages.
                urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                urlConnection.connect();

                int fileLength = urlConnection.getContentLength();
                in = new BufferedInputStream(urlConnection.getInputStream());

                String fileName = helper.generateDownloadedItemName(audio);

                String storagePath = pref.getString("pref_download_folder", helper.getDefaultDownloadPath());

                // For a cache item, the directory part of getCacheName is joined under the app's
                // files directory. For example, the cache name "a/b/c" gives nameArr [a, b, c] and
                // the path filesDir + "/frogo.music/" + cache folder + "//a/b", which File
                // normalizes. Downloads use the chosen folder as it is.
                if (action.equals(getResources().getString(R.string.txt_cache))) {
                    String[] nameArr = audio.getCacheName().split(File.separator);
                    StringBuilder path = new StringBuilder();
                    for (int i = 0; i < nameArr.length - 1; i++) {
                        path.append(File.separator).append(nameArr[i]);
                    }

                    this.path = getApplicationContext().getFilesDir().toString() + "/frogo.music" + File.separator + audio.getCacheFolder() + File.separator + path;
                } else this.path = storagePath;

                // path here is the field again, because the StringBuilder above is scoped to the
                // if block.
                File dir = new File(path);
                if (!dir.exists()) dir.mkdirs();

                // The field now changes from the directory to the full file path: Helper supplies
                // it for cache items, and downloads use the folder plus the generated name.
                if (action.equals(getApplicationContext().getResources().getString(R.string.txt_cache)))
                    this.path = Helper.getInstance().getCachePath(audio);
                else this.path = storagePath + File.separator + fileName;

                File file = new File(this.path);
                // An existing file counts as done. The item leaves the queue, success is reported
                // as a finished download (is_cache false), and editTags is skipped, but
                // onPostExecute still runs and chains to the next item.
                if (file.exists()) {
                    dbContext.dbActions().removeDownloadingAudio(audio.getId(), audio.getOwnerId());
                    sendToReceiver(audio, 100, false);
                    return audio;
                }

                // Makes the parent directories of the final path, cut at its last '/'.
                new File(this.path.substring(0, this.path.lastIndexOf("/"))).mkdirs();
                out = new FileOutputStream(this.path);
                // Reads in 1024-byte chunks and computes an integer percent; for example, a
                // 4000-byte file gives 51 after 2048 bytes. The control flag is checked before the
                // chunk is written, so a pause or cancel drops the chunk just read.
                while ((count = in.read(data)) != -1) {
                    total += count;
                    progress = (int) (total * 100 / fileLength);

                    // On cancel the current percent is reported under 8346 and the queue is
                    // cleared again from this thread; a pause only reports. Both leave the loop,
                    // and the file is then deleted.
                    if (receiverAction == 8346) {
                        sendToReceiver(audio, progress, action.equals(getApplicationContext().getResources().getString(R.string.txt_cache)));

                        clearDownloadedList(action.equals(getApplicationContext().getResources().getString(R.string.txt_cache)));
                        break;
                    } else if (receiverAction == 8347) {
                        sendToReceiver(audio, progress, action.equals(getApplicationContext().getResources().getString(R.string.txt_cache)));
                        break;
                    }

                    // Only these milestones are sent, each once. Large chunks can skip some of
                    // them: a 3000-byte file reaches 34, 68 and 100, so of the milestones only 100
                    // is reported.
                    if (progress == 1 && !isShowed_1) {
                        sendToReceiver(audio, progress, action.equals(getApplicationContext().getResources().getString(R.string.txt_cache)));
                        isShowed_1 = true;
                    } else if (progress == 5 && !isShowed_5) {
                        sendToReceiver(audio, progress, action.equals(getApplicationContext().getResources().getString(R.string.txt_cache)));
                        isShowed_5 = true;
                    } else if (progress == 15 && !isShowed_15) {
                        sendToReceiver(audio, progress, action.equals(getApplicationContext().getResources().getString(R.string.txt_cache)));
                        isShowed_15 = true;
                    } else if (progress == 30 && !isShowed_30) {
                        sendToReceiver(audio, progress, action.equals(getApplicationContext().getResources().getString(R.string.txt_cache)));
                        isShowed_30 = true;
                    } else if (progress == 40 && !isShowed_40) {
                        sendToReceiver(audio, progress, action.equals(getApplicationContext().getResources().getString(R.string.txt_cache)));
                        isShowed_40 = true;
                    } else if (progress == 50 && !isShowed_50) {
                        sendToReceiver(audio, progress, action.equals(getApplicationContext().getResources().getString(R.string.txt_cache)));
                        isShowed_50 = true;
                    } else if (progress == 60 && !isShowed_60) {
                        sendToReceiver(audio, progress, action.equals(getApplicationContext().getResources().getString(R.string.txt_cache)));
                        isShowed_60 = true;
                    } else if (progress == 70 && !isShowed_70) {
                        sendToReceiver(audio, progress, action.equals(getApplicationContext().getResources().getString(R.string.txt_cache)));
                        isShowed_70 = true;
                    } else if (progress == 80 && !isShowed_80) {
                        sendToReceiver(audio, progress, action.equals(getApplicationContext().getResources().getString(R.string.txt_cache)));
                        isShowed_80 = true;
                    } else if (progress == 90 && !isShowed_90) {
                        sendToReceiver(audio, progress, action.equals(getApplicationContext().getResources().getString(R.string.txt_cache)));
                        isShowed_90 = true;
                    } else if (progress == 100 && !isShowed_100) {
                        // At 100 the item leaves the queue before success is reported, so the
                        // receiver's check for remaining items no longer counts it. This happens
                        // before the last chunk is written.
                        dbContext.dbActions().removeDownloadingAudio(audio.getId(), audio.getOwnerId());
                        sendToReceiver(audio, progress, action.equals(getApplicationContext().getResources().getString(R.string.txt_cache)));
                        isShowed_100 = true;
                    }
                    out.write(data, 0, count);
                }

                closeStreams(out, in);
                // A paused or cancelled file is incomplete: it is removed, so that a resume or a
                // later download fetches it again instead of taking it as done.
                if (receiverAction == 8346 || receiverAction == 8347) new File(this.path).delete();
            } catch (IOException e) {
                e.printStackTrace();
                // The error code stays in receiverAction. onPostExecute stops the chain only on
                // 8346 or 8347, so after an error it still calls startLastDownloading.
                receiverAction = 8345;
                sendToReceiver(audio, progress, action.equals(getApplicationContext().getResources().getString(R.string.txt_cache)));

                // path is still null when connecting or opening the stream failed.
                if (path != null) helper.deleteDir(path);
            }

            // Only downloads get ID3 tags; cache files are left as they were fetched.
            if (!action.equals(getApplicationContext().getResources().getString(R.string.txt_cache))) {
                editTags(audio);
            }

            return audio;
        }

        /**
         * Flushes and closes the file, and closes the network stream only when the file stream was
         * opened; errors are logged.
         */
        private void closeStreams(OutputStream out, InputStream in) {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Reads the existing tag set first; if that read fails, nothing is written. The new
         * metadata carries artist, title and, when the cover can be fetched, the cover decoded and
         * re-encoded as JPEG at quality 100. A failed cover fetch is logged and tagging goes on
         * without the picture.
         */
        private void editTags(Audio audio) {
            try {
                File file = new File(path);
                MyID3 myID3 = new MyID3();
                MusicMetadataSet srcSet = null;
                try {
                    srcSet = myID3.read(file);
                } catch (IOException e) {
                    Log.e(TAG, "editTags: read" + e.getMessage());
                    e.printStackTrace();
                }
                if (srcSet != null) {
                    MusicMetadata meta = new MusicMetadata("name");
                    meta.setArtist(audio.getArtist());
                    meta.setSongTitle(audio.getTitle());

                    // set album art
                    try {
                        URL imageUrl = new URL(audio.getCover());
                        URLConnection conn = null;
                        conn = (URLConnection) FirebasePerfUrlConnection.instrument(imageUrl.openConnection());
                        InputStream is = conn.getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(is);

                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                        byte[] pictureData = os.toByteArray();
                        meta.addPicture(new ImageData(pictureData, "image/jpeg", "jordan photo", 1));
                    } catch (IOException e) {
                        Log.e(TAG, "editTags: image" + e.getMessage());
                    }

                    try {
                        Log.e(TAG, "editTags: path " + path);
                        myID3.update(file, srcSet, meta);

                        // After the tags are written, the media scanner is asked to index the file
                        // so it shows up to other apps.
                        sendBroadcast(
                                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path)))
                        );
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "editTags: UnsupportedEncodingException" + e.getMessage());
                        e.printStackTrace();
                    } catch (ID3WriteException e) {
                        Log.e(TAG, "editTags: ID3WriteException" + e.getMessage());
                        e.printStackTrace();
                    } catch (IOException e) {
                        Log.e(TAG, "editTags: IOException" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "editTags: catch" + e.getMessage());
                e.printStackTrace();
            }
        }

        /**
         * Called at the start of doInBackground so every milestone can be reported once for this
         * file.
         */
        private void setNotificationShowDefault() {
            isShowed_1 = false;
            isShowed_5 = false;
            isShowed_15 = false;
            isShowed_30 = false;

            isShowed_40 = false;
            isShowed_50 = false;

            isShowed_60 = false;
            isShowed_70 = false;

            isShowed_80 = false;
            isShowed_90 = false;

            isShowed_100 = false;
        }

        /**
         * Runs on the main thread after doInBackground, whichever way it ended.
         */
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Scans the path again for every outcome that got as far as setting it, cache files
            // included.
            if (path != null) sendBroadcast(
                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path)))
            );

            //save to db, only when the file is there: a failed, cancelled or paused file is deleted
            if (action.equals(getApplicationContext().getResources().getString(R.string.txt_cache)) && path != null && new File(path).exists()) {
                Log.e(TAG, "getFrom: " + audio.getFrom());
                // Records the cached item by the source it was queued from. Audio lists are stored
                // with no parent ("0", "0"). For an artist, the artist row is stored first, then
                // the audio linked to its id. For a playlist, the playlist row is filed as
                // my_playlist when section is 3, then the audio is linked to it. Any other source
                // records nothing.
                switch (audio.getFrom()) {
                    case "fromAudios":
                    case "fromMyMusic":
                        SQLiteDb.getInstance().insertCacheAudio(audio, "0", "0");
                        break;
                    case "fromArtist":
                        Artist artist = new Artist(audio.getArtistStr());
                        SQLiteDb.getInstance().insertCacheArtist(artist);
                        SQLiteDb.getInstance().insertCacheAudio(audio, "0", artist.getId());
                        break;
                    case "fromPlaylist":
                        Playlist playlist = new Playlist(audio.getPlaylistStr());
                        boolean isMyPlaylist = audio.getSection() == 3;
                        Log.e(TAG, "isMyPlaylist: " + audio.getSection());
                        SQLiteDb.getInstance().insertCachePlaylist(playlist, isMyPlaylist ? "my_playlist" : "home_playlists");
                        SQLiteDb.getInstance().insertCacheAudio(audio, playlist.getId(), "0");
                        break;
                }
            }

            // Chains to the next queued item unless the last command was cancel or pause, which
            // release the wake lock here instead. This call from the finished task is what drains
            // the queue one item at a time.
            running.remove(action);
            if (receiverAction != 8346 && receiverAction != 8347)
                startLastDownloading(action);
            else helper.stopWakeLock();
        }
    }
}
