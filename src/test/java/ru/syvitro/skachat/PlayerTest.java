/*
 * Robolectric tests for the player on a device with VK off. startPlaying prepares the device,
 * launches MainActivity, plays the first row of the "Local_" list, and stores the activity in the
 * shared field that find and the view lookups use. Each test then drives the player screen, the
 * queue page, the timer dialog, the media notification or media broadcasts. Results are read back
 * from the PlaylistHolder singleton, shared prefs and Robolectric shadows. The @After method ends
 * the process through AppHost, so each test starts from a fresh launch.
 */
package ru.syvitro.skachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.syvitro.skachat.PlaybackTest.shown;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.shawnlin.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.dialogs.AudioActionDialog;
import ru.syvitro.skachat.dialogs.TimerDialog;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.holder.PlaylistHolder;
import ru.syvitro.skachat.services.AudioService;
import ru.syvitro.skachat.ui.sections.PlaylistHolder_;
import standin.StandInServer;

/** The player screen, its queue page, the sleep timer and the media notification, with the device's music (VK off). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class PlayerTest {
    /**
     * Set only by startPlaying; closedPlayerLeavesNoVolumeObserver keeps its own controller and
     * leaves this null, so find() and the findViewById calls only work after startPlaying.
     */
    private MainActivity activity;

    /** VK off: the first device song of the start screen plays, and the player is opened from the "player" tab. */
    private List<View> startPlaying(boolean openPlayer) throws Exception {
        AppHost.prepareDevice(false, StandInServer.DEFAULT_CONFIG_BLOCKS);
        activity = AppHost.launch().get();
        // The rows returned are those shown(...) finds with R.id.audio_root, in list order, so
        // rows.get(0) is the first device song on the start screen.
        List<View> rows = shown(AppHost.fragment(activity, "Local_").requireView(), R.id.audio_root);
        AppHost.click(rows.get(0));
        // Fails here, before any player check, if the click did not start the service's playback.
        assertTrue(AudioService.getInstance().isPlayingService());
        // notificationAndMediaButtons passes false, so it works only through the notification and
        // broadcasts and never opens the player screen.
        if (openPlayer) AppHost.click(activity.findViewById(R.id.player));
        return rows;
    }

    /**
     * Reads the singleton on every call, so it reflects the latest click. The tests treat null as
     * paused or stopped.
     */
    private String playing() {
        return PlaylistHolder.getInstance().getItemPlaying() == null ? null : PlaylistHolder.getInstance().getItemPlaying().getTitle();
    }

    /**
     * Index into the current playlist order, so after a shuffle the same index names a different
     * title. Throws for an index past the end.
     */
    private String queue(int i) {
        return PlaylistHolder.getInstance().getPlaylist().get(i).getTitle();
    }

    /**
     * Returns the first match among the fragments added directly to the activity's support
     * manager, or null if there is none; dialog sheets shown through that manager are found this
     * way.
     */
    private <T extends Fragment> T find(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** A finger put down on the bar at that fraction of its length and lifted. */
    private static void touch(SeekBar bar, float fraction) throws Exception {
        // Maps the fraction onto the track between the paddings: width 300 with 16 px padding on
        // each side at fraction 0.5 gives 16 + 0.5 × 268 = 150.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same x, mid-height, 50 ms apart, so the bar takes it as a tap at
        // that position rather than a drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        // Lets work the seek posts on the main looper run before the caller reads progress.
        AppHost.run(500);
    }

    private void seekToEnd() throws Exception {
        // Lands just short of the end; the following 1500 ms run lets the track finish, so the
        // end-of-track handling (repeat, next, timer count) has taken effect before the caller
        // checks it.
        touch(activity.findViewById(R.id.sb_progress), 0.99f);
        AppHost.run(1500);
    }

    /**
     * Runs after every test, including failed ones, so process state does not carry into the next
     * test.
     */
    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }

    @Test
    public void playerControls() throws Exception {
        startPlaying(true);
        // The title shown on the player screen is the first queue entry, the one started from the
        // list.
        assertEquals(queue(0), ((TextView) activity.findViewById(R.id.player_title)).getText().toString());
        AppHost.screenshot(activity, "player");

        // The same control toggles: the first click pauses (nothing playing, button unchecked),
        // the second resumes the same track rather than moving on.
        AppHost.click(activity.findViewById(R.id.section_play_pause));
        assertNull(playing());
        assertFalse(((CompoundButton) activity.findViewById(R.id.player_play_pause)).isChecked());
        AppHost.click(activity.findViewById(R.id.section_play_pause));
        assertEquals(queue(0), playing());

        // Next and then prev move one step each way through the queue order.
        AppHost.click(activity.findViewById(R.id.section_next));
        assertEquals(queue(1), playing());
        assertEquals(queue(1), ((TextView) activity.findViewById(R.id.player_title)).getText().toString());
        AppHost.click(activity.findViewById(R.id.section_prev));
        assertEquals(queue(0), playing());

        SeekBar progress = activity.findViewById(R.id.sb_progress);
        touch(progress, 0.5f);
        // At or past half of max shows the tap's position was applied; the message carries both
        // numbers when it fails.
        assertTrue(progress.getProgress() + " of " + progress.getMax(), progress.getProgress() >= progress.getMax() / 2);

        // repeat: off -> all -> one; one plays the same track again at its end
        AppHost.click(activity.findViewById(R.id.section_repeat));
        // Two clicks from off leave the pref at 1. The -1 default makes a missing key fail as
        // well.
        AppHost.click(activity.findViewById(R.id.section_repeat));
        assertEquals(1, AppHost.prefs().getInt("pref_repeat_state", -1));
        // With repeat on a single track, the end restarts queue(0): progress falls back below half
        // instead of moving to queue(1).
        seekToEnd();
        assertEquals(queue(0), playing());
        assertTrue(progress.getProgress() < progress.getMax() / 2);
        // repeat off: the end of a track that is not the last moves on
        AppHost.click(activity.findViewById(R.id.section_repeat));
        // A third click wraps the cycle back to off, so this end moves on to the second track.
        seekToEnd();
        assertEquals(queue(1), playing());
        AppHost.click(activity.findViewById(R.id.section_shuffle));
        // The 0 default means the check fails if clicking did not write the key.
        assertEquals(1, AppHost.prefs().getInt("pref_shuffle_state", 0));
        boolean random = false; // shuffle on: next is any track, not the one after
        for (int i = 0; i < 8 && !random; i++) {
            int line = PlaylistHolder.getInstance().getItemPlaying().getLine();
            AppHost.click(activity.findViewById(R.id.section_next));
            // getLine is read before and after the click, so each try compares one step only.
            random = PlaylistHolder.getInstance().getItemPlaying().getLine() != (line + 1) % 3;
        }
        assertTrue(random);

        // Five clicks starting from 1.0 go 1.25, 1.5, wrap to 0.5, 0.75 and return to 1.0, so the
        // whole cycle is checked and the speed ends where it began.
        List<String> speeds = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            AppHost.click(activity.findViewById(R.id.sec_playback_speed));
            speeds.add(((TextView) activity.findViewById(R.id.txt_playback_speed)).getText().toString());
        }
        assertEquals(List.of("1.25", "1.5", "0.5", "0.75", "1.0"), speeds);

        AppHost.click(activity.findViewById(R.id.sec_volume));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sec_volume_layout).getVisibility());
        // A tap at fraction 1 goes to the bar's right end. The check is that the music stream in
        // AudioManager reaches its maximum, not just the bar's position.
        touch(activity.findViewById(R.id.sb_volume), 1f);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        AppHost.click(activity.findViewById(R.id.sec_equalizer));
        // The equalizer is looked up by the tag "eq"; the first Switch among the views shown(...)
        // returns for View.NO_ID is its on/off switch.
        Fragment equalizer = activity.getSupportFragmentManager().findFragmentByTag("eq");
        assertNotNull(equalizer);
        ((Switch) shown(equalizer.requireView(), View.NO_ID).stream().filter(v -> v instanceof Switch).findFirst().get()).performClick();
        AppHost.run(500);
        // The player's equalizer icon is checked through the resource its drawable was created
        // from, ic_equalizer_active once the switch is on.
        assertEquals(R.drawable.ic_equalizer_active,
                shadowOf(((ImageView) activity.findViewById(R.id.ic_equalizer)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void actionSheetOfCurrentTrack() throws Exception {
        startPlaying(true);
        AppHost.click(activity.findViewById(R.id.section_player_action));
        // The sheet is fetched right after the click; the 1000 ms run that follows lets its fields
        // fill before they are read.
        AudioActionDialog sheet = find(AudioActionDialog.class);
        AppHost.run(1000);
        // Any view in the dialog gives the dialog window's root, so the later lookups search the
        // whole sheet.
        View view = sheet.getDialog().findViewById(R.id.audio_title).getRootView();
        assertEquals(queue(0), ((TextView) view.findViewById(R.id.audio_title)).getText().toString());
        Audio audio = PlaylistHolder.getInstance().getLastPlaying();
        // The duration text must equal Helper's short format of the last playing item's duration,
        // and must not be "0:00", so a zero duration fails even though it would format the same
        // way.
        assertEquals(Helper.getInstance().makeShortTimeString(audio.getDurationMS()), ((TextView) view.findViewById(R.id.audio_duration)).getText().toString());
        assertNotEquals("0:00", ((TextView) view.findViewById(R.id.audio_duration)).getText().toString());
        // The size text only needs to be non-empty; it is also the failure message.
        assertTrue(((TextView) view.findViewById(R.id.size)).getText().toString(), ((TextView) view.findViewById(R.id.size)).getText().length() > 0);
        assertEquals("128kbps", ((TextView) view.findViewById(R.id.bitrate)).getText().toString());
    }

    @Test
    public void queuePageShowsAndShuffles() throws Exception {
        startPlaying(true);
        // The 1500 ms run lets the queue page build its rows before they are counted.
        AppHost.click(activity.findViewById(R.id.playlist));
        AppHost.run(1500);
        PlaylistHolder_ page = find(PlaylistHolder_.class);
        List<View> rows = shown(page.requireView(), R.id.audio_root);
        assertEquals(PlaylistHolder.getInstance().getPlaylist().size(), rows.size());
        // Row 0 is the playing track here, and its shadow view is visible.
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.shadow).getVisibility());
        List<String> before = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) before.add(queue(i));
        // Starts as the same list, so the loop runs at least once.
        List<String> after = before;
        // Up to 10 shuffles, since a shuffle can leave the order unchanged; the loop stops at the
        // first changed order.
        for (int i = 0; i < 10 && after.equals(before); i++) {
            AppHost.click(page.requireView().findViewById(R.id.btn_shuffle));
            after = new ArrayList<>();
            for (int j = 0; j < rows.size(); j++) after.add(queue(j));
        }
        assertNotEquals(before, after);
        // Rows are read again after the shuffle so their titles are compared with the new order.
        rows = shown(page.requireView(), R.id.audio_root);
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(after.get(i), ((TextView) rows.get(i).findViewById(R.id.title)).getText().toString());
            // Each item's line must equal its new index, so the lines are renumbered on shuffle.
            assertEquals(i, PlaylistHolder.getInstance().getPlaylist().get(i).getLine());
        }
        // the next track is the one after the playing one in the new order
        int line = PlaylistHolder.getInstance().getItemPlaying().getLine();
        AppHost.click(activity.findViewById(R.id.section_next));
        // With the sequential next in the new order, the modulus wraps: if the playing item is
        // last, the next is after.get(0).
        assertEquals(after.get((line + 1) % after.size()), playing());
    }

    /** The service's sleep timer counts in real seconds; the main looper keeps running meanwhile. */
    private static void realTime(long ms) throws Exception {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void sleepTimerByMinutesAndByTracks() throws Exception {
        startPlaying(true);
        AppHost.click(activity.findViewById(R.id.section_stopwatch));
        TimerDialog timer = find(TimerDialog.class);
        // The root view of the dialog's pager, so both pager pages and the switch rows can be
        // searched through one view.
        View sheet = timer.getDialog().findViewById(R.id.vp).getRootView();
        AppHost.click(sheet.findViewById(R.id.section_switch_stopwatch));
        assertTrue(((CompoundButton) sheet.findViewById(R.id.swt_stopwatch)).isChecked());
        // Switching on sets about a minute: above 55 seconds allows for time already counted.
        assertTrue(AppHost.prefs().getInt("pref_timer_sec", -1) > 55);
        realTime(2500);
        int left = AppHost.prefs().getInt("pref_timer_sec", -1);
        // After about 2.5 real seconds the count has gone down but not reached zero; the value is
        // the failure message.
        assertTrue(String.valueOf(left), left > 0 && left < 60);
        // Writing 1 directly skips to the last second, so the next wait crosses zero without
        // waiting a full minute.
        AppHost.prefs().edit().putInt("pref_timer_sec", 1).apply(); // the rest of the minute passes
        realTime(2500);
        AppHost.run(500);
        assertNull(playing());
        // On expiry the timer pauses playback and writes -1 to the pref, its off value.
        assertEquals(-1, AppHost.prefs().getInt("pref_timer_sec", 0));

        // by tracks: arming it turns the minutes off; after that many track ends playback pauses; off cancels
        timer.dismiss();
        AppHost.click(activity.findViewById(R.id.section_play_pause));
        assertEquals(queue(0), playing());
        AppHost.click(activity.findViewById(R.id.section_stopwatch));
        // Re-read after dismiss and reopen, because the new dialog has a new view tree.
        sheet = find(TimerDialog.class).getDialog().findViewById(R.id.vp).getRootView();
        AppHost.click(sheet.findViewById(R.id.section_switch_stopwatch));
        assertTrue(AppHost.prefs().getInt("pref_timer_sec", -1) > 55);
        ((ViewPager2) sheet.findViewById(R.id.vp)).setCurrentItem(1, false);
        AppHost.run(500);
        ((NumberPicker) sheet.findViewById(R.id.number_picker)).setValue(2);
        AppHost.click(sheet.findViewById(R.id.section_switch_audio_count));
        assertTrue(((CompoundButton) sheet.findViewById(R.id.swt_audio_count)).isChecked());
        // Arming the count switches the minutes off, both on the switch and in pref_timer_sec.
        assertFalse(((CompoundButton) sheet.findViewById(R.id.swt_stopwatch)).isChecked());
        assertEquals(-1, AppHost.prefs().getInt("pref_timer_sec", 0));
        assertEquals(2, AppHost.prefs().getInt("pref_timer_count", -1));
        AppHost.click(sheet.findViewById(R.id.section_switch_audio_count));
        assertEquals(-1, AppHost.prefs().getInt("pref_timer_count", 0));
        // Armed again with the picker still at 2.
        AppHost.click(sheet.findViewById(R.id.section_switch_audio_count));
        find(TimerDialog.class).dismiss();
        seekToEnd();
        // With a count of 2, the first track end still moves on to queue(1).
        assertEquals(queue(1), playing());
        seekToEnd();
        // The second end pauses playback, and the count pref is reset to -1.
        assertNull(playing());
        assertEquals(-1, AppHost.prefs().getInt("pref_timer_count", 0));
    }

    /**
     * The media notification is looked up by id 102 in the shadow manager; null once it has been
     * cancelled.
     */
    private Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(102);
    }

    /**
     * Titles in the order the notification holds its actions, so the assertions check both the set
     * and the order.
     */
    private List<String> actions() {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification().actions) titles.add(action.title.toString());
        return titles;
    }

    private void tap(String action) throws Exception {
        // Sends the action's PendingIntent as a tap would. A title not present gives index -1 and
        // throws.
        notification().actions[actions().indexOf(action)].actionIntent.send();
        AppHost.run(1000);
    }

    private void mediaButton(int keyCode) throws Exception {
        // Only an ACTION_DOWN key event is sent, with no matching UP.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        AppHost.run(1000);
    }

    @Test
    public void notificationAndMediaButtons() throws Exception {
        startPlaying(false);
        assertEquals(queue(0), notification().extras.getString(Notification.EXTRA_TITLE));
        // The action in the middle slot follows the state: "pause" while playing, "play" once
        // paused.
        assertEquals(List.of("close", "prev", "pause", "next"), actions());
        tap("pause");
        assertNull(playing());
        assertEquals(List.of("close", "prev", "play", "next"), actions());
        tap("play");
        assertEquals(queue(0), playing());
        tap("next");
        assertEquals(queue(1), playing());
        // The notification's title follows the track change.
        assertEquals(queue(1), notification().extras.getString(Notification.EXTRA_TITLE));
        tap("prev");
        assertEquals(queue(0), playing());

        // A headset plug broadcast with state 0 (unplugged) pauses playback.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        AppHost.run(1000);
        assertNull(playing());
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(queue(0), playing());
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(queue(1), playing());
        mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(queue(0), playing());
        // Previous from the first item wraps to the last in the queue.
        mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(queue(PlaylistHolder.getInstance().getPlaylist().size() - 1), playing());

        tap("close");
        assertNull(playing());
        // After "close", playback has stopped, PlaybackTest.commands() contains 8, and the
        // notification is gone.
        assertTrue(PlaybackTest.commands().contains(8));
        assertNull(notification());
    }

    /** The screen closed (the activity destroyed): the player's volume observer goes with it. */
    @Test
    public void closedPlayerLeavesNoVolumeObserver() throws Exception {
        AppHost.prepareDevice(false, StandInServer.DEFAULT_CONFIG_BLOCKS);
        ActivityController<MainActivity> controller = AppHost.launch();
        ShadowContentResolver resolver = shadowOf(controller.get().getContentResolver());
        // One observer is registered on Settings.System.CONTENT_URI while the activity is alive;
        // destroying it must remove that observer, leaving zero.
        assertEquals(1, resolver.getContentObservers(Settings.System.CONTENT_URI).size());
        controller.pause().stop().destroy();
        AppHost.run(500);
        assertEquals(0, resolver.getContentObservers(Settings.System.CONTENT_URI).size());
    }
}
