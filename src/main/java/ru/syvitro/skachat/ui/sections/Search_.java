/*
 * Lets a signed-in user type a query, shows past queries from the local Room database as chips,
 * and shows search results that arrive later as EventBus events. Typing toggles the clear button
 * through afterTextChanged, and emptying the field brings the history back. The keyboard's search
 * action runs search(), which saves the query, shows a shimmer placeholder list and asks ApiUtil
 * to search under TAG. A Data event carrying TAG and the action "search" is then turned by onEvent
 * into a two-row HomeAdapter. While the stored user id is the default "demo", the search bar is
 * hidden and a login button is shown instead.
 */
package ru.syvitro.skachat.ui.sections;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

import ru.syvitro.skachat.MainActivity;
import ru.syvitro.skachat.R;
import ru.syvitro.skachat.adapters.HomeAdapter;
import ru.syvitro.skachat.adapters.SearchHistoryAdapter;
import ru.syvitro.skachat.dao.Data;
import ru.syvitro.skachat.dao.Item;
import ru.syvitro.skachat.dao.SearchHistory;
import ru.syvitro.skachat.dao.SectionAudio;
import ru.syvitro.skachat.dao.SectionPlaylist;
import ru.syvitro.skachat.db.DBContext;
import ru.syvitro.skachat.helper.ApiHelper;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.listener.AudioListener;
import ru.syvitro.skachat.listener.OnSearchHistoryListener;
import ru.syvitro.skachat.listener.PlaylistListener;
import ru.syvitro.skachat.util.ApiUtil;

/**
 * The fragment is its own listener for clicks, the keyboard action, swipe refresh, history chips
 * and text edits, so every callback below reads and writes the same view fields.
 */
