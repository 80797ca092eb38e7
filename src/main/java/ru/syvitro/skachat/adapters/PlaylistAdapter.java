/*
 * Shows playlists either as a full list or, inside a home section, as a preview capped at five
 * rows, with an optional trailing loading row that asks for the next page. One constructor takes a
 * plain list; the other takes a SectionPlaylist and uses that section's list directly. The tag
 * chooses between two layout families and is passed back with every click. When the list is null,
 * the adapter shows a fixed number of shimmer placeholders and binds nothing. addObj appends a
 * fetched page, updates hasMore and the current section, and redraws.
 */
package ru.syvitro.skachat.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.List;

import ru.syvitro.skachat.R;
import ru.syvitro.skachat.dao.Playlist;
import ru.syvitro.skachat.dao.SectionPlaylist;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.listener.MorePlaylistListener;
import ru.syvitro.skachat.listener.PlaylistListener;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    /**
     * View type of the row just past the last playlist when hasMore is set; every playlist row
     * uses 0.
     */
    private final int typeLoading = 1;

    /**
     * When true and there are at least five playlists, getItemCount caps the rows at five, which
     * also hides the loading row.
     */
    private final boolean fromSection;
    private final String tag;
    private final Context context;
    private final List<Playlist> playlists;
    private final PlaylistListener playlistListener;
    /**
     * Chooses the layout family in onCreateViewHolder, and a placeholder count of 12 instead of 5.
     */
    private final boolean fromPlaylists;
    private final MorePlaylistListener morePlaylistListener;

    /**
     * Changes only through addObj, which takes it from the newly loaded section.
     */
    private boolean hasMore;

    /**
     * Passed to the more-listener by the loading row. With the list constructor it stays null
     * until addObj sets it.
     */
    private SectionPlaylist sectionPlaylist;

    public PlaylistAdapter(String tag, Context context, List<Playlist> playlists,
                           boolean hasMore, boolean fromSection, PlaylistListener playlistListener,
                           MorePlaylistListener morePlaylistListener) {
        this.tag = tag;
        this.context = context;
        this.hasMore = hasMore;
        this.playlists = playlists;
        this.fromSection = fromSection;
        this.playlistListener = playlistListener;
        this.morePlaylistListener = morePlaylistListener;
        // tag must be non-null. This constructor counts "HomePlaylist_" as a playlists tag, but
        // the section constructor does not.
        this.fromPlaylists = tag.equals("Playlists_") || tag.equals("UserPlaylist_") || tag.equals("HomePlaylist_");
    }

    @SuppressWarnings("ConstantConditions")
    public PlaylistAdapter(String tag, Context context, SectionPlaylist sectionPlaylist,
                           boolean hasMore, boolean fromSection, PlaylistListener playlistListener,
                           MorePlaylistListener morePlaylistListener) {
        this.tag = tag;
        this.context = context;
        this.sectionPlaylist = sectionPlaylist;
        this.hasMore = hasMore;
        this.fromSection = fromSection;
        this.playlistListener = playlistListener;
        this.morePlaylistListener = morePlaylistListener;
        this.fromPlaylists = tag.equals("Playlists_") || tag.equals("UserPlaylist_");
        // sectionPlaylist must be non-null. The section's own list is used, so addObj appends into it.
        this.playlists = sectionPlaylist.getPlaylists();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (fromPlaylists) {
            // The loading layout is used only with real data; with a null list every row is a
            // shimmer placeholder.
            if (playlists != null && viewType == typeLoading && hasMore) {
                View view = LayoutInflater.from(parent.getContext()).inflate(Helper.isThemeDark() ? R.layout.lay_playlist_loading__dark : R.layout.lay_playlist_loading__light, parent, false);
                return new ViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(Helper.isThemeDark() ? R.layout.lay_playlist__dark : R.layout.lay_playlist__light, parent, false);
                // Both views are inflated on every call, and only one is returned, chosen by
                // whether the list is null.
                @SuppressLint("InflateParams")
                View emptyView = LayoutInflater.from(parent.getContext()).inflate(Helper.isThemeDark() ? R.layout.lay_playlist_dark__shimmer : R.layout.lay_playlist_light__shimmer, parent, false);
                return playlists != null ? new ViewHolder(view) : new ViewHolder(emptyView);
            }
        } else {
            if (playlists != null && viewType == typeLoading && hasMore) {
                View view = LayoutInflater.from(parent.getContext()).inflate(Helper.isThemeDark() ? R.layout.lay_playlist_loading_dark : R.layout.lay_playlist_loading_light, parent, false);
                return new ViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(Helper.isThemeDark() ? R.layout.lay_playlist_dark : R.layout.lay_playlist_light, parent, false);
                @SuppressLint("InflateParams")
                View emptyView = LayoutInflater.from(parent.getContext()).inflate(Helper.isThemeDark() ? R.layout.lay_playlist_dark_shimmer : R.layout.lay_playlist_light_shimmer, parent, false);
                return playlists != null ? new ViewHolder(view) : new ViewHolder(emptyView);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // Placeholder rows need no data, so a null list binds nothing.
        if (playlists == null) return;

        // Scrolling the loading row into view is what asks for the next page. hasMore does not
        // change until addObj runs.
        if (getItemViewType(position) == typeLoading) {
            if (morePlaylistListener != null)
                morePlaylistListener.loadMoreAlbumPlaylist(sectionPlaylist);
        } else {

            // Type-0 playlists whose link contains "album" load their cover through a parsed Uri,
            // while others pass the cover string to Glide directly. getLink must be non-null for
            // type-0 items.
            if (playlists.get(position).getType() == 0 && playlists.get(position).getLink().contains("album")) {

                Uri uri = Uri.parse(playlists.get(position).getCover());
                Glide.with(context).load(uri)
                        .centerInside()
                        .skipMemoryCache(false)
                        .placeholder(Helper.isThemeDark() ? ContextCompat.getDrawable(context, R.drawable.ic_def_playlist_dark) :
                                ContextCompat.getDrawable(context, R.drawable.ic_def_playlist_light))
                        .into(holder.cover.get());
            } else {
                Glide.with(context).load(playlists.get(position).getCover())
                        .centerInside()
                        .skipMemoryCache(false)
                        .placeholder(Helper.isThemeDark() ? ContextCompat.getDrawable(context, R.drawable.ic_def_playlist_dark) :
                                ContextCompat.getDrawable(context, R.drawable.ic_def_playlist_light))
                        .into(holder.cover.get());
            }

            // The lambdas below capture position, so clicks report the item at the position used
            // when the row was bound.
            holder.title.get().setText(playlists.get(position).getTitle());
            holder.user.get().setText(playlists.get(position).getUser());
            holder.audioCount.get().setText(playlists.get(position).getTotalCount());

            if (playlistListener != null)
                holder.root.get().setOnClickListener(v -> playlistListener.onClickPlaylistItem(playlists.get(position), tag));

            if (playlistListener != null) {

                // ACTION_DOWN shrinks the button to 0.85, ACTION_UP swaps it for a progress
                // spinner, and ACTION_CANCEL scales it back. Returning false leaves the event
                // unconsumed for other handlers.
                holder.btnPlayAll.get().setOnTouchListener((v, event) -> {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            Helper.getInstance().animDown(holder.btnPlayAll.get(), 0.85f);
                            break;

                        case MotionEvent.ACTION_UP:

                            holder.btnPlayAll.get().setVisibility(View.INVISIBLE);
                            holder.progress.get().setVisibility(View.VISIBLE);

                            // The spinner shows for a fixed 3000 ms whatever the listener does,
                            // then the button returns and scales back up. Handler() binds to the
                            // current thread's looper, which during binding is the UI thread.
                            new Handler().postDelayed(() -> {
                                holder.btnPlayAll.get().setVisibility(View.VISIBLE);
                                holder.progress.get().setVisibility(View.INVISIBLE);
                                Helper.getInstance().animUp(holder.btnPlayAll.get(), 0.85f);
                            }, 3000);

                            // The play callback fires 80 ms after release, inside the 3000 ms
                            // spinner window.
                            new Handler().postDelayed(() -> playlistListener.onClickPlayPlaylistItem(playlists.get(position), tag), 80);
                            break;

                        case MotionEvent.ACTION_CANCEL:
                            Helper.getInstance().animUp(holder.btnPlayAll.get(), 0.85f);
                            break;
                    }
                    return false;
                });
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: 8 playlists with hasMore give 9 rows, and position 8 is the loading row. With
        // hasMore false, no position gets the loading type.
        if (playlists != null && position == playlists.size() && hasMore)
            return typeLoading;

        return 0;
    }

    @Override
    public int getItemCount() {
        int loadingRow = hasMore ? 1 : 0;

        // Example: 8 playlists with fromSection return 5, so positions 5 to 7 and the loading row
        // never show. 3 playlists return 3, plus 1 for the loading row if hasMore is set.
        if (playlists != null && playlists.size() >= 5 && fromSection)
            return 5;

        // A null list gives the placeholder count: 12 for the playlists layout family, 5
        // otherwise.
        return playlists != null ? playlists.size() + loadingRow : (fromPlaylists ? 12 : 5);
    }

    /**
     * The list field must be non-null and mutable here. The new section replaces the one passed
     * with the next loading request.
     */
    public void addObj(SectionPlaylist sectionPlaylist) {
        this.sectionPlaylist = sectionPlaylist;
        this.hasMore = sectionPlaylist.isHasMore();
        this.playlists.addAll(sectionPlaylist.getPlaylists());
        notifyDataSetChanged();
    }

    /**
     * Shared by playlist, loading and shimmer rows. A view missing from a layout leaves its
     * reference empty, and only playlist rows read these views during binding.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private final WeakReference<LinearLayout> root;
        private final WeakReference<ImageView> cover, btnPlayAll;
        private final WeakReference<ProgressBar> progress;
        private final WeakReference<TextView> title, user, audioCount;

        ViewHolder(View itemView) {
            super(itemView);

            root = new WeakReference<>(itemView.findViewById(R.id.root));
            audioCount = new WeakReference<>(itemView.findViewById(R.id.audio_count));
            cover = new WeakReference<>(itemView.findViewById(R.id.cover));
            title = new WeakReference<>(itemView.findViewById(R.id.title));
            user = new WeakReference<>(itemView.findViewById(R.id.user));
            btnPlayAll = new WeakReference<>(itemView.findViewById(R.id.btn_play_all));
            progress = new WeakReference<>(itemView.findViewById(R.id.progress));
        }
    }
}
