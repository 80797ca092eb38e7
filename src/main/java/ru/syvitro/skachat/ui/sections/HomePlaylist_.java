/*
 * Shows cached playlists from the local SQLite store in a two-column grid, as one page of the
 * cache-only home tabs. The layout is picked by theme at inflation. onViewCreated finds the
 * RecyclerView, and getData reads the cached playlists and binds a PlaylistAdapter to it. The host
 * activity must implement PlaylistListener, which is captured in onAttach, handed to the adapter
 * and cleared in onDetach.
 */
package ru.syvitro.skachat.ui.sections;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.syvitro.skachat.R;
import ru.syvitro.skachat.adapters.PlaylistAdapter;
import ru.syvitro.skachat.dao.Playlist;
import ru.syvitro.skachat.db.SQLiteDb;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.listener.PlaylistListener;

public class HomePlaylist_ extends Fragment {

    /**
     * Passed to the adapter as its tag, identifying this grid as the source of item actions.
     */
    private final String TAG = "HomePlaylist_";

    private PlaylistListener playlistListener;
    private RecyclerView rvHome;


    public HomePlaylist_() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(Helper.isThemeDark() ? R.layout.fragment_home_cache_dark : R.layout.fragment_home_cache_light, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initComponents must run first, because getData uses rvHome and rvHome is null until
        // then.
        initComponents(view);
        getData();
    }

    private void getData() {
        SQLiteDb db = SQLiteDb.getInstance();
        List<Playlist> playlists = db.getCachePlaylistList(4);

        PlaylistAdapter playlistAdapter = new PlaylistAdapter(TAG, getActivity(), playlists, false, false, playlistListener, null);
        // Two columns, so each row of the grid shows two playlist cards.
        rvHome.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        rvHome.setAdapter(playlistAdapter);
    }

    private void initComponents(View view) {
        rvHome = view.findViewById(R.id.rv_base);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without PlaylistListener fails here, at attach time, instead of leaving the
        // adapter with a null listener.
        if (context instanceof PlaylistListener) {
            playlistListener = (PlaylistListener) context;
        } else {
            throw new RuntimeException(context + " must implement PlaylistListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        playlistListener = null;
    }
}
