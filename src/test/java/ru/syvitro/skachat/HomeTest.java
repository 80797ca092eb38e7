/*
 * Robolectric tests of the signed-in home feed and the screens opened from it. They cover paging
 * to the last block, the show-all sections, the daily mix, recovery from an expired web session,
 * the offline cache offer, observer cleanup, and adapters given empty or late data. Views are
 * found and tapped through BrowseTest's helpers. Cookie refreshes are watched by reading Helper's
 * private "browser" WebView field through ReflectionHelpers: it is set while a refresh runs and
 * read back as null when none is running.
 */
package ru.syvitro.skachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.syvitro.skachat.BrowseTest.find;
import static ru.syvitro.skachat.BrowseTest.rv;
import static ru.syvitro.skachat.BrowseTest.shown;
import static ru.syvitro.skachat.BrowseTest.tap;
import static ru.syvitro.skachat.BrowseTest.text;
import static ru.syvitro.skachat.BrowseTest.texts;
import static ru.syvitro.skachat.BrowseTest.toEnd;
import static ru.syvitro.skachat.BrowseTest.touch;

import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.adapters.AudioAdapter;
import ru.syvitro.skachat.adapters.ExploreAdapter;
import ru.syvitro.skachat.adapters.HomeAdapter;
import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.db.SQLiteDb;
import ru.syvitro.skachat.dao.Explore;
import ru.syvitro.skachat.dao.Playlist;
import ru.syvitro.skachat.dao.SectionPlaylist;
import ru.syvitro.skachat.holder.PlaylistHolder;
import standin.StandInServer;

