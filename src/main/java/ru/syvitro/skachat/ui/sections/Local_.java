/*
 * Shows the device's local music as a vertical list of sections (playlists, all songs, albums,
 * artists), filtered by the text in the search box. Each load checks storage permission, may start
 * a file scan, then runs onBackground on the single worker to query the loaders and posts the four
 * sections to the main thread. There, empty sections are dropped and setList builds a new
 * HomeAdapter. Loads start when the view is created, when the fragment is shown again, after
 * storage permission is granted, from the permission button, and on every text change. The query
 * field is written on the main thread and read on the worker.
 */
package ru.syvitro.skachat.ui.sections;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ru.syvitro.skachat.R;
import ru.syvitro.skachat.adapters.HomeAdapter;
import ru.syvitro.skachat.dao.Album;
import ru.syvitro.skachat.dao.Artist;
import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.dao.Item;
import ru.syvitro.skachat.dao.Playlist;
import ru.syvitro.skachat.dao.SectionArtist;
import ru.syvitro.skachat.dao.SectionAudio;
import ru.syvitro.skachat.dao.SectionPlaylist;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.listener.ArtistListener;
import ru.syvitro.skachat.listener.AudioListener;
import ru.syvitro.skachat.listener.PlaylistListener;
import ru.syvitro.skachat.medialoaders.LocalAlbumLoader;
import ru.syvitro.skachat.medialoaders.LocalArtistLoader;
import ru.syvitro.skachat.medialoaders.LocalAudioLoader;
import ru.syvitro.skachat.medialoaders.LocalPlaylistLoader;
import ru.syvitro.skachat.util.MediaUtil;

@SuppressWarnings("All")
public class Local_ extends Fragment implements View.OnClickListener, TextWatcher {
    private static final String TAG = "Local_";

    /**
     * Current search text, where null or empty means no filter. Written by onTextChanged and
     * onClick on the main thread, and read by onBackground on the worker.
     */
    private String query;
    private List<Album> albums;
    /**
     * Sections handed to the adapter. Each finished load assigns a new list rather than clearing
     * this one.
     */
    private List<Item> items;
    private List<Playlist> playlists;

    private RecyclerView rvBase;
    private ShimmerFrameLayout shimmerView;
    /**
     * Hidden by the first load that passes the storage permission check.
     */
    private TextView btnPermission;
    private EditText txtQuery;
    private ImageView btnClear;

    /**
     * Listeners come from the host activity in onAttach and are set to null in onDetach. setList
     * passes them to each new adapter.
     */
    private AudioListener audioListener;
    private PlaylistListener playlistListener;
    private ArtistListener artistListener;

    /**
     * Default shared preferences, read only for "pref_auto_scan".
     */
    private SharedPreferences pref;

    /**
     * Written by onBackground on the worker; each load copies them into locals before posting to
     * the main thread.
     */
    private SectionPlaylist sectionAlbum;
    private SectionPlaylist sectionPlaylist;
    private SectionArtist sectionArtist;
    private SectionAudio sectionAudio;

    // One worker for every load, so loads run one after another in the order they were asked for
    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Picks the dark or light layout through Helper.isThemeDark(). Both layouts need the view ids
     * that initComponents looks up.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(Helper.isThemeDark() ? R.layout.fragment_local_dark : R.layout.fragment_local_light, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before the listeners are set and before the first load, because until then the
        // views and pref are null.
        initComponents(view);
        setOnClickListeners(btnPermission, btnClear);


        getLocalAlbums();

    }

    private void setOnClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    /**
     * Returns early when there is no activity, which leaves every view field and pref null.
     * Registering this as the text watcher makes every edit of the search box start a load.
     */
    private void initComponents(View view) {
        if (getActivity() == null) {
            return;
        }

        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        shimmerView = view.findViewById(R.id.shimmer_view_container);
        // Hidden until a load passes the permission check and shows it.
        shimmerView.setVisibility(View.INVISIBLE);
        rvBase = view.findViewById(R.id.rv_base);
        btnClear = view.findViewById(R.id.btn_clear);
        txtQuery = view.findViewById(R.id.txt_query);
        txtQuery.addTextChangedListener(this);

        btnPermission = view.findViewById(R.id.btn_permission);
    }

