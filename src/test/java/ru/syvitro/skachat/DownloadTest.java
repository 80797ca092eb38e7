/*
 * Robolectric tests that queue tracks from the signed-in home feed's action sheet and check the
 * results. They look at the Room download queue, DownloadService's foreground notification and its
 * actions, media-scanner broadcasts, and the files on disk with their ID3 tags. Each test signs in
 * through AppHost, presses buttons in the UI, and polls with AppHost.runUntil until a condition
 * holds or a timeout passes. Tests that must catch a transfer midway set a per-file delay on
 * AppHost.server() and reset it to 0 in a finally block. Static helpers at the end find rows, open
 * sheets, open the queue database and read notification titles and actions.
 */
package ru.syvitro.skachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.syvitro.skachat.DeviceMusicTest.all;
import static ru.syvitro.skachat.DeviceMusicTest.first;
import static ru.syvitro.skachat.DeviceMusicTest.inWindows;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.room.Room;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.db.DBContext;
import ru.syvitro.skachat.db.DBInterface;
import ru.syvitro.skachat.db.SQLiteDb;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.services.DownloadService;
import ru.syvitro.skachat.services.DownloadWorker;
import standin.StandInServer;

/** Downloads: a track through the action sheet and DownloadService, whole lists, DownloadWorker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class DownloadTest {

    /**
     * Runs after every test, whether it passed or not, and ends the process AppHost started, so
     * the next test begins from a fresh one.
     */
    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }

    /** Queued once, fetched with progress, paused, resumed to a tagged and scanned file; a second one cancelled. */
    @Test
    public void downloadTrack() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        List<View> rows = homeRows(activity);
        DBInterface queue = queue();
        // Downloaded files land in the public Music directory under the name
        // Helper.generateDownloadedItemName gives, so the test rebuilds each path the same way.
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // With a file delay of 20 the transfer is slow enough to see partial progress and press
        // pause before it ends.
        AppHost.server().setFileDelay(20);
        try {
            sheet(rows.get(0), R.id.download);
            // One press queues exactly one row and sets total_downloading_count to 1.
            assertEquals(1, queue.getDownloadingAudioList().size());
            Audio audio = queue.getDownloadingAudioList().get(0);
            assertEquals(text(rows.get(0), R.id.title), audio.getTitle());
            File file = new File(music, Helper.getInstance().generateDownloadedItemName(audio));
            assertEquals(1, AppHost.prefs().getInt("total_downloading_count", 0));

            // The running DownloadService instance; fg and until read its latest foreground
            // notification.
            Service service = AppHost.service(new ComponentName(activity, DownloadService.class)).get();
            // A notification that offers the pause action means a download is in progress.
            Notification n = until(service, "Пауза");
            assertEquals("Загрузка 1/1", title(n));
            int progress = n.extras.getInt(Notification.EXTRA_PROGRESS);
            // A progress strictly between 0 and 100 proves partial progress was reported, not only
            // a start or an end.
            assertTrue(progress > 0 && progress < 100);
            // a second track queued while the first downloads waits for it
            sheet(rows.get(1), R.id.download);
            Audio next = queue.getDownloadingAudioList().get(1);
            File nextFile = new File(music, Helper.getInstance().generateDownloadedItemName(next));
            // The counter in the title changes from 1/1 to 1/2: the second track counts toward the
            // total but does not start yet.
            assertTrue(AppHost.runUntil(() -> "Загрузка 1/2".equals(title(fg(service))), 10000));
            action(until(service, "Пауза"), "Пауза").send();
            n = until(service, "Продолжить");
            assertTrue(AppHost.runUntil(() -> !file.exists(), 2000)); // the partial file is not kept
            // Pausing keeps both rows queued.
            assertEquals(2, queue.getDownloadingAudioList().size());

            // Resuming runs the rest: the title reaches 2/2, then the queue empties and the
            // finished title is shown.
            action(n, "Продолжить").send();
            assertTrue(AppHost.runUntil(() -> "Загрузка 2/2".equals(title(fg(service))), 20000));
            assertTrue(AppHost.runUntil(() -> queue.getDownloadingAudioList().isEmpty()
                    && "Загрузка завершена".equals(title(fg(service))), 20000));
            // media scans of each file: after the paused task (the first only), after the tags, after the finished task
            for (File f : List.of(file, nextFile)) {
                // The first file was paused once, so it gets one extra scan: 3 for it (pause,
                // tags, finish) and 2 for the next (tags, finish).
                long scans = f == file ? 3 : 2;
                assertTrue(AppHost.runUntil(() -> {
                    // A download thread can add to the broadcast list while it is being streamed.
                    // The resulting ConcurrentModificationException counts as not yet, and
                    // runUntil polls again.
                    try { // a download thread may be sending a broadcast meanwhile
                        return shadowOf(activity.getApplication()).getBroadcastIntents().stream().filter(i ->
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(f).equals(i.getData())).count() == scans;
                    } catch (java.util.ConcurrentModificationException e) {
                        return false;
                    }
                }, 5000));
            }
            // Each finished file must carry the artist and title of its Audio, a JPEG cover, and
            // more than 100 seconds of audio, which shows the whole file arrived.
            for (Audio a : List.of(audio, next)) {
                Mp3File mp3 = new Mp3File(a == audio ? file : nextFile);
                ID3v2 tag = mp3.getId3v2Tag();
                assertEquals(Arrays.asList(a.getArtist(), a.getTitle()), Arrays.asList(tag.getArtist(), tag.getTitle()));
                assertEquals("image/jpeg", tag.getAlbumImageMimeType());
                assertTrue(mp3.getLengthInSeconds() > 100);
            }

            // The queue is empty at this point, so the third row's track is the only row and
            // get(0) finds it.
            sheet(rows.get(2), R.id.download);
            File second = new File(music, Helper.getInstance().generateDownloadedItemName(queue.getDownloadingAudioList().get(0)));
            action(until(service, "Пауза"), "Пауза").send();
            // The cancel action is taken from the notification shown after pausing.
            action(until(service, "Отмена"), "Отмена").send();
            assertTrue(AppHost.runUntil(() -> shadowOf(service).isForegroundStopped(), 3000));
            assertEquals(0, queue.getDownloadingAudioList().size());
            // The default of -1 makes a missing key fail instead of passing as 0.
            assertEquals(0, AppHost.prefs().getInt("total_downloading_count", -1));
            // Cancelling takes the service out of the foreground, clears the queue and the
            // counter, and leaves no partial file.
            assertFalse(second.exists());
        } finally {
            // Restores full transfer speed even when an assertion above failed.
            AppHost.server().setFileDelay(0);
        }
    }

    /** For a user who has not paid, download all and cache all open the purchase screen and queue nothing. */
    @Test
    public void wholeListNeedsPurchase() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        AppHost.click(activity.findViewById(R.id.my_page));
        View decor = activity.getWindow().getDecorView();
        // Waits until My page shows both a download-all button and at least one audio row, so the
        // clicks below land on a loaded page.
        assertTrue(AppHost.runUntil(() -> !all(decor, v -> v.getId() == R.id.download_all && v.isShown()).isEmpty()
                && !all(decor, v -> v.getId() == R.id.audio_root && v.isShown()).isEmpty(), 10000));
        AppHost.click(first(decor, R.id.download_all));
        AppHost.click(first(decor, R.id.cache_all));
        // purchases drains every started activity, so this call counts the DisableAdsActivity
        // starts from these two presses only.
        assertEquals(2, purchases(activity));

        AppHost.click(activity.findViewById(R.id.home));
        View home = AppHost.fragment(activity, "Home_").requireView();
        assertTrue(AppHost.runUntil(() -> !all(home, v -> v.getId() == R.id.audio_count && v.isShown()).isEmpty(), 10000));
        DeviceMusicTest.tap(first(home, R.id.audio_count)); // a playlist card
        View audios = AppHost.fragment(activity, "Audios_").requireView();
        assertTrue(AppHost.runUntil(() -> !all(audios, v -> v.getId() == R.id.audio_root && v.isShown()).isEmpty(), 10000));
        // Four presses on the playlist screen. The earlier purchases call already drained the
        // previous starts, so the count below covers only these presses, and only two of them open
        // the purchase screen.
        AppHost.click(first(audios, R.id.btn_download_all));
        AppHost.click(first(audios, R.id.btn_cache_all));
        AppHost.click(first(audios, R.id.btn_download_all));
        AppHost.click(first(audios, R.id.btn_download_all));
        assertEquals(2, purchases(activity));
        // Nothing was queued and no service start was requested.
        assertEquals(0, queue().getDownloadingAudioList().size());
        assertEquals(null, shadowOf(activity.getApplication()).getNextStartedService());
    }

    /** DownloadWorker run by WorkManager works through the cache queue; its notification has its title. */
    @Test
    public void downloadWorker() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        List<View> rows = homeRows(activity);
        Application app = activity.getApplication();
        sheet(rows.get(0), R.id.cache); // queued as the app queues it; the service start is left to WorkManager's worker
        // The cache press requests a service start with action start_cache. Reading it here
        // consumes that record.
        assertEquals("start_cache", shadowOf(app).getNextStartedService().getAction());
        // Queued rows are looked up by action, and the cache action is the txt_cache string.
        Audio audio = queue().getDownloadingAudioListByAction(activity.getString(R.string.txt_cache)).get(0);

        // WorkManager is initialized explicitly with a default configuration before getInstance is
        // called on it.
        WorkManager.initialize(app, new Configuration.Builder().build());
        // The isCache=true input sends the worker to the cache queue.
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(DownloadWorker.class)
                .setInputData(new Data.Builder().putBoolean("isCache", true).build()).build());
        File file = new File(Helper.getInstance().getCachePath(audio));
        assertTrue(AppHost.runUntil(() -> queue().getDownloadingAudioList().isEmpty() && file.exists(), 20000));
        // Gives the worker a second after the file appears to record the item and post its
        // notification.
        AppHost.run(1000);
        assertTrue(new Mp3File(file).getLengthInSeconds() > 100);
        // Exactly one cached entry with this title: the track is recorded once, with no duplicate.
        assertEquals(1, SQLiteDb.getInstance().getCacheItemList(9).stream().filter(a -> a.getTitle().equals(audio.getTitle())).count());
        // The notification posted under id 105 carries the app's notification_title.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(105);
        assertEquals(activity.getString(R.string.notification_title), title(n));

        // a second run: a track whose host is down is dropped unrecorded, and the work lasts until the next one is cached
        String cache = activity.getString(R.string.txt_cache);
        sheet(rows.get(2), R.id.cache);
        // Discards the start the sheet requested, so only the worker below runs this queue.
        shadowOf(app).getNextStartedService();
        Audio gone = queue().getDownloadingAudioListByAction(cache).get(0);
        // Points the first queued track at port 1 on the local host, where no server answers.
        // Saving it back puts the changed link into the queued row.
        gone.setLink("https://127.0.0.1:1/gone.mp3");
        queue().addDownloadingAudio(gone);
        sheet(rows.get(1), R.id.cache);
        shadowOf(app).getNextStartedService();
        // The unreachable track sits at index 0, so the track queued after it is at index 1.
        Audio next = queue().getDownloadingAudioListByAction(cache).get(1);
        AppHost.server().setFileDelay(20);
        try {
            WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(DownloadWorker.class).addTag("second")
                    .setInputData(new Data.Builder().putBoolean("isCache", true).build()).build());
            // The next file appears while the work is still RUNNING: the failed first track did
            // not end the work early.
            assertTrue(AppHost.runUntil(() -> new File(Helper.getInstance().getCachePath(next)).exists(), 10000));
            assertEquals(WorkInfo.State.RUNNING, WorkManager.getInstance(app).getWorkInfosByTag("second").get().get(0).getState());
            assertTrue(AppHost.runUntil(() -> queue().getDownloadingAudioList().isEmpty(), 20000));
            AppHost.run(1000);
            // Once the queue is empty, the work ends as SUCCEEDED.
            assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfosByTag("second").get().get(0).getState());
            List<String> cached = SQLiteDb.getInstance().getCacheItemList(9).stream().map(Audio::getTitle).collect(Collectors.toList());
            // Only the reachable track is recorded in the cache list; the failed one is not.
            assertTrue(cached.contains(next.getTitle()) && !cached.contains(gone.getTitle()));
        } finally {
            AppHost.server().setFileDelay(0);
        }
    }

    /** A cache paused partway is not recorded and frees the wake lock; a download whose host is down fails, and the next one still runs. */
    @Test
    public void pausedCacheAndFailedDownload() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        List<View> rows = homeRows(activity);
        // The service instance is taken before anything is queued; its notifications are read
        // through fg and until.
        Service service = AppHost.service(new ComponentName(activity, DownloadService.class)).get();
        AppHost.server().setFileDelay(20);
        try {
            sheet(rows.get(0), R.id.cache);
            Audio audio = queue().getDownloadingAudioList().get(0);
            action(until(service, "Пауза"), "Пауза").send();
            until(service, "Продолжить");
            // Pausing must release the latest wake lock within 2 seconds.
            assertTrue(AppHost.runUntil(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(), 2000));
            AppHost.run(500);
            // A partly cached track leaves no cache record.
            assertEquals(0, SQLiteDb.getInstance().getCacheItemList(9).stream().filter(a -> a.getTitle().equals(audio.getTitle())).count());
            // Cancelling the paused cache clears it before the download part of the test.
            action(until(service, "Отмена"), "Отмена").send();
            AppHost.run(500);

            sheet(rows.get(1), R.id.download);
            Audio gone = queue().getDownloadingAudioList().get(0);
            // The same unreachable-link trick as in downloadWorker, applied to a regular download
            // row.
            gone.setLink("https://127.0.0.1:1/gone.mp3");
            queue().addDownloadingAudio(gone);
            // The failure shows msj_download_error as the notification title, and the bad row then
            // leaves the queue.
            assertTrue(AppHost.runUntil(() -> activity.getString(R.string.msj_download_error).equals(title(fg(service))), 5000));
            assertTrue(AppHost.runUntil(() -> queue().getDownloadingAudioList().isEmpty(), 3000));
            AppHost.run(1000);
            sheet(rows.get(2), R.id.download);
            // A download queued after the failure still runs through to the finished title.
            assertTrue(AppHost.runUntil(() -> "Загрузка завершена".equals(title(fg(service))), 20000));
        } finally {
            AppHost.server().setFileDelay(0);
        }
    }

    /** A task's worker thread ends once the task is done and idle, started either way, as downloads start them. */
    @Test
    public void finishedTasksLeaveNoThreads() throws Exception {
        // An array, because the anonymous tasks cannot assign to a local variable but can store
        // into an array element.
        Thread[] workers = new Thread[2];
        // One task is started with execute and one with executeOnThreadPool, covering both ways of
        // starting a task.
        new CustomAsyncTask() {
            protected Object doInBackground() {
                return workers[0] = Thread.currentThread();
            }
        }.execute();
        new CustomAsyncTask() {
            protected Object doInBackground() {
                return workers[1] = Thread.currentThread();
            }
        }.executeOnThreadPool();
        // Gives both tasks time to start and record their threads; a slot still null at join would
        // throw a NullPointerException.
        Thread.sleep(500);
        for (Thread worker : workers) {
            // Waits up to 10 seconds for each worker thread to end. A thread kept alive by an idle
            // pool fails the next check.
            worker.join(10000);
            assertFalse(worker.isAlive());
        }
    }

    // ---------------------------------------------------------------- shared with CacheTest

    /** The audio rows of the signed-in Home_ feed, once there are two. */
    static List<View> homeRows(MainActivity activity) throws Exception {
        View home = AppHost.fragment(activity, "Home_").requireView();
        // Waits until at least two rows are shown, then collects the rows again, because the first
        // search may have run before the feed filled.
        assertTrue(AppHost.runUntil(() -> all(home, v -> v.getId() == R.id.audio_root && v.isShown()).size() >= 2, 10000));
        return all(home, v -> v.getId() == R.id.audio_root && v.isShown());
    }

    /** Opens the row's action sheet and presses that button once the sheet is ready. */
    static void sheet(View row, int button) throws Exception {
        AppHost.click(row.findViewById(R.id.audio_action));
        // The button has to exist in some window and already have a click listener; clicking
        // earlier would do nothing.
        assertTrue(AppHost.runUntil(() -> inWindows(button) != null && inWindows(button).hasOnClickListeners(), 5000));
        inWindows(button).performClick();
    }

    static DBInterface queue() {
        // Builds a new Room handle on the "frogo" database on every call. Main-thread queries are
        // allowed so the test thread can read the queue directly.
        return Room.databaseBuilder(RuntimeEnvironment.getApplication(), DBContext.class, "frogo")
                .allowMainThreadQueries().build().dbActions();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int purchases(Activity activity) {
        int count = 0;
        // Drains every pending started activity, so each call counts only the starts made since
        // the previous call.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Intents with no explicit component are skipped before the class name is compared.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(DisableAdsActivity.class.getName())) count++;
        }
        return count;
    }

    private static Notification fg(Service service) {
        return shadowOf(service).getLastForegroundNotification();
    }

    private static String title(Notification n) {
        // A null notification gives a null title, so a comparison with a constant string returns
        // false instead of throwing.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static android.app.PendingIntent action(Notification n, String title) {
        // Returns the PendingIntent of the first action whose title matches. If none matches, it
        // throws an AssertionError that names the missing title.
        for (Notification.Action a : n.actions) if (title.equals(String.valueOf(a.title))) return a.actionIntent;
        throw new AssertionError(title);
    }

    /** The foreground notification, once it offers that action. */
    private static Notification until(Service service, String actionTitle) throws Exception {
        // Polls for up to 10 seconds; the assertion message names the action that was awaited. It
        // returns the latest foreground notification afterwards.
        assertTrue(actionTitle, AppHost.runUntil(() -> {
            Notification n = fg(service);
            return n != null && n.actions != null && Arrays.stream(n.actions).anyMatch(a -> actionTitle.equals(String.valueOf(a.title)));
        }, 10000));
        return fg(service);
    }
}
