/*
 * Shows one audio list (an explore entry, a playlist, an audio section or an artist), chosen by
 * the static type read from the "id" argument each time the fragment is shown. getData reads the
 * source object from the arguments and skips reloading when its id matches the last loaded one.
 * setData then fills the header, starts SetBlurredPlaylistArtAsync for the cover, and calls the
 * matching get*Songs method. Local and cached lists are built at once through setList; remote
 * lists are requested through ApiUtil and arrive later as EventBus Data events tagged "Audios_",
 * handled in onEvent, with failed requests routed through refreshCookies for one retry. Collapsing
 * the app bar swaps toolbar icons and hides the bottom bar by event, and the buttons play, queue
 * downloads or caching in the Room database, follow, or edit the playlist.
 */
package ru.syvitro.skachat.ui.sections;

import android.Manifest;
import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

import ru.syvitro.skachat.app.App;
import ru.syvitro.skachat.CustomAsyncTask;
import ru.syvitro.skachat.DisableAdsActivity;
import ru.syvitro.skachat.MainActivity;
import ru.syvitro.skachat.R;
import ru.syvitro.skachat.adapters.AudioAdapter;
import ru.syvitro.skachat.dao.Artist;
import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.dao.AudioArtist;
import ru.syvitro.skachat.dao.Data;
import ru.syvitro.skachat.dao.Explore;
import ru.syvitro.skachat.dao.Playlist;
import ru.syvitro.skachat.dao.SectionAudio;
import ru.syvitro.skachat.db.DBContext;
import ru.syvitro.skachat.db.SQLiteDb;
import ru.syvitro.skachat.dialogs.PlaylistActionDialog;
import ru.syvitro.skachat.helper.ApiHelper;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.listener.AudioListener;
import ru.syvitro.skachat.listener.MoreAudioListener;
import ru.syvitro.skachat.medialoaders.AlbumAudioLoader;
import ru.syvitro.skachat.medialoaders.ArtistAudioLoader;
import ru.syvitro.skachat.medialoaders.LastAddedLoader;
import ru.syvitro.skachat.medialoaders.LocalAudioLoader;
import ru.syvitro.skachat.medialoaders.PlaylistAudioLoader;
import ru.syvitro.skachat.util.ApiUtil;
import ru.syvitro.skachat.util.PositionedCropTransformation;

/**
 * Serves as its own click, touch, refresh, app-bar offset and load-more listener; onAttach
 * requires the host activity to implement AudioListener.
 */
