/*
 * Shows one user's audio list with a text filter, shuffle, and bulk download or cache of the whole
 * list, loaded either from SQLiteDb's cache list or from the network. getUserMusic chooses the
 * source from the pref_only_cache preference and the network state. Within this class, the online
 * list reaches setList only through onEvent's artistSongs action, while the cache path calls
 * setList directly; setList rebuilds the adapter and toggles the empty icon. The audios field
 * holds the loaded list that the filter, shuffle and downloadAll all read. EventBus delivery works
 * only between onStart and onStop, the search-bar poll runs from onViewCreated until
 * onDestroyView, and the Room database lives from the first view until onDestroy.
 */
package ru.syvitro.skachat.ui.sections;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.snackbar.Snackbar;
import com.mancj.materialsearchbar.MaterialSearchBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.syvitro.skachat.DisableAdsActivity;
import ru.syvitro.skachat.LoadAudiosAsync;
import ru.syvitro.skachat.MainActivity;
import ru.syvitro.skachat.R;
import ru.syvitro.skachat.adapters.AudioAdapter;
import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.dao.Data;
import ru.syvitro.skachat.dao.SectionAudio;
import ru.syvitro.skachat.db.DBContext;
import ru.syvitro.skachat.db.SQLiteDb;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.listener.AudioListener;
import ru.syvitro.skachat.util.ApiUtil;

/**
 * OnClickListener serves the three action buttons and OnRefreshListener serves swipe-to-refresh;
 * the host activity must also implement AudioListener, as onAttach enforces.
 */
