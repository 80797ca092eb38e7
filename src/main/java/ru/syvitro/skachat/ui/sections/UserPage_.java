/*
 * Shows one of three pages (the logged-in user's own, a friend's or a group's), chosen from the
 * "id" argument each time the fragment becomes visible. Each page builder fills or hides the
 * header, creates a fresh UserMusic_ and UserPlaylist_ pair sharing one argument Bundle, hands
 * them to the pager adapter and rebinds the tabs. The three "Setted" flags and title record which
 * page was built last, so onHiddenChanged rebuilds only when the target changes. EventBus events
 * tagged UserPage_ with loginVK or logoutVK rebuild the own page; registration follows onStart and
 * onStop. initComponents must run before any builder, since builders use pref, the adapter and the
 * views it assigns.
 */
package ru.syvitro.skachat.ui.sections;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.parser.Parser;

import ru.syvitro.skachat.MainActivity;
import ru.syvitro.skachat.R;
import ru.syvitro.skachat.adapters.FragmentPagerAdapter;
import ru.syvitro.skachat.dao.Data;
import ru.syvitro.skachat.dao.Friend;
import ru.syvitro.skachat.dao.Group;
import ru.syvitro.skachat.helper.Helper;

/**
 * Fragment permitindo ao usuário ver sua própria página, de um amigo, de um grupo e para fazer login
 */
public class UserPage_ extends Fragment implements View.OnClickListener {

    /**
     * Matched against the tags of incoming events in onEvent, so only events addressed to this
     * page are handled.
     */
    private static final String TAG = "UserPage_";

    // Fragmento para listar músicas e listas de reprodução
    private UserMusic_ myMusic = new UserMusic_();
    /**
     * Both fields are replaced by every page builder; the page-change callback reads them when its
     * delayed task runs, so it always reaches the current pair.
     */
    private UserPlaylist_ myPlaylist = new UserPlaylist_();

    // Armazena contêineres de tipo Fragment para transferir aos Adaptadores
    private FragmentPagerAdapter fragmentPagerAdapter;

    // Preferências compartilhadas e imagem de usuário
    private SharedPreferences pref;
    private ImageView photo;

    // Visualização do layout e do visualizador de páginas
    private LinearLayout secPage;
    private RelativeLayout secTop;
    private ViewPager2 viewPager;

    // Verdadeiro quando a página já foi configurada
    private boolean isFriendSetted, isGroupSetted, isMyPageSetted;

    // Título da página exibida, usado para evitar atualizá-la sem necessidade
    private String title = "";

    // Textos de vista
    private TextView txtTitle;

    // Objetos de visualização
    private TabLayout tabLayout;
    private Button btnLogin;
    // The mediator of the pages shown, detached when the pages are rebuilt
    private TabLayoutMediator tabMediator;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is picked by theme; both layouts must contain every view id looked up in
        // initComponents.
        return inflater.inflate(Helper.isThemeDark() ? R.layout.fragment_user_page_dark_ : R.layout.fragment_user_page_light_, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // initComponents assigns btnLogin, so it has to run before the listener is set.
        initComponents(view);
        setOnClickListeners(btnLogin);
    }

