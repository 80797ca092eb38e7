/*
 * Feeds a RecyclerView of explore cards in which row 0 is a header and row n shows list item n-1,
 * or, on the artist page, one row built from the first item. Every position is its own view type,
 * so onCreateViewHolder picks the header or the regular layout from the type alone, and returns a
 * shimmer view while the list is null. onBindViewHolder loads covers with Glide and sets touch
 * listeners that animate the card and pass taps to the ExploreListener through posted Handler
 * tasks. The constructor, the RecyclerView attach callbacks and the window attach callbacks
 * together keep the PlaylistHolder registration in step.
 */
package ru.syvitro.skachat.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import ru.syvitro.skachat.R;
import ru.syvitro.skachat.dao.Explore;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.holder.PlaylistHolder;
import ru.syvitro.skachat.listener.ExploreListener;
import ru.syvitro.skachat.util.PositionedCropTransformation;

/**
 * Shows explore cards behind a leading header row, or five shimmer placeholders while the list is
 * null. It registers as a PlaylistHolder observer, but update() does nothing. The observer is
 * removed once its list leaves the screen or shows another adapter.
 */
public class ExploreAdapter extends RecyclerView.Adapter<ExploreAdapter.ViewHolder> implements Observer {

    /**
     * Section id that the header row and its play button send, wrapped in a new Explore, to
     * onClickPlayExploreItem.
     */
    public static final String dailyListSectionId = 
        "PUlQVA8GR0R3W0tMF1AKDyoSNgRQVwQLNUlFVA0WUVVwX1hFAwFeU2pJXFQPFg0JNDQQGUAWR0RySVNHGRZaU2RRWAs";

    private final Context context;
    private final List<Explore> explores;
    private final ExploreListener exploreListener;
    /**
     * When true and the list is loaded, the adapter shows at most one row, built from
     * explores.get(0), and never uses the first-row layouts.
     */
    private final boolean fromArtistPage;

    public ExploreAdapter(Context context, List<Explore> explores, ExploreListener exploreListener, boolean fromArtistPage) {
        this.context = context;
        this.explores = explores;
        this.exploreListener = exploreListener;
        this.fromArtistPage = fromArtistPage;
        // Registration happens on every construction; onDetachedFromRecyclerView and windowListener
        // remove the observer.
        PlaylistHolder.getInstance().addObserver(this);
    }

