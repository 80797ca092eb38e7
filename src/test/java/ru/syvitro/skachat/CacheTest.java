/*
 * Robolectric tests that cache a track from the action sheet, clear it, auto-cache it on play,
 * browse in cache-only mode and file cached tracks under their list titles. Each test starts a
 * signed-in MainActivity through AppHost, acts through views and the sheet helpers of
 * DeviceMusicTest, DownloadTest and LibraryEditTest, then polls with AppHost.runUntil until the
 * SQLiteDb cache tables, the cache file or the UI reach the expected state. The cached helper
 * counts cache rows by title, and audio builds rows for seeding the cache directly.
 */
package ru.syvitro.skachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.syvitro.skachat.DeviceMusicTest.all;
import static ru.syvitro.skachat.DeviceMusicTest.audioTitles;
import static ru.syvitro.skachat.DeviceMusicTest.inWindows;
import static ru.syvitro.skachat.DeviceMusicTest.shown;
import static ru.syvitro.skachat.DeviceMusicTest.tap;
import static ru.syvitro.skachat.DownloadTest.homeRows;
import static ru.syvitro.skachat.DownloadTest.queue;
import static ru.syvitro.skachat.DownloadTest.sheet;
import static ru.syvitro.skachat.DownloadTest.text;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import ru.syvitro.skachat.dao.Artist;
import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.dao.Playlist;
import ru.syvitro.skachat.db.SQLiteDb;
import ru.syvitro.skachat.helper.Helper;
import standin.StandInServer;

