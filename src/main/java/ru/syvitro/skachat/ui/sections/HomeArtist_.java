/*
 * Shows the artists cached in the local SQLite database as a two-column grid, loaded once when the
 * view is created. Clicks reach the host activity through the ArtistListener handed to the
 * adapter, and attaching to a host that does not implement it throws.
 */
package ru.syvitro.skachat.ui.sections;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.syvitro.skachat.R;
import ru.syvitro.skachat.adapters.ArtistAdapter;
import ru.syvitro.skachat.dao.Artist;
import ru.syvitro.skachat.db.SQLiteDb;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.listener.ArtistListener;

public class HomeArtist_ extends Fragment {

    private final String TAG = "HomeArtist_";

    private ArtistListener artistListener;
    private RecyclerView rvHome;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(Helper.isThemeDark() ? R.layout.fragment_home_cache_dark : R.layout.fragment_home_cache_light, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        initComponents(v);
        // The cache is read only here, so later changes to it appear only when the view is created
        // again.
        getData();
    }

    private void getData() {
        List<Artist> cacheArtistList = SQLiteDb.getInstance().getCacheArtistList();
        // artistListener is set in onAttach, which runs before onViewCreated, so the adapter
        // receives the host's listener.
        ArtistAdapter artistAdapter = new ArtistAdapter(TAG, getActivity(), cacheArtistList, false, false, artistListener, null);
        rvHome.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        rvHome.setAdapter(artistAdapter);
    }

    private void initComponents(View v) {
        rvHome = v.findViewById(R.id.rv_base);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof ArtistListener) artistListener = (ArtistListener) context;
        else throw new RuntimeException(context.toString() + " must implement ArtistListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        artistListener = null;
    }
}
