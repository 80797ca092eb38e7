package ru.syvitro.skachat.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;
import androidx.room.Room;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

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
 * Works through the queue of downloading audio rows for one action, a single item at a time. Each
 * item that finishes, fails or is skipped calls startLastDownloading again, until the query
 * returns nothing; doWork waits for that.
 */
public class DownloadWorker extends Worker {
    private static final String TAG = "DownloadWorker";

    private static final String KEY_INPUT_URL = "KEY_INPUT_URL";
    private static final String KEY_OUTPUT_FILE_NAME = "KEY_OUTPUT_FILE_NAME";

    /**
     * Rebuilt on every progress update by createForegroundInfo, so only the latest builder is
     * kept.
     */
    private NotificationCompat.Builder notificationBuilder;
    private final NotificationManager notificationManager;


    private Helper helper;
    /**
     * Read only in doWork; the steps after it go by the action string instead.
     */
    private boolean isCache;
    private DownloadTask downTask;
    private SharedPreferences pref;
    /**
     * Replaced by a freshly built Room database on every startLastDownloading call; the API
     * failure callback and the running DownloadTask use whichever instance is current.
     */
    private DBContext dbContext;
    /**
     * Count of one: released only when startLastDownloading finds no queued row, which lets doWork
     * return success.
     */
    private final CountDownLatch queueDone = new CountDownLatch(1);


    public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public Result doWork() {
        helper  = Helper.getInstance();
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Data inputData = getInputData();

        isCache = inputData.getBoolean("isCache", false);
        // "Starting Download" is a sentinel that createForegroundInfo turns into an indeterminate
        // bar instead of parsing it as a percent.
        setForegroundAsync(createForegroundInfo("Starting Download"));
        // The action is the localized txt_cache or txt_download string; rows are selected by this
        // exact text, and DownloadTask chooses the cache or download path by comparing with it.
        startLastDownloading(isCache ? getApplicationContext().getResources().getString(R.string.txt_cache) : getApplicationContext().getResources().getString(R.string.txt_download));
        // The rest of the chain runs on the AsyncTask and the API callback, not inside doWork, so
        // doWork waits until the chain finds the queue empty.
        try {
            queueDone.await();
        } catch (InterruptedException e) {
            // An interrupt while waiting ends the work as failed.
            return Result.failure();
        }
        return Result.success();
    }

    private void startLastDownloading(String action) {
        Log.e(TAG, "download: ");
        // allowMainThreadQueries is needed because this method is also called from onPostExecute,
        // which runs on the main thread.
        dbContext = Room.databaseBuilder(getApplicationContext(), DBContext.class, "frogo")
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries()
                .build();
        List<Audio> audios = dbContext.dbActions().getDownloadingAudioListByAction(action);
        // Only the first row is handled; the next is fetched once this one has been removed from
        // the queue.
        if (audios.size() > 0) {
            checkUrlAndDownload(audios.get(0), action);
        } else {
            queueDone.countDown();
        }

    }

    private void checkUrlAndDownload(Audio audio, String action) {
        // A blocked row is dropped from the queue without a download, and the chain moves straight
        // on.
        if (audio.isBlock()) {
            dbContext.dbActions().removeDownloadingAudio(audio.getId(), audio.getOwnerId());
            startLastDownloading(action);
        } else {
            if (audio.getLink().startsWith("https://")) {
                downloadAudio(audio, action);
            } else {
                setAudioUrl(audio, action);
            }
        }
    }

    public void setAudioUrl(Audio audio, String action) {
        // The token comes from preferences, with the literal "default" when none is stored.
        // onFailed removes the row by the original audio's id and owner so the chain can advance;
        // onSuccess downloads the updated copy.
        ApiUtil.getInstance(getApplicationContext()).getAudioData(audio, pref.getString("pref_vk_user_token", "default"), new OnAudioUrlUpdateListener() {
            @Override
            public void onSuccess(Audio updatedAudio) {
                downloadAudio(updatedAudio, action);
            }

            @Override
            public void onFailed() {
                dbContext.dbActions().removeDownloadingAudio(audio.getId(), audio.getOwnerId());
                startLastDownloading(action);
            }
        });
    }