/** The home feed and the daily mix. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class HomeTest {

    /**
     * Ends the app process after every test so each test starts a fresh one.
     */
    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }

    @Test
    public void feedPagesToTheLastBlock() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        RecyclerView list = rv(shown(activity, "Home_"));
        // Titles are collected into a set across scrolls, because rows scrolled out of view are
        // recycled and disappear from later reads.
        Set<String> titles = new HashSet<>(texts(list, R.id.title));
        // Each of the six scrolls to the end can load the next page of blocks.
        for (int i = 0; i < 6; i++) {
            toEnd(list);
            titles.addAll(texts(list, R.id.title));
        }
        assertTrue(titles.containsAll(List.of(activity.getString(R.string.txt_my_music), "Для вас", "Выбор редакции", "Новинки",
                "Популярные исполнители", "Новые альбомы", "Чарт недели", "Друзья слушают")));
        // On the last page the loading footer is gone, so no further page is requested.
        assertEquals(View.GONE, list.findViewById(R.id.loading).getVisibility()); // the last page asks for no more
    }

    @Test
    public void showAllOpensTheFullSections() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        RecyclerView home = rv(shown(activity, "Home_"));

        // Tapping the section title opens its full list in Audios_.
        tap(find(home, "Новинки"));
        Fragment audios = shown(activity, "Audios_");
        RecyclerView rows = rv(audios);
        // The runUntil result is not asserted; the checks that follow decide the outcome.
        AppHost.runUntil(() -> texts(rows, R.id.title).size() > 3, 5000);
        assertTrue(texts(audios.requireView(), R.id.title).contains("Новинки"));
        // Two scrolls to the end must raise the item count above the first page's.
        int firstPage = rows.getAdapter().getItemCount();
        toEnd(rows);
        toEnd(rows);
        assertTrue(rows.getAdapter().getItemCount() > firstPage);

        // Goes back and waits a second so the home list is in front before the next tap.
        activity.onBackPressed();
        AppHost.run(1000);
        tap(find(home, "Выбор редакции"));
        Fragment playlists = shown(activity, "Playlists_");
        AppHost.runUntil(() -> texts(rv(playlists), R.id.title).size() > 3, 5000);
        assertTrue(texts(rv(playlists), R.id.title).containsAll(List.of("Выбор редакции: север", "Выбор редакции: джаз")));

        activity.onBackPressed();
        AppHost.run(1000);
        tap(find(home, "Популярные исполнители"));
        Fragment artists = shown(activity, "Artists_");
        AppHost.runUntil(() -> texts(rv(artists), R.id.title).size() > 0, 5000);
        assertTrue(texts(artists.requireView(), R.id.title).contains("Популярные исполнители"));
        assertTrue(rv(artists).getAdapter().getItemCount() > 0);
    }

    @Test
    public void dailyMixPlaysAllPages() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        // The daily mix cards sit in a horizontal rv_explore nested inside the feed list.
        RecyclerView explore = rv(shown(activity, "Home_")).findViewById(R.id.rv_explore);
        touch(explore.getChildAt(0).findViewById(R.id.btn_play_all));
        AppHost.run(3000);
        Set<String> tracks = new HashSet<>();
        // Tracks are keyed as owner_id so that distinct tracks are counted: 24 from three pages of
        // the mix.
        PlaylistHolder.getInstance().getPlaylist().forEach(a -> tracks.add(a.getOwnerId() + "_" + a.getId()));
        assertEquals(24, tracks.size()); // the three pages of the mix
        assertNotNull(PlaylistHolder.getInstance().getLastPlaying());
    }

    /** The web session expired: playing the daily mix refreshes the cookies and plays it then. */
    @Test
    public void dailyMixPlaysAfterCookieRefresh() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        // Copies the saved cookies into CookieManager for the server's /vk.com/ path. Expiring the
        // web sessions next makes the first request be refused.
        for (String cookie : AppHost.prefs().getString("pref_vk_user_cookies", "").split("; "))
            CookieManager.getInstance().setCookie(AppHost.server().baseUrl() + "/vk.com/", cookie);
        AppHost.server().expireWebSessions();
        RecyclerView explore = rv(shown(activity, "Home_")).findViewById(R.id.rv_explore);
        touch(explore.getChildAt(0).findViewById(R.id.btn_play_all));
        // Waits for Helper to create its refresh WebView.
        AppHost.runUntil(() -> ReflectionHelpers.getField(Helper.getInstance(), "browser") != null, 3000);
        WebView web = ReflectionHelpers.getField(Helper.getInstance(), "browser");
        // The URL returned by AccountTest.browse for the WebView's last loaded page is handed to
        // the WebViewClient as the next navigation.
        String redirect = AccountTest.browse(shadowOf(web).getLastLoadedUrl(), null);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        AppHost.run(3000);
        assertNotNull(PlaylistHolder.getInstance().getLastPlaying());
    }

    /** The web session stays refused though each cookie refresh reports success: a list and the feed are asked once more, not again and again. */
    @Test
    public void listAndFeedRetryOnceAfterACookieRefresh() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        Fragment home = shown(activity, "Home_");
        AppHost.server().expireWebSessions();
        tap(find(rv(home), "Новинки"));
        // The section request is refused, so a cookie refresh starts; it is reported as finished
        // here.
        refreshReportsSuccessOnce();
        activity.onBackPressed();
        AppHost.run(1000);
        // The home feed was also refused, so its retry button is used to request it once more.
        tap(home.requireView().findViewById(R.id.btn_retry));
        refreshReportsSuccessOnce();
    }

    private static void refreshReportsSuccessOnce() throws Exception {
        AppHost.runUntil(() -> ReflectionHelpers.getField(Helper.getInstance(), "browser") != null, 3000);
        WebView web = ReflectionHelpers.getField(Helper.getInstance(), "browser");
        // Reports the refresh page as finished, which the app takes as a successful refresh even
        // though the server still refuses the session.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        AppHost.run(3000);
        // After 3 seconds no new WebView is held, so the repeated refusal did not start another
        // refresh.
        assertNull(ReflectionHelpers.getField(Helper.getInstance(), "browser"));
    }

    @Test
    public void offlineOffersTheCache() throws Exception {
        MainActivity activity = BrowseTest.startOffline();
        Fragment home = shown(activity, "Home_");
        assertTrue(home.isVisible());
        // Taps the text that offers the cache while offline.
        tap(text(activity.getWindow().getDecorView(), activity.getString(R.string.txt_enable_cache)));
        AppHost.run(2000);
        // The tap turns on pref_only_cache and shows the cache section on the home screen.
        assertTrue(AppHost.prefs().getBoolean("pref_only_cache", false));
        assertEquals(View.VISIBLE, home.requireView().findViewById(R.id.section_cache).getVisibility());
    }

    /** A section opened and closed again, or feed rows scrolled away and back, leave no old list following the player or the database. */
    @Test
    public void closedListsStopObserving() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        RecyclerView home = rv(shown(activity, "Home_"));
        // Three rounds of opening and closing a section and scrolling the feed away and back. Each
        // round records the observers on the player holder and the database.
        int[] observers = new int[3];
        for (int i = 0; i < observers.length; i++) {
            tap(find(home, "Новинки"));
            RecyclerView rows = rv(shown(activity, "Audios_"));
            AppHost.runUntil(() -> texts(rows, R.id.title).size() > 3, 5000);
            activity.onBackPressed();
            AppHost.run(1000);
            toEnd(home);
            home.scrollToPosition(0);
            AppHost.run(1000);
            observers[i] = PlaylistHolder.getInstance().countObservers() + SQLiteDb.getInstance().countObservers();
        }
        // Compares the first round with the third, so observers added once may remain, but a count
        // that grows every round fails.
        assertEquals(observers[0], observers[2]);
    }

    /** The feed's lists given an empty list, and an audio list whose tracks come after its placeholders. */
    @Test
    public void listsTakeEmptyAndLateData() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        RecyclerView list = rv(shown(activity, "Home_"));
        // A feed adapter with no items and a no-op more-explore listener must not leave the
        // loading footer shown.
        HomeAdapter feed = new HomeAdapter(activity, new ArrayList<>(), "Home_");
        feed.addMoreExploreListener(category -> { });
        list.setAdapter(feed);
        AppHost.run(500);
        assertEquals(View.GONE, list.findViewById(R.id.loading).getVisibility());

        // An explore adapter with an empty list lays out no children.
        list.setAdapter(new ExploreAdapter(activity, new ArrayList<>(), null, true));
        AppHost.run(500);
        assertEquals(0, list.getChildCount());

        // An audio adapter built with a null list must accept the real tracks later through
        // updateList.
        AudioAdapter audios = new AudioAdapter("Audios_", activity, (List<Audio>) null, false, null, null);
        list.setAdapter(audios);
        AppHost.run(500);
        List<Audio> tracks = new ArrayList<>();
        for (String title : List.of("Первая", "Вторая")) {
            Audio audio = new Audio();
            audio.setType(1);
            audio.setId("1");
            audio.setTitle(title);
            tracks.add(audio);
        }
        audios.updateList(tracks);
        AppHost.run(500);
        assertTrue(texts(list, R.id.title).containsAll(List.of("Первая", "Вторая")));
    }

    /** A list opened from an explore card, as the card hands it over, before any playlist: its action button leaves the list on screen. */
    @Test
    public void exploreListActionButton() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        shown(activity, "Home_");
        // Opens a list the way an explore card hands it over, before any playlist has been opened.
        activity.onClickExploreItem(new Explore("7", "-71520078", "", "Выбор редакции: север", "", "", ""));
        Fragment audios = shown(activity, "Audios_");
        AppHost.runUntil(() -> texts(rv(audios), R.id.title).contains("Сияние"), 5000);
        tap(audios.requireView().findViewById(R.id.btn_action));
        assertTrue(audios.isVisible());
    }

    /** Two sections under one fixed id, as the device's albums are built: the second shows its own title and playlists. */
    @Test
    public void secondSectionUnderTheSameIdIsShown() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        shown(activity, "Home_");
        // Both sections share the fixed section id "album", as the albums helper sets it.
        activity.onClickSectionPlaylistItem(albums("Первые", "Альбом один"));
        Fragment playlists = shown(activity, "Playlists_");
        activity.onBackPressed();
        AppHost.run(1000);
        activity.onClickSectionPlaylistItem(albums("Вторые", "Альбом два"));
        AppHost.run(1000);
        // After returning, the Playlists_ screen shows only the second section's title and its
        // single album.
        assertEquals(List.of("Вторые"), texts(playlists.requireView(), R.id.playlist_title));
        assertEquals(List.of("Альбом два"), texts(rv(playlists), R.id.title));
    }

    private static SectionPlaylist albums(String title, String album) {
        // A section holding one album-type playlist with a media-store album art URI.
        SectionPlaylist section = new SectionPlaylist(0, title, null, false,
                List.of(new Playlist(0, "1", "1", "", "album", album, "", "content://media/external/audio/albumart/1", "1")));
        section.setSectionId("album");
        return section;
    }
}