    /**
     * Define a pagina pessoal para o usuário logado
     */
    private void setMyPage() {
        // The own page never shows the photo and title header.
        secTop.setVisibility(View.GONE);
        // Returning here leaves the flags untouched, so the next onHiddenChanged tries again.
        if (getActivity() == null)
            return;

        // "demo" is the default when no user id is stored; then only the login button is shown and
        // no pages are built.
        if (pref.getString("pref_vk_user_id", "demo").equals("demo")) {
            btnLogin.setVisibility(View.VISIBLE);
            secPage.setVisibility(View.GONE);
        } else {
            btnLogin.setVisibility(View.GONE);
            secPage.setVisibility(View.VISIBLE);

            List<String> titles = new ArrayList<>();
            titles.add(getActivity().getResources().getString(R.string.txt_my_music));
            titles.add(getActivity().getResources().getString(R.string.txt_my_playlist));

            Bundle bundle = new Bundle();
            bundle.putString("type", "myPage");
            bundle.putString("userId", pref.getString("pref_vk_user_id", "demo"));
            // The child fragments get MainActivity.playlistId as their "id", not the id this page
            // was opened with.
            bundle.putInt("id", MainActivity.playlistId);

            // New instances are needed because arguments are set once per fragment and each page
            // carries a different Bundle.
            myMusic = new UserMusic_();
            myPlaylist = new UserPlaylist_();

            myMusic.setArguments(bundle);
            myPlaylist.setArguments(bundle);

            List<Fragment> fragments = new ArrayList<>();
            fragments.add(myMusic);
            fragments.add(myPlaylist);

            // setAdapter must come before attachTabs, because a TabLayoutMediator throws on attach
            // when the pager has no adapter.
            fragmentPagerAdapter.setFragments(fragments);
            viewPager.setAdapter(fragmentPagerAdapter);
            attachTabs(titles);
        }

        // The flags are set in both branches, so a logged-out visit also counts as the own page
        // being built.
        isGroupSetted = false;
        isMyPageSetted = true;
        isFriendSetted = false;
    }

    private void setOnClickListeners(View... views) {
        for (View v : views)
            v.setOnClickListener(this);
    }

