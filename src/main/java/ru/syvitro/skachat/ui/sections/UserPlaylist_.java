package ru.syvitro.skachat.ui.sections;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.Jsoup;

import ru.syvitro.skachat.app.App;
import ru.syvitro.skachat.MainActivity;
import ru.syvitro.skachat.R;
import ru.syvitro.skachat.adapters.PlaylistAdapter;
import ru.syvitro.skachat.dao.Data;
import ru.syvitro.skachat.dao.Playlist;
import ru.syvitro.skachat.dao.SectionPlaylist;
import ru.syvitro.skachat.db.SQLiteDb;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.listener.MorePlaylistListener;
import ru.syvitro.skachat.listener.PlaylistListener;
import ru.syvitro.skachat.util.ApiUtil;

/**
 * Fragmento que contém referência para PlaylistAdapter
 */
public class UserPlaylist_ extends Fragment implements View.OnClickListener, MorePlaylistListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "UserPlaylist_";

    // Contêiner usado para passar listas de reprodução para o Adaptador
    private SectionPlaylist sectionPlaylist;

    // Adaptador que contém a lista de álbuns
    private PlaylistAdapter playlistAdapter;

    // PlaylistListener Instancia a interface usada para se comunicar com a atividade
    private PlaylistListener playlistListener;

    // Verdadeiro quando ao obter a seção é amigo ou para minhas listas de reprodução
    private boolean isFriend;

    // Usado para obter preferências
    private SharedPreferences pref;

    // Valores dependentes do usuário ou amigo
    private String ownerId, sectionId;

    // Set by a successful cookie refresh for the request it repeats, so a second failure ends there
    private boolean isCookieRefreshed;

    // Imagem usada para indicar que não há músicas
    private ImageView icNotFound;

    // Lista de animação
    private ShimmerFrameLayout shimmerView;

    // Lista de reciclagem
    private RecyclerView rvBase;

    // Atualizar objeto de vista
    private SwipeRefreshLayout refresh;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The theme is read only here, so the layout variant is fixed for the life of this view.
        return inflater.inflate(Helper.isThemeDark() ? R.layout.fragment_my_playlists_dark_ : R.layout.fragment_my_playlists_light_, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        initComponents(view);
        getUserPlaylists(false);
    }

    /**
     * Showcases início da animação
     */
    private void loadAnimation() {
        shimmerView.setVisibility(View.VISIBLE);
        shimmerView.showShimmer(true);

        // Placeholder adapter with an empty section and no listeners, shown in a two-column grid
        // while the real list loads.
        playlistAdapter = new PlaylistAdapter(TAG, getActivity(), new SectionPlaylist(), false, false, null, null);
        rvBase.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        rvBase.setAdapter(playlistAdapter);
    }

    private void initComponents(@NonNull View view) {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        shimmerView = view.findViewById(R.id.shimmer_view_container);
        // Kept hidden until a load starts, so the empty screen shows no animation.
        shimmerView.setVisibility(View.INVISIBLE);

        refresh = view.findViewById(R.id.refresh);
        refresh .setOnRefreshListener(this);

        rvBase = view.findViewById(R.id.rv_base);
        icNotFound = view.findViewById(R.id.ic_not_found);
    }

    private void setOnClickListeners(View... views) {
        for (View v : views)
            v.setOnClickListener(this);
    }

    /**
     * Obtém as listas de reprodução do usuário ou amigo
     */
    private void getUserPlaylists(boolean isRefreshing) {
        if (getActivity() == null)
            return;
        icNotFound.setVisibility(View.GONE);

        // Any page but my own ("type" myPage) is a friend's or group's; the owner comes from "userId".
        if (getArguments() != null && !"myPage".equals(getArguments().getString("type"))) {
            isFriend = true;
            ownerId = getArguments().getString("userId");
        } else {
            isFriend = false;
            ownerId = pref.getString("pref_vk_user_id", "demo");
        }

        final String type = isFriend ? getArguments().getString("type") : "myPage";
        final boolean isRetry = isCookieRefreshed;
        isCookieRefreshed = false;

        // In cache-only mode only the own page ("myPage") reads cached playlists, and only with
        // storage permission; other owners get an empty list, which shows the not-found icon.
        if (pref.getBoolean("pref_only_cache", false)) {
            if (type.equals("myPage")) {
                if (Helper.checkStoragePermission(getActivity())) {
                    setList(SQLiteDb.getInstance().getCachePlaylistList(1));
                }
            } else setList(new ArrayList<>());
        } else {
            if (Helper.isNetworkReady()) {
                loadAnimation();

                Log.e(TAG, "getUserPlaylists: ");
                // The page is fetched on a new single-thread executor, off the main thread. Stored
                // cookies are used, else the WebView cookies for vk.com; the fallback argument is
                // evaluated on every call.
                Executor executor = Executors.newSingleThreadExecutor();
                Handler handler = new Handler(Looper.getMainLooper());
                executor.execute(() -> {
                    try {
                        if (isFriend) {
                            String cookieVk = pref.getString("pref_vk_user_cookies", CookieManager.getInstance().getCookie("https://vk.com/"));
                            // The section id is the data-id attribute of the catalog block; friend
                            // and own pages use different URLs and selectors.
                            sectionId = Jsoup.connect(App.server("https://vk.com/audios" + ownerId + "?section=playlists"))
                                    .header("Cookie", cookieVk)
                                    .get().body().select("div.CatalogBlock__layout--list").attr("data-id");
                        } else {
                            String cookieVk = pref.getString("pref_vk_user_cookies", CookieManager.getInstance().getCookie("https://vk.com/"));
                            sectionId = Jsoup.connect(App.server("https://vk.com/audios" + ownerId + "?block=my_playlists&section=all"))
                                    .header("Cookie", cookieVk)
                                    .get().body().select("div.CatalogBlock__my_playlists").attr("data-id");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Posted back to the main looper before calling ApiUtil. Results arrive as the
                    // "playlists" event; a false result refreshes cookies and reloads from step 0,
                    // unless this load is already that reload.
                    handler.post(() -> ApiUtil.getInstance(getActivity()).getPlaylists(TAG, sectionId, null, !isFriend, "playlists", value -> {
                        if (!(Boolean) value && !isRetry) {
                            refreshCookies(0);
                        }
                    }));
                });
            } else {
                // An indefinite snackbar offers cache-only mode. Accepting saves the preference
                // and, after 1 second, posts a sticky "updateList" to the listed tags.
                Snackbar snackbar = Snackbar.make(shimmerView, R.string.msj_no_internet_connection, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.txt_enable_cache, v -> {
                    snackbar.dismiss();
                    pref.edit().putBoolean("pref_only_cache", true).apply();

                    new Handler().postDelayed(() -> {
                        String[] tags = {"Home_", "UserPlaylist_", "UserMusic_", "MainActivity"};
                        EventBus.getDefault().postSticky(new Data(tags, "updateList"));
                    }, 1_000);
                });

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbar.getView().getLayoutParams();
                snackbar.setAnchorView(MainActivity.bottomNavigationView);
                snackbar.getView().setLayoutParams(params);
                snackbar.show();

                // Nothing is loading, so the placeholder animation is hidden.
                shimmerView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Renova os cookies e repete a requisição correspondente
     * Passo 0 para a primeira carga
     * Passo 1 para carregar mais itens
     */
    private void refreshCookies(int step) {
        // Only a successful cookie refresh repeats the request, once; an unsuccessful one ends the
        // attempt.
        Helper.getInstance().refreshCookie(value -> {
            isCookieRefreshed = (Boolean) value;
            if ((Boolean) value)
                switch (step) {
                    case 0:
                        getUserPlaylists(true);
                        break;

                    case 1:
                        // Uses the section saved by loadMoreAlbumPlaylist, so step 1 is valid only
                        // after that method has run.
                        loadMoreAlbumPlaylist(sectionPlaylist);
                        break;
                }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if the same subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Ouvinte usado para ouvir dados da atividade
     *
     * @param data contém a ação a ser executado e valores a serem anexados
     *  */
    @SuppressWarnings("ConstantConditions")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
        if (data.getTags() == null)
            return;

        for (String t : data.getTags()) {
            if (t == null)
                continue;

            if (t.equals(TAG) && data.getAction() != null) {
                switch (data.getAction()) {
                    case "bottomToTop":
                        // Posted so the scroll runs after any pending layout of the list.
                        new Handler().post(() -> rvBase.smoothScrollToPosition(0));
                        break;

                    case "updateList":
                        onRefresh();
                        break;

                    case "playlists":
                        setList(data.getSectionPlaylist());
                        break;

                    case "playlistsMore":
                        // Appends to the current adapter; ignored if none exists yet, and errors
                        // from addObj are only logged.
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

    // Configura a lista a partir das listas de reprodução em cache
    private void setList(List<Playlist> value) {
        // Cached lists pass false for more items, so no further pages are requested.
        playlistAdapter = new PlaylistAdapter(TAG, getActivity(), value, false, false, playlistListener, this);
        rvBase.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        rvBase.setAdapter(playlistAdapter);

        // A null or empty list shows the not-found icon; otherwise the container stays visible
        // with its animation stopped.
        if (value != null && value.size() > 0) {
            shimmerView.setVisibility(View.VISIBLE);
            shimmerView.hideShimmer();
            icNotFound.setVisibility(View.GONE);
        } else {
            shimmerView.setVisibility(View.INVISIBLE);
            icNotFound.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Configura a lista para o adaptador
     *
     * @param value a lista de dados a ser passada
     */
    private void setList(SectionPlaylist value) {
        // value must not be null, since isHasMore is read before any check; its flag decides
        // whether the adapter can ask for more.
        playlistAdapter = new PlaylistAdapter(TAG, getActivity(), value, value.isHasMore(), false, playlistListener, this);
        rvBase.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        rvBase.setAdapter(playlistAdapter);

        if (value.getPlaylists() != null && value.getPlaylists().size() > 0) {
            icNotFound.setVisibility(View.GONE);
            shimmerView.setVisibility(View.VISIBLE);
            shimmerView.hideShimmer();
        } else {
            shimmerView.setVisibility(View.INVISIBLE);
            icNotFound.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Instancia o Listener usado para se comunicar com a atividade
     *
     * @param context instância da interface
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement PlaylistListener, otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof PlaylistListener) {
            playlistListener = (PlaylistListener) context;
        } else throw new RuntimeException(context + " must implement PlaylistListener");
    }

    /**
     * Destrói o objeto Listener quando o Fragmento não está mais sendo usado
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; adapters built after this receive a null listener.
        playlistListener = null;
    }

    @Override
    public void loadMoreAlbumPlaylist(SectionPlaylist sectionPlaylist) {
        // Saved so a cookie refresh at step 1 can repeat this same request; results arrive as the
        // "playlistsMore" event; a repeated request that fails again refreshes no more.
        this.sectionPlaylist = sectionPlaylist;
        final boolean isRetry = isCookieRefreshed;
        isCookieRefreshed = false;
        ApiUtil.getInstance(getActivity()).getPlaylists(TAG, sectionPlaylist.getSectionId(), sectionPlaylist.getNextFrom(), !isFriend, "playlistsMore", value -> {
            if (!(Boolean) value && !isRetry) {
                refreshCookies(1);
            }
        });
    }

    @Override
    public void onRefresh() {
        getUserPlaylists(true);
        // The pull-to-refresh spinner stops at once; loading progress is then shown by the
        // shimmer.
        refresh.setRefreshing(false);
    }

}
