/*
 * Shows cached audio tracks from the local SQLite store as a vertical list, as one page of the
 * cache-only home tabs. The layout is picked by theme when the view is inflated. Once the view
 * exists, onViewCreated finds the RecyclerView and getData loads the cache list and binds an
 * AudioAdapter to it. The host activity must implement AudioListener, which is captured in
 * onAttach, passed to the adapter for item actions and dropped in onDetach.
 */
package ru.syvitro.skachat.ui.sections;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.syvitro.skachat.R;
import ru.syvitro.skachat.adapters.AudioAdapter;
import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.db.SQLiteDb;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.listener.AudioListener;

public class HomeMusic_ extends Fragment {

    /**
     * Passed to the adapter as its tag, identifying this list as the source of item actions.
     */
    private final String TAG = "HomeMusic_";

    private AudioListener audioListener;
    private RecyclerView rvHome;


    public HomeMusic_() {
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
        List<Audio> audios = db.getCacheItemList(9);

        // The adapter gets whatever listener onAttach stored, so the list must be built while the
        // fragment is attached.
        AudioAdapter audioAdapter = new AudioAdapter(TAG, getActivity(), audios, false, audioListener, null);
        rvHome.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        rvHome.setAdapter(audioAdapter);
    }

    private void initComponents(View view) {
        rvHome = view.findViewById(R.id.rv_base);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without AudioListener fails here, at attach time, instead of leaving the adapter
        // with a null listener.
        if (context instanceof AudioListener) {
            audioListener = (AudioListener) context;
        } else {
            throw new RuntimeException(context + " must implement AudioListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        audioListener = null;
    }
}