    private void initComponents(@NonNull View view) {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        fragmentPagerAdapter = new FragmentPagerAdapter(getChildFragmentManager(), getLifecycle());

        btnLogin = view.findViewById(R.id.btn_login);
        secPage = view.findViewById(R.id.sec_page);
        photo = view.findViewById(R.id.photo);
        secTop = view.findViewById(R.id.sec_top);
        txtTitle = view.findViewById(R.id.txt_title);
        viewPager = view.findViewById(R.id.view_pager);

        // Half a second after a page is selected, the matching child gets onHiddenChanged(false):
        // position 1 is the playlist page and any other position the music page.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                if (position == 1)
                    new Handler().postDelayed(() -> myPlaylist.onHiddenChanged(false), 500);
                else new Handler().postDelayed(() -> myMusic.onHiddenChanged(false), 500);
            }
        });

        tabLayout = view.findViewById(R.id.tab_layout);
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when a subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
        // Events without tags are ignored; null tags inside the array are skipped, and an action
        // is handled only when one tag equals TAG.
        if (data.getTags() == null)
            return;

        for (String t : data.getTags()) {
            if (t == null)
                continue;

            if (t.equals(TAG) && data.getAction() != null) {
                switch (data.getAction()) {
                    case "loginVK":
                    case "logoutVK":
                        // Login and logout share one path, because setMyPage itself reads the
                        // stored user id to choose between the login button and the pages.
                        setMyPage();
                        break;
                }
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Without arguments the fragment keeps whatever it showed before.
            if(getArguments() != null) {
                int id = getArguments().getInt("id");
                if (id == MainActivity.friendId) {
                    Friend friend = getArguments().getParcelable("friend");
                    // The friend key is name and surname joined without a space, the same form
                    // setFriendPageData stores in title; for name "Ann" and surname "Lee" it is
                    // "AnnLee". A rebuild happens on a different friend or when the last page
                    // built was not a friend page.
                    if (!title.equals(friend.getName() + friend.getSurname()) || !isFriendSetted)
                        setFriendPageData();
                } else if (id == MainActivity.myPageId) {
                    // The own page is compared by the stored "pref_name", with "demo" as the
                    // default.
                    String currentId = pref.getString("pref_name", "demo");
                    if (!title.equals(currentId) || !isMyPageSetted)
                        setMyPage();
                } else if (id == MainActivity.groupId) {
                    Group group = getArguments().getParcelable("group");

                    // A group is keyed by its raw name, which is the form setGroupPage stores in
                    // title.
                    if (!title.equals(group.getName()) || !isGroupSetted)
                        setGroupPage();
                }
            }
        }
    }

    /**
     * Define os dados da página de grupo
     */
    private void setGroupPage() {
        // Without arguments nothing changes, and the flags keep their old values.
        if (getArguments() == null)
            return;
        Group group = getArguments().getParcelable("group");

        secTop.setVisibility(View.VISIBLE);

        if (getActivity() != null)
            Glide.with(getActivity()).load(group.getCover()).centerInside().skipMemoryCache(false).into(photo);

        title = group.getName();
        // title keeps the raw name for the comparison in onHiddenChanged, while the shown text is
        // first rendered from HTML and then has its entities unescaped.
        txtTitle.setText(Parser.unescapeEntities(String.valueOf(Html.fromHtml(group.getName())), true));

        btnLogin.setVisibility(View.GONE);
        secPage.setVisibility(View.VISIBLE);

        List<String> titles = new ArrayList<>();
        titles.add(getActivity().getResources().getString(R.string.txt_musics));
        titles.add(getActivity().getResources().getString(R.string.txt_playlists));

        Bundle bundle = new Bundle();
        bundle.putString("type", "group");
        // A group owner is sent as its id with a leading "-", so id "123" becomes "-123";
        // UserPlaylist_ builds its audios address from this value.
        bundle.putString("userId", "-" + group.getId());
        bundle.putInt("id", MainActivity.playlistId);

        myMusic = new UserMusic_();
        myPlaylist = new UserPlaylist_();

        myMusic.setArguments(bundle);
        myPlaylist.setArguments(bundle);

        List<Fragment> fragments = new ArrayList<>();
        fragments.add(myMusic);
        fragments.add(myPlaylist);

        fragmentPagerAdapter.setFragments(fragments);
        viewPager.setAdapter(fragmentPagerAdapter);
        attachTabs(titles);

        isGroupSetted = true;
        isMyPageSetted = false;
        isFriendSetted = false;
    }

    /**
     * Define os dados de uma página amiga
     */
    private void setFriendPageData() {
        if (getArguments() == null)
            return;

        Friend friend = getArguments().getParcelable("friend");

        secTop.setVisibility(View.VISIBLE);

        if (getActivity() != null)
            Glide.with(getActivity()).load(friend.getCover()).centerInside().skipMemoryCache(false).into(photo);

        // The stored title has no space, whereas the shown text puts one between the decoded name
        // and surname.
        title = friend.getName() + friend.getSurname();
        txtTitle.setText(Parser.unescapeEntities(String.valueOf(Html.fromHtml(friend.getName())), true) + " " + Parser.unescapeEntities(String.valueOf(Html.fromHtml(friend.getSurname())), true));

        btnLogin.setVisibility(View.GONE);
        secPage.setVisibility(View.VISIBLE);

        List<String> titles = new ArrayList<>();
        titles.add(getActivity().getResources().getString(R.string.txt_musics));
        titles.add(getActivity().getResources().getString(R.string.txt_playlists));

        Bundle bundle = new Bundle();
        bundle.putString("type", "friend");
        // Only friend pages pass the Friend object on to the children along with the "userId".
        bundle.putParcelable("friend", friend);
        bundle.putString("userId", friend.getId());
        bundle.putInt("id", MainActivity.playlistId);

        myMusic = new UserMusic_();
        myPlaylist = new UserPlaylist_();

        myMusic.setArguments(bundle);
        myPlaylist.setArguments(bundle);

        List<Fragment> fragments = new ArrayList<>();
        fragments.add(myMusic);
        fragments.add(myPlaylist);

        fragmentPagerAdapter.setFragments(fragments);
        viewPager.setAdapter(fragmentPagerAdapter);
        attachTabs(titles);

        isGroupSetted = false;
        isMyPageSetted = false;
        isFriendSetted = true;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_login) {
            // The login flow itself is handled by Helper; this fragment only updates its page
            // later, through the loginVK event.
            Helper.login(getActivity());
        }
    }

    /** Ties the tab bar to the pages shown, detaching the mediator of the pages before. */
    private void attachTabs(List<String> titles) {
        // The old mediator is detached so it no longer drives the shared tab layout; the new one
        // labels each tab with the title at its position.
        if (tabMediator != null) tabMediator.detach();
        tabMediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(titles.get(position)));
        tabMediator.attach();
    }
}