public class Search_ extends Fragment implements View.OnClickListener,
                                                 EditText.OnEditorActionListener,
                                                 SwipeRefreshLayout.OnRefreshListener,
                                                 OnSearchHistoryListener,
                                                 TextWatcher {
    /**
     * Passed to ApiUtil.search and HomeAdapter, and matched against each event's tags in onEvent.
     * Events without this tag are ignored.
     */
    private static final String TAG = "Search_";

    private ImageView icNotFound;
    private ImageView btnClear;
    private EditText txtQuery;
    private ShimmerFrameLayout shimmerView;
    private RecyclerView rvBase;
    /**
     * Stays null until loadAnimation or a search result builds it. onHiddenChanged loads history
     * only while it is null, so results already on screen survive hiding and showing the fragment.
     */
    private HomeAdapter homeAdapter;
    private SharedPreferences pref;
    private DBContext dbContext;
    /**
     * Holds the last searched text in lower case, so refreshCookie can send the same query again.
     */
    private String query;

    private AudioListener audioListener;
    private PlaylistListener playlistListener;
    private SearchHistoryAdapter searchHistoryAdapter;

    private Button btnLogin;
    private AppBarLayout appBarLay;

    private List<Item> items;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is picked once, when the view is inflated, so a theme change only takes
        // effect on a newly created view.
        View view = inflater.inflate(Helper.isThemeDark() ? R.layout.fragment_search_dark_ : R.layout.fragment_search_light_, container, false);

        // initComponents must run first, because setOnClickListeners and setData use the fields it
        // assigns.
        initComponents(view);
        setOnClickListeners(btnClear, btnLogin);
        setData();

        return view;
    }

    private void setData() {
        // "demo" is also the default when the key is absent, so a user id that was never stored
        // counts as not logged in.
        if (pref.getString("pref_vk_user_id", "demo").equals("demo")) {
            btnLogin.setVisibility(View.VISIBLE);

            appBarLay.setVisibility(View.GONE);
            shimmerView.setVisibility(View.GONE);
        }
        else {
            appBarLay.setVisibility(View.VISIBLE);
            btnLogin.setVisibility(View.GONE);

            shimmerView.setVisibility(View.VISIBLE);
        }
    }

    private void initComponents(View view) {
        // SharedPreferences
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // DBContext
        dbContext = Room.databaseBuilder(getActivity(), DBContext.class, "frogo")
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries()
                .build();

        appBarLay = view.findViewById(R.id.app_bar_layout);
        icNotFound = view.findViewById(R.id.ic_not_found);
        shimmerView = view.findViewById(R.id.shimmer_view_container);
        // Starts invisible, but setData, called right after this method, sets it to GONE or
        // VISIBLE.
        shimmerView.setVisibility(View.INVISIBLE);
        btnClear = view.findViewById(R.id.btn_clear);
        btnLogin = view.findViewById(R.id.btn_login);
        rvBase = view.findViewById(R.id.rv_base);
        txtQuery = view.findViewById(R.id.txt_query);
        txtQuery.setOnEditorActionListener(Search_.this);
        // Registering the TextWatcher means any setText on this field, including the one in
        // onClick, also runs afterTextChanged.
        txtQuery.addTextChangedListener(this);
    }

    private void setOnClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(Search_.this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_clear) {
            query = "";
            // Setting empty text fires afterTextChanged, which also hides the button and calls
            // loadHistory, so history is loaded once there and once more below.
            txtQuery.setText("");
            btnClear.setVisibility(View.GONE);

            loadHistory();
        }
        else if (id == R.id.btn_login) {
            Helper.login(getActivity());
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // History is reloaded only when the fragment becomes visible, has arguments, is attached,
        // and has not shown results yet.
        if (!hidden && getArguments() != null && getActivity() != null && homeAdapter == null) {
            if (!pref.getString("pref_vk_user_id", "demo").equals("demo")) {
                loadHistory();
            }
            else {
                // Demo user: ask to log in
                appBarLay.setVisibility(View.GONE);
                btnLogin.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the search bar and keyboard, then lists the stored queries as chips that wrap row by
     * row, aligned to the start. The shimmer container is made visible with its animation stopped.
     */
    private void loadHistory() {
        appBarLay.setVisibility(View.VISIBLE);
        btnLogin.setVisibility(View.GONE);

        showKeyboard();

        List<SearchHistory> listSearchHistory = dbContext.dbActions().getSearchHistoryList();

        // A null list returns before any adapter is built, so the recycler keeps whatever it
        // showed before.
        if (listSearchHistory == null) {
            return;
        }

        searchHistoryAdapter = new SearchHistoryAdapter(listSearchHistory, Search_.this);
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(getActivity());
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        flexboxLayoutManager.setAlignItems(AlignItems.FLEX_START);

        rvBase.setLayoutManager(flexboxLayoutManager);
        rvBase.setAdapter(searchHistoryAdapter);
        rvBase.setVisibility(View.VISIBLE);

        shimmerView.setVisibility(View.VISIBLE);
        shimmerView.hideShimmer();
    }

    private void showKeyboard() {
        // Focus is requested even when detached. Only the keyboard needs the activity.
        txtQuery.requestFocus();

        if (getActivity() == null) {
            return;
        }

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(txtQuery, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Fills the list with one empty playlist row and one empty audio row, so HomeAdapter draws
     * skeleton rows under the running shimmer while the request is in flight. homeAdapter is
     * non-null afterwards.
     */
    private void loadAnimation() {
        shimmerView.setVisibility(View.VISIBLE);
        shimmerView.showShimmer(true);

        // Placeholder items
        items = new ArrayList<>();
        Item item1 = new Item<>();
        item1.add(new SectionPlaylist());
        Item item2 = new Item<>();
        item2.add(new SectionAudio());
        items.add(item1);
        items.add(item2);

        homeAdapter = new HomeAdapter(getActivity(), items, TAG);
        rvBase.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        rvBase.setAdapter(homeAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart can run many times in a fragment's life, and EventBus throws if the same
        // subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(Search_.this);
        }
    }

    @Override
    public void onStop() {
        // Unregistering in onStop means results that arrive while the fragment is stopped are not
        // delivered to it.
        EventBus.getDefault().unregister(Search_.this);
        super.onStop();
    }

    /**
     * ThreadMode.MAIN delivers on the main thread, so the handler can touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
        if (data.getTags() == null) {
            return;
        }

        // One event may carry several tags. The action runs once for each tag equal to TAG.
        for (String tag : data.getTags()) {
            if (tag != null && tag.equals(TAG) && data.getAction() != null) {
                switch (data.getAction()) {
                    case "bottomToTop":
                        // The scroll is posted to the main looper, so it runs after the current
                        // event is handled rather than inside it.
                        new Handler().post(() -> rvBase.smoothScrollToPosition(0));
                        break;
                    case "search":
                        try {
                            // isNull is true both for a missing key and for a JSON null. Either
                            // case shows the not-found icon, and the return leaves onEvent
                            // entirely.
                            if (data.getObj().isNull("payload")) {
                                icNotFound.setVisibility(View.VISIBLE);
                                shimmerView.setVisibility(View.INVISIBLE);
                                return;
                            }

                            JSONArray payload = data.getObj().getJSONArray("payload");

                            // Expected shape is payload[1][0] = HTML for playlists/albums and
                            // payload[1][1] = the audio section object. Any other shape lands in
                            // the catch and shows the not-found icon.
                            String html = payload.getJSONArray(1).getString(0);
                            SectionPlaylist sectionPlaylistAlbumFromSearch = ApiHelper.getInstance().loadSectionPlaylistAlbumFromSearchHtml(html);
                            sectionPlaylistAlbumFromSearch.setNextFrom(null);

                            SectionAudio sectionAudio = ApiHelper.getInstance().loadSectionAudio(payload.getJSONArray(1).getJSONObject(1));
                            sectionAudio.setNextFrom(null);

                            items = new ArrayList<>();
                            Item item1 = new Item<>();
                            item1.add(sectionPlaylistAlbumFromSearch);
                            Item item2 = new Item<>();
                            item2.add(sectionAudio);
                            items.add(item1);
                            items.add(item2);

                            // The new adapter replaces the placeholder built by loadAnimation. The
                            // listeners are null if the fragment was detached by then.
                            homeAdapter = new HomeAdapter(getActivity(), items, TAG);
                            homeAdapter.setFromSearch();
                            homeAdapter.addAudioListener(audioListener);
                            homeAdapter.addPlaylistListener(playlistListener);

                            rvBase.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
                            rvBase.setAdapter(homeAdapter);

                            rvBase.setVisibility(View.VISIBLE);
                            shimmerView.setVisibility(View.VISIBLE);
                            shimmerView.hideShimmer();
                        } catch (Exception e) {
                            // Any failure while parsing or building the sections, such as a
                            // shorter payload array, ends here with the not-found icon instead of
                            // a crash.
                            e.printStackTrace();
                            icNotFound.setVisibility(View.VISIBLE);
                            shimmerView.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case "loginVK":
                    case "logoutVK":
                        // A login or logout swaps between the search bar and the login button
                        // without rebuilding the view.
                        setData();
                        break;
                }
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action is consumed. Returning false lets the system handle every other
        // editor action as usual.
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEARCH:
                search();
                return true;
        }
        return false;
    }

    private void search() {
        hideKeyboard();
        icNotFound.setVisibility(View.GONE);
        // The text is lower-cased but not trimmed. For example, "Rock" becomes "rock", while "  "
        // is not empty and is still searched.
        query = txtQuery.getText().toString().toLowerCase();
        if (query.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.msj_query_is_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        // The network check runs only while attached. A detached fragment skips it and goes on to
        // the request.
        if (getActivity() != null && !Helper.isNetworkReady()) {
            final Snackbar snackBar = Snackbar.make(shimmerView, getString(R.string.msj_no_internet_connection), Snackbar.LENGTH_INDEFINITE);
            snackBar.setAction(getString(R.string.txt_ok), view -> snackBar.dismiss());

            // The layout params are read before the snackbar is anchored above the bottom
            // navigation bar, then assigned back to its view.
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackBar.getView().getLayoutParams();
            snackBar.setAnchorView(MainActivity.bottomNavigationView);
            snackBar.getView().setLayoutParams(params);
            snackBar.show();
            return;
        }

        // SearchHistory
        dbContext.dbActions().addSearchHistory(new SearchHistory(query));

        loadAnimation();
        // The callback carries only a success flag. A false value leads to one cookie refresh, and
        // no view is changed here.
        ApiUtil.getInstance(getActivity()).search(query, TAG, data -> {
            boolean success = (boolean) data;
            if (!success) {
                refreshCookie();
            }
        });
    }

    /**
     * If the refresh fails, nothing else happens, so the placeholder list keeps its shimmer
     * running.
     */
    private void refreshCookie() {
        Helper.getInstance().refreshCookie(data -> {
            boolean success = (boolean) data;
            if (success) {
                // The saved query is sent once more. A second failure does not refresh again, so
                // a session that stays refused does not loop.
                ApiUtil.getInstance(getActivity()).search(query, TAG, retry -> {});
            }
        });
    }

    private void hideKeyboard() {
        if (getActivity() == null) {
            return;
        }

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(txtQuery.getWindowToken(), 0);
    }

    @Override
    public void onRefresh() {
        // Swipe refresh re-runs search on the field's current text, with the same empty-text and
        // network checks.
        search();
    }

    @Override
    public void onClickSearchHistoryItem(SearchHistory searchHistory) {
        txtQuery.setText(searchHistory.getQuery());
        // Puts the cursor after the restored text before searching it.
        txtQuery.setSelection(txtQuery.getText().length());
        search();
    }

    @Override
    public void onRemoveSearchHistoryItem(SearchHistory searchHistory) {
        // After deleting by uid, the whole list is read again and handed to the existing chip
        // adapter.
        dbContext.dbActions().removeFromSearchHistory(searchHistory.getUid());
        List<SearchHistory> listSearchHistory = dbContext.dbActions().getSearchHistoryList();

        if (listSearchHistory == null) {
            return;
        }

        searchHistoryAdapter.replaceList(listSearchHistory);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement both listener interfaces. Otherwise attaching fails at
        // once with a RuntimeException, not later when the adapter calls back.
        if (context instanceof AudioListener) {
            audioListener = (AudioListener) context;
        }
        else {
            throw new RuntimeException(context + " must implement AudioListener");
        }
        if (context instanceof PlaylistListener) {
            playlistListener = (PlaylistListener) context;
        }
        else {
            throw new RuntimeException(context + " must implement PlaylistListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no activity reference after detaching. An adapter built
        // after this receives null listeners.
        audioListener = null;
        playlistListener = null;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // For example, typing "a" shows the clear button, and deleting that last character hides
        // it and shows the history again.
        if (s.length() > 0) {
            // Delete Query
            btnClear.setVisibility(View.VISIBLE);
        } else {
            // History
            btnClear.setVisibility(View.GONE);
            loadHistory();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

}