/** The offline cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class CacheTest {

    /**
     * JUnit runs this after each test, passed or failed, so AppHost ends the app process every
     * time.
     */
    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }

    /** Cache from the action sheet (file, SQLite row, cached mark), clear it, and auto-cache while playing. */
    @Test
    public void cacheTrack() throws Exception {
        // Every media source reports a 200000 ms duration with no preparation delay, so the
        // playback in the auto-cache step can start under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200_000, 0));
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        String title = text(homeRows(activity).get(0), R.id.title);
        sheet(homeRows(activity).get(0), R.id.cache);
        // The queued item is found by the cache action's label, so the test gets the audio the
        // sheet's cache button enqueued.
        Audio audio = queue().getDownloadingAudioListByAction(activity.getString(R.string.txt_cache)).get(0);
        // One cache request must raise the caching counter from 0 to 1.
        assertEquals(1, AppHost.prefs().getInt("total_caching_count", 0));
        File file = new File(Helper.getInstance().getCachePath(audio));
        // Caching finishes asynchronously, so the test waits up to 20 s for both the file and
        // exactly one section-9 row with this title.
        assertTrue(AppHost.runUntil(() -> file.exists() && cached(title) == 1, 20000));
        assertTrue(homeRows(activity).get(0).findViewById(R.id.audio_cache).isShown());
        // The cache file must sit under the app's private files directory.
        assertTrue(file.getPath().startsWith(activity.getFilesDir().getPath()));

        // Reopening the sheet on a cached row must offer clearing instead; the wait covers the
        // sheet being built and its click listener being attached.
        AppHost.click(homeRows(activity).get(0).findViewById(R.id.audio_action));
        assertTrue(AppHost.runUntil(() -> inWindows(R.id.cache) != null && inWindows(R.id.cache).hasOnClickListeners(), 5000));
        assertEquals(activity.getString(R.string.txt_clear_audio_cache), ((TextView) inWindows(R.id.txt_cache)).getText().toString());
        AppHost.click(inWindows(R.id.cache));
        // Clearing is checked right after the click: the file is gone, the title count is back to
        // 0 and the deleted toast shows.
        assertFalse(file.exists());
        assertEquals(0, cached(title));
        assertEquals(activity.getString(R.string.msj_deleted), ShadowToast.getTextOfLatestToast());

        AppHost.prefs().edit().putString("pref_auto_cache_categories", "[2]").apply(); // VK settings: auto-cache home audios
        // Tapping the second row plays it; with home audios in the auto-cache list, playback alone
        // must create one cache row while the track starts.
        View second = homeRows(activity).get(1);
        String played = text(second, R.id.title);
        tap(second);
        assertTrue(AppHost.runUntil(() -> cached(played) == 1 && DeviceMusicTest.started(played), 20000));
        // Auto-caching must leave nothing in the download queue.
        assertEquals(0, queue().getDownloadingAudioList().size());
    }

    /** With pref_only_cache, Home_ shows the cached audios, playlists and artists; lists and my music read the cache. */
    @Test
    public void cacheOnlyMode() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        // what an earlier run cached
        SQLiteDb db = SQLiteDb.getInstance();
        // Seeds the cache directly: a playlist with id 71 under home_playlists, an artist art9,
        // and audios whose two trailing arguments carry "71", "art9" or "0", matching those ids.
        db.insertCachePlaylist(new Playlist(1, "71", "-5", "h71", "", "Сохранённый плейлист", "", "", "1"), "home_playlists");
        db.insertCacheArtist(new Artist(1, "art9", "Сохранённый исполнитель", ""));
        db.insertCacheAudio(audio("1", "Песня ленты", 9), "0", "0");
        db.insertCacheAudio(audio("2", "Песня плейлиста", 9), "71", "0");
        db.insertCacheAudio(audio("3", "Песня исполнителя", 9), "0", "art9");
        // This audio uses section 2 rather than 9, so it stays out of the home cache list and
        // shows only on my page.
        db.insertCacheAudio(audio("4", "Моя песня", 2), "0", "0");

        AppHost.click(activity.findViewById(R.id.more));
        // Flips the cache-only switch in the more menu; after 2 s the pref must read true.
        AppHost.click(activity.findViewById(R.id.sw_cahce));
        AppHost.run(2000);
        assertTrue(AppHost.prefs().getBoolean("pref_only_cache", false));
        View home = AppHost.fragment(activity, "Home_").requireView().findViewById(R.id.section_cache);
        // Home's cache section must list exactly the three section-9 audios, in the order they
        // were inserted.
        assertTrue(AppHost.runUntil(() -> audioTitles(home).size() == 3, 5000));
        assertEquals(Arrays.asList("Песня ленты", "Песня плейлиста", "Песня исполнителя"), audioTitles(home));

        // The all-artists and all-playlists tabs must surface the seeded artist and playlist;
        // opening the playlist then lists only the audio tied to 71.
        tap(shown(home, activity.getString(R.string.txt_all_artist)));
        assertTrue(AppHost.runUntil(() -> shown(home, "Сохранённый исполнитель") != null, 3000));
        tap(shown(home, activity.getString(R.string.txt_all_playlist)));
        assertTrue(AppHost.runUntil(() -> shown(home, "Сохранённый плейлист") != null, 3000));
        tap(shown(home, "Сохранённый плейлист"));
        View audios = AppHost.fragment(activity, "Audios_").requireView();
        assertTrue(AppHost.runUntil(() -> audioTitles(audios).size() > 0, 5000));
        assertEquals(Collections.singletonList("Песня плейлиста"), audioTitles(audios));

        AppHost.click(activity.findViewById(R.id.my_page));
        View decor = activity.getWindow().getDecorView();
        assertTrue(AppHost.runUntil(() -> shown(decor, "Моя песня") != null, 5000));
        // My page must show one visible audio row, the section-2 audio.
        assertEquals(1, all(decor, v -> v.getId() == R.id.audio_root && v.isShown()).size());
    }

    /** A track cached from a list an explore card opened, then one from my playlist whose title holds quotes, file each list under its title. */
    @Test
    public void cacheFromQuotedPlaylist() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        // Opens an explore card directly, as if tapped, so its list loads in Audios_; the card's
        // title holds double quotes.
        activity.onClickExploreItem(new ru.syvitro.skachat.dao.Explore("7", "-71520078", "", "Выбор \"редакции\"", "", "", ""));
        View explore = AppHost.fragment(activity, "Audios_").requireView();
        assertTrue(AppHost.runUntil(() -> audioTitles(explore).contains("Сияние"), 5000));
        LibraryEditTest.action(activity, LibraryEditTest.row(explore, "Сияние"), R.id.cache);
        // Caching from that list must create one cached playlist in the list for argument 0, with
        // the quotes kept in its title.
        assertTrue(AppHost.runUntil(() -> SQLiteDb.getInstance().getCachePlaylistList(0).size() == 1, 20000));
        assertEquals("Выбор \"редакции\"", SQLiteDb.getInstance().getCachePlaylistList(0).get(0).getTitle());
        activity.onBackPressed();
        AppHost.run(1000);

        androidx.fragment.app.Fragment page = LibraryEditTest.myPage(activity);
        View music = LibraryEditTest.child(page, ru.syvitro.skachat.ui.sections.UserMusic_.class).requireView();
        // Builds a user playlist from the first track of my music, titled with quotes, then opens
        // it.
        LibraryEditTest.newPlaylist(activity, music, LibraryEditTest.rowTitles(music).get(0), "Лучшее \"за год\"");
        AppHost.click(LibraryEditTest.myPlaylist(page, "Лучшее \"за год\""));
        View audios = AppHost.fragment(activity, "Audios_").requireView();
        assertTrue(AppHost.runUntil(() -> audioTitles(audios).size() == 1, 5000));
        LibraryEditTest.action(activity, LibraryEditTest.row(audios, audioTitles(audios).get(0)), R.id.cache);
        // This time the playlist lands in the list for argument 1, again with its quoted title
        // intact.
        assertTrue(AppHost.runUntil(() -> SQLiteDb.getInstance().getCachePlaylistList(1).size() == 1, 20000));
        assertEquals("Лучшее \"за год\"", SQLiteDb.getInstance().getCachePlaylistList(1).get(0).getTitle());
    }

    /**
     * Builds a cache row owned by -5 with an empty link, a 3:00 duration, folder AUDIOS_HOME and
     * file name id plus .frogo, so id 4 gives 4.frogo; only id, title and section vary.
     */
    private static Audio audio(String id, String title, int section) {
        Audio audio = new Audio();
        audio.setId(id);
        audio.setOwnerId("-5");
        audio.setTitle(title);
        audio.setArtist("Исполнитель");
        audio.setSection(section);
        audio.setCacheFolder("AUDIOS_HOME");
        audio.setCacheName(id + ".frogo");
        audio.setLink("");
        audio.setDuration("3:00");
        return audio;
    }

    /**
     * Counts section-9 cache rows whose title equals the argument; the tests expect 0 or 1, so a
     * count of 2 would show a duplicate entry.
     */
    private static long cached(String title) {
        return SQLiteDb.getInstance().getCacheItemList(9).stream().filter(a -> title.equals(a.getTitle())).count();
    }
}
