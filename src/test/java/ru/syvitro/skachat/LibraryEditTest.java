/*
 * Robolectric tests that edit the signed-in user's music library through the UI and check the
 * result on AppHost.server(). They cover adding tracks to and removing them from my music, adding
 * tracks to new and existing playlists, removing tracks from a playlist, and renaming and deleting
 * it. Static helpers find shown views by id, by text or by row title, open a track's action sheet
 * or the My page, and read the newest playlist's keys. Server playlists are looked up per
 * signed-in user, whose id me() reads.
 */
package ru.syvitro.skachat;

import static ru.syvitro.skachat.BrowseTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import ru.syvitro.skachat.dialogs.AudioActionDialog;
import ru.syvitro.skachat.dialogs.PlaylistActionDialog;
import ru.syvitro.skachat.ui.sections.UserMusic_;
import ru.syvitro.skachat.ui.sections.UserPlaylist_;
import standin.StandInServer;

/** VK library editing: my music, adding to playlists, editing my playlists. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class LibraryEditTest {

    @After
    public void end() throws Exception {
        // Ends the app process after every test.
        AppHost.endProcess();
    }

    static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        // Collects the text of shown TextViews with that id, in view-tree order.
        for (View v : views(root, v -> v.getId() == id && v instanceof TextView && v.isShown())) out.add(((TextView) v).getText().toString());
        return out;
    }

    /** The shown view with that text (its clickable parent when it has no listener). */
    static View withText(View root, String s) {
        // Matches by prefix, so "Новый список" also finds longer titles that start with it. Only
        // the first match is used.
        for (View v : views(root, v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(s))) {
            while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
            return v;
        }
        return null;
    }

    /** The row of that audio list whose title is s. */
    static View row(View list, String s) {
        // Takes the first shown title that equals s; if no row has that title, get(0) throws.
        View t = views(list, v -> v.getId() == R.id.title && v.isShown() && ((TextView) v).getText().toString().equals(s)).get(0);
        while (t.findViewById(R.id.audio_action) == null) t = (View) t.getParent();
        return t;
    }

    static View sheet(MainActivity activity, Class<?> type) {
        // Returns the view of the first attached fragment of that type that has a view, or null
        // when there is none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f) && f.getView() != null) return f.getView();
        return null;
    }

    /** Opens the row's action sheet and clicks one of its actions once the sheet has made it active. */
    static void action(MainActivity activity, View row, int id) throws Exception {
        AppHost.click(row.findViewById(R.id.audio_action));
        // Waits for the sheet to appear and for that button to get a listener before clicking,
        // then runs the app a second so the action completes.
        AppHost.runUntil(() -> sheet(activity, AudioActionDialog.class) != null
                && sheet(activity, AudioActionDialog.class).findViewById(id).hasOnClickListeners(), 5000);
        AppHost.click(sheet(activity, AudioActionDialog.class).findViewById(id));
        AppHost.run(1000);
    }

    static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        // Same search as sheet, but among the parent's child fragments, returning the fragment
        // itself.
        for (Fragment f : parent.getChildFragmentManager().getFragments()) if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        return null;
    }

    static Fragment myPage(MainActivity activity) throws Exception {
        AppHost.click(activity.findViewById(R.id.my_page));
        Fragment page = AppHost.fragment(activity, "UserPage_");
        // Waits until UserMusic_ exists inside the page and shows at least one title.
        AppHost.runUntil(() -> child(page, UserMusic_.class) != null
                && !texts(child(page, UserMusic_.class).requireView(), R.id.title).isEmpty(), 8000);
        return page;
    }

    static long me() throws Exception {
        // The id of the signed-in user, used to read that user's music and playlists from the
        // server.
        return AppHost.server().getSignedInUserId();
    }

    static List<String> rowTitles(View root) {
        List<String> out = new ArrayList<>();
        // Takes the title of each shown audio row, in view order.
        for (View r : views(root, v -> v.getId() == R.id.audio_root && v.isShown())) out.add(((TextView) r.findViewById(R.id.title)).getText().toString());
        return out;
    }

    @Test
    public void addToAndRemoveFromMyMusic() throws Exception {
        StandInServer server = AppHost.server();
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        View home = AppHost.fragment(activity, "Home_").requireView();
        AppHost.runUntil(() -> !rowTitles(home).isEmpty(), 8000);
        // Picks the first home track whose title does not end any "artist - title" entry already
        // in the user's music. me0 is used because a lambda cannot throw the checked exception of
        // me.
        String title = rowTitles(home).stream().filter(t -> server.getMusicTitles(me0()).stream()
                .noneMatch(m -> m.endsWith(" - " + t))).findFirst().get();
        action(activity, row(home, title), R.id.add_to_my_music);
        // The added track goes to the head of the user's music on the server.
        assertTrue(server.getMusicTitles(me()).get(0).endsWith(" - " + title));

        View music = child(myPage(activity), UserMusic_.class).requireView();
        assertEquals(title, rowTitles(music).get(0));
        action(activity, row(music, title), R.id.remove_from_my_music);
        // Waits until the list has reloaded with rows and the removed title is gone.
        AppHost.runUntil(() -> !rowTitles(music).isEmpty() && !rowTitles(music).contains(title), 5000);
        assertFalse(server.getMusicTitles(me()).get(0).endsWith(" - " + title));
        assertFalse(rowTitles(music).contains(title));
    }

    static long me0() {
        // Wraps me's checked exception so lambdas can call it.
        try { return me(); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static View picker() {
        // The latest dialog is a MaterialDialog whose custom view holds the playlist picker and
        // its create form.
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
    }

    /** The track's sheet, add to playlist, the picker's first row: a new playlist of that title with the track. */
    static void newPlaylist(MainActivity activity, View music, String track, String name) throws Exception {
        action(activity, row(music, track), R.id.add_to_playlist);
        View form = picker();
        AppHost.click(withText(form, activity.getString(R.string.txt_create_new_list)));
        AppHost.runUntil(() -> form.findViewById(R.id.sec_create_list).isShown(), 5000);
        // Pressing create with an empty title must only show the msj_title_is_empty toast.
        AppHost.click(form.findViewById(R.id.btn_create));
        assertEquals(activity.getString(R.string.msj_title_is_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.et_title)).setText(name);
        AppHost.click(form.findViewById(R.id.btn_create));
        AppHost.run(1000);
    }

    /** Keys of the tracks of my newest playlist. */
    static List<String> newestKeys() throws Exception {
        List<String> keys = null;
        // Scans playlist ids 1 through 29 and keeps the last one that exists, so the highest id
        // counts as the newest.
        for (int id = 1; id < 30; id++) if (AppHost.server().getPlaylistAudios(me(), id) != null) keys = AppHost.server().getPlaylistAudios(me(), id);
        return keys;
    }

    @Test
    public void addToNewAndExistingPlaylist() throws Exception {
        StandInServer server = AppHost.server();
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        View music = child(myPage(activity), UserMusic_.class).requireView();
        List<String> titles = rowTitles(music);
        List<String> keys = server.getMusic(me());
        newPlaylist(activity, music, titles.get(0), "Новый список");
        // The new playlist is listed first and holds only the first row's track.
        assertEquals(0, server.getPlaylistTitles(me()).indexOf("Новый список"));
        assertEquals(List.of(keys.get(0)), newestKeys());

        action(activity, row(music, titles.get(1)), R.id.add_to_playlist);
        AppHost.click(withText(picker(), "Новый список"));
        // Picking an existing playlist reports msj_successful.
        assertEquals(activity.getString(R.string.msj_successful), ShadowToast.getTextOfLatestToast());
        // The second track joins the first in the same playlist.
        assertTrue(newestKeys().containsAll(keys.subList(0, 2)));
        // a title with "_" is listed in the picker too
        newPlaylist(activity, music, titles.get(2), "Мой_список");
        action(activity, row(music, titles.get(3)), R.id.add_to_playlist);
        AppHost.click(withText(picker(), "Мой_список"));
        assertTrue(newestKeys().containsAll(keys.subList(2, 4)));
    }

    /** The card of my playlist with that title, in the My playlists tab (null when it is not there). */
    static View myPlaylist(Fragment page, String title) throws Exception {
        AppHost.run(1000);
        ((TabLayout) page.requireView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        // The runUntil result is ignored, so a title that never shows up returns null instead of
        // failing.
        AppHost.runUntil(() -> child(page, UserPlaylist_.class) != null
                && withText(child(page, UserPlaylist_.class).requireView(), title) != null, 5000);
        UserPlaylist_ lists = child(page, UserPlaylist_.class);
        return lists == null ? null : withText(lists.requireView(), title);
    }

    @Test
    public void removeTracksRenameAndDeleteMyPlaylist() throws Exception {
        StandInServer server = AppHost.server();
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        Fragment page = myPage(activity);
        View music = child(page, UserMusic_.class).requireView();
        List<String> titles = rowTitles(music);
        newPlaylist(activity, music, titles.get(2), "Правка");
        action(activity, row(music, titles.get(3)), R.id.add_to_playlist);
        AppHost.click(withText(picker(), "Правка"));

        AppHost.click(myPlaylist(page, "Правка"));
        View audios = AppHost.fragment(activity, "Audios_").requireView();
        // The new playlist holds the two tracks added above.
        AppHost.runUntil(() -> rowTitles(audios).size() == 2, 5000);
        AppHost.click(audios.findViewById(R.id.btn_action));
        // remove_audio turns on selection; the row tap checks a track, and btn_remove deletes the
        // checked tracks.
        AppHost.click(sheet(activity, PlaylistActionDialog.class).findViewById(R.id.remove_audio));
        String removed = rowTitles(audios).get(0);
        AppHost.click(row(audios, removed));
        AppHost.click(audios.findViewById(R.id.btn_remove));
        AppHost.runUntil(() -> rowTitles(audios).size() == 1, 5000);
        assertFalse(rowTitles(audios).contains(removed));
        // The server playlist is left with one key.
        assertEquals(1, newestKeys().size());

        AppHost.click(audios.findViewById(R.id.btn_action));
        AppHost.click(sheet(activity, PlaylistActionDialog.class).findViewById(R.id.edit));
        ((EditText) picker().findViewById(R.id.et_title)).setText("Другое имя");
        AppHost.click(picker().findViewById(R.id.btn_create));
        View renamed = myPlaylist(page, "Другое имя");
        assertTrue(server.getPlaylistTitles(me()).contains("Другое имя"));
        assertFalse(server.getPlaylistTitles(me()).contains("Правка"));

        AppHost.click(renamed);
        AppHost.runUntil(() -> rowTitles(audios).size() == 1, 5000);
        AppHost.click(audios.findViewById(R.id.btn_action));
        AppHost.click(sheet(activity, PlaylistActionDialog.class).findViewById(R.id.delete));
        // Finding the other playlist shows the tab has loaded, so the null check that follows
        // means the deleted playlist is gone.
        assertNotNull(myPlaylist(page, "Для пробежки"));
        assertNull(myPlaylist(page, "Другое имя"));
        assertFalse(server.getPlaylistTitles(me()).contains("Другое имя"));
    }

    /** A playlist emptied of its tracks can still be renamed. */
    @Test
    public void renameEmptiedPlaylist() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        Fragment page = myPage(activity);
        View music = child(page, UserMusic_.class).requireView();
        newPlaylist(activity, music, rowTitles(music).get(0), "Пустой");
        AppHost.click(myPlaylist(page, "Пустой"));
        View audios = AppHost.fragment(activity, "Audios_").requireView();
        AppHost.runUntil(() -> rowTitles(audios).size() == 1, 5000);
        AppHost.click(audios.findViewById(R.id.btn_action));
        AppHost.click(sheet(activity, PlaylistActionDialog.class).findViewById(R.id.remove_audio));
        AppHost.click(row(audios, rowTitles(audios).get(0)));
        AppHost.click(audios.findViewById(R.id.btn_remove));
        // The emptied playlist still exists and yields an empty key list, not null.
        assertEquals(List.of(), newestKeys());
        AppHost.click(audios.findViewById(R.id.btn_action));
        AppHost.click(sheet(activity, PlaylistActionDialog.class).findViewById(R.id.edit));
        ((EditText) picker().findViewById(R.id.et_title)).setText("Без песен");
        AppHost.click(picker().findViewById(R.id.btn_create));
        // The renamed, now empty playlist is first in the server's list.
        assertEquals(0, AppHost.server().getPlaylistTitles(me()).indexOf("Без песен"));
    }

    /** A row checked before Cancel is unchecked when editing starts again, and one tap then removes it. */
    @Test
    public void editStartsWithNothingChecked() throws Exception {
        MainActivity activity = AppHost.startSignedIn(StandInServer.DEFAULT_CONFIG_BLOCKS);
        AppHost.click(myPlaylist(myPage(activity), "Для пробежки"));
        View audios = AppHost.fragment(activity, "Audios_").requireView();
        // The existing playlist has five tracks.
        AppHost.runUntil(() -> rowTitles(audios).size() == 5, 5000);
        String first = rowTitles(audios).get(0);
        AppHost.click(audios.findViewById(R.id.btn_action));
        AppHost.click(sheet(activity, PlaylistActionDialog.class).findViewById(R.id.remove_audio));
        AppHost.click(row(audios, first));
        // Cancel leaves selection mode while the first row is still checked.
        AppHost.click(audios.findViewById(R.id.btn_cancel));
        AppHost.click(audios.findViewById(R.id.btn_action));
        AppHost.click(sheet(activity, PlaylistActionDialog.class).findViewById(R.id.remove_audio));
        // After editing starts again, every shown check icon carries the txt_unchecked tag.
        for (View check : views(audios, v -> v.getId() == R.id.ic_check && v.isShown()))
            assertEquals(activity.getString(R.string.txt_unchecked), check.getTag());

        // A single tap now checks the row, so the remove removes it and four rows remain.
        AppHost.click(row(audios, first));
        AppHost.click(audios.findViewById(R.id.btn_remove));
        AppHost.runUntil(() -> rowTitles(audios).size() == 4, 5000);
        assertFalse(rowTitles(audios).contains(first));
    }
}
