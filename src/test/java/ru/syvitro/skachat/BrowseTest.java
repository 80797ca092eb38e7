/*
 * Exercises VK browsing through the app's real screens. Each job starts from an AppHost device
 * (signed in, signed out or offline), opens screens by fragment tag, taps rows found by their text
 * and compares what the lists show with what the StandInServer reports for the same user. The
 * screen helpers walk the view tree depth first, scroll RecyclerViews until a row is laid out, and
 * let simulated time pass after each action through AppHost.run, so that replies and posted work
 * land before the assertions. The queue is read from PlaylistHolder, action sheets from whichever
 * DialogFragment has its dialog up, and the main looper's pending messages by reflection.
 * AccountTest reuses child.
 */
package ru.syvitro.skachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.dao.Playlist;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.holder.PlaylistHolder;
import ru.syvitro.skachat.ui.sections.UserMusic_;
import ru.syvitro.skachat.ui.sections.UserPlaylist_;
import standin.StandInServer;

/** VK browsing: playlists and albums, follow, artist page, search, similar tracks, my page, friends and groups. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class BrowseTest {

    /**
     * Each job ends its process, so the timers of its services cannot post into the next job.
     */
    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }

    // ------------------------------------------------------------------ screen helpers

    static RecyclerView rv(Fragment f) {
        // rv_base is the list id the screens share. Without one, the result is null.
        return f.requireView().findViewById(R.id.rv_base);
    }

    /** The fragment under that tag once it is shown. */
    static <T extends Fragment> T shown(MainActivity activity, String tag) throws Exception {
        // AppHost.fragment waits up to 5000 ms for the tag; then up to 5000 ms more for
        // visibility, then 1000 ms for the content to load.
        T f = AppHost.fragment(activity, tag);
        AppHost.runUntil(f::isVisible, 5000);
        AppHost.run(1000);
        return f;
    }

    /**
     * Pre-order, depth first: the root is tested before its children, so the results follow layout
     * order, and the root itself can match.
     */
    static List<View> views(View root, Predicate<View> p) {
        List<View> out = new ArrayList<>();
        if (p.test(root)) out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), p));
        }
        return out;
    }

    static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        // Only TextViews with that id, in layout order, so the lists compare directly with the
        // expected titles.
        for (View v : views(root, v -> v.getId() == id && v instanceof TextView)) out.add(((TextView) v).getText().toString());
        return out;
    }

    static TextView text(View root, String s) {
        // The text must match exactly. The first match in layout order wins, and none gives null.
        List<View> found = views(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(s));
        return found.isEmpty() ? null : (TextView) found.get(0);
    }

    /** Scrolls the list row by row until a view with that text is laid out. */
    static TextView find(RecyclerView list, String s) throws Exception {
        // Stops as soon as the text is laid out, or after scrolling to every position. Each scroll
        // lets 300 ms pass so the adapter binds the rows; a text never shown gives null.
        for (int i = 0; text(list, s) == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppHost.run(300);
        }
        return text(list, s);
    }

    /** Clicks the view or the nearest parent that listens for clicks. */
    static void tap(View v) throws Exception {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // The climb above reaches the row's clickable container, so passing a title inside a row
        // clicks the row.
        AppHost.click(v);
    }

    /** A finger's press and release, for the views that act on touch. */
    static void touch(View v) throws Exception {
        // Both events share the down time t, the release comes 50 ms later, and (1, 1) lies inside
        // the view.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        AppHost.run(1000);
    }

    static void toEnd(RecyclerView list) throws Exception {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppHost.run(1500);
    }

    static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        T found = null;
        // The last matching child that has a view is kept, so a fragment with no view yet is
        // skipped. No match gives null.
        for (Fragment f : parent.getChildFragmentManager().getFragments()) if (type.isInstance(f) && f.getView() != null) found = type.cast(f);
        return found;
    }

    /** "artist - title" of each track row shown. */
    static List<String> tracks(View root) {
        // Each audio_root row holds artist and title, joined with " - " in the same form the
        // server's getMusicTitles is compared in.
        List<String> out = new ArrayList<>();
        for (View row : views(root, v -> v.getId() == R.id.audio_root)) {
            out.add(((TextView) row.findViewById(R.id.artist)).getText() + " - " + ((TextView) row.findViewById(R.id.title)).getText());
        }
        return out;
    }

    static List<String> queueTitles() {
        List<String> out = new ArrayList<>();
        // The queue's titles in queue order, compared with the rows a play-all started from.
        for (Audio a : PlaylistHolder.getInstance().getPlaylist()) out.add(a.getTitle());
        return out;
    }

    static View sheet(MainActivity activity, int id) {
        // Action sheets are DialogFragments: each showing dialog is searched for the id, and none
        // gives null.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                View v = ((DialogFragment) f).getDialog().findViewById(id);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** No network on a phone whose user signed in and ran VK mode online before, which stored pref_vk_enable. */
    static MainActivity startOffline() throws Exception {
        AppHost.prepareDevice(true, StandInServer.DEFAULT_CONFIG_BLOCKS);
        AppHost.signedIn();
        // pref_vk_enable and the account are written before the launch, and the network is
        // removed, so the app starts offline in VK mode.
        AppHost.prefs().edit().putBoolean("pref_vk_enable", true).apply();
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        return AppHost.launch().get();
    }

    static long me() throws Exception {
        // The server's signed-in user id, used as the owner in the follow and list checks.
        return AppHost.server().getSignedInUserId();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void playlistAndAlbumShowHeaderTracksAndPlayAll() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        RecyclerView home = rv(shown(activity, "Home_"));
        // find scrolls the feed until the playlist's row is laid out.
        tap(find(home, "Выбор редакции: север"));
        Fragment audios = shown(activity, "Audios_");
        View page = audios.requireView();
        // The first track appearing marks the end of the load.
        AppHost.runUntil(() -> texts(rv(audios), R.id.title).contains("Сияние"), 5000);
        assertEquals(List.of("Выбор редакции: север"), texts(page, R.id.playlist_title));
        assertEquals(List.of("Скачать музыку — сообщество приложения"), texts(page, R.id.list_subtitle));
        assertEquals(List.of("Сияние", "Минус тридцать", "Ледокол", "Тундра", "Трасса М-8"), texts(rv(audios), R.id.title));
        tap(page.findViewById(R.id.btn_play_all));
        // Play-all queues exactly the rows shown, in the same order.
        assertEquals(texts(rv(audios), R.id.title), queueTitles());

        // Back returns to Home_. The album checks below read the same audios and page objects
        // taken above.
        activity.onBackPressed();
        AppHost.run(1000);
        tap(find(home, "Midnight Ferry"));
        AppHost.runUntil(() -> texts(rv(audios), R.id.title).contains("Harbor Lights"), 5000);
        assertEquals(List.of("Midnight Ferry"), texts(page, R.id.playlist_title));
        assertEquals(List.of("Harbor Lights", "Ferry at 2 AM", "Chrome Gulls", "Lowtide Drive"), texts(rv(audios), R.id.title));
    }

    @Test
    public void followAndUnfollowSomeoneElsesPlaylist() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        tap(find(rv(shown(activity, "Home_")), "Выбор редакции: север"));
        ImageView action = shown(activity, "Audios_").requireView().findViewById(R.id.btn_action);
        AppHost.run(1000);
        // The constant state identifies the drawable, so a changed icon can be detected.
        Object icon = action.getDrawable().getConstantState();
        // The follow state is read from the server first, since it may start either way. Each tap
        // must flip it, and the second tap must restore both the server state and the icon.
        boolean following = AppHost.server().isFollowing(me(), -71520078, 7);
        tap(action);
        assertEquals(!following, AppHost.server().isFollowing(me(), -71520078, 7));
        assertNotEquals(icon, action.getDrawable().getConstantState());
        tap(action);
        assertEquals(following, AppHost.server().isFollowing(me(), -71520078, 7));
        assertEquals(icon, action.getDrawable().getConstantState());
    }

    @Test
    public void artistPageFromAnAlbumOpensAndPlaysAnArtist() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        tap(find(rv(shown(activity, "Home_")), "Midnight Ferry"));
        View album = shown(activity, "Audios_").requireView();
        AppHost.run(1000);
        // The album's subtitle opens the artist's page.
        tap(album.findViewById(R.id.list_subtitle));
        Fragment artist = shown(activity, "ArtistPage_");
        RecyclerView sections = rv(artist);
        // Finding the similar artist scrolls the sections list far enough for the titles asserted
        // next to be laid out.
        TextView similar = find(sections, "Полярная Сова");
        assertTrue(texts(artist.requireView(), R.id.title).containsAll(List.of("Neon Harbor", "Популярные треки", "Harbor Lights",
                "Альбомы", "Midnight Ferry", "Похожие исполнители")));
        tap(similar);
        Fragment audios = shown(activity, "Audios_");
        AppHost.runUntil(() -> texts(rv(audios), R.id.title).contains("Сияние"), 5000);
        List<String> tracks = texts(rv(audios), R.id.title);
        assertEquals(List.of("Сияние", "Ледокол", "Минус тридцать", "Тундра"), tracks);

        activity.onBackPressed();
        AppHost.run(1000);
        // Back to ArtistPage_, whose sections list is the one captured above.
        View row = find(sections, "Полярная Сова");
        while (row.getId() != R.id.root) row = (View) row.getParent();
        // The row's play-all reacts to touch events rather than clicks. The queue must equal the
        // tracks the similar artist's page listed.
        touch(row.findViewById(R.id.btn_play_all));
        assertEquals(tracks, queueTitles());
    }

    @Test
    public void searchFindsKeepsHistoryAndRefusesEmpty() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        AppHost.click(activity.findViewById(R.id.search));
        Fragment search = shown(activity, "Search_");
        EditText query = search.requireView().findViewById(R.id.txt_query);
        View notFound = search.requireView().findViewById(R.id.ic_not_found);
        // An empty query is refused with a toast and kept out of the history.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(activity.getString(R.string.msj_query_is_empty), ShadowToast.getTextOfLatestToast());

        // Seven searches. Only "zzzz" is expected to find nothing, and the last query finds
        // results, so the icon is hidden again at the end.
        for (String q : new String[]{"neon", "rain", "tram", "лето", "сияние", "zzzz", "ветер"}) {
            query.setText(q);
            query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            AppHost.run(1500);
            if (q.equals("zzzz")) assertEquals(View.VISIBLE, notFound.getVisibility());
        }
        assertEquals(View.GONE, notFound.getVisibility());
        assertTrue(texts(rv(search), R.id.title).containsAll(List.of("Карта дорог", "Ветер в проводах", "Первый снег", "Кассета 1998")));

        // Clearing the query shows the history, newest first, six entries for seven searches.
        // "neon", the oldest, is not shown.
        tap(search.requireView().findViewById(R.id.btn_clear));
        assertEquals(List.of("ветер", "zzzz", "сияние", "лето", "tram", "rain"), texts(rv(search), R.id.txt_query));
        // Searching "tram" again from the history moves it to the front.
        tap(text(rv(search), "tram"));
        AppHost.run(1000);
        assertEquals("tram", query.getText().toString());
        assertTrue(texts(rv(search), R.id.title).containsAll(List.of("Tram Lines", "Last Stop Funk")));
        tap(search.requireView().findViewById(R.id.btn_clear));
        View chip = text(rv(search), "rain");
        while (chip.getId() != R.id.root) chip = (View) chip.getParent();
        // After "rain" is removed, "neon" returns at the end, so the history keeps more entries
        // than the six it shows.
        tap(chip.findViewById(R.id.btn_remove));
        assertEquals(List.of("tram", "ветер", "zzzz", "сияние", "лето", "neon"), texts(rv(search), R.id.txt_query));
    }

    @Test
    public void actionSheetFindsSimilarAndOpensTheAlbum() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        RecyclerView home = rv(shown(activity, "Home_"));
        // The first track row of the feed in layout order; its title names the track under test.
        View first = home.findViewById(R.id.audio_root);
        String track = ((TextView) first.findViewById(R.id.title)).getText().toString();
        tap(first.findViewById(R.id.audio_action));
        AppHost.run(1000);
        tap(sheet(activity, R.id.find_similar));
        Fragment audios = shown(activity, "Audios_");
        // Waits until more than one title is listed.
        AppHost.runUntil(() -> texts(rv(audios), R.id.title).size() > 1, 5000);
        // The header of the similar list quotes the track title in guillemets.
        assertTrue(texts(audios.requireView(), R.id.title).contains("Похожие на «" + track + "»"));

        activity.onBackPressed();
        AppHost.run(1000);
        // The same first row is used again after back, so the sheet opens for the same track.
        tap(first.findViewById(R.id.audio_action));
        AppHost.run(1000);
        tap(sheet(activity, R.id.open_album));
        shown(activity, "Audios_");
        AppHost.runUntil(() -> texts(rv(audios), R.id.title).contains(track), 5000);
        assertTrue(texts(rv(audios), R.id.title).contains(track));
        // Exactly one playlist_title: the album header is shown once.
        assertEquals(1, texts(audios.requireView(), R.id.playlist_title).size());
    }

    @Test
    public void myPageFiltersShufflesAndMarksMyPlaylistsMine() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        AppHost.click(activity.findViewById(R.id.my_page));
        Fragment page = shown(activity, "UserPage_");
        AppHost.run(2000);
        UserMusic_ music = child(page, UserMusic_.class);
        RecyclerView rows = rv(music);
        List<String> before = tracks(rows);
        // More than three rows must be laid out, and they must equal the server's first titles in
        // the same order.
        assertTrue(before.size() > 3);
        assertEquals(AppHost.server().getMusicTitles(me()).subList(0, before.size()), before);
        // et_search is a container, and its first EditText descendant is the filter field.
        EditText filter = (EditText) views(music.requireView().findViewById(R.id.et_search), v -> v instanceof EditText).get(0);
        filter.setText("tram");
        AppHost.run(500);
        // The filter applies after 500 ms and narrows the list to the single matching row.
        assertEquals(List.of("Velvet Tram - Tram Lines"), tracks(rows));
        filter.setText("");
        AppHost.run(500);
        tap(music.requireView().findViewById(R.id.shuffle_all));
        // Shuffle must change the order the rows show.
        assertNotEquals(before, tracks(rows));

        ((TabLayout) page.requireView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        AppHost.run(2000);
        UserPlaylist_ playlists = child(page, UserPlaylist_.class);
        AppHost.runUntil(() -> texts(rv(playlists), R.id.title).contains("Для пробежки"), 5000);
        // The playlists tab lists exactly the server's playlist titles, in order.
        assertEquals(AppHost.server().getPlaylistTitles(me()), texts(rv(playlists), R.id.title));
        // the card hands its playlist to Audios_ as listed, before Audios_ loads it
        View card = text(rv(playlists), "Для пробежки");
        while (!card.hasOnClickListeners()) card = (View) card.getParent();
        // performClick without running time, so the arguments are read before Audios_ loads.
        card.performClick();
        Playlist opened = AppHost.<Fragment>fragment(activity, "Audios_").requireArguments().getParcelable("playlist");
        // A playlist of my own must arrive flagged as followed.
        assertTrue(opened.isFollowed());
    }

    /** My music, replaced by a friend's page, leaves nothing of its own waiting on the main thread. */
    @Test
    public void myMusicLeftForAFriendsPageStopsPolling() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        AppHost.click(activity.findViewById(R.id.my_page));
        UserMusic_ music = child(shown(activity, "UserPage_"), UserMusic_.class);
        // The friends section replaces my page while my music may still have work pending.
        AppHost.click(activity.findViewById(R.id.sec_friends));
        Fragment friends = shown(activity, "Friends_");
        AppHost.runUntil(() -> texts(rv(friends), R.id.title).size() == 3, 5000);
        tap(text(rv(friends), "Илья Котов"));
        checkPage(activity, "Илья Котов", 48213145);
        // My music's view must be gone, and no pending message's callback may hold the fragment.
        assertTrue(music.getView() == null && !queued(music));
    }

    /** UserPlaylist_ given no arguments is my own page's: it lists my playlists. */
    @Test
    public void playlistsWithNoArgumentsAreMine() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        UserPlaylist_ mine = new UserPlaylist_();
        // Added straight onto android.R.id.content with commitNow, so it gets no arguments and is
        // attached at once.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mine).commitNow();
        AppHost.runUntil(() -> !texts(rv(mine), R.id.title).isEmpty(), 5000);
        assertEquals(AppHost.server().getPlaylistTitles(me()), texts(rv(mine), R.id.title));
    }

    @Test
    public void friendsAndGroupsOpenTheirMusicAndPlaylists() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        AppHost.click(activity.findViewById(R.id.sec_friends));
        Fragment friends = shown(activity, "Friends_");
        // Three friends mark the end of the load.
        AppHost.runUntil(() -> texts(rv(friends), R.id.title).size() == 3, 5000);
        assertEquals(List.of("Илья Котов", "Мария Лебедева", "Ольга Романова"), texts(rv(friends), R.id.title));
        tap(text(rv(friends), "Илья Котов"));
        checkPage(activity, "Илья Котов", 48213145);

        AppHost.click(activity.findViewById(R.id.sec_groups));
        Fragment groups = shown(activity, "Groups_");
        AppHost.runUntil(() -> texts(rv(groups), R.id.title).size() == 3, 5000);
        tap(text(rv(groups), "Синтвейв по пятницам"));
        // The same page checks for a group, under its owner id.
        checkPage(activity, "Синтвейв по пятницам", -71520011);
    }

    @Test
    public void offlineMyPageOffersTheCacheAndSearchSaysSo() throws Exception {
        MainActivity activity = startOffline();
        View screen = activity.getWindow().getDecorView();
        String offerCache = activity.getString(R.string.txt_enable_cache);
        AppHost.click(activity.findViewById(R.id.my_page));
        Fragment page = shown(activity, "UserPage_");
        AppHost.run(2000);
        // My music offers to enable the cache instead of loading.
        assertNotNull(text(child(page, UserMusic_.class).requireView(), offerCache));
        ((TabLayout) page.requireView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        AppHost.run(2000);
        // The playlists tab's offer is searched in the whole window.
        assertNotNull(text(screen, offerCache));

        AppHost.click(activity.findViewById(R.id.search));
        Fragment search = shown(activity, "Search_");
        EditText query = search.requireView().findViewById(R.id.txt_query);
        query.setText("neon");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.run(1000);
        // The search reports that there is no connection, anywhere in the window.
        assertNotNull(text(screen, activity.getString(R.string.msj_no_internet_connection)));
        tap(search.requireView().findViewById(R.id.btn_clear));
        assertEquals(List.of(), texts(rv(search), R.id.txt_query)); // nothing searched, nothing kept
    }

    @Test
    public void signedOutSearchAndMyPageOfferTheSignIn() throws Exception {
        // VK mode with no account prefs: a signed-out user.
        AppHost.prepareDevice(true, StandInServer.DEFAULT_CONFIG_BLOCKS);
        MainActivity activity = AppHost.launch().get();
        AppHost.click(activity.findViewById(R.id.search));
        assertEquals(View.VISIBLE, shown(activity, "Search_").requireView().findViewById(R.id.btn_login).getVisibility());
        AppHost.click(activity.findViewById(R.id.my_page));
        View page = shown(activity, "UserPage_").requireView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_login).getVisibility());
        // My page's own section stays hidden while signed out.
        assertEquals(View.GONE, page.findViewById(R.id.sec_page).getVisibility());
    }

    /** A track entry that does not parse is left out of a list's and a section's tracks; the lines stay the rows' positions. */
    @Test
    public void unreadableTrackLeftOut() throws Exception {
        // ok is a well-formed entry; the "[6]" used beside it is the entry that does not parse.
        String ok = "[456239011,-2000101,\"\",\"Первый снег\",\"Северный Ветер\",204,0,0,\"\",0,0,\"\",\"\",\"a/b/c/d/e/f\",\"\"]";
        ru.syvitro.skachat.helper.ApiHelper api = ru.syvitro.skachat.helper.ApiHelper.getInstance();
        List<Audio> audios = api.loadAudiosFromJson(new org.json.JSONObject("{\"list\":[[6]," + ok + "]}"), 9, "fromPlaylist");
        assertEquals(List.of(0), audios.stream().map(Audio::getLine).collect(java.util.stream.Collectors.toList()));
        String row = "<div class='audio_row audio_row_with_cover' data-audio='%s'></div>";
        // The same case from HTML: two rows, the first with the unparseable data-audio.
        audios = api.loadSectionAudioFromHtml(String.format(row + row, "[6]", ok), 9, false, false, "fromAudios").getAudios();
        assertEquals(List.of(0), audios.stream().map(Audio::getLine).collect(java.util.stream.Collectors.toList()));
    }

    /** Whether a message waiting on the main thread holds that object. */
    static boolean queued(Object o) throws Exception {
        // Walks MessageQueue's private linked list from mMessages through next.
        for (android.os.Message m = ReflectionHelpers.getField(android.os.Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
            // Only messages that carry a Runnable can hold a reference here.
            if (m.getCallback() == null) continue;
            for (java.lang.reflect.Field f : m.getCallback().getClass().getDeclaredFields()) {
                f.setAccessible(true);
                // Each declared field of the callback is compared by identity, which covers what a
                // lambda or anonymous class captured directly; nested references are not followed.
                if (f.get(m.getCallback()) == o) return true;
            }
        }
        return false;
    }

    /** An artist page opened with no network loads when the same artist is shown again with the network back. */
    @Test
    public void artistPageOpenedOfflineLoadsOnceOnline() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        RecyclerView home = rv(shown(activity, "Home_"));
        tap(find(home, "Midnight Ferry"));
        View album = shown(activity, "Audios_").requireView();
        AppHost.run(1000);
        ConnectivityManager net = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored later.
        NetworkInfo online = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        tap(album.findViewById(R.id.list_subtitle));
        Fragment artist = shown(activity, "ArtistPage_");
        // The artist page opened offline says so in a toast.
        assertEquals(activity.getString(R.string.msj_no_internet_connection), ShadowToast.getTextOfLatestToast());
        shadowOf(net).setActiveNetworkInfo(online);
        activity.onBackPressed(); // to the album, then to the feed for another list and the album again
        for (String list : new String[]{"Выбор редакции: север", "Midnight Ferry"}) {
            activity.onBackPressed();
            AppHost.run(1000);
            tap(find(home, list));
            // Each list is opened from the feed and given 1500 ms, ending on the Midnight Ferry
            // album, whose view is still album.
            AppHost.run(1500);
        }
        tap(album.findViewById(R.id.list_subtitle));
        shown(activity, "ArtistPage_");
        // "Альбомы" appears only once the artist page has loaded online.
        assertNotNull(find(rv(artist), "Альбомы"));
    }

    /** The web session stays refused though the cookie refresh reports success: the search is sent once more, not again and again. */
    @Test
    public void searchRetriesOnceAfterACookieRefresh() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        AppHost.click(activity.findViewById(R.id.search));
        EditText query = shown(activity, "Search_").requireView().findViewById(R.id.txt_query);
        // The session is refused before the search, so the search starts a cookie refresh.
        AppHost.server().expireWebSessions();
        query.setText("neon");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.run(1000);
        Field browser = Helper.class.getDeclaredField("browser");
        browser.setAccessible(true);
        WebView web = (WebView) browser.get(Helper.getInstance());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl()); // the refresh reports success
        AppHost.run(3000);
        // After 3000 ms the field is empty: the refresh ended and no further refresh began.
        assertNull(browser.get(Helper.getInstance()));
    }

    /** UserPage_ shows the owner's name, music and playlists. */
    private static void checkPage(MainActivity activity, String name, long owner) throws Exception {
        Fragment page = shown(activity, "UserPage_");
        AppHost.run(2000);
        List<String> music = tracks(rv(child(page, UserMusic_.class)));
        // Exactly one txt_title, holding the owner's name.
        assertEquals(List.of(name), texts(page.requireView(), R.id.txt_title));
        // The music rows must equal all of the server's titles for that owner.
        assertEquals(AppHost.server().getMusicTitles(owner), music);
        ((TabLayout) page.requireView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        AppHost.run(2000);
        // The playlists tab, compared with the server's list after 2000 ms.
        assertEquals(AppHost.server().getPlaylistTitles(owner), texts(rv(child(page, UserPlaylist_.class)), R.id.title));
    }
}
