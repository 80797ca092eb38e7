/*
 * Shows a two-column grid of playlists for the section passed in the fragment arguments, reloading
 * when the section name or title has changed since the last load. A section whose id is "playlist"
 * or "album" is built straight from the passed SectionPlaylist. Any other is requested through
 * ApiUtil, and its data comes back as an EventBus Data tagged with this class's TAG: action
 * "playlists" for the first page, and "playlistsMore" for pages requested through
 * loadMoreAlbumPlaylist, the MorePlaylistListener callback given to the adapter. When a request
 * reports failure, cookies are refreshed and the request is repeated once.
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

import ru.syvitro.skachat.R;
import ru.syvitro.skachat.adapters.PlaylistAdapter;
import ru.syvitro.skachat.dao.Data;
import ru.syvitro.skachat.dao.SectionPlaylist;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.listener.MorePlaylistListener;
import ru.syvitro.skachat.listener.PlaylistListener;
import ru.syvitro.skachat.util.ApiUtil;

public class Playlists_ extends Fragment implements View.OnClickListener, MorePlaylistListener, SwipeRefreshLayout.OnRefreshListener {

    // ================//
    // Private Fields //
    //================//

    private PlaylistAdapter playlistAdapter;
    private RecyclerView rvBase;
    private ImageView goBack;
    /**
     * The section being shown; replaced from the arguments on every show and by each
     * loadMoreAlbumPlaylist call.
     */
    private SectionPlaylist sectionPlaylist;
    private PlaylistListener playlistListener;
    private TextView playlistTitle;
    /**
     * Title of the last section loaded by setData, compared with the incoming title to decide
     * whether to reload.
     */
    private String _playlistTitle;
    private ShimmerFrameLayout shimmerView;
    private SwipeRefreshLayout refreshView;
    /**
     * Section name from the last getData call, recorded even when getData then returns early.
     */
    private String lastSection;
    /**
     * Section id of the last load that passed getData's checks.
     */
    private String lastId;
    // Set by a successful cookie refresh for the request it repeats, so a second failure ends there
    private boolean isCookieRefreshed;

    private static final String TAG = Playlists_.class.getSimpleName();
    private String section;


    //===========//
    // Overrides //
    //===========//

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v;

        v = inflater.inflate(Helper.isThemeDark() ? R.layout.fragment_playlists_dark_ : R.layout.fragment_playlists_light_, container, false);
        initComponents(v);
        setOnClickListeners(goBack);
        return v;
    }



    private void initComponents(View v) {

        refreshView = v.findViewById(R.id.refresh);
        // Pulling to refresh calls onRefresh, which reloads without the checks in getData.
        refreshView.setOnRefreshListener(this);

        shimmerView = v.findViewById(R.id.shimmer_view_container);
        shimmerView.setVisibility(View.INVISIBLE);


        playlistTitle = v.findViewById(R.id.playlist_title);
        rvBase = v.findViewById(R.id.rv_base);
        goBack = v.findViewById(R.id.btn_back_playlist);
    }

    private void setOnClickListeners(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Arguments are reread on every show, so what is displayed follows the arguments
            // present at that moment; a missing sectionPlaylist leaves the current grid unchanged.
            if (getArguments() != null && getActivity() != null) {
                section = getArguments().getString("section");
                sectionPlaylist = getArguments().getParcelable("sectionPlaylist");
                if (sectionPlaylist == null)
                    return;
                // Reloads when nothing has been loaded yet, when the section name differs from the
                // last one, or when the title differs; e.g. the same section with a new title
                // still reaches getData, which then also compares the id.
                if (playlistAdapter == null) {
                    getData();
                } else if (!section.equals(lastSection)) {
                    getData();
                } else {
                    if (sectionPlaylist != null) {
                        if (!sectionPlaylist.getTitle().equals(_playlistTitle)) {
                            getData();
                        }
                    }
                }
            }
        }
    }


    private void getData() {

        // Recorded before the checks below, so a call that returns early still counts as the last
        // section for onHiddenChanged.
        lastSection = section;

        if (sectionPlaylist == null || sectionPlaylist.getSectionId() == null)
            return;

        // If the section id and title equal the last loaded ones, nothing reloads, even when the
        // section name differs.
        if (sectionPlaylist.getSectionId().equals(lastId) && sectionPlaylist.getTitle().equals(_playlistTitle))
            return;

        lastId = sectionPlaylist.getSectionId();

        // setData skips these checks, which is how onRefresh forces a reload.
        setData(true);
    }

    private void setData(boolean needAnimation) {

        if (sectionPlaylist != null) {
            if (needAnimation)
                loadAnimation();
            // The title is stored before the request goes out, so getData skips a repeat with the
            // same id and title even if this load fails.
            _playlistTitle = sectionPlaylist.getTitle();
            playlistTitle.setText(_playlistTitle);
            getPlaylists();
        }
    }


    private void loadAnimation() {
        shimmerView.setVisibility(View.VISIBLE);
        shimmerView.showShimmer(true);
        // Placeholder grid over an empty SectionPlaylist, shown under the shimmer until real data
        // replaces the adapter.
        PlaylistAdapter playlistAdapterAnimation = new PlaylistAdapter(TAG, getActivity(), new SectionPlaylist(), false, false, null, null);
        rvBase.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        rvBase.setAdapter(playlistAdapterAnimation);
    }


    private void getPlaylists() {
        // For these two ids the grid is built from the passed SectionPlaylist and no request is
        // made.
        if (sectionPlaylist.getSectionId().equals("playlist") || sectionPlaylist.getSectionId().equals("album")) {
            playlistAdapter = new PlaylistAdapter(TAG, getActivity(), sectionPlaylist, false, false, playlistListener, this);
            rvBase.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            rvBase.setAdapter(playlistAdapter);
            shimmerView.hideShimmer();
        } else {
            // Reads and clears the retry flag before requesting, so only the request made right
            // after a successful cookie refresh counts as a retry.
            final boolean isRetry = isCookieRefreshed;
            isCookieRefreshed = false;
            // The callback only reports success or failure; the page itself is handled in onEvent
            // under the action named here.
            ApiUtil.getInstance(getActivity()).getPlaylists(TAG, sectionPlaylist.getSectionId(), sectionPlaylist.getNextFrom(), false, "playlists", result -> {
                // A false result refreshes cookies. Code 0 then retries getPlaylists, and code 1
                // retries loadMoreAlbumPlaylist; a retry that fails again refreshes no more.
                if (!(Boolean) result && !isRetry) {
                    // обновляем токены
                    refreshCookies(0);
                }
            });
        }
    }

    /**
     * A failed refresh leaves the flag false and repeats nothing, as does any code other than 0 or
     * 1.
     */
    private void refreshCookies(int callBackMethod) {
        // обновляем токены
        Helper.getInstance().refreshCookie(result -> {
            isCookieRefreshed = (Boolean) result;
            if ((Boolean) result) {
                if (callBackMethod == 0) {
                    getPlaylists();
                } else  if (callBackMethod == 1) {
                    // Repeats with the field, which holds the section from the failed
                    // loadMoreAlbumPlaylist call unless a show has replaced it in the meantime.
                    loadMoreAlbumPlaylist(sectionPlaylist);
                }
            }
        });
    }

    @Override
    public void loadMoreAlbumPlaylist(SectionPlaylist sectionPlaylist) {
        // Stored so a cookie-refresh retry can reuse it; this also replaces the section the rest
        // of the fragment uses, such as the editors check in onEvent.
        this.sectionPlaylist = sectionPlaylist;
        final boolean isRetry = isCookieRefreshed;
        isCookieRefreshed = false;

        ApiUtil.getInstance(getActivity()).getPlaylists(TAG, sectionPlaylist.getSectionId(), sectionPlaylist.getNextFrom(), false, "playlistsMore", result -> {
            if (!(Boolean) result && !isRetry) {
                // обновляем токены
                refreshCookies(1);
            }
        });
    }

    //==================//
    // EventBus methods //
    //==================//

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when the same subscriber registers twice, so registration is skipped if
        // it is already in place.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // Unregistered while stopped, so results posted in that time never reach the grid.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {

        // Only events whose tags include this class's TAG are handled; an event listing the TAG
        // twice is handled twice.
        if (data.getTags() == null)
            return;

        for (String tag : data.getTags()) {
            if (tag != null && tag.equals(TAG)) {
                if (data.getAction() == null)
                    continue;
                switch (data.getAction()) {
                    case "playlists":
                        // Replaces the shown adapter with the received section; the third flag is
                        // true for every section id except Home_.editorsPlaylists.
                        playlistAdapter = new PlaylistAdapter(TAG, getActivity(), data.getSectionPlaylist(), !sectionPlaylist.getSectionId().equals(Home_.editorsPlaylists), false, playlistListener, this);
                        rvBase.setLayoutManager(new GridLayoutManager(getActivity(), 2));
                        rvBase.setAdapter(playlistAdapter);
                        shimmerView.hideShimmer();
                        break;
                    case "playlistsMore":
                        // A "playlistsMore" page that arrives before any adapter exists is
                        // dropped, and errors while appending are printed and ignored.
                        if (playlistAdapter != null) {
                            try {
                                playlistAdapter.addObj(data.getSectionPlaylist());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }
        }
    }



    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement PlaylistListener; otherwise attaching throws.
        if (context instanceof PlaylistListener) {
            playlistListener = (PlaylistListener) context;
        } else {
            throw new RuntimeException(context
                    + " must implement PlaylistListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        playlistListener = null;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_back_playlist) {
            // Navigation is left to whichever subscriber handles the "MainActivity" tag with
            // action "goBack".
            EventBus.getDefault().post(new Data(new String[]{"MainActivity"}, "goBack"));
        }
    }

    @Override
    public void onRefresh() {
        // The swipe spinner stops at once and the shimmer shows the reload instead; after 200 ms
        // on this thread's looper, setData reloads the current section without getData's id and
        // title check.
        refreshView.setRefreshing(false);
        new Handler().postDelayed(() -> {
            setData(true);
        }, 200);

    }
}