     private void downloadAudio(Audio audio, String action) {
         // Only one download runs at a time, since each new task is started only after the
         // previous item has ended or been skipped.
         downTask = new DownloadTask(audio, action);
         downTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

     }

    /**
     * Background Async Task to download file
     */
    protected class DownloadTask extends AsyncTask<Object, Integer, Audio> {

        private final Audio audio;
        private final String action;
        private String path;
        private String fileName;

        public DownloadTask(Audio audio, String action) {
            this.audio = audio;
            this.action = action;
        }

        /**
         * Before starting background thread
         * acquire the wake lock
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            helper.startWakeLock();
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected Audio doInBackground(Object... params) {
            int count;
            String urlStr = audio.getLink();
            byte[] buffer = new byte[1024];
            try {
                URL url = new URL(urlStr);
                // Wrapped by Firebase Performance so the request is measured; reading goes through
                // the returned connection.
                URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                urlConnection.connect();
                // getting file length
                int length = urlConnection. getContentLength();

                // input stream to read file - with 8k buffer
                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                fileName = helper.generateDownloadedItemName(audio);
                // The user's chosen download folder, or the helper's default path when none is
                // set.
                String dir = pref.getString("pref_download_folder", helper.getDefaultDownloadPath());
                File directory = null;



                if (action.equals(getApplicationContext().getResources().getString(R.string.txt_cache))) {
                    // Every segment of the cache name except the last is rejoined, each with a
                    // leading separator: "a/b/x.mp3" gives "/a/b", so the directory is
                    // filesDir/frogo.music/<cacheFolder>//a/b, and File collapses the doubled
                    // separator.
                    String[] path2list = audio.getCacheName().split(File.separator);
                    StringBuilder newName = new StringBuilder();
                    for (int i = 0; i < path2list.length - 1; i++) {
                        newName.append(File.separator).append(path2list[i]);
                    }
                    this.path = getApplicationContext().getFilesDir().toString() + "/frogo.music" + File.separator + audio.getCacheFolder() + File.separator + newName.toString();
                } else {
                    this.path = dir;
                }
                directory = new File(this.path);
                if (!directory.exists()) {
                    directory.mkdirs();
                }



                // From here path names the file itself: the helper's cache path for a cached item,
                // or the download folder joined with the generated file name.
                if (action.equals(getApplicationContext().getResources().getString(R.string.txt_cache))) {
                    path = Helper.getInstance().getCachePath(audio);
                } else {
                    this.path = dir + File.separator + fileName;
                }

                // An existing file counts as done, and the row is removed without downloading.
                // A normal download removes its row when it ends, so it is recorded only once.
                File checkFile = new File(this.path);
                if (checkFile.exists()) {
                    dbContext.dbActions().removeDownloadingAudio(audio.getId(), audio.getOwnerId());
                    return audio;
                }

                // The parent is cut at the last "/", so path must contain one or substring throws.
                new File(path.substring(0, path.lastIndexOf("/"))).mkdirs(); //create the folder (if it doesn't exist already)
                OutputStream output = new FileOutputStream(path);
                long total = 0;
                while ((count = inputStream.read(buffer)) != -1) {
                    total += count;
                    // The percent is computed in long before the int cast: with length 4,000,000
                    // and total 1,000,000 it sends "25", which createForegroundInfo parses back.
                    // This runs once per read of up to 1024 bytes.
                    setForegroundAsync(createForegroundInfo(String.valueOf((int) ((total * 100) / length))));

                    // writing buffer to file
                    output.write(buffer, 0, count);
                }


                // flushing output
                closeStreams(output, inputStream);
                // Removed only after the streams are closed, so the next pass moves on to the
                // following row.
                dbContext.dbActions().removeDownloadingAudio(audio.getId(), audio.getOwnerId());


            } catch (IOException e) {
                e.printStackTrace();
                // path is null before the connection is open, holds the directory before the
                // reassignment and the file path after it, so what is passed here depends on where
                // the error was thrown. The row is removed so the next pass moves on, and null is
                // returned so onPostExecute records nothing and only starts the next item.
                if (path != null) helper.deleteDir(path);
                dbContext.dbActions().removeDownloadingAudio(audio.getId(), audio.getOwnerId());
                return null;
            }

            return audio;
        }

        /**
         * Flushes and closes the file, then the network stream; the input is closed only when
         * output is non-null, and any exception is printed and swallowed.
         */
        private void closeStreams(OutputStream output, InputStream inputStream) {
            if (output != null) {
                try {
                    output.flush();

                    // closing streams
                    output.close();
                    inputStream.close();
                } catch (Exception e) {e.printStackTrace();}
            }
        }