    /**
     * Runs on a worker thread and fills the four section fields that the main-thread callback
     * reads. A null query and an empty query both mean unfiltered. The context is the activity
     * the load started in, as the fragment may be detached before the load ends.
     */
    private void onBackground(Context context) {

        if (query != null && !query.isEmpty()) {
            albums = LocalAlbumLoader.getAlbums(context, query);
        } else {
            albums = LocalAlbumLoader.getAllAlbums(context);
        }

        List<Playlist> albumPlaylists = new ArrayList<>();
        // Each album becomes a Playlist row of type "album". For example, album id 42 with 7 songs
        // gives id "42" twice, the cover from MediaUtil.getAlbumArtUri(42) and the count "7".
        for (Album album : albums) {

            Uri songCover = MediaUtil.getAlbumArtUri(album.getId());

            Playlist playlist = new Playlist(0, String.valueOf(album.getId()), String.valueOf(album.getId()),
                    "", "album", album.getTitle(), "", songCover.toString(),
                    String.valueOf(album.getAudioCount()));

            albumPlaylists.add(playlist);
        }
        sectionAlbum = new SectionPlaylist(0, "Albums", null, false, albumPlaylists);
        // The section id tags the section as holding albums, since album and playlist sections
        // share the SectionPlaylist type.
        sectionAlbum.setSectionId("album");

        if (query != null && !query.isEmpty()) {
            playlists = LocalPlaylistLoader.getPlaylists(context, query, false);
        } else {
            playlists = LocalPlaylistLoader.getPlaylists(context, true);
        }

        List<Playlist> playlistPlaylists = new ArrayList<>();

        for (Playlist item : playlists) {

            // The playlist id is parsed as a long to build the cover URI. A non-numeric id throws
            // on the worker, so that load never posts a result.
            Uri songCover = MediaUtil.getAlbumArtUri(Long.parseLong(item.getId()));

            Playlist p = new Playlist(0, String.valueOf(item.getId()), String.valueOf(item.getId()),
                    "", "playlist", item.getTitle(), "", songCover.toString(),
                    String.valueOf(item.getTotalCount()));

            playlistPlaylists.add(p);
        }
        sectionPlaylist = new SectionPlaylist(0, "Playlists", null, false, playlistPlaylists);
        sectionPlaylist.setSectionId("playlist");

        List<Artist> artists;
        if (query != null && !query.isEmpty()) {
            artists = LocalArtistLoader.getArtists(context, query);
        } else {
            artists = LocalArtistLoader.getAllArtists(context);
        }
        // The artist section's title comes from a string resource, and its section id is "local".
        sectionArtist = new SectionArtist(context.getResources().getString(R.string.txt_artist), null, false, artists);
        sectionArtist.setSectionId("local");

        List<Audio> audios;
        if (query != null && !query.isEmpty()) {
            audios = LocalAudioLoader.searchSongs(context, query);
        } else {
            audios = LocalAudioLoader.getSongsForCursor(LocalAudioLoader.makeSongCursor(context, null, null));
        }

        sectionAudio = new SectionAudio(0, "local", context.getResources().getString(R.string.txt_all_audios), null, false, audios);
    }

    /**
     * Makes the shimmer container visible but stops its animation so the list shows. Each call
     * builds a new adapter and a new layout manager over the current items and listeners.
     */
    private void setList() {
        shimmerView.setVisibility(View.VISIBLE);
        shimmerView.hideShimmer();

        HomeAdapter adapter = new HomeAdapter(getActivity(), items, TAG);
        adapter.addArtistListener(artistListener);
        adapter.addAudioListener(audioListener);
        adapter.addPlaylistListener(playlistListener);
        rvBase.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        rvBase.setAdapter(adapter);
    }