public class UserMusic_ extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout refresh;
    private ShimmerFrameLayout shimmerView;
    private RecyclerView rvBase;
    private Toolbar sectionAction;

    /**
     * Full list from the latest setList call; the filter and shuffle renumber the line index of
     * these same Audio objects, and downloadAll iterates it on a worker thread.
     */
    private List<Audio> audios;
    private AudioAdapter audioAdapter;
    private AudioListener audioListener;
    private Helper helper;
    private ImageView btnDownloadAll;
    private ImageView btnShuffleAll;
    private ImageView btnCacheAll;

    private ImageView icNotFound;
    private static final String TAG = "UserMusic_";
    private MaterialSearchBar searchBar;
    private SharedPreferences pref;
    private LinearLayout secRight;
    private LinearLayout secLeft;
    private DBContext dbContext;
    /**
     * True when the viewed userId equals the stored pref_vk_user_id; onEvent uses it to pick the
     * type and action for LoadAudiosAsync.
     */
    private boolean isMyMusic;
    // Set by a successful cookie refresh for the reload it starts, so a second failure ends there.
    private boolean isCookieRefreshed;
    // Runs pollSearchBar while the view exists.
    private final Handler pollHandler = new Handler(Looper.getMainLooper());


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both layouts must contain every view id that initComponents looks up.
        int layout = Helper.isThemeDark() ? R.layout.fragment_my_music_dark_ : R.layout.fragment_my_music_light_;
        return inflater.inflate(layout, container, false);
    }


    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        Log.e(TAG, "onViewCreated: 22222");
        initComponents(root);
        setOnClickListeners(btnDownloadAll, btnCacheAll, btnShuffleAll);
        // Starts the load before the search listeners below are set; the filter returns early
        // while audios is still null.
        getUserMusic(false);
        searchBar.setOnSearchActionListener(new MaterialSearchBar.OnSearchActionListener() {
            @Override
            public void onSearchStateChanged(boolean enabled) {

            }

            @Override
            public void onSearchConfirmed(CharSequence text) {
                // Confirming a search only hides the keyboard; filtering already happens as the
                // text changes.
                Helper.dismissKeyboard(getActivity());
            }

            @Override
            public void onButtonClicked(int buttonCode) {

            }
        });
        pollSearchBar();
        searchBar.addTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = String.valueOf(s).toLowerCase();
                List<Audio> tempAudios = new ArrayList<>();
                if (audios == null) return;
                int line = 0;
                for (Audio audio : audios) {
                    if (audio.getTitle().toLowerCase().startsWith(text) || audio.getArtist().toLowerCase().startsWith(text)
                        || audio.getTitle().toLowerCase().contains(text) || audio.getArtist().toLowerCase().contains(text)) {
                        // setLine writes into the shared Audio objects, so their line values
                        // follow the last filter until shuffle renumbers them.
                        audio.setLine(line);
                        tempAudios.add(audio);
                        line++;
                    }
                }
                // Only the adapter gets the filtered list; audios keeps the full list, so shuffle
                // and the bulk actions act on all items, not only the shown ones.
                audioAdapter.updateList(tempAudios);
            }
        });
    }


    // Polls every 100 ms and hides the action sections while the search bar is open; the poll
    // ends with the view.
    private void pollSearchBar() {
        pollHandler.postDelayed(() -> {
            if (searchBar.isSearchOpened()) {
                secRight.setVisibility(View.GONE);
                secLeft.setVisibility(View.GONE);
            } else {
                // In cache-only mode the right section stays hidden, matching getUserMusic, which
                // hides it in that mode.
                if (!pref.getBoolean("pref_only_cache", false)) {
                    secRight.setVisibility(View.VISIBLE);
                }
                secLeft.setVisibility(View.VISIBLE);
            }
            // Reposting from inside the runnable keeps the poll going; onDestroyView removes the
            // pending post.
            pollSearchBar();
        }, 100L);
    }


    private void loadAnimation() {
        // Placeholder adapter over a new SectionAudio, shown while the real data loads; setList
        // replaces it with one over the loaded list.
        audioAdapter = new AudioAdapter(TAG, getActivity(), new SectionAudio(), false, false, null, null);
        rvBase.setAdapter(audioAdapter);
        sectionAction.setVisibility(View.GONE);
        shimmerView.setVisibility(View.VISIBLE);
        // The argument is startShimmer, so the shimmer layer is shown without starting its
        // animation.
        shimmerView.showShimmer(false);
    }


    private void initComponents(View v) {
        // Without an activity no field here is set; getUserMusic and showDownloadAllDialog also
        // return early on a null activity.
        if (getActivity() == null) return;
        helper = Helper.getInstance();
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Room database "frogo" loses its data on a schema change with no migration. Main-thread
        // queries must stay allowed, because the post-back step in downloadAll queries on the main
        // thread. It is built once per fragment, not per view, and closed when the fragment is
        // destroyed.
        if (dbContext == null) dbContext = Room.databaseBuilder(getActivity(), DBContext.class, "frogo")
            .fallbackToDestructiveMigration()
            .allowMainThreadQueries().build();

        sectionAction = v.findViewById(R.id.section_action);
        shimmerView = v.findViewById(R.id.shimmer_view_container);
        // Stays hidden until loadAnimation shows it for a load.
        shimmerView.setVisibility(View.INVISIBLE);
        refresh = v.findViewById(R.id.refresh);
        refresh.setOnRefreshListener(this);
        rvBase = v.findViewById(R.id.rv_base);
        rvBase.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        searchBar = v.findViewById(R.id.et_search);
        // Treats the search bar's first child as a CardView to remove its elevation, so it depends
        // on that library's internal layout.
        CardView cardView = (CardView) searchBar.getChildAt(0);
        cardView.setCardElevation(0);
        secLeft = v.findViewById(R.id.sec_left);
        secRight = v.findViewById(R.id.sec_right);
        btnShuffleAll = v.findViewById(R.id.shuffle_all);
        btnDownloadAll = v.findViewById(R.id.download_all);
        btnCacheAll = v.findViewById(R.id.cache_all);
        icNotFound = v.findViewById(R.id.ic_not_found);

        // The scroll listener only calls the base method and adds no behavior.
        rvBase.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }


    /**
     * Routes each given view's clicks to onClick, which tells them apart by id.
     */
    private void setOnClickListeners(View... view) {
        for (View v : view) {
            v.setOnClickListener(this);
        }
    }


    /**
     * Shows the loading placeholder, then picks the source: cache-only mode reads the cache list
     * for the user's own page or shows an empty list, online mode asks ApiUtil for the songs, and
     * offline with cache disabled offers a snackbar to switch modes.
     */
    private void getUserMusic(boolean isSwipe) {
        if (getActivity() == null) return;
        loadAnimation();
        icNotFound.setVisibility(View.GONE);
        if (pref.getBoolean("pref_only_cache", false)) { //cache-only mode
            secRight.setVisibility(View.GONE);
            if (getArguments() != null) {
                // The arguments must carry a non-null type here; without storage permission no
                // list is set and the placeholder remains.
                if (getArguments().getString("type").equals("myPage")) {
                    if (Helper.checkStoragePermission(getActivity())) {
                        List<Audio> cacheAudios = SQLiteDb.getInstance().getCacheItemList(2);
                        setList(cacheAudios);
                    }
                } else {
                    setList(new ArrayList<>());
                }
            }
        } else { //online mode 
            if (Helper.isNetworkReady()) {
                secRight.setVisibility(View.VISIBLE);
                if (getArguments() != null) {
                    String userId = getArguments().getString("userId");
                    // When no id is stored, "demo" is compared with the viewed userId instead.
                    String currentUserId = pref.getString("pref_vk_user_id", "demo");
                    isMyMusic = currentUserId.equals(userId);
                    // The retry flag is read and cleared before the request, so only the one
                    // reload started by refreshCookies counts as a retry; later swipes or events
                    // start fresh.
                    boolean isRetry = isCookieRefreshed;
                    isCookieRefreshed = false;
                    // A true result changes nothing in this callback.
                    ApiUtil.getInstance(getActivity()).getUserSongs(currentUserId, userId, TAG, result -> {
                        // A false result refreshes cookies. A successful refresh reloads the list
                        // once; if that reload fails too, the attempt ends as a failed refresh does.
                        if ((boolean) result == false && !isRetry) refreshCookies();
                        else if ((boolean) result == false) {
                            shimmerView.setVisibility(View.INVISIBLE);
                            sectionAction.setVisibility(View.GONE);
                        }
                    });
                }
            } else {
                Snackbar snackbar = Snackbar.make(shimmerView, R.string.msj_no_internet_connection, Snackbar.LENGTH_INDEFINITE);
                // Switches to cache-only mode and, after one second, posts a sticky updateList
                // event; here it reaches onEvent, whose onRefresh reloads through the cache
                // branch.
                snackbar.setAction(R.string.txt_enable_cache, v -> {
                    snackbar.dismiss();
                    pref.edit().putBoolean("pref_only_cache", true).apply();
                    new Handler().postDelayed(() -> {
                        String[] tags = new String[]{
                                "Home_",
                                "UserPlaylist_",
                                TAG,
                                "MainActivity"
                        };
                        // Sticky posting also delivers the event to listed subscribers that
                        // register later.
                        EventBus.getDefault().postSticky(new Data(tags, "updateList"));
                    }, 1000);
                });
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackbar.getView().getLayoutParams();
                snackbar.setAnchorView(MainActivity.bottomNavigationView);
                snackbar.getView().setLayoutParams(params);
                snackbar.show();
                // Clears the placeholder so the screen does not stay in its loading state while
                // offline.
                shimmerView.setVisibility(View.INVISIBLE);
                sectionAction.setVisibility(View.GONE);
            }
        }
    }


    /**
     * On failure it only clears the placeholder and no further reload runs.
     */
    private void refreshCookies() {
        helper.refreshCookie(result -> {
            if ((boolean) result) {
                isCookieRefreshed = true;
                getUserMusic(true);
            } else {
                shimmerView.setVisibility(View.INVISIBLE);
                sectionAction.setVisibility(View.GONE);
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();
        // EventBus rejects registering the same subscriber twice, so registration is skipped if it
        // is already in place.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }


    @Override
    public void onStop() {
        // Events posted while stopped are missed unless sticky; sticky ones such as updateList
        // from the snackbar arrive on the next register.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
        // Each tag equal to TAG runs the action once, so a repeated tag runs it twice; null tags
        // and a null action are skipped.
        if (data.getTags() == null) return;
        for (String tag : data.getTags()) {
            if (tag == null) continue;
            if (tag.equals(TAG) && data.getAction() != null) {
                switch (data.getAction()) {
                    case "artistSongs":
                        // Own music uses type 2 with "fromMyMusic", any other user type 9 with
                        // "fromAudios"; the LoadAudiosAsync result becomes the new list.
                        int type = isMyMusic ? 2 : 9;
                        String action = isMyMusic ? "fromMyMusic" : "fromAudios";
                        new LoadAudiosAsync(data, type, action, result -> setList((List<Audio>) result)).execute();
                        break;
                    case "updateList":
                        onRefresh();
                        break;
                    case "bottomToTop":
                        // Posting defers the scroll to a later main-loop pass instead of running
                        // it inside the event call.
                        new Handler().post(() -> rvBase.smoothScrollToPosition(0));
                        break;
                }
            }
        }
    }


    /**
     * Rebuilds the adapter with the host's AudioListener, replacing the placeholder; hideShimmer
     * stops the effect while the container stays visible.
     */
    private void setList(List<Audio> audios) {
        this.audios = audios;
        audioAdapter = new AudioAdapter(TAG, getActivity(), audios, false, audioListener, null);
        rvBase.setAdapter(audioAdapter);
        shimmerView.setVisibility(View.VISIBLE);
        shimmerView.hideShimmer();

        // Null and empty lists both show the not-found icon and hide the action bar.
        if (audios == null || audios.size() <= 0) {
            sectionAction.setVisibility(View.GONE);
            icNotFound.setVisibility(View.VISIBLE);
            Log.e(TAG, "icNotFound VISIBLE ");
        } else {
            sectionAction.setVisibility(View.VISIBLE);
            icNotFound.setVisibility(View.GONE);
            Log.e(TAG, "icNotFound GONE ");
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement AudioListener throws at once.
        if (context instanceof AudioListener) {
            audioListener = (AudioListener) context;
        } else {
            throw new RuntimeException(context + " must implement AudioListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; shuffle checks it before acting.
        audioListener = null;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.shuffle_all && audios != null && audios.size() > 0 && audioListener != null) {
            int line = 0;
            // Shuffles the full list in place and renumbers lines from 0, then shows all items,
            // replacing any filtered view.
            Collections.shuffle(audios);
            for (Audio audio : audios) {
                audio.setLine(line);
                line++;
            }
            audioAdapter.updateList(audios);
        } else if (id == R.id.download_all && audios != null && audios.size() > 0) {
            // Helper.isAmk gates both bulk actions; when it returns false the user is sent to
            // DisableAdsActivity instead.
            if (Helper.isAmk(getActivity())) {
                showDownloadAllDialog(false);
            } else {
                startActivity(new Intent(getActivity(), DisableAdsActivity.class));
                getActivity().overridePendingTransition(R.anim.enter, R.anim.fade_out);
            }
        } else if (id == R.id.cache_all && audios != null && audios.size() > 0) {
            if (Helper.isAmk(getActivity())) {
                showDownloadAllDialog(true);
            } else {
                startActivity(new Intent(getActivity(), DisableAdsActivity.class));
                getActivity().overridePendingTransition(R.anim.enter, R.anim.fade_out);
            }
        }
    }


    private void showDownloadAllDialog(boolean cache) {
        if (getActivity() == null) return;
        // Test users get the disabled dialog and nothing is queued.
        if (Helper.isTestUser()) {
            Helper.showDisabledDialog(getActivity());
            return;
        }
        if (Helper.isNetworkReady()) {
            new MaterialDialog.Builder(getActivity()).title(cache ? R.string.txt_cache_all : R.string.txt_download_all)
                .content(cache ? R.string.msj_cache_all : R.string.msj_download_all)
                .theme(Theme.LIGHT)
                .itemsColor(getResources().getColor(R.color.black))
                .choiceWidgetColor(Helper.getDefaultColorListForDialog())
                .negativeColor(getResources().getColor(R.color.black))
                .positiveColor(getResources().getColor(R.color.black))
                .titleColor(getResources().getColor(R.color.black))
                .backgroundColor(getResources().getColor(R.color.white))
                .positiveText(cache ? R.string.txt_cache : R.string.txt_download)
                .negativeText(R.string.txt_cancel)
                .onPositive((dialog, which) -> {
                    // From Android M storage is a runtime permission; request code 1009 marks
                    // cache and 1008 download so onRequestPermissionsResult resumes the right
                    // action. Below M it goes straight to downloadAll.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Helper.checkStoragePermission(getActivity())) {
                        requestPermissions(new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, cache ? 1009 : 1008);
                    } else {
                        downloadAll(cache);
                    }
                })
                .onNegative((dialog, which) -> dialog.dismiss()).show();
        } else {
            Toast.makeText(getActivity(), R.string.msj_no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }


    private void downloadAll(boolean cache) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // Taken while the fragment is attached: the loop and the step after it may run after the
        // user has left the screen.
        final String action = getResources().getString(cache ? R.string.txt_cache : R.string.txt_download);
        final Activity activity = getActivity();
        // Database and preference writes run on a new single worker thread; the step after the
        // loop posts back to the main thread.
        Executors.newSingleThreadExecutor().execute(() -> {
            for (Audio audio : audios) {
                // Audios of type 2 are skipped
                boolean isSkipped = audio.getType() == 2;
                audio.setAction(action);
                // An audio counts as queued when an entry with the same id, owner id and action
                // exists, so downloading and caching one track are separate entries. Example:
                // three audios, one of type 2 and one already queued for this action, add one
                // entry and raise the counter by 1.
                boolean isAdded = dbContext.dbActions().getDownloadingAudio(audio.getId(), audio.getOwnerId(), audio.getAction()) != null;
                if (!isAdded && !isSkipped) {
                    dbContext.dbActions().addDownloadingAudio(audio);
                    String key = cache ? "total_caching_count" : "total_downloading_count";
                    // The counter grows by one for each newly queued audio, on top of earlier
                    // runs; this class never lowers it.
                    int count = pref.getInt(key, 0);
                    pref.edit().putInt(key, count + 1).apply();
                }
            }
            handler.post(() -> {
                // The service check runs when any entry for this action is queued, including ones
                // from earlier runs, even if this run added none.
                if (dbContext.dbActions().getDownloadingAudioListByAction(action).size() > 0) {
                    Helper.checkPermissionsForStartDownService(activity, cache, null);
                }
            });
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which belongs to the read permission; a denial does
        // nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1008) {
                downloadAll(false);
            } else if (requestCode == 1009) {
                downloadAll(true);
            }
        }
    }


    @Override
    public void onDestroyView() {
        // Stops the 100 ms poll so it cannot touch views of a destroyed layout.
        pollHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }


    @Override
    public void onDestroy() {
        // Closes the database built in initComponents; a recreated view of the same fragment
        // reuses it until this point.
        if (dbContext != null) dbContext.close();
        super.onDestroy();
    }


    @Override
    public void onRefresh() {
        // The spinner stops at once while the load goes on behind the shimmer placeholder.
        getUserMusic(true);
        refresh.setRefreshing(false);
    }


}