        @Override
        protected void onPostExecute(Audio audio) {
            super.onPostExecute(audio);
            // Only cached items are recorded in the cache tables, and a failed one (null) is not.
            // "0" stands in for no playlist or artist id.
            if (audio != null && action.equals(getApplicationContext().getResources().getString(R.string.txt_cache))) {
                Log.e(TAG, "getFrom: " + audio.getFrom());

                // A from value not listed records nothing, but the queue still continues below.
                switch (audio.getFrom()) {
                    case "fromPlaylist":
                        Playlist playlist = new Playlist(audio.getPlaylistStr());
                        // Section 3 sends the playlist to the "my_playlist" category; any other
                        // section goes to "home_playlists".
                        boolean isMyPlaylist = (audio.getSection() == 3);
                        Log.e(TAG, "isMyPlaylist: " + audio.getSection());
                        SQLiteDb.getInstance().insertCachePlaylist(playlist, isMyPlaylist ? "my_playlist" : "home_playlists");
                        SQLiteDb.getInstance().insertCacheAudio(audio, playlist.getId(), "0");
                        break;
                    case "fromArtist":
                        Artist artist = new Artist(audio.getArtistStr());
                        SQLiteDb.getInstance().insertCacheArtist(artist);
                        SQLiteDb.getInstance().insertCacheAudio(audio, "0", artist.getId());
                        break;
                    case "fromMyMusic":
                    case "fromAudios":
                        SQLiteDb.getInstance().insertCacheAudio(audio, "0", "0");
                        break;
                }
            }
            // Runs for every item, cached or downloaded, written, skipped or failed, and is what
            // moves the chain to the next row.
            startLastDownloading(action);
        }
    }


    @NonNull
    private ForegroundInfo createForegroundInfo(@NonNull String progress) {
        // progress is either the sentinel or a whole-number percent string; any other text makes
        // parseInt throw.
        Log.e(TAG, "createForegroundInfo: " + progress);
        Context context = getApplicationContext();
        // Creates a PendingIntent that cancels the worker
        WorkManager.getInstance(context)
                .createCancelPendingIntent(getId());

        // Create a Notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later the channel must exist before a notification is posted on it;
            // creating an existing channel again does not add a second one.
            createChannel();
        }

        notificationBuilder = new NotificationCompat.Builder(context, "channel_download_progress")
                .setProgress(100, progress.equals("Starting Download") ? 0 : Integer.parseInt(progress), progress.equals("Starting Download"))
                .setContentTitle(context.getString(R.string.notification_title))
                .setOngoing(false)
                .setSmallIcon(android.R.drawable.stat_sys_download);
        // The visible update is posted under id 105, while the returned ForegroundInfo carries id
        // 12.
        notificationManager.notify(105, notificationBuilder.build());

        return new ForegroundInfo(12, notificationBuilder.build());
    }

    /**
     * Low importance means the frequent progress updates make no sound.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void createChannel() {
        // Create a Channel for download notifications
        NotificationChannel channel = new NotificationChannel(
                    "channel_download_progress",
                    Constant.NOTIFICATION_CHANNEL_DOWNLOAD_PROGRESS_NAME,
                    NotificationManager.IMPORTANCE_LOW
        );

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }
}