public class Audios_ extends Fragment implements View.OnClickListener, AppBarLayout.OnOffsetChangedListener,
        MoreAudioListener, SwipeRefreshLayout.OnRefreshListener, View.OnTouchListener {

    private static final String TAG = "Audios_";
    /**
     * Static, so every instance of this fragment shares it, and the static nested
     * SetBlurredPlaylistArtAsync reads it to pick artist or playlist default art; it is reassigned
     * from the "id" argument on each show.
     */
    private static int type;
    private LinearLayout btnPlayAll, btnDownloadAll, btnCacheAll, btnCancel, btnRemove;
    private ImageView goBack, btnAction, vkPlaylistCover, vkPlaylistCoverMid, icNotFound;
    private ImageView icPlayAll, icDownloadAll, icCacheAll;
    private TextView txtPlayAll, txtDownloadAll, txtCacheAll, txtListTitle, txtListSubtitle, txtToolbarTitle;
    private AppBarLayout appBarLayout;
    private FrameLayout collapsingInside;
    private LinearLayout sectionAction, secRemoveAudioBtns;
    private Toolbar toolbar;
    private CardView cvPlayAll, cvDownloadAll;
    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * isVisibleShadow holds the expanded state that onOffsetChanged last acted on, so its collapse
     * and expand branches each run once per crossing; isVisibleCacheAll records whether the
     * cache-all button has been revealed by a first tap on download-all.
     */
    private boolean isVisibleShadow = true, isCollapsed = false, isVisibleCacheAll;
    /**
     * isEditMode blocks pull-to-refresh while songs are being selected for removal; artistIsEnable
     * makes the subtitle clickable and is set only when a playlist answer carries an artist id,
     * then cleared on every show or hide.
     */
    private boolean isEditMode, artistIsEnable;
    private View shadow;
    private RecyclerView rvBase;
    private AudioAdapter audioAdapter;
    /**
     * The current song list used by play-all, download-all and remove; it stays null until a load
     * sets it.
     */
    private List<Audio> audios;
    private DBContext dbContext;
    private SharedPreferences pref;
    private PlaylistActionDialog playlistActionDialog;
    private Explore explore;
    private Artist artist;
    private Playlist playlist;
    /**
     * lastId and lastOwnerId remember the item last loaded so that showing the fragment again for
     * the same item does not refetch; _playlistTitle and _playlistText hold the header texts, and
     * _playlistId the artist id taken from a playlist answer.
     */
    private String listTag, _playlistTitle, _playlistId, _playlistText, lastId, lastOwnerId;
    /**
     * Filled from the "playlistSongs" answer and copied into playlist; an empty editHash selects
     * the follow/unfollow action in setBtnAction and onClick.
     */
    private String lastUpdated, followHash, editHash;
    private boolean isFollowed, isMyPlaylist;
    // Set by a successful cookie refresh, cleared by the next answer; a failure in between ends the retries
    private boolean isCookieRefreshed;
    /**
     * sectionAudio is the section currently shown or paged; sectionAudio_ receives the section
     * parsed from a page in getData's background fetch.
     */
    private SectionAudio sectionAudio, sectionAudio_;
    private SwipeRefreshLayout refreshView;
    private ShimmerFrameLayout shimmerView;

    private AudioListener audioListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout resource follows the current theme, so the two layouts must declare the same
        // view ids that initComponents looks up.
        int contentView = Helper.isThemeDark() ? R.layout.fragment_album_audios_dark_ : R.layout.fragment_album_audios_light_;
        View mainView = inflater.inflate(contentView, container, false);
        initComponents(mainView);
        // Listeners are attached only after initComponents has assigned the view fields; before
        // that they are still null.
        setOnClickListeners(goBack, btnPlayAll, btnDownloadAll, btnCacheAll, btnAction, txtListSubtitle, btnCancel, btnRemove);
        setOnTouchListeners(mainView, rvBase, goBack, btnPlayAll);
        return mainView;
    }

    private void initComponents(View v) {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Builds a Room handle for this view on the "frogo" database. allowMainThreadQueries is
        // what lets showDownloadAllDialog read the queue from its main-thread post, and
        // fallbackToDestructiveMigration drops stored rows when the schema version changes.
        dbContext = Room.databaseBuilder(getActivity(), DBContext.class, "frogo")
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries()
                .build();
        icPlayAll = v.findViewById(R.id.ic_play_all);
        toolbar = v.findViewById(R.id.toolbar);
        btnAction = v.findViewById(R.id.btn_action);
        collapsingToolbar = v.findViewById(R.id.collapsingToolbar);
        icDownloadAll = v.findViewById(R.id.ic_download_all);
        icCacheAll = v.findViewById(R.id.ic_cache_all);
        btnPlayAll = v.findViewById(R.id.btn_play_all);
        btnDownloadAll = v.findViewById(R.id.btn_download_all);
        btnCacheAll = v.findViewById(R.id.btn_cache_all);
        txtPlayAll = v.findViewById(R.id.txt_play_all);
        txtDownloadAll = v.findViewById(R.id.txt_download_all);
        txtCacheAll = v.findViewById(R.id.txt_cache_all);
        icNotFound = v.findViewById(R.id.ic_not_found);
        refreshView = v.findViewById(R.id.refresh);
        // Pull-to-refresh calls back into onRefresh.
        refreshView.setOnRefreshListener(this);
        cvDownloadAll = v.findViewById(R.id.cv_download_all);
        cvPlayAll = v.findViewById(R.id.cv_play_all);
        appBarLayout = v.findViewById(R.id.app_bar_layout);
        // Scrolling the app bar calls onOffsetChanged, which fades the header and switches the
        // toolbar between its expanded and collapsed looks.
        appBarLayout.addOnOffsetChangedListener(this);
        collapsingInside = v.findViewById(R.id.collapsing_inside);
        sectionAction = v.findViewById(R.id.section_action);
        txtToolbarTitle = v.findViewById(R.id.title);
        txtListTitle = v.findViewById(R.id.playlist_title);
        txtListSubtitle = v.findViewById(R.id.list_subtitle);
        vkPlaylistCover = v.findViewById(R.id.vk_playlist_cover);
        vkPlaylistCoverMid = v.findViewById(R.id.vk_playlist_cover_mid);
        // getLayoutTransition returns non-null only when section_action is laid out with
        // layout-change animation, which this line relies on; CHANGING animates the row when its
        // children change size or visibility.
        sectionAction.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        shimmerView = v.findViewById(R.id.shimmer_view_container);
        // The placeholder shimmer stays hidden until loadAnimation shows it for a load.
        shimmerView.setVisibility(View.INVISIBLE);
        goBack = v.findViewById(R.id.btn_back_playlist);
        shadow = v.findViewById(R.id.shadow);
        rvBase = v.findViewById(R.id.rv_base);
        secRemoveAudioBtns = v.findViewById(R.id.sec_remove_audio_btns);
        btnCancel = v.findViewById(R.id.btn_cancel);
        btnRemove = v.findViewById(R.id.btn_remove);
    }

    /**
     * densityDpi divided by 160 is the pixels-per-dp scale; for example 50 dp at 480 dpi gives 50
     * × 3 = 150 px.
     */
    public static float convertDpToPixel(Context context, float dp) {
        return (dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    private void setOnClickListeners(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    private void setOnTouchListeners(View... views) {
        for (View v : views) {
            v.setOnTouchListener(this);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        artistIsEnable = false;
        if (!hidden && getArguments() != null && getActivity() != null) {
            type = getArguments().getInt("id");
            // When a banner is loaded, the list gets bottom padding equal to the banner height so
            // the banner does not cover the last rows.
            if (Helper.getInstance().isBannerLoaded()) {
                // The ad height is treated as dp and converted to pixels; paddingTop converts 0
                // dp, so the padding ends up equal to the converted ad height.
                int adaptiveHeight = Helper.getAdSize(getActivity()).getHeight();
                int adHeight = (int) convertDpToPixel(getActivity(), adaptiveHeight);
                int paddingTop = (int) convertDpToPixel(getActivity(), 0);
                refreshView.setPadding(0, 0, 0, (adHeight + paddingTop));
            }
            getData();
        }
    }

    /**
     * Picks the source object and tag for the current type and ends in setData(true) unless a
     * branch returns. The explore, playlist and artist branches return when the item counts as
     * already loaded, which keeps the list and scroll position as they were.
     */
    private void getData() {
        if (getActivity() == null) return;
        icNotFound.setVisibility(View.GONE);
        if (type == MainActivity.exploreId) {
            btnAction.setVisibility(View.VISIBLE);
            explore = getArguments().getParcelable("explore");
            listTag = getArguments().getString("tag");
            // Because && binds tighter than ||, this passes when the id differs from lastId, or
            // when the owner id equals lastOwnerId; when neither holds, the method returns without
            // reloading.
            if (explore != null && (explore.getId() != null && !explore.getId().equals(lastId)) || (explore != null && (explore.getOwnerId() != null && explore.getOwnerId().equals(lastOwnerId)))) {
                lastId = explore.getId();
                lastOwnerId = explore.getOwnerId();
            } else return;
        } else if (type == MainActivity.playlistId) {
            btnAction.setVisibility(View.VISIBLE);
            playlist = getArguments().getParcelable("playlist");
            listTag = getArguments().getString("tag");
            if (playlist != null && (playlist.getId() != null && !playlist.getId().equals(lastId)) || (playlist != null && (playlist.getOwnerId() != null && playlist.getOwnerId().equals(lastOwnerId)))) {
                lastId = playlist.getId();
                lastOwnerId = playlist.getOwnerId();
            } else return;
        } else if (type == MainActivity.sectionAudioId) {
            btnAction.setVisibility(View.GONE);
            sectionAudio = getArguments().getParcelable("sectionAudio");
            listTag = getArguments().getString("tag");
            // A new section id is recorded, with the string "null" stored as its owner.
            if (sectionAudio != null && (sectionAudio.getSectionId() != null && !sectionAudio.getSectionId().equals(lastId))) {
                lastId = sectionAudio.getSectionId();
                lastOwnerId = "null";
            } else if (sectionAudio == null || sectionAudio.getSectionId() == null || !sectionAudio.getSectionId().equals(lastId)) {
                if (Helper.isNetworkReady()) {
                    // Fetches and parses the page off the main thread, then posts to the main
                    // looper, because the views may be touched only there.
                    Executor es = Executors.newSingleThreadExecutor();
                    Handler myHandler = new Handler(Looper.getMainLooper());
                    es.execute(() -> {
                        try {
                            // Uses the saved cookie preference and falls back to the WebView
                            // cookie store for the site when none is saved.
                            String cookies = pref.getString("pref_vk_user_cookies", CookieManager.getInstance().getCookie("https://vk.com/"));
                            Document soup = Jsoup.connect(App.server("https://vk.com/audio?audio_id=" + sectionAudio.getNextFrom() + "&section=recoms_audio")).header("Cookie", cookies).get();
                            sectionAudio_ = ApiHelper.getInstance().loadSectionAudioFromHtml(soup.body().html(), 9, false, false, "fromAudios");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        myHandler.post(() -> {
                            // A null section means the fetch or the parse yielded nothing, so the
                            // action row and the shimmer are hidden and the not-found icon is
                            // shown.
                            if (sectionAudio_ == null) {
                                sectionAction.setVisibility(View.INVISIBLE);
                                shimmerView.setVisibility(View.INVISIBLE);
                                icNotFound.setVisibility(View.VISIBLE);
                                Toast.makeText(getActivity(), R.string.msj_not_found, Toast.LENGTH_SHORT).show();
                            } else {
                                cvDownloadAll.setVisibility(View.VISIBLE);
                                // This request's songs arrive as a "sectionAudios" event in
                                // onEvent; the callback here only reacts to failure, by trying a
                                // cookie refresh for action 3.
                                ApiUtil.getInstance(getActivity()).getSectionAudioSongs("Audios_", sectionAudio_.getSectionId(), null, "sectionAudios", result -> {
                                    if (!(boolean) result) refreshCookies(3);
                                });
                            }
                        });
                    });
                } else Toast.makeText(getActivity(), R.string.msj_no_internet_connection, Toast.LENGTH_SHORT).show();
            }
        } else if (type == MainActivity.artistId) {
            btnAction.setVisibility(View.GONE);
            artist = getArguments().getParcelable("artist");
            listTag = getArguments().getString("tag");
            if (artist != null && (artist.getId() != null && !artist.getId().equals(lastId))) {
                lastId = artist.getId();
                lastOwnerId = "nulll";
            } else return;
        }
        // Every path that did not return ends here, including the background-fetch path, which
        // runs without waiting for its own result.
        setData(true);
    }

    @SuppressLint("SetTextI18n")
    private void setData(boolean loadAnimation) {
        AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
        if (type != MainActivity.sectionAudioId) {
            lp.height = (int) getResources().getDimension(R.dimen.collapsing_toolbar_height_large);
            txtToolbarTitle.setVisibility(View.GONE);
        } else {
            lp.height = (int) getResources().getDimension(R.dimen.collapsing_toolbar_height_medium);
            txtToolbarTitle.setVisibility(View.VISIBLE);
        }
        if (type == MainActivity.exploreId) {
            if (explore != null) {
                if (loadAnimation) loadAnimation();
                String coverUrl = explore.getCover();
                _playlistTitle = explore.getText();
                // For explore entries the entry's text becomes the big title and its title becomes
                // the subtitle; the toolbar shows them as "title - text".
                _playlistText = explore.getTitle();
                if (_playlistTitle != null) {
                    // Html.fromHtml drops tags and decodes one level of entities, then
                    // unescapeEntities decodes a second level; for example "Rock &amp;amp; Roll"
                    // becomes "Rock &amp; Roll" and then "Rock & Roll".
                    txtListTitle.setText(Parser.unescapeEntities(String.valueOf(Html.fromHtml(_playlistTitle)), true));
                }
                if (_playlistText != null) {
                    txtListSubtitle.setText(Parser.unescapeEntities(String.valueOf(Html.fromHtml(_playlistText)), true));
                }
                if (_playlistText != null && _playlistTitle != null) {
                    txtToolbarTitle.setText(_playlistText + " - " + _playlistTitle);
                }
                // The task receives the views directly and colors them when the cover is ready; it
                // runs whether or not the song request later succeeds.
                new SetBlurredPlaylistArtAsync(getActivity(), coverUrl, cvDownloadAll, cvPlayAll, txtPlayAll, txtDownloadAll, txtCacheAll, icPlayAll, icDownloadAll, icCacheAll, vkPlaylistCover, vkPlaylistCoverMid).executeOnThreadPool();
                getExploreSongs();
            }
        } else if (type == MainActivity.playlistId) {
            if (playlist != null) {
                if (loadAnimation) loadAnimation();
                String coverUrl = playlist.getCover();
                _playlistTitle = playlist.getTitle();
                _playlistText = playlist.getUser();
                if (_playlistTitle != null) txtListTitle.setText(Parser.unescapeEntities(String.valueOf(Html.fromHtml(_playlistTitle)), true));
                if (_playlistText != null) txtListSubtitle.setText(Parser.unescapeEntities(String.valueOf(Html.fromHtml(_playlistText)), true));
                if (_playlistText != null && _playlistTitle != null) {
                    txtToolbarTitle.setText(Parser.unescapeEntities(String.valueOf(Html.fromHtml(_playlistText)), true) + " - " + Parser.unescapeEntities(String.valueOf(Html.fromHtml(_playlistTitle)), true));
                }
                new SetBlurredPlaylistArtAsync(getActivity(), coverUrl, cvDownloadAll, cvPlayAll, txtPlayAll, txtDownloadAll, txtCacheAll, icPlayAll, icDownloadAll, icCacheAll, vkPlaylistCover, vkPlaylistCoverMid).executeOnThreadPool();
                getPlaylistSongs();
            }
        } else if (type == MainActivity.sectionAudioId) {
            if (sectionAudio != null) {
                if (loadAnimation) loadAnimation();
                // With the title set to empty, the ternary below always takes the single-name
                // form, so the toolbar shows only the decoded section title.
                _playlistTitle = "";
                _playlistText = sectionAudio.getTitle();
                Log.e(TAG, "setData: " + _playlistText);
                if (_playlistText != null) {
                    txtToolbarTitle.setText(_playlistTitle.isEmpty() ? Parser.unescapeEntities(String.valueOf(Html.fromHtml(_playlistText)), true) : Parser.unescapeEntities(String.valueOf(Html.fromHtml(_playlistText)), true) + " - " + Parser.unescapeEntities(String.valueOf(Html.fromHtml(_playlistTitle)), true));
                }
                getSectionAudioSongs();
            }
        } else if (type == MainActivity.artistId) {
            if (artist != null) {
                if (loadAnimation) loadAnimation();
                String coverUrl = artist.getCover();
                _playlistTitle = "";
                _playlistText = artist.getTitle();
                txtListTitle.setText(_playlistText);
                txtListSubtitle.setText(_playlistTitle);
                if (_playlistText != null) {
                    txtToolbarTitle.setText(_playlistTitle.isEmpty() ? _playlistText : _playlistText + " - " + _playlistTitle);
                }
                new SetBlurredPlaylistArtAsync(getActivity(), coverUrl, cvDownloadAll, cvPlayAll, txtPlayAll, txtDownloadAll, txtCacheAll, icPlayAll, icDownloadAll, icCacheAll, vkPlaylistCover, vkPlaylistCoverMid).executeOnThreadPool();
                getArtistSongs();
            }
        }
    }

    /**
     * Shows the shimmer and binds an adapter over an empty SectionAudio so the old rows disappear
     * during loading. The adapter is a local variable, so the audioAdapter field keeps the
     * previous adapter until setList or setAudios replaces it.
     */
    private void loadAnimation() {
        shimmerView.setVisibility(View.VISIBLE);
        shimmerView.showShimmer(true);
        AudioAdapter audioAdapter = new AudioAdapter("Audios_", getActivity(), new SectionAudio(), false, false, null, null);
        rvBase.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvBase.setAdapter(audioAdapter);
    }

    /**
     * Requests the explore list with the saved user id ("demo" when none is saved) and the entry's
     * owner id, id and access hash; the songs come back later as an EventBus event tagged
     * "Audios_", and failure leads to a cookie refresh for action 2.
     */
    private void getExploreSongs() {
        cvDownloadAll.setVisibility(View.VISIBLE);
        ApiUtil.getInstance(getActivity()).getPlaylistSongs(pref.getString("pref_vk_user_id", "demo"),
                explore.getOwnerId(), explore.getId(), explore.getAccessHash(), "Audios_", result -> {
                    if (!(boolean) result) refreshCookies(2);
                });
    }

    private void getPlaylistSongs() {
        String currentUserId = pref.getString("pref_vk_user_id", "demo");
        String usersPlaylistId = playlist.getOwnerId();
        // A playlist counts as the user's when it is followed or owned by the saved user id; this
        // picks the cache table below and the loader mode used when the answer arrives in onEvent.
        isMyPlaylist = playlist.isFollowed() || currentUserId.equals(usersPlaylistId);
        Log.e(TAG, "isMyPlaylist: " + isMyPlaylist);
        // Type 0 lists are read from the device: a link containing "album" loads an album, id "-1"
        // loads recently added songs, and any other id loads a device playlist. Both the album and
        // the playlist ids must parse as a long.
        if (playlist.getType() == 0) { // local user playlist
            Log.e(TAG, "getPlaylistSongs: 1");
            cvDownloadAll.setVisibility(View.GONE);
            cvPlayAll.setVisibility(View.GONE);
            if (playlist.getLink() != null && playlist.getLink().contains("album")) {
                audios = AlbumAudioLoader.getSongsForAlbum(getActivity(), Long.parseLong(playlist.getId()));
            } else if (playlist.getId().equals("-1")) {
                audios = LastAddedLoader.getLastAddedAudios(getActivity());
            } else {
                audios = PlaylistAudioLoader.getSongsInPlaylist(getActivity(), Long.parseLong(playlist.getId()));
            }
            // Device lists are complete at once, so the adapter is built directly without a
            // header.
            setList(false, false);
        } else if (pref.getBoolean("pref_only_cache", false) && "HomePlaylist_".equals(listTag) || pref.getBoolean("pref_only_cache", false) && "UserPlaylist_".equals(listTag)) { //only cache
            Log.e(TAG, "getPlaylistSongs: 2");
            cvDownloadAll.setVisibility(View.GONE);
            cvPlayAll.setVisibility(View.VISIBLE);
            // Without storage permission, audios keeps its previous value and that list is shown.
            if (Helper.checkStoragePermission(getActivity())) {
                audios = SQLiteDb.getInstance().getCachePlaylistItemList(playlist, isMyPlaylist ? "my_playlist_audios" : "home_audios");
            }
            setList(false, false);
        } else { // web playlist
            Log.e(TAG, "getPlaylistSongs: 3");
            cvDownloadAll.setVisibility(View.VISIBLE);
            cvPlayAll.setVisibility(View.VISIBLE);
            // Album links are fetched as albums only when the link contains "album" and splits on
            // "_" into exactly two parts; every other web playlist goes through the playlist
            // request with its access hash.
            if (playlist.getLink() != null && playlist.getLink().contains("album") && playlist.getLink().split("_").length == 2) {
                ApiUtil.getInstance(getActivity()).getAlbumSongs(playlist.getLink(), "Audios_", result -> {
                    if (!(boolean) result) refreshCookies(0);
                });
            } else {
                ApiUtil.getInstance(getActivity()).getPlaylistSongs(currentUserId,
                        usersPlaylistId, playlist.getId(), playlist.getAccessHash(), "Audios_", result -> {
                            if (!(boolean) result) refreshCookies(0);
                        });
            }
        }
    }

    /**
     * Builds the adapter either from sectionAudio (with or without a header row) or from audios,
     * then resets the layout manager, expands the app bar, scrolls to the top and stops the
     * shimmer, which loadAnimation started.
     */
    private void setList(boolean isSectionAudio, boolean hasHeader) {
        if (isSectionAudio) {
            audioAdapter = new AudioAdapter("Audios_", getActivity(), sectionAudio, hasHeader, false, audioListener, this);
        } else {
            audioAdapter = new AudioAdapter("Audios_", getActivity(), audios, hasHeader, audioListener, this);
        }
        rvBase.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvBase.setAdapter(audioAdapter);
        appBarLayout.setExpanded(true, true);
        rvBase.scrollToPosition(0);
        shimmerView.hideShimmer();
    }

    private void getArtistSongs() {
        // Type 0 artists are read from the device by numeric id; otherwise only-cache mode reads
        // the cached list (left unchanged without storage permission), and in every other case the
        // songs are requested from the server, retrying through action 1.
        if (artist.getType() == 0) {
            cvDownloadAll.setVisibility(View.GONE);
            audios = ArtistAudioLoader.getSongsForArtist(getActivity(), Long.parseLong(artist.getId()));
            setList(false, false);
        } else if (pref.getBoolean("pref_only_cache", false)) { //only cache
            cvDownloadAll.setVisibility(View.GONE);
            if (Helper.checkStoragePermission(getActivity())) {
                audios = SQLiteDb.getInstance().getCacheArtistItemList(artist);
            }
            setList(false, false);
        } else {
            cvDownloadAll.setVisibility(View.VISIBLE);
            ApiUtil.getInstance(getActivity()).getUserSongs(pref.getString("pref_vk_user_id", "demo"),
                    artist.getId(), "Audios_", result -> {
                        if (!(boolean) result) refreshCookies(1);
                    });
        }
    }

    /**
     * Action codes: 0 playlist, 1 artist, 2 explore, 3 section, 4 load more. Each retry is made
     * only after a successful cookie refresh. A failed retry comes back here and ends the attempt.
     */
    private void refreshCookies(int action) {
        // Worked trace: the first failure finds the flag false and refreshes the cookie; on
        // success the flag becomes true and the request is repeated; if that retry fails too, this
        // branch clears the flag and stops, giving two attempts in all. A failed cookie refresh
        // leaves the flag false and retries nothing.
        if (isCookieRefreshed) {
            isCookieRefreshed = false;
            return;
        }
        Helper.getInstance().refreshCookie(result -> {
            isCookieRefreshed = (boolean) result;
            if ((boolean) result) {
                switch (action) {
                    case 0:
                        getPlaylistSongs();
                        break;
                    case 1:
                        getArtistSongs();
                        break;
                    case 2:
                        getExploreSongs();
                        break;
                    case 3:
                        getSectionAudioSongs();
                        break;
                    case 4:
                        // Pages again from the sectionAudio field, which loadMoreAudios set before
                        // its failed request.
                        loadMoreAudios(sectionAudio);
                        break;
                }
            }
        });
    }

    private void getSectionAudioSongs() {
        // The "local" section lists every device song from a media cursor with no selection;
        // setList(true, false) builds the adapter from sectionAudio rather than from the loaded
        // audios, and the toolbar shrinks to its small height.
        if (sectionAudio.getSectionId() != null && sectionAudio.getSectionId().equals("local")) {
            cvDownloadAll.setVisibility(View.GONE);
            cvPlayAll.setVisibility(View.GONE);
            audios = LocalAudioLoader.getSongsForCursor(LocalAudioLoader.makeSongCursor(getActivity(), null, null));
            setList(true, false);
            AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
            lp.height = (int) getResources().getDimension(R.dimen.collapsing_toolbar_height_small);
            txtToolbarTitle.setVisibility(View.VISIBLE);
            Log.e(TAG, "getSectionAudioSongs: local");
        } else {
            // A remote section without an id cannot be requested, so the list stays on the
            // shimmer.
            if (sectionAudio.getSectionId() == null) return;
            cvDownloadAll.setVisibility(View.VISIBLE);
            cvPlayAll.setVisibility(View.VISIBLE);
            Log.e(TAG, "getSectionAudioSongs: " + sectionAudio.getSectionId());
            // A null next-from value asks for the first page; the answer arrives as a
            // "sectionAudios" event.
            ApiUtil.getInstance(getActivity()).getSectionAudioSongs("Audios_", sectionAudio.getSectionId(), null, "sectionAudios", result -> {
                if (!(boolean) result) refreshCookies(3);
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when the same subscriber registers twice, so the check guards repeated
        // starts.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Events posted while the fragment is stopped are not delivered here, so a request that
        // finishes then does not update the list.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
        if (data.getTags() == null) return;
        for (String tag : data.getTags()) {
            if (tag != null && tag.equals("Audios_")) {
                isCookieRefreshed = false;
                if (data.getAction() == null) continue;
                switch (data.getAction()) {
                    case "audiosMore":
                        if (audioAdapter != null) {
                            try {
                                // The adapter appends the new page and audios is extended as well,
                                // so play-all and download-all also cover pages loaded later; any
                                // exception is logged and the event is dropped.
                                audioAdapter.addObj(data.getSectionAudio());
                                this.audios.addAll(data.getSectionAudio().getAudios());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "sectionAudios":
                        sectionAudio = data.getSectionAudio();
                        txtToolbarTitle.setText(Parser.unescapeEntities(String.valueOf(Html.fromHtml(sectionAudio.getTitle())), true));
                        this.audios = data.getSectionAudio().getAudios();
                        // A server section replaces the list and is shown with a header row.
                        setList(true, true);
                        break;
                    case "artistSongs":
                        setAudios(ApiHelper.getInstance().loadAudiosFromJson(data.getObj(), 9, "fromArtist"));
                        break;
                    case "playlistSongs":
                        try {
                            try {
                                try {
                                    // The artist id is read from position 17 of the first list
                                    // entry; only when it is present does the subtitle become a
                                    // link to the artist page.
                                    _playlistId = data.getObj().getJSONArray("list").getJSONArray(0).getJSONArray(17).getJSONObject(0).getString("id");
                                    artistIsEnable = true;
                                } catch (Exception ignore) {
                                }
                                // Each optional field has its own try, so a missing key keeps the
                                // field's earlier value, except isFollowed, which falls back to
                                // false. coverUrl and ownerId have no inner try: if either is
                                // missing, the outer catch skips the header update, but the songs
                                // below are still set.
                                _playlistTitle = data.getObj().getString("title");
                            } catch (Exception ignore) {
                            }
                            try {
                                _playlistText = data.getObj().getString("authorName");
                            } catch (Exception ignore) {
                            }
                            try {
                                followHash = data.getObj().getString("followHash");
                            } catch (Exception ignore) {
                            }
                            try {
                                editHash = data.getObj().getString("editHash");
                            } catch (Exception ignore) {
                            }
                            try {
                                lastUpdated = data.getObj().getString("lastUpdated");
                            } catch (Exception ignore) {
                            }
                            try {
                                isFollowed = data.getObj().getBoolean("isFollowed");
                            } catch (Exception ignore) {
                                isFollowed = false;
                            }
                            try {
                                this.playlist.setId(data.getObj().getString("id"));
                            } catch (Exception ignore) {
                            }
                            this.playlist.setCover(data.getObj().getString("coverUrl"));
                            this.playlist.setOwnerId(data.getObj().getString("ownerId"));
                            this.playlist.setFollowHash(followHash);
                            this.playlist.setEditHash(editHash);
                            this.playlist.setLastUpdated(lastUpdated);
                            this.playlist.setFollowed(isFollowed);
                            // Called after followHash, editHash and isFollowed are stored, because
                            // the icon it chooses depends on them.
                            setBtnAction();
                            txtListTitle.setText(Parser.unescapeEntities(String.valueOf(Html.fromHtml(_playlistTitle)), true));
                            txtListSubtitle.setText(Parser.unescapeEntities(String.valueOf(Html.fromHtml(_playlistText)), true));
                            txtListTitle.setVisibility(View.VISIBLE);
                            txtToolbarTitle.setText(Parser.unescapeEntities(String.valueOf(Html.fromHtml(_playlistTitle)), true));
                            new SetBlurredPlaylistArtAsync(getActivity(), this.playlist.getCover(), cvDownloadAll, cvPlayAll, txtPlayAll, txtDownloadAll, txtCacheAll, icPlayAll, icDownloadAll, icCacheAll, vkPlaylistCover, vkPlaylistCoverMid).executeOnThreadPool();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Loader mode 3 is used for the user's own playlists opened with a tag,
                        // otherwise 9; this line runs even when the header parsing above failed.
                        setAudios(ApiHelper.getInstance().loadAudiosFromJson(data.getObj(), (listTag != null && isMyPlaylist) ? 3 : 9, "fromPlaylist"));
                        break;
                    case "sortList":
                        // Reloads every device song and wraps it in a fresh "local" section titled
                        // with the all-audios string, so paging and the list header match the
                        // local section path.
                        this.audios = LocalAudioLoader.getSongsForCursor(LocalAudioLoader.makeSongCursor(getActivity(), null, null));
                        sectionAudio = new SectionAudio(0, "local", getResources().getString(R.string.txt_all_audios), null, false, this.audios);
                        setList(true, false);
                        break;
                    case "editList":
                        // Edit mode lets the adapter collect removal choices, and shows the
                        // cancel/remove row until one of those buttons ends it.
                        this.audioAdapter.setEditMode(true);
                        secRemoveAudioBtns.setVisibility(View.VISIBLE);
                        isEditMode = true;
                        break;
                }
            }
        }
    }

    /**
     * Each audio is tagged with its source, checked in the order
     * playlist, explore, artist, so a set playlist always wins. Playlist and explore ids must
     * parse as a long.
     */
    private void setAudios(List<Audio> audioList) {
        // audios keeps the given list, while the adapter gets tempSongs, a separate list holding
        // the same Audio objects, so later removals from audios do not change the adapter's list.
        audios = audioList;
        List<Audio> tempSongs = new ArrayList<>();
        for (Audio audio : audios) {
            if (this.playlist != null) {
                if (this.playlist.getId() != null) {
                    audio.setPlaylistId(Long.parseLong(this.playlist.getId()));
                }
                Log.e(TAG, "setAudios: 1");
                audio.setPlaylistStr(this.playlist.toString());
            } else if (this.explore != null) {
                if (this.explore.getId() != null) {
                    audio.setPlaylistId(Long.parseLong(this.explore.getId()));
                }
                Log.e(TAG, "setAudios: 2");
                audio.setPlaylistStr(this.explore.toString());
            } else if (this.artist != null) {
                if (this.artist.getId() != null) {
                    audio.setArtistId(this.artist.getId());
                }
                Log.e(TAG, "setAudios: 3");
                audio.setArtistStr(this.artist.toString());
            }
            tempSongs.add(audio);
        }
        // Same rebuild steps as setList, but the adapter is built over the tagged list and has no
        // header.
        audioAdapter = new AudioAdapter("Audios_", getActivity(), tempSongs, false, audioListener, this);
        rvBase.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvBase.setAdapter(audioAdapter);
        appBarLayout.setExpanded(true, true);
        rvBase.scrollToPosition(0);
        shimmerView.hideShimmer();
    }

    /**
     * SRC_ATOP paints the color over the drawable's opaque pixels and keeps its alpha, so an icon
     * drawn in black can be shown in white; a null drawable is returned unchanged.
     */
    public Drawable applyThemeToDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        }
        return drawable;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // verticalOffset runs from 0 when expanded to minus the scroll range when collapsed; with
        // a range of 600 and an offset of -150, alpha is 0.75 and alphaShadow is 0.25, and when
        // fully collapsed alpha is exactly 0.
        float alpha = ((float) verticalOffset / appBarLayout.getTotalScrollRange()) + 1;
        float alphaShadow = (float) Math.abs(verticalOffset) / appBarLayout.getTotalScrollRange();
        // Section lists keep the header content hidden at every offset.
        if (type != MainActivity.sectionAudioId) collapsingInside.setAlpha(alpha);
        else collapsingInside.setAlpha(0);
        shadow.setAlpha(alphaShadow);
        String[] tag = new String[]{"MainActivity"};
        // Runs once when the bar reaches full collapse: it hides the bottom bar by event, scales
        // and fades the action buttons, and gives the toolbar a solid background. isVisibleShadow
        // stops it from running again until the bar expands.
        if (alpha == 0 && isVisibleShadow) {
            EventBus.getDefault().post(new Data(tag, "bottomBarDown"));
            isCollapsed = true;
            Animation myAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_fab_in);
            // Animates the first two children of the action row, so the row is expected to have at
            // least two.
            sectionAction.getChildAt(0).startAnimation(myAnim);
            sectionAction.getChildAt(1).startAnimation(myAnim);
            new Handler().postDelayed(() -> sectionAction.setAlpha(0), 100);
            isVisibleShadow = false;
            // The action row is shown only when there are songs to act on.
            if (audios != null && audios.size() > 0) sectionAction.setVisibility(View.VISIBLE);
            else sectionAction.setVisibility(View.INVISIBLE);
            if (type != MainActivity.sectionAudioId) {
                txtToolbarTitle.setVisibility(View.VISIBLE);
                // isCollapsed is updated before this call, so setBtnAction picks the tinted icons
                // for the solid toolbar.
                setBtnAction();
            }
            toolbar.setBackgroundResource(Helper.isThemeDark() ? R.color.colorDarkPrimary : R.color.colorLightPrimary);
        } else if (alpha != 0 && !isVisibleShadow) {
            EventBus.getDefault().post(new Data(tag, "bottomBarUp"));
            isCollapsed = false;
            Animation myAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_fab_out);
            sectionAction.animate().alpha(1);
            sectionAction.getChildAt(0).startAnimation(myAnim);
            sectionAction.getChildAt(1).startAnimation(myAnim);
            isVisibleShadow = true;
            if (audios != null && audios.size() > 0) sectionAction.setVisibility(View.VISIBLE);
            else sectionAction.setVisibility(View.INVISIBLE);
            if (type != MainActivity.sectionAudioId) {
                txtToolbarTitle.setVisibility(View.GONE);
                setBtnAction();
            }
            toolbar.setBackgroundResource(R.color.colorTransparent);
        }
    }

    private void setBtnAction() {
        // White icons sit over the cover while expanded; when collapsed, black icons are tinted
        // white or black to match the theme.
        if (!isCollapsed) {
            goBack.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_back_white, null));
            // An empty editHash shows an add or remove icon according to isFollowed; a null or
            // non-empty editHash shows the overflow dots that open the action dialog.
            if (editHash != null && editHash.isEmpty()) {
                btnAction.setImageDrawable(ResourcesCompat.getDrawable(getResources(), isFollowed ? R.drawable.ic_remove_playlist_white : R.drawable.ic_add_playlist_white, null));
            } else {
                btnAction.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_dots_vertical_white, null));
            }
        } else {
            goBack.setImageDrawable(applyThemeToDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_back_black, null), Helper.isThemeDark() ? Color.WHITE : Color.BLACK));
            if (editHash != null && editHash.isEmpty()) {
                btnAction.setImageDrawable(applyThemeToDrawable(ResourcesCompat.getDrawable(getResources(), isFollowed ? R.drawable.ic_remove_playlist_black : R.drawable.ic_add_playlist_black, null), Helper.isThemeDark() ? Color.WHITE : Color.BLACK));
            } else {
                btnAction.setImageDrawable(applyThemeToDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_dots_vertical_black, null), Helper.isThemeDark() ? Color.WHITE : Color.BLACK));
            }
        }
        // Device playlists hide the action button but keep its space, since INVISIBLE still takes
        // part in layout.
        if (playlist != null && playlist.getType() == 0) {
            btnAction.setVisibility(View.INVISIBLE);
        } else {
            btnAction.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void loadMoreAudios(SectionAudio sectionAudio) {
        this.sectionAudio = sectionAudio;
        ApiUtil.getInstance(getActivity()).getSectionAudioSongs("Audios_", sectionAudio.getSectionId(), sectionAudio.getNextFrom(), "audiosMore", result -> {
            if (!(boolean) result) refreshCookies(4);
        });
    }

    @Override
    public void onRefresh() {
        // The spinner stops at once because the shimmer shows progress instead; reloading is
        // skipped in edit mode so pending removal choices are not discarded.
        refreshView.setRefreshing(false);
        if (isEditMode) return;
        // setData reloads the current source directly, without getData's already-loaded check.
        new Handler().postDelayed(() -> setData(true), 200);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Any touch on the views registered in onCreateView hides the cache-all button; returning
        // false lets the touch continue, so clicks and scrolling still work.
        btnCacheAll.setVisibility(View.GONE);
        isVisibleCacheAll = false;
        return false;
    }

    @Override
    public void onAttach(@NonNull Context activity) {
        super.onAttach(activity);
        // A host that does not implement AudioListener fails here at attach time rather than later
        // at play-all.
        if (activity instanceof AudioListener) {
            audioListener = (AudioListener) activity;
        } else {
            throw new RuntimeException(activity + " must implement AudioListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so play-all and the adapters stop calling into the old activity.
        audioListener = null;
    }

    @Override
    public void onClick(View view) {
        String[] tags = new String[1];
        int id = view.getId();
        if (id == R.id.btn_back_playlist) {
            tags[0] = "MainActivity";
            EventBus.getDefault().post(new Data(tags, "goBack"));
        } else if (id == R.id.btn_download_all) {
            if (getActivity() == null) return;
            // With a list tag, the first tap only reveals the cache-all button and the second tap
            // hides it and starts the download; without a tag, the download starts on the first
            // tap.
            if (listTag != null) {
                if (!isVisibleCacheAll) {
                    btnCacheAll.setVisibility(View.VISIBLE);
                    isVisibleCacheAll = true;
                } else {
                    btnCacheAll.setVisibility(View.GONE);
                    isVisibleCacheAll = false;
                    if (this.audios != null && this.audios.size() > 0) {
                        // When Helper.isAmk is false, the disable-ads screen opens instead of the
                        // download dialog.
                        if (Helper.isAmk(getActivity())) showDownloadAllDialog(false);
                        else {
                            startActivity(new Intent(getActivity(), DisableAdsActivity.class));
                            getActivity().overridePendingTransition(R.anim.enter, R.anim.fade_out);
                        }
                    }
                }
            } else {
                if (this.audios != null && this.audios.size() > 0) {
                    if (Helper.isAmk(getActivity())) showDownloadAllDialog(false);
                    else {
                        startActivity(new Intent(getActivity(), DisableAdsActivity.class));
                        getActivity().overridePendingTransition(R.anim.enter, R.anim.fade_out);
                    }
                }
            }
        } else if (id == R.id.btn_cache_all) {
            if (getActivity() == null) return;
            btnCacheAll.setVisibility(View.GONE);
            isVisibleCacheAll = false;
            if (this.audios != null && this.audios.size() > 0) {
                if (Helper.isAmk(getActivity())) showDownloadAllDialog(true);
                else {
                    startActivity(new Intent(getActivity(), DisableAdsActivity.class));
                    getActivity().overridePendingTransition(R.anim.enter, R.anim.fade_out);
                }
            }
        } else if (id == R.id.btn_play_all) {
            if (this.audios != null && this.audios.size() > 0 && audioListener != null) {
                audioListener.onClickPlayAll(this.audios);
            }
        } else if (id == R.id.list_subtitle) {
            // Opens the artist page only after a playlist answer supplied an artist id, passing
            // that id with the subtitle text as the name.
            if (!artistIsEnable) return;
            AudioArtist artist = new AudioArtist(_playlistId, _playlistText);
            tags[0] = "MainActivity";
            EventBus.getDefault().post(new Data(tags, "artistPage", artist));
        } else if (id == R.id.btn_action) {
            // An explore list opened before any playlist has no playlist to act on.
            if (getActivity() == null || playlist == null) return;
            // An empty edit hash toggles the follow state on the server, and only a successful
            // answer flips isFollowed and redraws the icon; otherwise the action dialog opens,
            // after any earlier one is dismissed so only one is shown.
            if (playlist.getEditHash() != null && playlist.getEditHash().isEmpty()) {
                if (Helper.isNetworkReady()) {
                    ApiUtil.getInstance(getActivity()).addPlaylist(playlist.getFollowHash(), playlist.getId(), playlist.getOwnerId(), result -> {
                        if ((boolean) result) {
                            isFollowed = !isFollowed;
                            playlist.setFollowed(isFollowed);
                            setBtnAction();
                            Toast.makeText(getActivity(), R.string.msj_successful, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Toast.makeText(getActivity(), R.string.msj_no_internet_connection, Toast.LENGTH_SHORT).show();
                }
            } else {
                if (playlistActionDialog != null) {
                    playlistActionDialog.dismiss();
                }
                playlistActionDialog = new PlaylistActionDialog(playlist, audios);
                playlistActionDialog.show(getActivity().getSupportFragmentManager(), playlistActionDialog.getTag());
            }
        } else if (id == R.id.btn_cancel) {
            // Leaves edit mode without sending anything; the songs still in audios are unchanged.
            audioAdapter.setEditMode(false);
            isEditMode = false;
            secRemoveAudioBtns.setVisibility(View.GONE);
        } else if (id == R.id.btn_remove) {
            // Sends the playlist back with the selected songs left out. For remaining songs (owner
            // 1, id 10, hash "a") and (owner 1, id 11, hash "b"), the list becomes
            // "1_10_a,1_11_b"; the substring drops the trailing comma, and if every song was
            // removed the list is empty.
            if (audioAdapter.getRemovedItems().size() == 0) return;
            String trackIdList = "";
            StringBuilder sb = new StringBuilder();
            for (Audio removedAudio : audioAdapter.getRemovedItems()) {
                this.audios.remove(removedAudio);
            }
            if (this.audios.size() > 0) {
                for (Audio audio : this.audios) {
                    sb.append(audio.getOwnerId() + "_" + audio.getId() + "_" + audio.getAccessHash() + ",");
                }
                trackIdList = sb.substring(0, sb.length() - 1);
            }
            // On success, edit mode ends and the list reloads 200 ms later; any failure shows the
            // no-connection message.
            ApiUtil.getInstance(getActivity()).createPlaylist(trackIdList,
                    playlist.getTitle(), playlist.getEditHash(), playlist.getId(), result -> {
                        if ((boolean) result) {
                            Toast.makeText(getActivity(), R.string.msj_successful, Toast.LENGTH_SHORT).show();
                            audioAdapter.setEditMode(false);
                            isEditMode = false;
                            secRemoveAudioBtns.setVisibility(View.GONE);
                            new Handler().postDelayed(() -> setData(true), 200);
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Queues every song in audios for download or, with isCacheAll, for caching, then starts the
     * download service. Test users get the disabled dialog instead, and no network only shows a
     * toast.
     */
    private void showDownloadAllDialog(boolean isCacheAll) {
        if (getActivity() == null) return;
        if (Helper.isTestUser()) {
            Helper.showDisabledDialog(getActivity());
            return;
        }
        if (Helper.isNetworkReady()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Helper.checkStoragePermission(getActivity())) {
                    // Without storage permission it requests both permissions and returns without
                    // queueing anything; request code 1006 marks a cache request and 1005 a
                    // download request for the permission result.
                    getActivity().requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, isCacheAll ? 1006 : 1005);
                    return;
                }
            }
            Executor es = Executors.newSingleThreadExecutor();
            Handler myHandler = new Handler(Looper.getMainLooper());
            es.execute(() -> {
                //Add songs list to db
                for (Audio audio : audios) {
                    boolean isVkMix = audio.getType() == 2;
                    audio.setAction(getResources().getString(isCacheAll ? R.string.txt_cache : R.string.txt_download));
                    Audio item = dbContext.dbActions().getDownloadingAudio(audio.getId(), audio.getOwnerId(), audio.getAction());
                    if (item == null && !isVkMix) {
                        dbContext.dbActions().addDownloadingAudio(audio);
                        int count = pref.getInt(isCacheAll ? "total_caching_count" : "total_downloading_count", 0);
                        pref.edit().putInt(isCacheAll ? "total_caching_count" : "total_downloading_count", (count + 1)).apply();
                    }
                }
                // Back on the main thread, the service starts when the queue for this action is
                // not empty, which also counts rows queued earlier.
                myHandler.post(() -> {
                    //Start downloading immediately
                    String action = getResources().getString(isCacheAll ? R.string.txt_cache : R.string.txt_download);
                    List<Audio> audioList = dbContext.dbActions().getDownloadingAudioListByAction(action);
                    if (audioList.size() > 0) {
                        Helper.checkPermissionsForStartDownService(getActivity(), isCacheAll, null);
                    }
                });
            });
        } else
            Toast.makeText(getActivity(), R.string.msj_no_internet_connection, Toast.LENGTH_SHORT).show();
    }

    /**
     * Static, so it keeps no fragment reference and gets every view it colors from its caller. The
     * constructor runs on the calling thread and builds the blurred default art as entry 0;
     * doInBackground adds the blurred cover as entry 1 when it loads; onPostExecute shows the best
     * entry, the plain cover, and button colors taken from the cover.
     */
    private static class SetBlurredPlaylistArtAsync extends CustomAsyncTask {

        private final List<Drawable> drawableList = new ArrayList<>();
        private final Context context;
        private final String url;
        private Bitmap midCoverBitmap;
        private final CardView cvDownloadAll, cvPlayAll;
        private final TextView txtPlayAll, txtDownloadAll, txtCacheAll;
        private final ImageView icPlayAll, icDownloadAll, icCacheAll;
        private final ImageView vkPlaylistCover, vkPlaylistCoverMid;

        public SetBlurredPlaylistArtAsync(Context context, String albumCover, CardView cvDownloadAll, CardView cvPlayAll, TextView txtPlayAll, TextView txtDownloadAll, TextView txtCacheAll, ImageView icPlayAll, ImageView icDownloadAll, ImageView icCacheAll, ImageView vkPlaylistCover, ImageView vkPlaylistCoverMid) {
            this.context = context;
            this.url = albumCover;
            this.cvDownloadAll = cvDownloadAll;
            this.cvPlayAll = cvPlayAll;
            this.txtPlayAll = txtPlayAll;
            this.txtDownloadAll = txtDownloadAll;
            this.txtCacheAll = txtCacheAll;
            this.icPlayAll = icPlayAll;
            this.icDownloadAll = icDownloadAll;
            this.icCacheAll = icCacheAll;
            this.vkPlaylistCover = vkPlaylistCover;
            this.vkPlaylistCoverMid = vkPlaylistCoverMid;
            try {
                int res;
                if (Helper.isThemeDark()) {
                    // Artist lists get the artist placeholder and all other types the playlist
                    // placeholder, in the current theme's variant.
                    res = type == MainActivity.artistId ? R.drawable.ic_def_artist_dark : R.drawable.ic_def_playlist_dark;
                } else {
                    res = type == MainActivity.artistId ? R.drawable.ic_def_artist_light : R.drawable.ic_def_playlist_light;
                }
                Bitmap bmpDefault = Helper.getInstance().getBitmapFromVectorDrawable(res);
                if (bmpDefault != null)
                    drawableList.add(Helper.getInstance().convertBitmapToBlurredDrawable(bmpDefault, context, 6));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground() {
            if (url != null && !url.isEmpty() && !url.startsWith("content://media/external")) {
                try (InputStream in = new URL(url).openConnection().getInputStream()) {
                    midCoverBitmap = BitmapFactory.decodeStream(in);
                    drawableList.add(Helper.getInstance().convertBitmapToBlurredDrawable(midCoverBitmap, context, 6));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (url != null && !url.contains("content://media/external/audio/albumart/-1")) {
                Uri uri = Uri.parse(url);
                try {
                    midCoverBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                    drawableList.add(Helper.getInstance().convertBitmapToBlurredDrawable(midCoverBitmap, context, 6));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The list holds one or two drawables, or none when the default art could not be built
            // and no cover loaded.
            return drawableList;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Object object) {
            List<Drawable> drawableList = (List<Drawable>) object;
            // With no drawables there is nothing to show, and the views keep their previous images
            // and colors.
            if (context == null || drawableList.size() <= 0) return;
            // The blurred cover is preferred over the blurred default for the large background
            // image.
            Glide.with(context)
                    .load(drawableList.size() > 1 ? drawableList.get(1) : drawableList.get(0))
                    .centerInside().transform(new PositionedCropTransformation(1f, 0f))
                    .skipMemoryCache(false)
                    .into(vkPlaylistCover);
            // The sharp cover goes into the middle image; while it is loading or when it is null,
            // the theme's default playlist art shows as the placeholder.
            Glide.with(context)
                    .load(midCoverBitmap)
                    .centerInside().transform(new PositionedCropTransformation(1f, 0f))
                    .skipMemoryCache(false)
                    .placeholder(Helper.isThemeDark() ? context.getResources().getDrawable(R.drawable.ic_def_playlist_dark) : context.getResources().getDrawable(R.drawable.ic_def_playlist_light))
                    .into(vkPlaylistCoverMid);
            if (midCoverBitmap != null) {
                Palette.Builder builder = new Palette.Builder(midCoverBitmap);
                // Palette generates asynchronously and delivers the result on the main thread; the
                // dominant color falls back to colorBlue, and the text color is chosen to contrast
                // with it.
                builder.generate(palette -> {
                    int backgroundColor = palette.getDominantColor(ContextCompat.getColor(context, R.color.colorBlue));
                    int textColor = Helper.getContrastColor(backgroundColor);
                    setActionBtnColors(cvDownloadAll, cvPlayAll, txtPlayAll, txtDownloadAll, txtCacheAll,
                            icPlayAll, icDownloadAll, icCacheAll, backgroundColor, textColor);
                });
            } else {
                // Without a cover bitmap the buttons use blue with white text.
                setActionBtnColors(cvDownloadAll, cvPlayAll, txtPlayAll, txtDownloadAll, txtCacheAll,
                        icPlayAll, icDownloadAll, icCacheAll,
                        context.getResources().getColor(R.color.colorBlue), context.getResources().getColor(R.color.white));
            }
        }
    }

    /**
     * Gives both cards the background color, and all three labels and icons the text color, so the
     * download, play and cache buttons stay readable on the chosen background.
     */
    private static void setActionBtnColors(CardView cvDownloadAll, CardView cvPlayAll, TextView txtPlayAll,
                                           TextView txtDownloadAll, TextView txtCacheAll, ImageView icPlayAll,
                                           ImageView icDownloadAll, ImageView icCacheAll, int backgroundColor, int textColor) {
        cvDownloadAll.setCardBackgroundColor(backgroundColor);
        cvPlayAll.setCardBackgroundColor(backgroundColor);
        txtPlayAll.setTextColor(textColor);
        txtDownloadAll.setTextColor(textColor);
        txtCacheAll.setTextColor(textColor);
        icPlayAll.setColorFilter(textColor);
        icDownloadAll.setColorFilter(textColor);
        icCacheAll.setColorFilter(textColor);
    }
}
