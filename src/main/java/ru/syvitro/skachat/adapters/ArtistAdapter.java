/*
 * Shows artists in a RecyclerView as rows with a cover, a title and a play-all button, using one
 * layout family for home lists and another otherwise. While the artist list is null it shows only
 * shimmer placeholder rows and binds nothing. When hasMore is set, a trailing loading row is
 * added; binding that row asks MoreArtistListener for the next page, and addObj appends that page
 * and refreshes the list. Row taps and play-all presses go to ArtistListener together with the
 * adapter's tag.
 */
package ru.syvitro.skachat.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.bumptech.glide.RequestBuilder;

import java.lang.ref.WeakReference;
import java.util.List;

import ru.syvitro.skachat.R;
import ru.syvitro.skachat.dao.Artist;
import ru.syvitro.skachat.dao.SectionArtist;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.listener.ArtistListener;
import ru.syvitro.skachat.listener.MoreArtistListener;

public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ViewHolder> {

    private final Context context;
    private List<Artist> artists;
    private SectionArtist sectionArtist;
    private final ArtistListener artistListener;
    private final String tag;
    private final boolean fromSection;
    private final MoreArtistListener moreArtistListener;
    private boolean hasMore;
    private final boolean fromHome;
    /**
     * View type of the trailing loading row; every other row uses type 0.
     */
    private final int typeLoading = 1;

    public ArtistAdapter(String tag, Context context, List<Artist> artists, boolean hasMore, boolean fromSection,
                         ArtistListener artistListener, MoreArtistListener moreArtistListener) {
        this.tag = tag;
        this.context = context;
        this.artists = artists;
        this.hasMore = hasMore;
        this.fromSection = fromSection;
        this.artistListener = artistListener;
        this.moreArtistListener = moreArtistListener;
        // fromHome is true only when the tag is exactly "HomeArtist_"; a null tag throws here.
        fromHome = tag.equals("HomeArtist_");
    }

    public ArtistAdapter(String tag, Context context, SectionArtist sectionArtist, boolean hasMore, boolean fromSection,
                         ArtistListener artistListener, MoreArtistListener moreArtistListener) {
        this.tag = tag;
        this.context = context;
        this.sectionArtist = sectionArtist;
        this.hasMore = hasMore;
        this.fromSection = fromSection;
        this.artistListener = artistListener;
        this.moreArtistListener = moreArtistListener;
        // In this constructor fromHome is the inverse of fromSection, and sectionArtist must be
        // non-null because its artist list is read at once.
        fromHome = !fromSection;
        artists = sectionArtist.getArtists();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Home lists and other lists inflate different layout files, each chosen again by the
        // current dark or light theme.
        if (fromHome) {
            if (artists != null && viewType == typeLoading && hasMore) {
                View root = LayoutInflater.from(parent.getContext()).
                        inflate(Helper.isThemeDark() ? R.layout.lay_artist_loading__dark : R.layout.lay_artist_loading__light,
                                parent, false);
                return new ViewHolder(root);
            } else {
                View root = LayoutInflater.from(parent.getContext()).
                        inflate(Helper.isThemeDark() ? R.layout.lay_artist__dark : R.layout.lay_artist__light,
                                parent, false);

                View rootShimmer = LayoutInflater.from(parent.getContext()).
                        inflate(Helper.isThemeDark() ? R.layout.lay_artist_dark__shimmer : R.layout.lay_artist_light__shimmer,
                                parent, false);

                // With no data yet every row becomes a shimmer placeholder, which onBindViewHolder
                // then leaves untouched.
                return artists != null ? new ViewHolder(root) : new ViewHolder(rootShimmer);
            }
        } else if (artists != null && viewType == typeLoading && hasMore) {
            View root = LayoutInflater.from(parent.getContext()).
                    inflate(Helper.isThemeDark() ? R.layout.lay_artist_loading_dark : R.layout.lay_artist_loading_dark,
                            parent, false);
            return new ViewHolder(root);
        } else {
            View root = LayoutInflater.from(parent.getContext()).
                    inflate(Helper.isThemeDark() ? R.layout.lay_artist_dark : R.layout.lay_artist_light,
                            parent, false);

            View rootShimmer = LayoutInflater.from(parent.getContext()).
                    inflate(Helper.isThemeDark() ? R.layout.lay_artist_dark_shimmer : R.layout.lay_artist_light_shimmer,
                            parent, false);

            return artists != null ? new ViewHolder(root) : new ViewHolder(rootShimmer);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Placeholder rows have no artist to show.
        if (artists == null) {
            return;
        }

        // The loading row is bound when it scrolls into view, so reaching the end of the list
        // starts the next page load. sectionArtist is null here with the list constructor until
        // addObj has run once.
        if (getItemViewType(position) == typeLoading) {
            if (moreArtistListener != null) {
                moreArtistListener.loadMoreArtist(sectionArtist);
            }
        } else {
            Glide.with(context)
                    .load(artists.get(position).getCover())
                    .centerInside()
                    .skipMemoryCache(false)

                    .placeholder(Helper.isThemeDark() ?
                            ContextCompat.getDrawable(context, R.drawable.ic_def_artist_dark) : ContextCompat.getDrawable(context, R.drawable.ic_def_artist_light))
                    .into((holder.cover.get())
                    );
            holder.title.get().setText(artists.get(position).getTitle());

            if (artistListener != null) {
                // position is captured at bind time and used later in the click and play
                // callbacks.
                holder.root.get().setOnClickListener(l -> artistListener.onClickArtistItem(artists.get(position), tag));

                holder.btnPlayAll.get()
                        .setOnTouchListener((v, event) -> {
                            switch (event.getAction()) {
                                // Pressing the button shrinks it to 85% as feedback.
                                case MotionEvent.ACTION_DOWN: {
                                    Helper.getInstance().animDown(holder.btnPlayAll.get(), 0.85F);
                                    break;
                                }

                                case MotionEvent.ACTION_UP:
                                    // On release the button is hidden behind a progress spinner
                                    // for 3000 ms, then shown again and scaled back up.
                                    holder.btnPlayAll.get().setVisibility(View.INVISIBLE);
                                    holder.progress.get().setVisibility(View.VISIBLE);

                                    new Handler()
                                            .postDelayed(
                                                    () -> {
                                                        holder.btnPlayAll.get().setVisibility(View.VISIBLE);
                                                        holder.progress.get().setVisibility(View.INVISIBLE);

                                                        Helper.getInstance().animUp(holder.btnPlayAll.get(), 0.85F);
                                                    }
                                                    , 3000L);

                                    // The play callback runs 80 ms after release rather than
                                    // inside the touch handler.
                                    new Handler()
                                            .postDelayed(
                                                    () -> artistListener.onClickPlayArtistItem(artists.get(position), tag)
                                                    , 80L);
                                    break;
                                // A cancelled gesture only restores the button's scale and does
                                // not start playback.
                                case MotionEvent.ACTION_CANCEL:
                                    Helper.getInstance().animUp(holder.btnPlayAll.get(), 0.85F);
                                    break;
                            }
                            // Returning false leaves the touch event unconsumed.
                            return false;
                        });
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the slot just past the last artist is the loading row, e.g. with 10 artists and
        // hasMore, position 10 gets typeLoading.
        return artists != null && position == artists.size() && hasMore ? typeLoading : 0;
    }

    @Override
    public int getItemCount() {
        // Counts one extra slot for the loading row when more artists can be fetched.
        int extra = hasMore ? 1 : 0;

        // Section lists are capped at 5 rows once they hold at least 5 artists, so their loading
        // row is not shown, e.g. 7 artists give 5 rows.
        if (artists != null && artists.size() >= 5 && fromSection) {
            return 5;
        }
        // Otherwise the count is the artists plus the loading slot, e.g. 3 artists with hasMore
        // give 4. With no data it is 12 placeholders on home and 5 elsewhere.
        return artists != null ? extra + artists.size() : fromHome ? 12 : 5;
    }

    /**
     * Looks up the row's views once by ID and holds them through weak references for use during
     * binding.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private final WeakReference<LinearLayout> root;
        private final WeakReference<TextView> title;
        private final WeakReference<ImageView> cover;
        private final WeakReference<ImageView> btnPlayAll;
        private final WeakReference<ProgressBar> progress;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            root = new WeakReference<>(itemView.findViewById(R.id.root));
            title = new WeakReference<>(itemView.findViewById(R.id.title));
            cover = new WeakReference<>(itemView.findViewById(R.id.cover));
            btnPlayAll = new WeakReference<>(itemView.findViewById(R.id.btn_play_all));
            progress = new WeakReference<>(itemView.findViewById(R.id.progress));
        }
    }

    /**
     * Appends a newly fetched page to the shown list, which must be non-null here. It keeps the
     * latest section so that the next load request passes it, and takes hasMore from that section,
     * which decides whether the loading row stays. notifyDataSetChanged then rebinds every row.
     */
    public void addObj(SectionArtist sectionArtist) {
        this.sectionArtist = sectionArtist;
        hasMore = sectionArtist.isHasMore();
        artists.addAll(sectionArtist.getArtists());

        notifyDataSetChanged();
    }
}
