/*
 * Builds the main home screen in one of four states, chosen from preferences and the network: a
 * login prompt for the demo user, tabbed cache pages, a no-connection snackbar, or an online feed.
 * The online feed is asynchronous. getExplore shows shimmer placeholders and asks ApiUtil for
 * data, and the reply comes back as an EventBus Data event tagged for this fragment. onEvent
 * routes that event to setData for the first page, or to setDataMore for later pages requested
 * through loadMoreExplore. A failed request triggers one cookie refresh through refreshCookies,
 * and the isCookieRefreshed flag keeps the repeated request from refreshing again. The host
 * activity must implement four listener interfaces, which are handed to the adapters.
 */
package ru.syvitro.skachat.ui.sections;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.syvitro.skachat.MainActivity;
import ru.syvitro.skachat.R;
import ru.syvitro.skachat.adapters.AudioAdapter;
import ru.syvitro.skachat.adapters.FragmentPagerAdapter;
import ru.syvitro.skachat.adapters.HomeAdapter;
import ru.syvitro.skachat.adapters.PlaylistAdapter;
import ru.syvitro.skachat.dao.Data;
import ru.syvitro.skachat.dao.Explore;
import ru.syvitro.skachat.dao.Item;
import ru.syvitro.skachat.dao.SectionArtist;
import ru.syvitro.skachat.dao.SectionAudio;
import ru.syvitro.skachat.dao.SectionExplore;
import ru.syvitro.skachat.dao.SectionPlaylist;
import ru.syvitro.skachat.helper.ApiHelper;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.listener.ArtistListener;
import ru.syvitro.skachat.listener.AudioListener;
import ru.syvitro.skachat.listener.ExploreListener;
import ru.syvitro.skachat.listener.MoreExploreListener;
import ru.syvitro.skachat.listener.PlaylistListener;
import ru.syvitro.skachat.util.ApiUtil;

public class Home_ extends Fragment implements MoreExploreListener, View.OnClickListener {

    private static final String TAG = "Home_";
    public static String editorsPlaylists = "PUlQVA8GR0R3W0tMF2taUmRHS04XDkZXclJeRAQNXlBqSVxUDxYOHjYHBgRQFkdEcklTRxkWWlNkUVgL";
    private LinearLayout sectionCache;

    /**
     * nowIsCache is the cache-only preference as read at the last visibility change, and
     * lastIsCache is the value that last caused a reload. Both start false.
     */
    private boolean nowIsCache, lastIsCache;

    private FragmentPagerAdapter fragmentPagerAdapter;
    private TabLayoutMediator tabLayoutMediator;
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private SharedPreferences pref;

    /**
     * Created up front so setData can fill sectionExplore in place. sectionAudio and
     * sectionPlaylist are replaced by each parse.
     */
    private SectionPlaylist sectionPlaylist = new SectionPlaylist();
    private SectionExplore sectionExplore = new SectionExplore();
    private SectionAudio sectionAudio = new SectionAudio();
    private SectionArtist sectionArtist;

    private RecyclerView rvHome;
    private List<Item> items;

    private HomeAdapter homeAdapter;
    private PlaylistAdapter playlistAdapter;

    private AudioListener audioListener;
    private PlaylistListener playlistListener;
    private ExploreListener exploreListener;
    private ArtistListener artistListener;

    /**
     * Cursor of the last load-more request, kept so refreshCookies(1) can repeat that request.
     */
    private String nextFrom;
    // Set by a successful cookie refresh for the request it repeats, so a second failure ends there
    private boolean isCookieRefreshed;
    private Button btnLogin, btnRetry;
    private ShimmerFrameLayout shimmerView;


    public Home_() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(Helper.isThemeDark() ? R.layout.fragment_home_dark : R.layout.fragment_home_light, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initComponents(view);
        setOnClickListeners(btnLogin, btnRetry);

        // Delayed by one second, and skipped if the fragment has lost its activity in the
        // meantime.
        new Handler().postDelayed(() -> {
            if(getActivity() != null) getExplore(true);
        }, 1000);
    }

    private void setOnClickListeners(View... views) {
        for (View view : views) setOnClickListener(view);
    }

    private void setOnClickListener(View view) {
        view.setOnClickListener(this);
    }

    /**
     * Shows placeholder rows under the shimmer: one explore card and two audio sections, with the
     * same item added twice. It binds a local HomeAdapter, so the homeAdapter field that
     * setDataMore appends to is only replaced when setData succeeds.
     */
    private void loadAnimation() {
        shimmerView.setVisibility(View.VISIBLE);
        shimmerView.showShimmer(true);

        items = new ArrayList<>();

        Item<SectionExplore> item = new Item<>();
        item.add(new SectionExplore());

        Item<SectionAudio> item1 = new Item<>();
        item1.add(new SectionAudio());

        items.add(item);
        items.add(item1);
        items.add(item1);

        HomeAdapter homeAdapter = new HomeAdapter(getActivity(), items, TAG);
        rvHome.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        rvHome.setAdapter(homeAdapter);
    }

