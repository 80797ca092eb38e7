/*
 * Shows a titled two-column grid of artists for a SectionArtist passed in the arguments. On
 * becoming visible it reads the "id" type and, for the artist-section type, the "sectionArtist"
 * argument. It then shows an empty placeholder grid with a shimmer. A section whose id is "local"
 * is displayed directly. Any other section asks ApiUtil for friends and waits for EventBus Data
 * events tagged for this fragment: "friends" replaces the grid and "artistsMore" appends to it.
 * Pull-to-refresh repeats the load after a short delay.
 */
package ru.syvitro.skachat.ui.sections;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.syvitro.skachat.MainActivity;
import ru.syvitro.skachat.R;
import ru.syvitro.skachat.adapters.ArtistAdapter;
import ru.syvitro.skachat.dao.Data;
import ru.syvitro.skachat.dao.SectionArtist;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.listener.ArtistListener;
import ru.syvitro.skachat.listener.MoreArtistListener;
import ru.syvitro.skachat.util.ApiUtil;

public class Artists_ extends Fragment implements View.OnClickListener,
        MoreArtistListener, SwipeRefreshLayout.OnRefreshListener {

    private final static String TAG = "Artists_";

    private SectionArtist sectionArtist;
    /**
     * Taken from the "id" argument on each showing; only when it equals
     * MainActivity.sectionArtistId is sectionArtist re-read from the arguments.
     */
    private int type = 0;
    /**
     * Title of the section last loaded; a section with the same title is not loaded again.
     */
    private String lastTitle;
    private TextView title;
    private ImageView goBack;
    private RecyclerView rvBase;
    private ShimmerFrameLayout shimmerView;
    private SwipeRefreshLayout refreshView;
    /**
     * Non-null from the first load onward, because loadAnimation creates a placeholder adapter;
     * onHiddenChanged uses this to skip reloading.
     */
    private ArtistAdapter artistAdapter;

    private ArtistListener artistListener;

    public Artists_() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int layout;

        if (Helper.isThemeDark()) {
            layout = R.layout.fragment_artists_dark_;
        } else {
            layout = R.layout.fragment_artists_light_;
        }

        return inflater.inflate(layout, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initComponents(view);
        setOnClickListeners(goBack);
    }

    private void initComponents(View view) {
        refreshView = view.findViewById(R.id.refresh);
        // Unlike ArtistPage_, swipe refresh is active here and calls onRefresh.
        refreshView.setOnRefreshListener(this);

        shimmerView = view.findViewById(R.id.shimmer_view_container);
        shimmerView.setVisibility(View.INVISIBLE);

        title = view.findViewById(R.id.title);
        rvBase = view.findViewById(R.id.rv_base);
        goBack = view.findViewById(R.id.btn_back_playlist);
    }

    private void setOnClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (getArguments() == null || getActivity() == null) {
                return;
            }
            type = getArguments().getInt("id");
            // Once any adapter exists, even the placeholder, later showings keep the current grid;
            // only pull-to-refresh reloads it.
            if (artistAdapter != null) return;
            getData();
        }
    }

    private void getData() {
        // For any other type, sectionArtist keeps its previous value; if it was never set, setData
        // returns and nothing is shown.
        if (type == MainActivity.sectionArtistId) {

            sectionArtist = getArguments().getParcelable("sectionArtist");

            if (sectionArtist == null || sectionArtist.getTitle() == null) {
                return;
            } else if (sectionArtist.getTitle().equals(lastTitle)) {
                return;
            }

            lastTitle = sectionArtist.getTitle();
        }
        setData(true);
    }

    private void setData(boolean load) {
        if (sectionArtist == null)
            return;

        // Both callers pass true, so each load restarts the shimmer and swaps in an empty
        // placeholder adapter.
        if (load) { loadAnimation(); }

        title.setText(sectionArtist.getTitle());

        getArtists();
    }

    private void loadAnimation() {
        shimmerView.setVisibility(View.VISIBLE);
        shimmerView.showShimmer(true);

        // Placeholder grid built from an empty SectionArtist with no listeners, so it shows no
        // artists until real data replaces it.
        artistAdapter = new ArtistAdapter(TAG, getActivity(), new SectionArtist(), false, false, null, null);

        rvBase.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        rvBase.setAdapter(artistAdapter);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {

        if (data.getTags() == null) { return; }

        for (String tag : data.getTags()) {

            if (tag == null || !tag.equals(TAG) || data.getAction() == null) {
                continue;
            }
            switch (data.getAction()) {
                case "friends": {

                    // Replaces the placeholder with the received section and this time passes the
                    // artist listener and this fragment as the load-more listener.
                    artistAdapter = new ArtistAdapter(TAG, getActivity(), data.getSectionArtist(), false, false, artistListener, this);
                    rvBase.setLayoutManager(new GridLayoutManager(getActivity(), 2));
                    rvBase.setAdapter(artistAdapter);
                    shimmerView.hideShimmer();
                    break;
                }
                case "artistsMore": {
                    // A "more" page that arrives before any adapter exists is dropped. Exceptions
                    // from addObj are printed and swallowed, so a bad page does not break event
                    // delivery.
                    if (artistAdapter == null) { break; }

                    try {
                        artistAdapter.addObj(data.getSectionArtist());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    private void getArtists() {
        // A "local" section already carries its artists, so no request is made. For other sections
        // the grid fills only when a "friends" event tagged for this fragment arrives.
        if (sectionArtist.getSectionId().equals("local")) {
            artistAdapter = new ArtistAdapter(TAG, getActivity(), sectionArtist, false, false, artistListener, this);
            rvBase.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            rvBase.setAdapter(artistAdapter);
            shimmerView.hideShimmer();
        } else {
            ApiUtil.getInstance(getActivity()).getFriends(TAG, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof ArtistListener) {
            artistListener = (ArtistListener) context;
        } else {
            throw new RuntimeException(context + " must implement ArtistListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        artistListener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back_playlist: {
                // Going back is requested from MainActivity through an event rather than by
                // calling the activity directly.
                EventBus.getDefault().post(new Data(new String[] {"MainActivity"}, "goBack"));
                break;
            }
        }
    }

    @Override
    public void onRefresh() {
        // The spinner is dismissed at once; the shimmer started by setData shows progress instead.
        refreshView.setRefreshing(false);

        // The Handler is bound to the looper of the calling thread, which is the main thread here,
        // so setData runs on it 200 ms later.
        new Handler().postDelayed(() -> setData(true), 200);
    }

    @Override
    public void loadMoreArtist(SectionArtist sectionArtist) {

    }
}