    /**
     * java.util.Observable ignores an observer that is already registered, so adding again on each
     * window attach after the constructor's registration still leaves one entry.
     */
    private final View.OnAttachStateChangeListener windowListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            PlaylistHolder.getInstance().addObserver(ExploreAdapter.this);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            PlaylistHolder.getInstance().deleteObserver(ExploreAdapter.this);
        }
    };

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Without this hook the window listener would never fire, and the observer would not be
        // added back when the view returns to a window.
        recyclerView.addOnAttachStateChangeListener(windowListener);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // The listener is unhooked before the observer is removed, so a later window attach of the
        // old RecyclerView cannot register this adapter again.
        recyclerView.removeOnAttachStateChangeListener(windowListener);
        PlaylistHolder.getInstance().deleteObserver(this);
    }

    @NonNull
    @Override
    public ExploreAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view, viewShimmer;

        // viewType equals the position (see getItemViewType), so type 0 is the header row; on the
        // artist page row 0 uses the regular layout instead.
        if(viewType == 0 && !fromArtistPage) {
            view = LayoutInflater.from(parent.getContext()).inflate(Helper.isThemeDark() ?
                    R.layout.lay_explore_dark_first : R.layout.lay_explore_light_first, parent, false);
            viewShimmer = LayoutInflater.from(parent.getContext()).inflate(Helper.isThemeDark() ?
                    R.layout.lay_explore_dark_shimmer_first : R.layout.lay_explore_light_shimmer_first, parent, false);
        }

        else {
            view = LayoutInflater.from(parent.getContext()).inflate(Helper.isThemeDark() ?
                    R.layout.lay_explore_dark : R.layout.lay_explore_light, parent, false);
            viewShimmer = LayoutInflater.from(parent.getContext()).inflate(Helper.isThemeDark() ?
                    R.layout.lay_explore_dark_shimmer : R.layout.lay_explore_light_shimmer, parent, false);
        }

        // Both views are inflated and one is thrown away; the shimmer is chosen while explores is
        // null.
        return this.explores != null ? new ViewHolder(view) : new ViewHolder(viewShimmer);
    }

    @Override
    public void onBindViewHolder(@NonNull final ExploreAdapter.ViewHolder holder, final int position) {

        // Row 0 is the header, so row 3 maps to explores.get(2), and the header gets -1, which the
        // touch handlers use to recognise it.
        final int explorePosition = position - 1;

        if(this.explores == null) return;

        // On the artist page this is the only row, and getItemCount gives 0 rows for an empty
        // list, so get(0) is not reached on an empty list. The row hides the text and play button
        // and returns before any touch listener is set.
        if(position == 0 && fromArtistPage) {

            Glide.with(this.context)
                    .load(this.explores.get(0).getCover()).centerInside().skipMemoryCache(false)
                    .placeholder(Helper.isThemeDark() ? R.color.colorDarkPrimary : R.color.colorLightPrimary)
                    .into(holder.cover.get());

            holder.text.get().setText(this.explores.get(0).getText());
            holder.title.get().setText(this.explores.get(0).getTitle());

            holder.text.get().setVisibility(View.GONE);
            holder.btnPlayAll.get().setVisibility(View.INVISIBLE);
            return;
        }

        else if(position == 0) {

            // The header shows a fixed drawable, and its text stays whatever the first-row layout
            // holds.
            Glide.with(this.context)
                    .load(R.drawable.frogomix_background).centerInside().skipMemoryCache(false)
                    .into(holder.cover.get());
        }

        else {

            // Row 1 loads a bundled background instead of the cover of explores.get(0), but still
            // takes that item's text and title. Every later row loads its own item's cover.
            Glide.with(this.context)
                    .load(position == 1 ? (Object) R.drawable.my_music_background_1 : (Object) this.explores.get(explorePosition).getCover()).centerInside().transform(new PositionedCropTransformation(1f, 0f)).skipMemoryCache(false)
                    .placeholder(Helper.isThemeDark() ? R.color.colorDarkPrimary : R.color.colorLightPrimary)
                    .into(holder.cover.get());

            holder.text.get().setText(this.explores.get(explorePosition).getText());
            holder.title.get().setText(this.explores.get(explorePosition).getTitle());
        }

        holder.btnPlayAll.get().setImageResource(R.drawable.ic_circle_play_white);

        if(this.exploreListener != null) {

            // Returning false leaves the event unconsumed, so the view's own onTouchEvent still
            // runs. ACTION_CANCEL, sent when a parent such as the scrolling list takes over the
            // gesture, undoes the press animation.
            holder.root.get().setOnTouchListener((v, event) -> {

                switch(event.getAction()) {

                    case MotionEvent.ACTION_DOWN: Helper.getInstance().animDown(holder.root.get(), 0.95f); break;

                    case MotionEvent.ACTION_UP:

                        Helper.getInstance().animUp(holder.root.get(), 0.95f);

                        // Tapping the header starts playback of the daily section instead of
                        // opening an item. The spinner shows for a fixed 3000 ms, however long
                        // playback takes to start.
                        if(explorePosition == -1) {

                            Helper.getInstance().animDown(holder.btnPlayAll.get(), 0.85f);
                            holder.progress.get().setVisibility(View.VISIBLE);

                            new Handler().postDelayed(() -> {

                                holder.btnPlayAll.get().setVisibility(View.VISIBLE);
                                holder.progress.get().setVisibility(View.INVISIBLE);

                                Helper.getInstance().animUp(holder.btnPlayAll.get(), 0.85f);

                            }, 3000L);

                            // A zero delay still defers the listener call to a later message on
                            // this thread's looper, after the touch callback has returned.
                            new Handler().postDelayed(() -> exploreListener.onClickPlayExploreItem(new Explore(dailyListSectionId)), 0L);
                        }

                        else new Handler().postDelayed(() -> exploreListener.onClickExploreItem(this.explores.get(explorePosition)), 0L);

                        break;

                    case MotionEvent.ACTION_CANCEL: Helper.getInstance().animUp(holder.root.get(), 0.95f); break;
                }

                return false;
            });

            // The play button starts playback rather than opening the item. On release it is
            // hidden behind the spinner for 3000 ms and only then shown and animated back up. The
            // header plays the daily section, and other rows play their own item.
            holder.btnPlayAll.get().setOnTouchListener((v, event) -> {

                switch(event.getAction()) {

                    case MotionEvent.ACTION_DOWN: Helper.getInstance().animDown(holder.btnPlayAll.get(), 0.85f); break;

                    case MotionEvent.ACTION_UP:

                        holder.btnPlayAll.get().setVisibility(View.INVISIBLE);
                        holder.progress.get().setVisibility(View.VISIBLE);

                        new Handler().postDelayed(() -> {

                            holder.btnPlayAll.get().setVisibility(View.VISIBLE);
                            holder.progress.get().setVisibility(View.INVISIBLE);

                            Helper.getInstance().animUp(holder.btnPlayAll.get(), 0.85f);

                        }, 3000L);

                        if(explorePosition == -1)
                            new Handler().postDelayed(() -> exploreListener.onClickPlayExploreItem(new Explore(dailyListSectionId)), 0L);
                        else
                            new Handler().postDelayed(() -> exploreListener.onClickPlayExploreItem(this.explores.get(explorePosition)), 0L);

                        break;

                    case MotionEvent.ACTION_CANCEL: Helper.getInstance().animUp(holder.btnPlayAll.get(), 0.85f); break;
                }

                return false;
            });
        }
    }

    @Override
    public int getItemCount() {

        // Null list gives 5 shimmer rows. Artist page gives 1 row, or none for an empty list.
        // Otherwise it is size + 1 for the header, so 4 explores give 5 rows.
        int count = 1;

        if(this.explores != null) {
            if(!fromArtistPage) count = explores.size() + 1;
            else if(explores.isEmpty()) count = 0;
        }

        else count = 5;

        return count;
    }

    /**
     * Returning the position makes each row a distinct type, which onCreateViewHolder uses to find
     * the header. RecyclerView reuses holders only within a type, so a holder is only rebound at
     * its own position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public void update(Observable o, Object arg) {
    }

    /**
     * Each view is found by id once per holder and kept through a weak reference; get() returns
     * null for any id the inflated layout lacks.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private final WeakReference<CardView> root;
        private final WeakReference<TextView> title, text;
        private final WeakReference<ImageView> cover, btnPlayAll;
        private final WeakReference<ProgressBar> progress;

        ViewHolder(View v) {
            super(v);
            this.root = new WeakReference<>(v.findViewById(R.id.root));
            this.title = new WeakReference<>(v.findViewById(R.id.title));
            this.text = new WeakReference<>(v.findViewById(R.id.text));
            this.cover = new WeakReference<>(v.findViewById(R.id.cover));
            this.btnPlayAll = new WeakReference<>(v.findViewById(R.id.btn_play_all));
            this.progress = new WeakReference<>(v.findViewById(R.id.progress));
        }
    }
}