    /**
     * The host context must implement all three listener interfaces. The first one it lacks throws
     * a RuntimeException, so attaching fails.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AudioListener) {
            this.audioListener = (AudioListener) context;
        } else {
            throw new RuntimeException(context + " must implement AudioListener");
        }
        if (context instanceof PlaylistListener) {
            this.playlistListener = (PlaylistListener) context;
        } else {
            throw new RuntimeException(context + " must implement PlaylistListener");
        }

        if (context instanceof ArtistListener) {
            this.artistListener = (ArtistListener) context;
        } else {
            throw new RuntimeException(context + " must implement ArtistListener");
        }
    }

    /**
     * After this, the listener fields are null. The posted callback in getLocalAlbums returns when
     * getActivity() is null, so it builds no adapter with them.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.audioListener = null;
        this.playlistListener = null;
        this.artistListener = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // fragment visibility changed
        if (!hidden) {
            getLocalAlbums();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. Code 1000 matches the request made in onClick,
        // and other codes are ignored.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            switch (requestCode) {
                case 1000:
                    getLocalAlbums();
                    break;
            }

        }
    }

    /**
     * Loads in the background and posts the result to the main thread. Loads share one worker,
     * and each takes its sections before the next load can overwrite the fields.
     */
    private void getLocalAlbums() {

        Log.e(TAG, "getLocalAlbums: ");

        // Without storage permission the method returns here. The list and the permission button
        // stay as they were.
        if (!Helper.checkStoragePermission(getActivity())) {
            return;
        }

        btnPermission.setVisibility(View.GONE);

        // Auto-scan is on when the preference has never been set.
        boolean scan = pref.getBoolean("pref_auto_scan", true);

        if (scan) {
            // This song query runs on the main thread before the background load. The songs and
            // the public Music and Downloads folders are passed to the scan.
            List<Audio> songs = LocalAudioLoader.getSongsForCursor(LocalAudioLoader.makeSongCursor(getActivity(), null, null));

            Helper.getInstance().scanFiles(
                    songs,
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath(),
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                    false, getView()
            );
        }

        // The shimmer animates until setList stops it in the posted callback.
        shimmerView.setVisibility(View.VISIBLE);
        shimmerView.showShimmer(true);

        // Captured now, so the worker keeps a context even if the fragment detaches during the
        // load.
        Context context = getActivity();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            //Background work here

            this.onBackground(context);
            SectionPlaylist album = sectionAlbum, playlist = sectionPlaylist;
            SectionArtist artist = sectionArtist;
            SectionAudio audio = sectionAudio;

            handler.post(() -> {
                //UI Thread work here

                if (getActivity() == null) {
                    return;
                }

                items = new ArrayList<>();

                Item<SectionPlaylist> itemAlbum = new Item<>();
                itemAlbum.add(album);

                Item<SectionPlaylist> itemPlaylist = new Item<>();
                itemPlaylist.add(playlist);

                Item<SectionArtist> itemArtist = new Item<>();
                itemArtist.add(artist);

                Item<SectionAudio> itemAudios = new Item<>();
                itemAudios.add(audio);

                // Sections are added in the order playlists, all songs, albums, artists, and empty
                // ones are left out. For example, a query matching no playlists, 3 songs, 1 album
                // and no artists gives [songs, albums].
                if (itemPlaylist.get().getPlaylists().size() > 0) {
                    items.add(itemPlaylist);
                }

                if (itemAudios.get().getAudios().size() > 0) {
                    items.add(itemAudios);
                }

                if (itemAlbum.get().getPlaylists().size() > 0) {
                    items.add(itemAlbum);
                }

                if (itemArtist.get().getArtists().size() > 0) {
                    items.add(itemArtist);
                }

                setList();
            });
        });
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored once the fragment is detached.
        if (getActivity() == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.btn_permission) {
            // Asks for both storage permissions with request code 1000 if either is missing.
            // onRequestPermissionsResult then reloads, and if both are already granted the list
            // reloads directly.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
            } else {
                getLocalAlbums();
            }
        } else if (id == R.id.btn_clear) {
            // setText("") fires afterTextChanged with an empty text, which reloads the list.
            query = "";
            txtQuery.setText("");
            btnClear.setVisibility(View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        query = s.toString();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit starts a full reload, one per keystroke. Deleting the text by typing hides
        // the clear button and reloads the unfiltered list.
        if (s.length() > 0) {
            btnClear.setVisibility(View.VISIBLE);
        } else {
            btnClear.setVisibility(View.GONE);
        }
        getLocalAlbums();
    }
}