    private void initComponents(View view) {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sectionCache = view.findViewById(R.id.section_cache);

        btnLogin = view.findViewById(R.id.btn_login);
        btnRetry = view.findViewById(R.id.btn_retry);

        viewPager = view.findViewById(R.id.view_pager);
        tabLayout = view.findViewById(R.id.tab_layout);

        shimmerView = view.findViewById(R.id.shimmer_view_container);
        // Hidden until a load starts. Each branch of getExplore then sets its visibility.
        shimmerView.setVisibility(View.INVISIBLE);

        rvHome = view.findViewById(R.id.rv_base);
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if the same subscriber registers twice, so the check avoids that when
        // onStart runs again.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // While the fragment is stopped, events are not delivered here. Sticky events such as
        // updateList are still handed over on the next register.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads only when the cache-only preference differs from the value that last triggered a
        // reload. For example, with lastIsCache false and the preference now true, showing the
        // fragment sets lastIsCache to true and runs getExplore. Showing it again with the
        // preference still true reloads nothing.
        boolean onlyCache = pref.getBoolean("pref_only_cache", false);

        nowIsCache = onlyCache;

        if (!hidden) {
            if (lastIsCache != nowIsCache) {
                lastIsCache = onlyCache;
                getExplore(false);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
        // Every subscriber receives every Data event, so only events whose tag list contains this
        // fragment's TAG are acted on, and the action runs once for each matching tag.
        if (data.getTags() == null) return;
        for (String tag : data.getTags()) {
            if (tag != null && tag.equals(Home_.TAG) && data.getAction() != null) {
                switch (data.getAction()) {
                    case "exploreMore":
                        setDataMore(data.getObj());
                        break;

                    // All four actions mean the account or the cached data changed, so the whole
                    // screen state is rebuilt by getExplore.
                    case "loadHome":
                    case "updateList":
                    case "loginVK":
                    case "logoutVK":
                        getExplore(true);
                        break;

                    case "bottomToTop":
                        // Posted so that the scroll runs after the current event has been handled.
                        new Handler().post(() -> rvHome.smoothScrollToPosition(0));
                        break;

                    case "explore":
                        setData(data.getObj());
                        break;

                    case "playlistSongs":
                        // Replaces the home feed in rvHome with a plain track list. The
                        // homeAdapter field keeps the feed adapter.
                        AudioAdapter audioAdapter = new AudioAdapter(TAG, getActivity(), data.getSectionAudio(), false, false, audioListener, null);
                        rvHome.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                        rvHome.setAdapter(audioAdapter);
                        break;

                    case "playlists":
                        // If building or binding the grid throws, the error is only logged and
                        // this event is otherwise ignored.
                        try {
                            playlistAdapter = new PlaylistAdapter(Home_.TAG, getActivity(), data.getSectionPlaylist(), true, false, playlistListener, null);
                            rvHome.setLayoutManager(new GridLayoutManager(getActivity(), 3));
                            rvHome.setAdapter(playlistAdapter);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }
    }

    /**
     * The branches are checked in order: a demo account comes before the cache preference, and the
     * cache preference comes before the network check.
     */
    private void getExplore(boolean refresh) {
        if(getActivity() == null) return;
        // demo is both the default and the signed-out value, so a missing user id also shows the
        // login button.
        if (pref.getString("pref_vk_user_id", "demo").equals("demo")) {
            btnLogin.setVisibility(View.VISIBLE);
            btnRetry.setVisibility(View.GONE);
            sectionCache.setVisibility(View.GONE);
            shimmerView.setVisibility(View.GONE);

        } else if (pref.getBoolean("pref_only_cache", false)) {
            btnRetry.setVisibility(View.GONE);
            btnLogin.setVisibility(View.GONE);
            shimmerView.setVisibility(View.VISIBLE);
            sectionCache.setVisibility(View.VISIBLE);

            // A new adapter and three new child fragments are built on each call. The titles list
            // is in the same order as the fragments, because the mediator looks up each tab's text
            // by page position.
            fragmentPagerAdapter = new FragmentPagerAdapter(getChildFragmentManager(), getLifecycle());

            List<String> titles = new ArrayList<>();
            titles.add(getActivity().getResources().getString(R.string.txt_all_audios));
            titles.add(getActivity().getResources().getString(R.string.txt_all_playlist));
            titles.add(getActivity().getResources().getString(R.string.txt_all_artist));

            List<Fragment> fragments = new ArrayList<>();
            fragments.add(new HomeMusic_());
            fragments.add(new HomePlaylist_());
            fragments.add(new HomeArtist_());

            fragmentPagerAdapter.setFragments(fragments);

            viewPager.setAdapter(fragmentPagerAdapter);
            // The previous call's mediator is detached so its page and tab listeners do not pile up.
            if (tabLayoutMediator != null) tabLayoutMediator.detach();
            tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, (tab, pos) -> tab.setText(titles.get(pos)));
            tabLayoutMediator.attach();

        } else if (getActivity() != null && !Helper.isNetworkReady()) {

            // The snackbar is indefinite, so it stays until the user acts. Enabling cache stores
            // the preference and, one second later, posts a sticky updateList event to this
            // fragment and three other tags. Here that event reaches onEvent and calls getExplore
            // again, which now takes the cache branch.
            Snackbar snackbar = Snackbar.make(shimmerView, R.string.msj_no_internet_connection, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.txt_enable_cache, view -> {
                snackbar.dismiss();

                pref.edit().putBoolean("pref_only_cache", true).apply();

                new Handler().postDelayed(() -> {
                    String[] tags = {Home_.TAG, "UserPlaylist_", "UserMusic_", "MainActivity"};
                    EventBus.getDefault().postSticky(new Data(tags, "updateList"));
                }, 1000);
            });

            View snackbarView = snackbar.getView();
            CoordinatorLayout.LayoutParams snackBarParam = (CoordinatorLayout.LayoutParams) snackbarView.getLayoutParams();

            // Anchored to the bottom navigation so the bar sits above it.
            snackbar.setAnchorView(MainActivity.bottomNavigationView);
            snackbarView.setLayoutParams(snackBarParam);
            snackbar.show();

        } else {
            btnLogin.setVisibility(View.GONE);
            btnRetry.setVisibility(View.GONE);
            rvHome.setVisibility(View.VISIBLE);
            sectionCache.setVisibility(View.GONE);
            shimmerView.setVisibility(View.VISIBLE);
            // The placeholders stay until the explore event arrives and setData replaces them.
            loadAnimation();
            ApiUtil apiUtil = ApiUtil.getInstance(getActivity());
            // Copied into a final local so the callback sees this request's value, then cleared so
            // a later, unrelated load is not treated as a retry.
            final boolean isRetry = isCookieRefreshed;
            isCookieRefreshed = false;
            // The callback value is cast to boolean. On false the cookie is refreshed, and the
            // initial load is retried only if that refresh reports success; a retry that fails
            // again refreshes no more.
            apiUtil.getExplore(TAG, result -> {
                if (!((boolean) result) && !isRetry) {
                    refreshCookies(0);
                }
            });
        }
    }

    private void setDataMore(JSONObject jsObj) {
        List<Item> itemList = new ArrayList<>();
        try {
            // Expected shape: payload[1] holds an array of HTML section strings at index 0 and an
            // object with nextFrom at index 1. A missing key ends the loop, but the items parsed
            // before it are still appended.
            JSONArray responseArray = jsObj.getJSONArray("payload").getJSONArray(1);

            String nextFrom = responseArray.getJSONObject(1).getString("nextFrom");

            JSONArray sectionsArray = responseArray.getJSONArray(0);

            for (int i = 0; i < sectionsArray.length(); i++) {

                String data = sectionsArray.getString(i);

                // Once this marker appears, the local nextFrom stays null for this section and for
                // every later one in the loop, because the loop never resets it.
                if (data.contains("CatalogBlock__title CatalogRecomsFriendsHeader")) { nextFrom = null;}

                // Each HTML string is tried as a playlist section, then as an audio section, then
                // as an artist section. The first non-null parse is used, and a string that
                // matches none of them is dropped.
                sectionPlaylist = ApiHelper.getInstance().loadSectionPlaylistAlbumFromHtml(data, true);

                if (sectionPlaylist != null) {
                    Item<SectionPlaylist> item = new Item<>();
                    item.setNextFrom(nextFrom);
                    item.add(sectionPlaylist);
                    itemList.add(item);

                } else {
                    sectionAudio = ApiHelper.getInstance().loadSectionAudioFromHtml(data, 9, false, true, "fromAudios");

                    if (sectionAudio != null) {
                        Item<SectionAudio> item = new Item<>();
                        item.setNextFrom(nextFrom);
                        item.add(sectionAudio);
                        itemList.add(item);

                    } else {
                        sectionArtist = ApiHelper.getInstance().loadSectionArtistFromHtml(data, true);

                        if (sectionArtist != null) {
                            Item<SectionArtist> item = new Item<>();
                            item.setNextFrom(nextFrom);
                            item.add(sectionArtist);
                            itemList.add(item);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Appends to the adapter built by setData, so this relies on setData having run first.
        homeAdapter.addObj(itemList);
    }

    private void setData(JSONObject jsObj) {
        try {
            JSONArray payload = jsObj.getJSONArray("payload");

            // The first page's audio data sits at payload[1][1]. loadSectionAudio reads it,
            // including the nextFrom cursor that is copied to the item for the next load.
            JSONObject responseObj = payload.getJSONArray(1).getJSONObject(1);

            String ownerId = pref.getString("pref_vk_user_id", "demo");

            List<Explore> exploreList = new ArrayList<>();

            // The first row is a single explore card for the user's own music, tied to the stored
            // user id.
            Explore explore = new Explore(getResources().getString(R.string.txt_my_music), "Наслаждайтесь списком, который вы создали", "");
            explore.setOwnerId(ownerId);

            exploreList.add(explore);

            sectionExplore.setExplores(exploreList);

            sectionAudio = ApiHelper.getInstance().loadSectionAudio(responseObj);

            Item<SectionExplore> item0 = new Item<>();
            item0.add(sectionExplore);

            Item<SectionAudio> item1 = new Item<>();
            item1.add(sectionAudio);
            item1.setNextFrom(sectionAudio.getNextFrom());

            items = new ArrayList<>();
            items.add(item0);
            items.add(item1);

            // Registering this fragment as MoreExploreListener lets the adapter call
            // loadMoreExplore with an item's nextFrom.
            homeAdapter = new HomeAdapter(getActivity(), items, TAG);
            homeAdapter.addMoreExploreListener(this);

            homeAdapter.addExploreListener(exploreListener);
            homeAdapter.addPlaylistListener(playlistListener);
            homeAdapter.addAudioListener(audioListener);
            homeAdapter.addArtistListener(artistListener);

            rvHome.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            rvHome.setAdapter(homeAdapter);

            // Stops the animation once real rows replace the placeholders.
            shimmerView.hideShimmer();

        } catch (Exception e) {
            // A parse failure at any step hides the list and shows the retry button, whose click
            // runs getExplore again.
            e.printStackTrace();
            rvHome.setVisibility(View.GONE);
            shimmerView.hideShimmer();
            btnRetry.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void loadMoreExplore(String nextFrom) {
        this.nextFrom = nextFrom;
        // The same retry guard as in getExplore: the value is read for this request and cleared
        // for the next one.
        final boolean isRetry = isCookieRefreshed;
        isCookieRefreshed = false;

        ApiUtil apiUtil = ApiUtil.getInstance(getActivity());
        apiUtil.getExploreMore(TAG, nextFrom, result -> {
            if (!((boolean) result) && !isRetry) {
                refreshCookies(1);
            }
        });
    }

    /**
     * Type 0 repeats the initial load and type 1 repeats the last "load more", once; other values
     * do nothing. If the refresh fails, nothing is retried.
     */
    private void refreshCookies(int type) {
        Helper.getInstance().refreshCookie(result -> {
            // Set before the retry, so the repeated call reads true into its isRetry and does not
            // refresh again. A failed refresh leaves the flag false.
            isCookieRefreshed = (boolean) result;
            if ((boolean) result) {
                switch (type) {
                    case 1:
                        loadMoreExplore(nextFrom);
                        break;

                    case 0:
                        getExplore(true);
                        break;
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The interfaces are checked in a fixed order, and the first one the host lacks throws, so
        // the host activity must implement all four.
        if (context instanceof AudioListener) {
            audioListener = (AudioListener) context;
        } else {
            throw new RuntimeException(context + " must implement AudioListener");
        }

        if (context instanceof PlaylistListener) {
            playlistListener = (PlaylistListener) context;
        } else {
            throw new RuntimeException(context + " must implement PlaylistListener");
        }

        if (context instanceof ExploreListener) {
            exploreListener = (ExploreListener) context;
        } else {
            throw new RuntimeException(context + " must implement ExploreListener");
        }

        if (context instanceof ArtistListener) {
            artistListener = (ArtistListener) context;
        } else {
            throw new RuntimeException(context + " must implement ArtistListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity after it detaches.
        audioListener = null;
        playlistListener = null;
        exploreListener = null;
        artistListener = null;
    }

    @Override
    public void onClick(View v) {
        // Login hands off to Helper.login, and retry reruns the full state check in getExplore.
        if (v.getId() == R.id.btn_login) {
            Helper.login(getActivity());
        } else if (v.getId() == R.id.btn_retry) {
            getExplore(true);
        }
    }
}
