/*
 * Shows one artist's page. When the fragment goes from hidden to shown, it reads the artist from
 * its arguments, starts a page request through ApiUtil and fills the list with placeholder
 * sections under a shimmer. It then waits for an EventBus Data event carrying this fragment's tag
 * and the action "artistPage". That event's HTML is parsed with Jsoup into a header card plus
 * playlist, audio or artist sections, and the list gets a new adapter wired to the host activity's
 * listeners. The field lastId stops the same artist from being requested twice in a row.
 */
package ru.syvitro.skachat.ui.sections;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.syvitro.skachat.R;
import ru.syvitro.skachat.adapters.HomeAdapter;
import ru.syvitro.skachat.dao.AudioArtist;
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
import ru.syvitro.skachat.listener.PlaylistListener;
import ru.syvitro.skachat.util.ApiUtil;

public class ArtistPage_ extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private final static String TAG = "ArtistPage_";

    /**
     * Re-read from the "artistAudio" argument on each showing, so the same fragment instance can
     * be reused for different artists; its id drives the request and its name fills the header
     * card.
     */
    private AudioArtist audioArtist;
    /**
     * Cover URL taken from the last parsed page; it stays set between responses because it is only
     * assigned when the style text contains a url(' part.
     */
    private String cover;

    private TextView title;

    private PlaylistListener playlistListener;
    private AudioListener audioListener;
    private ArtistListener artistListener;

    private List<Item> items;
    /**
     * Id of the artist last requested; a showing with the same id skips the request and keeps the
     * current list.
     */
    private String lastId;
    private ImageView goBack;

    private ShimmerFrameLayout shimmerView;
    private RecyclerView rvBase;

    public ArtistPage_() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int layout;

        // Artists_ inflates the same two layout resources, so both screens rely on the same view
        // ids (refresh, shimmer_view_container, title, rv_base, btn_back_playlist).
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
        // The back button is the only view routed to onClick.
        setOnClickListeners(goBack);
    }

    private void setOnClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    private void initComponents(View view) {
        SwipeRefreshLayout refreshView = view.findViewById(R.id.refresh);
        // With the swipe gesture disabled, the empty onRefresh below is not reached from a
        // pull-down.
        refreshView.setEnabled(false);

        shimmerView = view.findViewById(R.id.shimmer_view_container);
        // Kept invisible until loadAnimation shows it when a request starts.
        shimmerView.setVisibility(View.INVISIBLE);

        title = view.findViewById(R.id.title);
        rvBase = view.findViewById(R.id.rv_base);
        goBack = view.findViewById(R.id.btn_back_playlist);
    }

    @Override
    public void onRefresh() {}

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Loading starts only here, so the page loads only when the fragment is shown after being
        // hidden (show/hide transactions), with the "artistAudio" argument set beforehand; a null
        // argument bundle or a detached activity leaves the screen unchanged.
        if (!hidden) {
            if (getArguments() == null || getActivity() == null) {
                return;
            }
            audioArtist = getArguments().getParcelable("artistAudio");
            getData();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if the same subscriber registers twice, hence the check; since
        // registration lasts only from onStart to onStop, an "artistPage" event posted while the
        // fragment is stopped is not received.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Runs on the main thread so setData can touch views directly; a tag list that names this
     * fragment twice would rebuild the list twice.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {

        if (data.getTags() == null) { return; }

        for (String tag : data.getTags()) {

            if (tag == null || !tag.equals(TAG) || data.getAction() == null) {
                continue;
            }

            if ("artistPage".equals(data.getAction())) {
                setData(data.getElementsStr());
            }
        }
    }

    private void getData() {
        if (audioArtist == null) {
            return;
        }

        // Same artist as last time: no new request and no reset of the list.
        if (lastId != null && lastId.equals(audioArtist.getId())) {
            return;
        }

        title.setText(audioArtist.getName());

        // Recorded before the request goes out, so showing the fragment again while the reply is
        // pending does not send a second request.
        lastId = audioArtist.getId();

        if (Helper.isNetworkReady()) {
            ApiUtil.getInstance(getActivity()).getArtistPage(lastId);
            loadAnimation();
        } else {
            // No request went out, so the next showing of this artist tries again.
            lastId = null;
            Toast.makeText(getActivity(), getResources().getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();
        }

    }

    private void loadAnimation() {
        shimmerView.setVisibility(View.VISIBLE);
        shimmerView.showShimmer(true);

        // Placeholder list of three Items, each holding one empty section, in the order explore,
        // audio, playlist; no listeners are attached here, only the adapter built in setData gets
        // them.
        items = new ArrayList<>();

        Item itemExplore = new Item();
        itemExplore.add(new SectionExplore());
        Item itemPlaylist = new Item();
        itemPlaylist.add(new SectionPlaylist());
        Item itemAudio = new Item();
        itemAudio.add(new SectionAudio());

        items.add(itemExplore);
        items.add(itemAudio);
        items.add(itemPlaylist);

        HomeAdapter adapter = new HomeAdapter(getActivity(), items, TAG);
        adapter.setFromArtistPage();

        rvBase.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        rvBase.setAdapter(adapter);
    }

    private void setData(String html) {
        Document doc = Jsoup.parse(html);

        // Every matching div is kept; the loop further down treats each one as a candidate
        // section.
        Elements block = doc.select("div.CatalogBlock--divided");

        // Elements.text() joins the text of all matching headings with spaces, and gives an empty
        // string if none match, which blanks the title.
        String title_ = block.select("h1.MusicAuthor_block__title").text();

        // On an Elements list, attr returns the value from the first element that has the
        // attribute, or an empty string.
        String css = block.select("div.MusicAuthor_block__cover").attr("style");

        // Example: for a style of "background-image: url('X');" the split gives "background-image:
        // " and "X');", and the split below on "');" leaves "X" as the cover.
        String[] split = css.split("url\\('");

        // If the style has no url(' part, the split has length 1 and cover keeps whatever value
        // it already held.
        if (split.length > 1) {
            cover = split[1].split("'\\);")[0];
        }

        this.title.setText(title_);

        Item item = new Item();
        // The header card takes its name from the argument's artist, not from the parsed title,
        // with an empty second field and the cover parsed above.
        Explore explore = new Explore(audioArtist.getName(), "", cover);

        SectionExplore sectionExplore = new SectionExplore();

        List<Explore> explores = new ArrayList<>();
        explores.add(explore);

        sectionExplore.setExplores(explores);

        item.add(sectionExplore);

        List<Item> items_ = new ArrayList<>();
        items_.add(item);

        ApiHelper apiHelper = ApiHelper.getInstance();
        
        // Each block is tried as a playlist/album section, then as an audio section, then as an
        // artist section. The first parser to return non-null decides the type, and a block that
        // none of them parse is dropped. List order follows block order after the header.
        for (Element e : block) {

            SectionPlaylist section = apiHelper.loadSectionPlaylistAlbumFromHtml(e.html(), true);

            if (section != null) {

                Item item_ = new Item();
                item_.setNextFrom(null);
                item_.add(section);
                items_.add(item_);

                continue;
            }

            SectionAudio sectionAudio = apiHelper.loadSectionAudioFromHtml(e.html(), 9, true, true, "fromAudios");

            if (sectionAudio != null) {

                Item item_ = new Item();
                item_.setNextFrom(null);
                item_.add(sectionAudio);
                items_.add(item_);

                continue;
            }

            SectionArtist sectionArtist = apiHelper.loadSectionArtistFromHtml(e.html(), true);

            if (sectionArtist != null) {

                Item item_ = new Item();
                item_.setNextFrom(null);
                item_.add(sectionArtist);
                items_.add(item_);
            }
        }

        // The whole adapter and layout manager are replaced rather than updated, and the host's
        // listeners (null after onDetach) are attached only to this adapter.
        HomeAdapter adapter = new HomeAdapter(getActivity(), items_, TAG);
        adapter.setFromArtistPage();
        adapter.addPlaylistListener(playlistListener);
        adapter.addAudioListener(audioListener);
        adapter.addArtistListener(artistListener);

        rvBase.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        rvBase.setAdapter(adapter);

        // Stops the shimmer started in loadAnimation.
        shimmerView.hideShimmer();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Back is delegated to the activity's own back handling and skipped when the fragment
            // has no activity.
            case R.id.btn_back_playlist: {
                if (getActivity() == null) {
                    break;
                }
                getActivity().onBackPressed();
                break;
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement all three listener interfaces; they are checked in this order
        // and the exception names the first one missing.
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
        if (context instanceof ArtistListener) {
            artistListener = (ArtistListener) context;
        } else {
            throw new RuntimeException(context + " must implement ArtistListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment stops referencing the activity; an adapter built by setData
        // after this point would receive null listeners.
        audioListener = null;
        playlistListener = null;
        artistListener = null;
    }

}
