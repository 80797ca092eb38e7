/*
 * Robolectric tests of playback: a tap on a device-library row and on a server row, play-all from
 * a section's full list, pausing by a second tap or a headset key, a failed source and the details
 * sheet of a downloaded file. State is checked through the PlaylistHolder and AudioService
 * singletons, the row and mini-player views, preferences, the notification with id 102 and the
 * server's request log. The shown helper collects every visible view with an id, and commands
 * collects the "command" extras of the "audio" broadcasts, which the tests check by containment
 * only.
 */
package ru.syvitro.skachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import ru.syvitro.skachat.holder.PlaylistHolder;
import ru.syvitro.skachat.services.AudioService;
import standin.StandInServer;

/** Playback: a row tap or play-all, the service's broadcasts, the mini player, pause and resume. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class PlaybackTest {

    /** The views with that id shown on the screen, in layout order. */
    static List<View> shown(View root, int id) {
        List<View> found = new ArrayList<>();
        // A parent is added before its children, so the list is in depth-first pre-order, which is
        // layout order.
        if (root.getId() == id && root.isShown()) found.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(shown(((ViewGroup) root).getChildAt(i), id));
        return found;
    }

    /** The "command" extras of the "audio" broadcasts sent so far. */
    static Set<Integer> commands() {
        // A TreeSet sorts and drops repeats, so the set says which commands were sent but not how
        // often or in what order; a broadcast with no extra counts as -1.
        Set<Integer> commands = new TreeSet<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("audio".equals(intent.getAction())) commands.add(intent.getIntExtra("command", -1));
        return commands;
    }

    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }

    @Test
    public void deviceRowPlaysPausesResumes() throws Exception {
        AppHost.prepareDevice(false, StandInServer.DEFAULT_CONFIG_BLOCKS);
        MainActivity activity = AppHost.launch().get();
        View local = AppHost.fragment(activity, "Local_").requireView();
        // The first shown row of the device library in the Local_ fragment is the one tapped.
        View row = shown(local, R.id.audio_root).get(0);
        String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
        // One tap plays the row: the holder's item has its title, the service is playing, the
        // row's shadow and the player equalizer are visible and a non-zero dominant colour is
        // stored.
        AppHost.click(row);
        PlaylistHolder holder = PlaylistHolder.getInstance();
        assertEquals(title, holder.getItemPlaying().getTitle());
        assertTrue(AudioService.getInstance().isPlayingService());
        assertEquals(View.VISIBLE, row.findViewById(R.id.shadow).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_equalizer).getVisibility());
        AppHost.screenshot(activity, "play-device");
        assertNotEquals(0, AppHost.prefs().getInt("pref_dominate_color", 0));

        // A second tap on the playing row clears the holder's item and stops the service; a third
        // tap plays the same title again.
        AppHost.click(row);
        assertNull(holder.getItemPlaying());
        assertFalse(AudioService.getInstance().isPlayingService());
        AppHost.click(row);
        assertEquals(title, holder.getItemPlaying().getTitle());
        assertTrue(AudioService.getInstance().isPlayingService());
        // Commands 0, 1, 6, 7 and 9 have been broadcast over the three taps; the set's text is the
        // failure message.
        assertTrue(commands().toString(), commands().containsAll(List.of(0, 1, 6, 7, 9)));

        // a headset's play/pause key pauses
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        // After the headset's play/pause key broadcast and 500 ms the service is no longer
        // playing.
        AppHost.run(500);
        assertFalse(AudioService.getInstance().isPlayingService());
        // a source the player fails to prepare: the notification offers play again
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, -1));
        AppHost.click(shown(local, R.id.audio_root).get(1));
        // The player is read from AudioService's private static field mediaPlayer by reflection so
        // its error listener can be called directly.
        android.media.MediaPlayer player = org.robolectric.util.ReflectionHelpers.getStaticField(AudioService.class, "mediaPlayer");
        shadowOf(player).invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, android.media.MediaPlayer.MEDIA_ERROR_IO);
        AppHost.run(1000);
        android.app.Notification notification = shadowOf((android.app.NotificationManager) activity
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(102);
        // After the error the notification's third action is titled "play".
        assertEquals("play", notification.actions[2].title.toString());
    }

    @Test
    public void vkTrackGetsItsLinkThenPlaysAndPlayAll() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        View home = AppHost.fragment(activity, "Home_").requireView();
        assertTrue(AppHost.runUntil(() -> !shown(home, R.id.audio_root).isEmpty(), 10000));
        // Rows at reduced alpha are skipped and the second full-alpha row is taken; get() throws
        // if fewer than two exist.
        View row = shown(home, R.id.audio_root).stream().filter(v -> v.getAlpha() == 1f).skip(1).findFirst().get();
        String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
        AppHost.click(row);
        // The server's request log is the failure message, and playing must have gone through an
        // audio.getById request.
        assertTrue(AppHost.server().getRequestLog().toString(), AppHost.runUntil(() -> AudioService.getInstance().isPlayingService(), 5000));
        assertEquals(title, PlaylistHolder.getInstance().getItemPlaying().getTitle());
        assertTrue(AppHost.server().getRequestLog().stream().anyMatch(r -> r.contains("audio.getById")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_equalizer).getVisibility());
        AppHost.run(1000);
        assertNotNull(((android.widget.ImageView) activity.findViewById(R.id.player_cover)).getDrawable());
        int color = AppHost.prefs().getInt("pref_dominate_color", 0);
        // One second after playing, the mini player has a cover and the stored colour is neither 0
        // nor black.
        assertTrue(color != 0 && color != android.graphics.Color.BLACK);
        android.app.Notification notification = shadowOf((android.app.NotificationManager) activity
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(102);
        List<String> actions = new ArrayList<>();
        for (android.app.Notification.Action action : notification.actions) actions.add(action.title.toString());
        // Actions are looked up by title, and the "add" PendingIntent is sent directly; the
        // signed-in user's music on the server then gains a title ending in " - " plus the row's
        // title.
        notification.actions[actions.indexOf("add")].actionIntent.send();
        StandInServer server = AppHost.server();
        assertTrue(AppHost.runUntil(() -> server.getMusicTitles(server.getSignedInUserId()).stream().anyMatch(t -> t.endsWith(" - " + title)), 5000));
        AppHost.screenshot(activity, "play-vk");

        View section = row;
        while (section.findViewById(R.id.show_all) == null) section = (View) section.getParent();
        AppHost.click(section.findViewById(R.id.show_all));
        View list = AppHost.fragment(activity, "Audios_").requireView();
        // The wait ends when exactly one play-all button and more than one row are shown.
        assertTrue(AppHost.runUntil(() -> shown(list, R.id.btn_play_all).size() == 1 && shown(list, R.id.audio_root).size() > 1, 10000));
        AppHost.click(list.findViewById(R.id.btn_play_all));
        AppHost.runUntil(() -> PlaylistHolder.getInstance().getItemPlaying() != null
                && PlaylistHolder.getInstance().getItemPlaying().getLine() == 0, 5000);
        assertEquals(((TextView) shown(list, R.id.audio_root).get(0).findViewById(R.id.title)).getText().toString(),
                PlaylistHolder.getInstance().getItemPlaying().getTitle());
        assertTrue(AudioService.getInstance().isPlayingService());
        // Play-all adds command 10 to 0, 1 and 9.
        assertTrue(commands().toString(), commands().containsAll(List.of(0, 1, 9, 10)));
    }

    @Test
    public void downloadedFileDetails() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        AppHost.click(activity.findViewById(R.id.more));
        AppHost.click(activity.findViewById(R.id.sec_downloads));
        View downloads = AppHost.fragment(activity, "Downloads_").requireView();
        assertTrue(AppHost.runUntil(() -> !shown(downloads, R.id.audio_root).isEmpty(), 5000));
        View row = shown(downloads, R.id.audio_root).get(0);
        // The long click opens the action sheet, which the test finds 1500 ms later.
        row.performLongClick();
        AppHost.run(1500);
        ru.syvitro.skachat.dialogs.AudioActionDialog sheet = null;
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ru.syvitro.skachat.dialogs.AudioActionDialog) sheet = (ru.syvitro.skachat.dialogs.AudioActionDialog) f;
        // The sheet's views are read from the root of its dialog's view tree.
        View view = sheet.getDialog().findViewById(R.id.audio_title).getRootView();
        // The row's duration text carries " • ", which is removed before comparing it with the
        // sheet's duration.
        String duration = ((TextView) row.findViewById(R.id.duration)).getText().toString().replace(" • ", "");
        AppHost.screenshot(activity, "details-downloaded");
        assertEquals(duration, ((TextView) view.findViewById(R.id.audio_duration)).getText().toString());
        // The bitrate must read 120 to 139 followed by "kbps".
        assertTrue(((TextView) view.findViewById(R.id.bitrate)).getText().toString().matches("1[23]\\dkbps"));
    }

    /** An audio with no id or title, as a row or the service compares it with the playing track: no match, no crash. */
    @Test
    public void sameAudioWithoutIdOrTitle() {
        // The one with type 1 has an id and a title, the one with type 3 only a title; an empty
        // Audio compared with either gives false.
        ru.syvitro.skachat.dao.Audio vk = new ru.syvitro.skachat.dao.Audio(), file = new ru.syvitro.skachat.dao.Audio();
        vk.setType(1);
        vk.setId("456239011");
        vk.setTitle("Первый снег");
        file.setType(3);
        file.setTitle("Первый снег");
        assertFalse(ru.syvitro.skachat.helper.Helper.getInstance().checkSameAudio(new ru.syvitro.skachat.dao.Audio(), vk));
        assertFalse(ru.syvitro.skachat.helper.Helper.getInstance().checkSameAudio(new ru.syvitro.skachat.dao.Audio(), file));
    }
}
