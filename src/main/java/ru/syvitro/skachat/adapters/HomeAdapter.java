/*
 * Feeds a vertical home or search screen where each row is a whole section (explore cards, audio
 * list, playlist strip or artist strip), followed by one footer row that triggers paging.
 * getItemCount records the footer position in sizeWithLoading. getItemViewType maps each Item's
 * wrapped object, by exact class, to a row type. onCreateViewHolder inflates a dark or light
 * layout for that type, and onBindViewHolder builds a fresh child adapter for each section.
 * Listeners and the artist-page and search flags are set from outside and read during binding,
 * while the Item list is shared with the caller and grown through addObj.
 */
package ru.syvitro.skachat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import java.lang.ref.WeakReference;
import java.util.List;

import ru.syvitro.skachat.R;
import ru.syvitro.skachat.dao.Item;
import ru.syvitro.skachat.dao.SectionArtist;
import ru.syvitro.skachat.dao.SectionAudio;
import ru.syvitro.skachat.dao.SectionExplore;
import ru.syvitro.skachat.dao.SectionPlaylist;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.listener.ArtistListener;
import ru.syvitro.skachat.listener.AudioListener;
import ru.syvitro.skachat.listener.ExploreListener;
import ru.syvitro.skachat.listener.MoreExploreListener;
import ru.syvitro.skachat.listener.PlaylistListener;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row type codes returned by getItemViewType. The footer uses -1, which matches none of them,
     * so onCreateViewHolder falls through to the loading layout.
     */
    private final int typeSectionExplore = 0;
    private final int typeSectionAudio = 1;
    private final int typeSectionPlaylist = 2;
    private final int typeSectionArtist = 3;

    private final String listTag;
    private final Context context;
    private final List<Item> items;
    /**
     * Total row count including the footer, refreshed on every getItemCount call. getItemViewType
     * depends on it, so it must already be computed before any row type is asked for.
     */
    private int sizeWithLoading;
    /**
     * One-way flags that stay true once set. isSearch is passed inverted as fromSection to the
     * audio and playlist child adapters. fromArtistPage picks the artist explore layouts and is
     * passed to ExploreAdapter.
     */
    private boolean isSearch, fromArtistPage;

    private ExploreListener exploreListener;
    private PlaylistListener playlistListener;
    private AudioListener audioListener;
    private ArtistListener artistListener;
    private MoreExploreListener moreExploreListener;

    /**
     * items is kept by reference, not copied, so the caller's list and addObj share the same
     * storage; it must allow addAll.
     */
    public HomeAdapter(Context context, List<Item> items, String listTag) {
        this.context = context;
        this.items = items;
        this.listTag = listTag;
    }

    /**
     * Call before the list is laid out, because holders that already exist keep the explore layout
     * chosen when they were created.
     */
    public void setFromArtistPage() {
        this.fromArtistPage = true;
    }

    public void setFromSearch() {
        this.isSearch = true;
    }

    /**
     * Listeners may stay null. Show-all clicks and paging check for null when they fire, while
     * child adapters receive whatever listener is set at bind time.
     */
    public void addMoreExploreListener(MoreExploreListener moreExploreListener) {
        this.moreExploreListener = moreExploreListener;
    }

    public void addExploreListener(ExploreListener exploreListener) {
        this.exploreListener = exploreListener;
    }

    public void addPlaylistListener(PlaylistListener playlistListener) {
        this.playlistListener = playlistListener;
    }

    public void addArtistListener(ArtistListener artistListener) {
        this.artistListener = artistListener;
    }

    public void addAudioListener(AudioListener audioListener) {
        this.audioListener = audioListener;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == typeSectionExplore) {
            View view;
            if (fromArtistPage)
                view = LayoutInflater.from(parent.getContext()).inflate(Helper.isThemeDark() ? R.layout.lay_sec_explore_for_artist_dark : R.layout.lay_sec_explore_for_artist_light, parent, false);
            else
                view = LayoutInflater.from(parent.getContext()).inflate(Helper.isThemeDark() ? R.layout.lay_sec_explore_dark : R.layout.lay_sec_explore_light, parent, false);

            return new ExploreViewHolder(context, view);
        } else if (viewType == typeSectionAudio) {
            View view = LayoutInflater.from(parent.getContext()).inflate(Helper.isThemeDark() ? R.layout.lay_sec_audio_dark : R.layout.lay_sec_audio_light, parent, false);
            return new AudioViewHolder(context, view);
        } else if (viewType == typeSectionPlaylist) {
            View view = LayoutInflater.from(parent.getContext()).inflate(Helper.isThemeDark() ? R.layout.lay_sec_playlist_dark : R.layout.lay_sec_playlist_light, parent, false);
            return new PlaylistViewHolder(context, view);
        } else if (viewType == typeSectionArtist) {
            View view = LayoutInflater.from(parent.getContext()).inflate(Helper.isThemeDark() ? R.layout.lay_sec_playlist_dark : R.layout.lay_sec_playlist_light, parent, false);
            return new PlaylistViewHolder(context, view);
        }

        // Any other view type, which here is the -1 footer, gets the loading spinner row.
        View view = LayoutInflater.from(parent.getContext()).inflate(Helper.isThemeDark() ? R.layout.lay_sec_loading_dark : R.layout.lay_sec_loading_light, parent, false);
        return new LoadingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The casts below assume items holds only SectionExplore, SectionAudio, SectionArtist or
        // SectionPlaylist, since any other class is typed as a playlist section.
        int type = getItemViewType(position);
        if (type == typeSectionExplore) {

            SectionExplore obj = (SectionExplore) items.get(position).get();
            ExploreViewHolder vh = (ExploreViewHolder) holder;

            // A new child adapter is built on every bind, so a recycled holder shows the section
            // now at this position.
            ExploreAdapter exploreAdapter = new ExploreAdapter(context, obj.getExplores(), exploreListener, fromArtistPage);
            vh.rvExplore.get().setAdapter(exploreAdapter);

        } else if (type == typeSectionAudio) {

            SectionAudio obj = (SectionAudio) items.get(position).get();
            AudioViewHolder vh = (AudioViewHolder) holder;

            // hasMore is false and no more-listener is given, so the embedded list never pages
            // itself. The show-all button hands the full section to the listener instead.
            AudioAdapter audioAdapter = new AudioAdapter(listTag, context, obj, false,
                    !isSearch, audioListener, null);

            // The inner vertical list is set to WRAP_CONTENT so it takes the height of its rows
            // inside the outer scrolling list.
            vh.rvAudio.get().setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
            ViewGroup.LayoutParams params = vh.rvAudio.get().getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            vh.rvAudio.get().setLayoutParams(params);
            vh.rvAudio.get().setAdapter(audioAdapter);

            // A null title leaves the TextView's current text in place.
            if (obj.getTitle() != null)
                vh.title.get().setText(obj.getTitle());

            vh.showAll.get().setOnClickListener(v -> {
                if (audioListener != null)
                    audioListener.onClickSectionAudioItem(obj);
            });

        } else if (type == typeSectionPlaylist) {

            SectionPlaylist obj = (SectionPlaylist) items.get(position).get();
            PlaylistViewHolder vh = (PlaylistViewHolder) holder;

            PlaylistAdapter playlistAdapter = new PlaylistAdapter(listTag, context, obj, false,
                    !isSearch, playlistListener, null);

            vh.rvPlaylist.get().setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
            vh.rvPlaylist.get().setAdapter(playlistAdapter);

            if (obj.getTitle() != null)
                vh.title.get().setText(obj.getTitle());

            vh.showAll.get().setOnClickListener(v -> {
                if (playlistListener != null)
                    playlistListener.onClickSectionPlaylistItem(obj);
            });

        } else if (type == typeSectionArtist) {

            SectionArtist obj = (SectionArtist) items.get(position).get();
            PlaylistViewHolder vh = (PlaylistViewHolder) holder;

            // Unlike the audio and playlist sections, artist strips always pass fromSection as
            // true, even in search results.
            ArtistAdapter artistAdapter = new ArtistAdapter(listTag, context, obj, false, true,
                    artistListener, null);

            vh.rvPlaylist.get().setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
            vh.rvPlaylist.get().setAdapter(artistAdapter);

            if (obj.getTitle() != null)
                vh.title.get().setText(obj.getTitle());

            vh.showAll.get().setOnClickListener(v -> {
                if (artistListener != null)
                    artistListener.onClickSectionArtistItem(obj);
            });

        } else {

            // When offline, the footer shows a toast and returns with its spinner still visible,
            // and no page is requested.
            if (!Helper.isNetworkReady()) {
                Toast.makeText(context, context.getResources().getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();
                return;
            }

            // The footer pages from the section just above it. With no listener, no section above
            // it, or no next-page value on that section, the spinner is hidden and paging stops.
            if (moreExploreListener != null && position > 0 && items.get(position - 1).getNextFrom() != null)
                moreExploreListener.loadMoreExplore(items.get(position - 1).getNextFrom());
            else
                ((LoadingViewHolder) holder).loading.get().setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer. Example: 3 sections make getItemCount return 4
        // and set sizeWithLoading to 4, so position 3 returns -1 and positions 0 to 2 are typed by
        // class.
        if (position == sizeWithLoading - 1)
            return -1;

        // Classes are compared exactly, so a subclass of any section type does not match here and
        // falls through to the playlist type.
        if (items.get(position).get().getClass().equals(SectionExplore.class))
            return typeSectionExplore;

        if (items.get(position).get().getClass().equals(SectionAudio.class))
            return typeSectionAudio;

        if (items.get(position).get().getClass().equals(SectionArtist.class))
            return typeSectionArtist;

        return typeSectionPlaylist;
    }

    @Override
    public int getItemCount() {
        // One extra footer row is always counted, even when items is empty. A null list gives zero
        // rows and no footer.
        sizeWithLoading = items != null ? items.size() + 1 : 0;

        return items != null ? sizeWithLoading : 0;
    }

    /**
     * Appends a page of sections and redraws every row. The footer moves to the new end and, when
     * bound, may request the next page.
     */
    public void addObj(List<Item> objs) {
        items.addAll(objs);
        notifyDataSetChanged();
    }

    /**
     * Sets the horizontal layout manager and attaches snapping once per holder; onBindViewHolder
     * only swaps in a new adapter.
     */
    static class ExploreViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are held weakly and read through get() on each use. The holder's itemView keeps
         * them alive while the holder exists.
         */
        private final WeakReference<RecyclerView> rvExplore;

        ExploreViewHolder(Context context, View itemView) {
            super(itemView);

            rvExplore = new WeakReference<>(itemView.findViewById(R.id.rv_explore));
            rvExplore.get().setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));

            SnapHelper snap = new LinearSnapHelper();
            snap.attachToRecyclerView(rvExplore.get());
        }

    }

    static class AudioViewHolder extends RecyclerView.ViewHolder {
        private final WeakReference<RecyclerView> rvAudio;
        private final WeakReference<RelativeLayout> showAll;
        private final WeakReference<TextView> title;

        AudioViewHolder(Context context, View itemView) {
            super(itemView);

            showAll = new WeakReference<>(itemView.findViewById(R.id.show_all));
            title = new WeakReference<>(itemView.findViewById(R.id.title));
            rvAudio = new WeakReference<>(itemView.findViewById(R.id.rv_audio));
            rvAudio.get().setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        }
    }

    static class PlaylistViewHolder extends RecyclerView.ViewHolder {
        private final WeakReference<RecyclerView> rvPlaylist;
        private final WeakReference<RelativeLayout> showAll;
        private final WeakReference<TextView> title;

        PlaylistViewHolder(Context context, View itemView) {
            super(itemView);

            showAll = new WeakReference<>(itemView.findViewById(R.id.show_all));
            title = new WeakReference<>(itemView.findViewById(R.id.title));
            rvPlaylist = new WeakReference<>(itemView.findViewById(R.id.rv_playlist));
            rvPlaylist.get().setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        }

    }

    /**
     * Holds only the spinner, which onBindViewHolder hides once paging has ended.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        private final WeakReference<ProgressBar> loading;

        LoadingViewHolder(View itemView) {
            super(itemView);

            loading = new WeakReference<>(itemView.findViewById(R.id.loading));
        }

    }
}
