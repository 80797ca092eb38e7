/*
 * Robolectric tests that drive MainActivity through AppHost against the media store and files on
 * the emulated device, and check what the Local_, Audios_, Downloads_ and settings screens show.
 * Each test seeds the device with AppHost.prepareDevice, launches the activity and finds fragments
 * by tag, then reads the screen through the view helpers further down. Those helpers walk the view
 * tree from a root: all collects matches depth-first, shown and first pick one, audioTitles reads
 * the rows, and section and sectionTitles scroll rv_base so its rows are bound before they are
 * read. Media store rows are read back through longs, and broadcasts through started and scans.
 */
package ru.syvitro.skachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import ru.syvitro.skachat.adapters.AudioAdapter;
import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.holder.PlaylistHolder;
import ru.syvitro.skachat.services.AudioService;
import standin.StandInServer;

/** The device's music: Local_, its sort menu, Downloads_ and the media scan. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class DeviceMusicTest {

    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }
    /**
     * The three tracks the tests expect. From the assertions below, DOROGA belongs to the artist
     * and album "Северный ветер", and UTRO and POLDEN to the album "Лесной хор".
     */
    private static final String UTRO = "Утро", DOROGA = "Дорога домой", POLDEN = "Полдень";

    /** Sections from the media store, the query filters them, album, playlist and artist open their tracks. */
    @Test
    public void deviceMusic() throws Exception {
        AppHost.prepareDevice(false, StandInServer.DEFAULT_CONFIG_BLOCKS);
        MainActivity activity = AppHost.launch().get();
        View local = AppHost.fragment(activity, "Local_").requireView();
        // The list loads asynchronously, so the test waits up to 5000 ms for three audio rows to
        // show before it reads any section.
        assertTrue(AppHost.runUntil(() -> audioTitles(local).size() == 3, 5000));
        assertEquals(Arrays.asList("Playlists", "Все аудиозаписи", "Albums", "Исполнители"), sectionTitles(local));
        assertNotNull(shown(section(local, "Playlists"), "Недавно добавленные"));
        // audioTitles here searches only the row of that section, not the whole screen.
        assertEquals(3, audioTitles(section(local, "Все аудиозаписи")).size());

        ((EditText) local.findViewById(R.id.txt_query)).setText("Северный");
        // The filter is checked only after AppHost.run, so the typed query has had time to act.
        AppHost.run(1000);
        // "Северный" appears in no title, so DOROGA matches through its artist and album name.
        assertEquals(Collections.singletonList(DOROGA), audioTitles(section(local, "Все аудиозаписи")));
        assertNotNull(shown(section(local, "Albums"), "Северный ветер"));
        assertNotNull(shown(section(local, "Исполнители"), "Северный ветер"));
        // With the query set, Playlists drops out while the other three sections stay in the same
        // order.
        assertEquals(Arrays.asList("Все аудиозаписи", "Albums", "Исполнители"), sectionTitles(local));

        // Clearing the query first brings back every album, so "Лесной хор" is there to tap.
        AppHost.click(local.findViewById(R.id.btn_clear));
        tap(shown(section(local, "Albums"), "Лесной хор"));
        View audios = AppHost.fragment(activity, "Audios_").requireView();
        // Only the set of titles is checked, so the rows are sorted before comparing.
        assertEquals(Arrays.asList(POLDEN, UTRO), sorted(audioTitles(audios)));
        assertEquals("Лесной хор", DownloadTest.text(audios, R.id.playlist_title));

        // After going back, the Audios_ view found earlier is read again, so the artist check
        // holds only if the artist opens in that same view.
        activity.onBackPressed();
        AppHost.run(1000);
        tap(shown(section(local, "Исполнители"), "Северный ветер"));
        assertEquals(Collections.singletonList(DOROGA), audioTitles(audios));

        activity.onBackPressed();
        AppHost.run(1000);
        tap(shown(section(local, "Playlists"), "Недавно добавленные"));
        // "Недавно добавленные" lists all three tracks.
        assertEquals(Arrays.asList(DOROGA, POLDEN, UTRO), sorted(audioTitles(audios)));

        // album and artist ids above the int range, as recent platform versions give them, are kept whole
        long[] ids = longs(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, DOROGA, "artist_id", "album_id");
        // longs returns the columns in the order asked, so ids[0] is the artist id and ids[1] the
        // album id of DOROGA. Each loader must return the other id unchanged, and the album loader
        // gives the artist id as its decimal string.
        assertEquals(ids[1], ru.syvitro.skachat.medialoaders.ArtistAudioLoader.getSongsForArtist(activity, ids[0]).get(0).getAlbumId());
        assertEquals(String.valueOf(ids[0]), ru.syvitro.skachat.medialoaders.AlbumAudioLoader.getSongsForAlbum(activity, ids[1]).get(0).getArtistIds());
        assertTrue(ru.syvitro.skachat.medialoaders.LastAddedLoader.getLastAddedAudios(activity).stream().anyMatch(a -> a.getArtistIds().equals(String.valueOf(ids[0]))));
    }

    /** A device playlist opens with its members left as they are; a search by artist lists only music files. */
    @Test
    public void devicePlaylistAndSearch() throws Exception {
        AppHost.prepareDevice(false, StandInServer.DEFAULT_CONFIG_BLOCKS);
        // An extra file in the Music folder. The query at the end checks that only the Исполнители
        // section stays listed.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Запись.ogg").createNewFile();
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        android.content.ContentValues name = new android.content.ContentValues();
        name.put("name", "В дорогу");
        // insert returns the new playlist's uri, and parseId takes its numeric id, which the
        // members uri is built from.
        long id = android.content.ContentUris.parseId(resolver.insert(android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, name));
        Uri members = android.provider.MediaStore.Audio.Playlists.Members.getContentUri("external", id);
        for (String title : new String[]{DOROGA, UTRO}) {
            android.content.ContentValues member = new android.content.ContentValues();
            // With one column, longs gives one value per matching row, and [0] takes the _id of
            // the first row with that title.
            member.put("audio_id", longs(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, title, "_id")[0]);
            resolver.insert(members, member);
        }
        long[] before = longs(members, null, "_id");
        MainActivity activity = AppHost.launch().get();
        View local = AppHost.fragment(activity, "Local_").requireView();
        assertTrue(AppHost.runUntil(() -> audioTitles(local).size() == 3, 5000));
        tap(shown(section(local, "Playlists"), "В дорогу"));
        // The members show in the order they were inserted.
        assertEquals(Arrays.asList(DOROGA, UTRO), audioTitles(AppHost.fragment(activity, "Audios_").requireView()));
        assertTrue(Arrays.equals(before, longs(members, null, "_id")));

        activity.onBackPressed();
        ((EditText) local.findViewById(R.id.txt_query)).setText("unknown");
        AppHost.run(1000);
        // For "unknown", the only header left is Исполнители.
        assertEquals(Collections.singletonList("Исполнители"), sectionTitles(local));
    }

    /** The columns of the rows of a media store query (only the songs of that title, unless null), row by row. */
    private static long[] longs(Uri uri, String title, String... columns) {
        // With a null title there is no selection, so every row of the uri is returned. Ordering
        // by _id keeps the output stable between calls.
        try (android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, columns,
                title == null ? null : "title = ?", title == null ? null : new String[]{title}, "_id")) {
            // The result is flat, row by row. With columns artist_id and album_id and one matching
            // row, out has length 2: out[0] is artist_id and out[1] is album_id. With no rows the
            // array is empty and the cursor is never moved.
            long[] out = new long[c.getCount() * columns.length];
            for (int i = 0; i < out.length; i++) {
                // A cursor starts before its first row, so it moves at the first column of each
                // row. For two columns that happens at i = 0, 2, 4.
                if (i % columns.length == 0) c.moveToNext();
                out[i] = c.getLong(i % columns.length);
            }
            return out;
        }
    }

    /** A query deleted with the keyboard, not the clear button, shows every track again. */
    @Test
    public void queryDeletedByKeyboard() throws Exception {
        AppHost.prepareDevice(false, StandInServer.DEFAULT_CONFIG_BLOCKS);
        View local = AppHost.fragment(AppHost.launch().get(), "Local_").requireView();
        assertTrue(AppHost.runUntil(() -> audioTitles(local).size() == 3, 5000));
        EditText query = local.findViewById(R.id.txt_query);
        // Editing the Editable in place, rather than calling setText, reaches the field the way
        // typed keys would.
        query.getText().append("Северный");
        AppHost.run(1000);
        assertEquals(Collections.singletonList(DOROGA), audioTitles(section(local, "Все аудиозаписи")));
        // Deletes the whole query, leaving the field empty without the clear button.
        query.getText().delete(0, query.length());
        AppHost.run(1000);
        assertEquals(3, audioTitles(section(local, "Все аудиозаписи")).size());
    }

    /** Without the storage permission only the permission button shows; granted, the list loads. */
    @Test
    public void storagePermission() throws Exception {
        AppHost.prepareDevice(false, StandInServer.DEFAULT_CONFIG_BLOCKS);
        Application app = RuntimeEnvironment.getApplication();
        // Both storage permissions are denied before launch, so Local_ starts without access.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = AppHost.launch().get();
        View local = AppHost.fragment(activity, "Local_").requireView();
        View button = local.findViewById(R.id.btn_permission);
        assertTrue(button.isShown());
        // No audio row is bound while access is denied.
        assertEquals(0, audioTitles(local).size());

        AppHost.click(button);
        // The shadow records the last permission request the activity made, with its request code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        // Robolectric does not answer a permission request by itself, so the grant is set on the
        // shadow and the result is delivered to the activity by hand, one PERMISSION_GRANTED per
        // permission requested.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertTrue(AppHost.runUntil(() -> audioTitles(local).size() == 3, 5000));
        assertFalse(button.isShown());
    }

    /** "Show all" songs, the sort menu's choice orders them and is kept for the next start. */
    @Test
    public void sortSongs() throws Exception {
        AppHost.prepareDevice(false, StandInServer.DEFAULT_CONFIG_BLOCKS);
        MainActivity activity = AppHost.launch().get();
        View local = AppHost.fragment(activity, "Local_").requireView();
        assertTrue(AppHost.runUntil(() -> audioTitles(local).size() == 3, 5000));
        // show_all inside the section's row opens the full list in Audios_.
        AppHost.click(section(local, "Все аудиозаписи").findViewById(R.id.show_all));
        View audios = AppHost.fragment(activity, "Audios_").requireView();
        AppHost.run(1000);

        AppHost.click(first(audios, R.id.sort));
        // The sort choices show in a separate window, so the text is searched in all windows.
        tap(shownInWindows("По названию (А–Я)"));
        assertEquals(Arrays.asList(DOROGA, POLDEN, UTRO), audioTitles(audios));
        AppHost.click(first(audios, R.id.sort));
        tap(shownInWindows("По названию (Я–А)"));
        assertEquals(Arrays.asList(UTRO, POLDEN, DOROGA), audioTitles(audios));

        // Finishing the activity and launching again checks that the chosen Я–А order carries over
        // to the next start.
        activity.finish(); // the next start of the screen
        View again = AppHost.fragment(AppHost.launch().get(), "Local_").requireView();
        assertTrue(AppHost.runUntil(() -> audioTitles(again).size() == 3, 5000));
        assertEquals(Arrays.asList(UTRO, POLDEN, DOROGA), audioTitles(section(again, "Все аудиозаписи")));
    }

    /** The files of the download folder as tracks, sorted by pref_sorted_id, and a tap plays one. */
    @Test
    public void downloadedFiles() throws Exception {
        // Unlike the other tests, prepareDevice gets true here.
        AppHost.prepareDevice(true, StandInServer.DEFAULT_CONFIG_BLOCKS);
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        long now = System.currentTimeMillis();
        String[] names = {"Лесной хор - Утро.mp3", "Северный ветер - Дорога домой.mp3", "Лесной хор - Полдень.mp3"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(music, names[i]);
            // setLastModified returns false for a missing file, so this also asserts the files
            // exist. For i = 0, 1, 2 the ages are 180000, 120000 and 60000 ms, which makes Утро
            // the oldest and Полдень the newest.
            assertTrue(file.setLastModified(now - (3 - i) * 60_000L)); // Утро oldest, Полдень newest
            // Each file gets a duration of 42000 ms, which is what the metadata retriever will
            // read from it.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "42000");
        }
        new File(music, "notes.mp3").createNewFile(); // no "Artist - Title" name: not a track
        // Every MediaPlayer data source reports a 42000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(42000, 0));
        MainActivity activity = AppHost.launch().get();

        AppHost.click(activity.findViewById(R.id.more));
        AppHost.click(activity.findViewById(R.id.sec_downloads));
        View downloads = AppHost.fragment(activity, "Downloads_").requireView();
        assertTrue(AppHost.runUntil(() -> audioTitles(downloads).size() == 3, 5000));
        // The default order is newest first by modification time: Полдень, Дорога домой, Утро.
        assertEquals(Arrays.asList(POLDEN, DOROGA, UTRO), audioTitles(downloads));

        // Tapping a row plays that track. Both the playlist holder and AudioService's started
        // broadcast must name it.
        tap(shown(downloads, DOROGA));
        AppHost.run(2000);
        assertEquals(DOROGA, PlaylistHolder.getInstance().getItemPlaying().getTitle());
        assertTrue(started(DOROGA));
        // Leaving for Local_ and returning checks that the downloads view shows the same list, in
        // the same order, again.
        AppHost.click(activity.findViewById(R.id.more)); // a second visit shows the same list
        AppHost.click(activity.findViewById(R.id.sec_local));
        AppHost.click(activity.findViewById(R.id.more));
        AppHost.click(activity.findViewById(R.id.sec_downloads));
        AppHost.run(2000);
        assertEquals(Arrays.asList(POLDEN, DOROGA, UTRO), audioTitles(downloads));

        activity.finish();
        // With pref_sorted_id set to 1, the list comes in title order А–Я: Дорога домой, Полдень,
        // Утро.
        AppHost.prefs().edit().putInt("pref_sorted_id", 1).apply();
        activity = AppHost.launch().get();
        AppHost.click(activity.findViewById(R.id.more));
        AppHost.click(activity.findViewById(R.id.sec_downloads));
        View again = AppHost.fragment(activity, "Downloads_").requireView();
        assertTrue(AppHost.runUntil(() -> audioTitles(again).size() == 3, 5000));
        assertEquals(Arrays.asList(DOROGA, POLDEN, UTRO), audioTitles(again));
    }

    /** Each visit of Local_ scans the Music and Download folders unless auto_scan is off; full_scan scans all. */
    @Test
    public void mediaScan() throws Exception {
        AppHost.prepareDevice(false, StandInServer.DEFAULT_CONFIG_BLOCKS);
        MainActivity activity = AppHost.launch().get();
        AppHost.fragment(activity, "Local_");
        // The first visit of Local_ sends three scan broadcasts.
        assertTrue(AppHost.runUntil(() -> scans().size() == 3, 3000));

        AppHost.click(activity.findViewById(R.id.more));
        AppHost.click(activity.findViewById(R.id.sec_settings));
        AppHost.click(AppHost.fragment(activity, "Settings_").requireView().findViewById(R.id.audio_settings));
        View settings = AppHost.fragment(activity, "AudioSettings_").requireView();
        // Tapping the row turns auto scan off, which the stored preference must show.
        tap(shown(settings, "Автосканирование"));
        assertFalse(AppHost.prefs().getBoolean("pref_auto_scan", true));
        // The text view itself has no click listener, so the code climbs to the first parent that
        // has one.
        View row = shown(settings, "Полное сканирование");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        AppHost.run(100);
        // The full scan shows exactly one snackbar.
        assertEquals(1, all(activity.getWindow().getDecorView(), v -> v.getId() == com.google.android.material.R.id.snackbar_text).size());
        AppHost.run(2000);
        // The full scan adds at least three broadcasts to the first three, and one of the new ones
        // covers a file named in the "Artist - Title" form.
        assertTrue(scans().size() >= 6);
        assertTrue(scans().subList(3, scans().size()).stream().anyMatch(i -> i.getData().getPath().endsWith("Лесной хор - Утро.mp3")));

        int before = scans().size();
        activity.finish();
        AppHost.fragment(AppHost.launch().get(), "Local_");
        AppHost.run(2000);
        // With auto scan off, a new launch adds no scan broadcasts.
        assertEquals(before, scans().size());
    }

    /** AudioService's "started" broadcast (command 0) for the audio of that title. */
    static boolean started(String title) {
        // getIntExtra defaults to -1, so an "audio" broadcast without a command extra never counts
        // as started.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i -> "audio".equals(i.getAction())
                && i.getIntExtra("command", -1) == 0
                && title.equals(((ru.syvitro.skachat.dao.Audio) i.getParcelableExtra("audio")).getTitle()));
    }

    /**
     * The scan broadcasts sent so far, in the order they were sent.
     */
    private static List<Intent> scans() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- views

    /** The titles of the audio rows shown under root, top to bottom. */
    static List<String> audioTitles(View root) {
        List<String> titles = new ArrayList<>();
        // A row counts only if its audio_root is shown. Rows come in child order, depth-first.
        for (View row : all(root, v -> v.getId() == R.id.audio_root && v.isShown())) {
            titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /**
     * A sorted copy in natural String order, so the caller's list is left unchanged.
     */
    static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy;
    }

    /** The first shown TextView with exactly this text, or null. */
    static TextView shown(View root, String text) {
        // The match is on the whole text, so a longer text that contains it does not count.
        List<View> found = all(root, v -> v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()));
        return found.isEmpty() ? null : (TextView) found.get(0);
    }

    static View first(View root, int id) {
        // If no view is shown, get(0) throws, so callers need the id to be on screen.
        return all(root, v -> v.getId() == id && v.isShown()).get(0);
    }

    /** The row of the shown rv_base under root whose header reads so, scrolled into view. */
    static View section(View root, String title) throws Exception {
        RecyclerView list = (RecyclerView) first(root, R.id.rv_base);
        // Scrolls one position at a time until a row with that header is bound, stopping after the
        // adapter's last position.
        for (int i = 0; shown(list, title) == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppHost.run(200);
        }
        View view = shown(list, title);
        // The missing title becomes the assertion message.
        assertNotNull(title, view);
        while (view.getParent() != list) view = (View) view.getParent();
        return view;
    }

    /** The header titles of the rows of the shown rv_base under root, top to bottom. */
    static List<String> sectionTitles(View root) throws Exception {
        RecyclerView list = (RecyclerView) first(root, R.id.rv_base);
        List<String> titles = new ArrayList<>();
        // Each position is scrolled to before it is read, since only bound rows have a holder. A
        // position with no holder, or a row with no title view, adds nothing.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppHost.run(200);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            TextView title = holder == null ? null : holder.itemView.findViewById(R.id.title);
            if (title != null) titles.add(title.getText().toString());
        }
        // Scrolls back to the top so later lookups start from the first section.
        list.scrollToPosition(0);
        AppHost.run(200);
        return titles;
    }

    /** The shown views of all windows (dialogs, popups), topmost first. */
    @SuppressWarnings("unchecked")
    static List<View> windows() {
        try {
            // WindowManagerGlobal and its mViews field are not public, so both are reached by
            // reflection.
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            // The roots are copied before reversing, so the window manager's own list is not
            // reordered. mViews keeps the order in which windows were added, so after reversing,
            // the last one added comes first.
            List<View> roots = new ArrayList<>((List<View>) views.get(global.getMethod("getInstance").invoke(null)));
            Collections.reverse(roots);
            return roots;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A text in any window, topmost first. */
    static TextView shownInWindows(String text) {
        // The first match in the topmost window wins, so a text repeated under a dialog is not
        // picked.
        for (View root : windows()) {
            TextView found = shown(root, text);
            if (found != null) return found;
        }
        return null;
    }

    /** A view of that id shown in any window, topmost first. */
    static View inWindows(int id) {
        // Looks for a shown view of that id in each window in turn, topmost first, and returns
        // null if none has one.
        for (View root : windows()) {
            List<View> found = all(root, v -> v.getId() == id && v.isShown());
            if (!found.isEmpty()) return found.get(0);
        }
        return null;
    }

    /** Taps a text as a finger would: on the nearest clickable row around it. */
    static void tap(View view) throws Exception {
        // A failed lookup (null from shown) stops the test here.
        assertNotNull(view);
        View v = view;
        while (true) {
            // AdapterView children are clicked through the list's performItemClick with their
            // position, because the list's item listener handles those rows rather than the row
            // itself.
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                list.performItemClick(v, list.getPositionForView(v), 0);
                break;
            }
            // Stops at the first clickable view, or at the top of the view tree when no view above
            // is clickable.
            if (v.isClickable() || v.hasOnClickListeners() || !(v.getParent() instanceof View)) {
                v.performClick();
                break;
            }
            v = (View) v.getParent();
        }
        // Gives the click's effects time to run before the caller checks the screen.
        AppHost.run(1000);
    }

    /**
     * Pre-order and depth-first, with root itself included when it matches, so views come in
     * layout child order.
     */
    static List<View> all(View root, java.util.function.Predicate<View> test) {
        List<View> out = new ArrayList<>();
        if (test.test(root)) out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), test));
        }
        return out;
    }

    /** A device track's cover read after its row was bound to another track leaves that row's cover alone. */
    @Test
    public void lateCoverSkipsARecycledRow() throws Exception {
        AppHost.prepareDevice(false, StandInServer.DEFAULT_CONFIG_BLOCKS);
        MainActivity activity = AppHost.launch().get();
        Audio first = new Audio(), second = new Audio();
        first.setId("1");
        second.setId("2");
        // The second track already carries a 7×7 cover. The first has none, so its cover is read
        // in the background.
        second.setSetBitmap(true);
        second.setBitmapCover(Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888));
        AudioAdapter adapter = new AudioAdapter("Local_", activity, new ArrayList<>(List.of(first)), false, null, null);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // Measures 720 px exactly in both dimensions, so layout binds the row without an attached
        // window.
        int exactly = View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY);
        list.measure(exactly, exactly);
        list.layout(0, 0, 720, 720); // the row shows the first track, whose cover is read in the background
        // Gives the background read for the first track time to start before the row is rebound.
        Thread.sleep(500);
        // A one-item list again, so the same row view is rebound to the second track.
        adapter.updateList(new ArrayList<>(List.of(second)));
        list.measure(exactly, exactly);
        list.layout(0, 0, 720, 720); // the same row now shows the second track
        AppHost.run(1000);
        Drawable cover = ((ImageView) list.getChildAt(0).findViewById(R.id.audio_cover)).getDrawable();
        // A width of 7 shows the row still holds the second track's cover, so the late result for
        // the first track left it alone.
        assertEquals(7, ((BitmapDrawable) cover).getBitmap().getWidth());
    }
}
