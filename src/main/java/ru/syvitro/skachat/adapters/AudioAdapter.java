/*
 * Shows a list of audio tracks in a RecyclerView, with shimmer placeholders until data arrives and
 * an optional footer row that asks for the next page. Binding fills each row from an Audio: the
 * cover comes through Glide, or device art loaded once in the background; the playing marker comes
 * from PlaylistHolder; an edit mode collects checked rows into removedList. Rows are redrawn when
 * PlaylistHolder, SQLiteDb or the pref_dominate_color setting changes. Shuffle, addObj and
 * database updates keep each item's line equal to its index in the shared list.
 */
package ru.syvitro.skachat.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;

import io.gresse.hugo.vumeterlibrary.VuMeterView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.greenrobot.eventbus.EventBus;

import ru.syvitro.skachat.CustomAsyncTask;
import ru.syvitro.skachat.R;
import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.dao.Data;
import ru.syvitro.skachat.dao.SectionAudio;
import ru.syvitro.skachat.db.SQLiteDb;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.holder.PlaylistHolder;
import ru.syvitro.skachat.listener.AudioListener;
import ru.syvitro.skachat.listener.MoreAudioListener;
import ru.syvitro.skachat.util.MediaUtil;

/**
 * Adapter for an audio list. On construction it subscribes to PlaylistHolder, SQLiteDb and the
 * default shared preferences, so playback changes, database updates and the pref_dominate_color
 * setting all redraw rows. It unsubscribes while its list is off screen or shows another adapter,
 * so a closed screen's adapter is let go. A null audios list means data is not loaded yet, and the adapter then
 * shows shimmer placeholder rows.
 */
public class AudioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Observer, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Compared with "Audios_", "UserMusic_", "PlaylistHolder_" and "Downloads_" to choose layouts
     * and the placeholder count, and sent as the only tag of the sortList event.
     */
    private final String tag;
    private final Context context;
    /**
     * The same list object is passed to the listeners and, with the section constructor, belongs
     * to the SectionAudio, so shuffle, addObj and database updates all change it in place.
     */
    private List<Audio> audios;
    /**
     * fromSection caps the row count at five once five or more audios exist; hasMore adds the
     * footer row; isEditMode swaps the action icon for a checkbox.
     */
    private boolean hasMore, isEditMode, fromSection;
    /**
     * View types are typeFirst for position 0, typeLoading for the footer row when more pages
     * exist, and 0 for every other row. Shimmer rows take typeFirstShimmer and typeShimmer, so
     * their holders are never reused for real rows.
     */
    private final int typeLoading = 1, typeFirst = -1, typeShimmer = 2, typeFirstShimmer = -2;
    private final AudioListener audioListener;
    private final MoreAudioListener moreAudioListener;
    /**
     * Replaced by a new list on every setEditMode call, filled and emptied by checkListItem, and
     * handed out by getRemovedItems.
     */
    private List<Audio> removedList;
    private final PlaylistHolder playlistHolder;
    private final SQLiteDb sqLiteDb;
    /**
     * Null when the list constructor is used; otherwise replaced by each addObj call and passed to
     * loadMoreAudios when the footer row binds.
     */
    private SectionAudio sectionAudio;

    public AudioAdapter(String tag, Context context, List<Audio> audios, boolean hasMore,
                        AudioListener audioListener, MoreAudioListener moreAudioListener) {
        this.tag = tag;
        this.context = context;
        this.audios = audios;
        this.hasMore = hasMore;
        this.audioListener = audioListener;
        this.moreAudioListener = moreAudioListener;
        // Subscribing here and again when the list is attached gives one notification per change,
        // because java.util.Observable keeps a single entry per observer.
        playlistHolder = PlaylistHolder.getInstance();
        playlistHolder.addObserver(this);
        sqLiteDb = SQLiteDb.getInstance();
        sqLiteDb.addObserver(this);

        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
    }

    public AudioAdapter(String tag, Context context, SectionAudio sectionAudio, boolean hasMore, boolean fromSection,
                        AudioListener audioListener, MoreAudioListener moreAudioListener) {
        this.tag = tag;
        this.context = context;
        this.sectionAudio = sectionAudio;
        this.hasMore = hasMore;
        this.fromSection = fromSection;
        this.audioListener = audioListener;
        this.moreAudioListener = moreAudioListener;
        // The adapter works on the section's own list, so appending in addObj also grows the
        // section's list.
        this.audios = sectionAudio.getAudios();
        playlistHolder = PlaylistHolder.getInstance();
        playlistHolder.addObserver(this);
        sqLiteDb = SQLiteDb.getInstance();
        sqLiteDb.addObserver(this);

        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Subscribes again, and redraws the rows it missed, when the list comes back on screen.
     */
    private final View.OnAttachStateChangeListener windowListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            playlistHolder.addObserver(AudioAdapter.this);
            sqLiteDb.addObserver(AudioAdapter.this);
            PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(AudioAdapter.this);
            // Changes made while the list was detached were not observed, so every row is redrawn.
            notifyDataSetChanged();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            playlistHolder.deleteObserver(AudioAdapter.this);
            sqLiteDb.deleteObserver(AudioAdapter.this);
            PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(AudioAdapter.this);
        }
    };

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnAttachStateChangeListener(windowListener);
        // An attach event only fires on a later transition, so a list that is already on screen is
        // subscribed directly.
        if (recyclerView.isAttachedToWindow()) windowListener.onViewAttachedToWindow(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnAttachStateChangeListener(windowListener);
        // Called directly so the adapter unsubscribes even while the RecyclerView stays on screen
        // with a different adapter.
        windowListener.onViewDetachedFromWindow(recyclerView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the "Audios_" tag has distinct first-row and loading layouts; other tags use the
        // plain row for every view type. Both layouts are inflated and the shimmer one is used
        // for the shimmer view types.
        if (tag.equals("Audios_") && (viewType == typeFirst || viewType == typeFirstShimmer)) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(Helper.isThemeDark() ? R.layout.lay_audio_first_dark : R.layout.lay_audio_first_light, parent, false);
            View viewShimmer = LayoutInflater.from(parent.getContext()).
                    inflate(Helper.isThemeDark() ? R.layout.lay_audio_first_dark_shimmer : R.layout.lay_audio_first_light_shimmer, parent, false);
            return viewType == typeFirst ? new ViewHolder(view) : new ViewHolder(viewShimmer);
        } else if (tag.equals("Audios_") && viewType == typeLoading) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(Helper.isThemeDark() ? R.layout.lay_audio_loading_dark : R.layout.lay_audio_loading_light, parent, false);
            return new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(Helper.isThemeDark() ? R.layout.lay_audio_dark : R.layout.lay_audio_light, parent, false);
            View viewShimmer = LayoutInflater.from(parent.getContext()).
                    inflate(Helper.isThemeDark() ? R.layout.lay_audio_dark_shimmer : R.layout.lay_audio_light_shimmer, parent, false);
            Log.e("TAG", "liiiiiiiiii: " + (audios == null));
            return viewType == typeShimmer || viewType == typeFirstShimmer ? new ViewHolder(viewShimmer) : new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Shimmer rows have no data and keep their placeholder layout unbound.
        if (audios == null) return;
        if (getItemViewType(position) == typeLoading) {
            // Binding the footer is what asks for the next page; with the list constructor the
            // request carries a null section.
            if (moreAudioListener != null) moreAudioListener.loadMoreAudios(sectionAudio);
        } else {
            // Holders made by onCreateViewHolder are always this ViewHolder type, so the cast
            // holds.
            bindAudio(audios.get(position), (ViewHolder) holder, position);
        }
    }

    private void bindAudio(Audio audio, ViewHolder holder, int position) {

        // Types 1 and 2 take their cover from getCover through Glide; all other types use art read
        // from the device by id.
        if (audio.getType() == 1 || audio.getType() == 2) {
            Glide.with(context).load(audio.getCover())
                    .centerInside().skipMemoryCache(false)
                    .placeholder(ContextCompat.getDrawable(context, Helper.isThemeDark() ? R.drawable.ic_def_audio_dark : R.drawable.ic_def_audio_light))
                    .into(holder.cover.get());
        } else {
            // Local cover art is read in the background once per item
            if (audio.getBitmapCover() == null && !audio.isSetBitmap() && audio.getId() != null) {
                // The background task marks the audio as done even when no art exists, so a track
                // without art is not queried again on later binds.
                new LoadAsyncImage(holder, audio).execute();
            } else {
                loadCover(holder, audio.getBitmapCover());
            }
        }

        boolean isDownloaded = audio.getType() == 2;
        // Type 0 keeps its length in milliseconds, formatted here; the other types carry a
        // ready-made duration string.
        if (audio.getType() == 0) {
            String time = Helper.getInstance().makeShortTimeString(audio.getDurationMS());
            holder.duration.get().setText(" • " + time);
        } else {
            holder.duration.get().setText(" • " + audio.getDuration());
        }

        holder.cache.get().setVisibility(isDownloaded ? View.VISIBLE : View.GONE);
        // The check image and its tag are set together because checkListItem reads the tag to
        // decide which way to toggle.
        if (isEditMode) {
            holder.icAction.get().setVisibility(View.INVISIBLE);
            holder.icCheck.get().setVisibility(View.VISIBLE);
            // A recycled row shows this audio's own selection, not its previous one's.
            boolean checked = removedList.contains(audio);
            holder.icCheck.get().setImageResource(checked ? R.drawable.ic_checked : R.drawable.ic_unchecked);
            holder.icCheck.get().setTag(context.getResources().getString(checked ? R.string.txt_checked : R.string.txt_unchecked));
        } else {
            holder.icCheck.get().setVisibility(View.INVISIBLE);
            holder.icAction.get().setVisibility(View.VISIBLE);
        }

        if (holder.topActions != null) {
            // Only the section with id "local" shows the shuffle and sort bar in place of the top
            // margin.
            if (sectionAudio != null && sectionAudio.getSectionId() != null && sectionAudio.getSectionId().equals("local")) {
                // get() is null when the inflated layout has no view with that id.
                if (holder.topMargin.get() != null)
                    holder.topMargin.get().setVisibility(View.GONE);
                if (holder.topActions.get() != null)
                    holder.topActions.get().setVisibility(View.VISIBLE);
            } else {
                if (holder.topMargin.get() != null)
                    holder.topMargin.get().setVisibility(View.VISIBLE);
                if (holder.topActions.get() != null)
                    holder.topActions.get().setVisibility(View.GONE);
            }
            if (holder.shuffleAll.get() != null)
                holder.shuffleAll.get().setOnClickListener(view -> {
                    if (audios.size() > 0) {
                        Collections.shuffle(audios);
                        int lineIndex = 0;
                        for (Audio a : audios) {
                            a.setLine(lineIndex);
                            lineIndex++;
                        }
                        notifyDataSetChanged();
                    }
                });
            if (holder.sort.get() != null) holder.sort.get().setOnClickListener(view -> {
                PopupMenu popup = new PopupMenu(context, holder.sort.get());
                popup.inflate(R.menu.popup_menu);

                setSelectedMenuItem(popup);
                popup.setOnMenuItemClickListener(item -> {
                    // The item's order, not its position, is stored as the sort choice;
                    // setSelectedMenuItem later uses that stored value as a menu index.
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putInt("pref_audio_sort", item.getOrder()).apply();
                    // After 100 ms a sticky sortList event carrying only this adapter's tag is
                    // posted, so subscribers can re-sort the list for this screen.
                    new Handler().postDelayed(() -> {
                        String[] tags = new String[1];
                        tags[0] = tag;
                        EventBus.getDefault().postSticky(new Data(tags, "sortList"));
                    }, 100);
                    return false;
                });
                // Forcing icons lets the check marks chosen in setSelectedMenuItem appear in the
                // popup.
                MenuPopupHelper menuHelper = new MenuPopupHelper(context, (MenuBuilder) popup.getMenu(), holder.sort.get());
                menuHelper.setForceShowIcon(true);
                menuHelper.show();
            });
        }

        holder.title.get().setText(audio.getTitle());
        holder.artist.get().setText(audio.getArtist());

        bindPlayButton(holder, audio);

        // A blocked type 1 track is drawn at half opacity, and clicks on it are ignored below.
        holder.root.get().setAlpha((audio.getType() == 1 && audio.isBlock() && !isDownloaded) ? 0.5f : 1);

        // The position is fixed when the row is bound; listeners receive it together with the
        // shared list.
        holder.root.get().setOnClickListener(view -> {
            if (isEditMode) {
                checkListItem(holder, audio);
                return;
            }
            if (audio.getType() == 1 && audio.isBlock()) return;
            if (audioListener != null) audioListener.onClickAudio(audios, position);
        });

        holder.action.get().setOnClickListener(view -> {
            if (isEditMode) {
                checkListItem(holder, audio);
                return;
            }
            if (audioListener != null) audioListener.onClickAudioAction(audios, position, this);
        });

        // A long press outside edit mode opens the same action as the action button.
        holder.root.get().setOnLongClickListener(view -> {
            if (isEditMode) {
                checkListItem(holder, audio);
                return false;
            }
            if (audioListener != null) audioListener.onClickAudioAction(audios, position, this);
            return false;
        });

    }


    private void checkListItem(ViewHolder holder, Audio audio) {
        // The row's state is read from the icon tag set in bindAudio, and the image, tag and
        // removedList membership change together.
        if (holder.icCheck.get().getTag().equals(context.getResources().getString(R.string.txt_unchecked))) {
            holder.icCheck.get().setImageResource(R.drawable.ic_checked);
            holder.icCheck.get().setTag(context.getResources().getString(R.string.txt_checked));
            removedList.add(audio);
        } else {
            holder.icCheck.get().setImageResource(R.drawable.ic_unchecked);
            holder.icCheck.get().setTag(context.getResources().getString(R.string.txt_unchecked));
            removedList.remove(audio);

        }
    }

    private void setSelectedMenuItem(PopupMenu popup) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // With no saved choice, index 4 is used; the five items are reset to the white check and
        // the stored index is marked blue, so the saved value must lie in 0 to 4.
        int sort = sharedPreferences.getInt("pref_audio_sort", 4);

        popup.getMenu().getItem(0).setIcon(ContextCompat.getDrawable(context, R.drawable.ic_check_white));
        popup.getMenu().getItem(1).setIcon(ContextCompat.getDrawable(context, R.drawable.ic_check_white));
        popup.getMenu().getItem(2).setIcon(ContextCompat.getDrawable(context, R.drawable.ic_check_white));
        popup.getMenu().getItem(3).setIcon(ContextCompat.getDrawable(context, R.drawable.ic_check_white));
        popup.getMenu().getItem(4).setIcon(ContextCompat.getDrawable(context, R.drawable.ic_check_white));

        popup.getMenu().getItem(sort).setIcon(ContextCompat.getDrawable(context, R.drawable.ic_check_blue));
    }

    /**
     * Null until setEditMode has been called once.
     */
    public List<Audio> getRemovedItems() {
        return removedList;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("pref_dominate_color")) {
            notifyDataSetChanged();
        }
    }

    /**
     * The theme's default drawable shows while the bitmap loads, and also when the bitmap is null.
     */
    private void loadCover(ViewHolder viewHolder, Bitmap bitmap) {
        Glide.with(context).load(bitmap)
                .centerInside()
                .skipMemoryCache(false)
                .placeholder(ContextCompat.getDrawable(context, Helper.isThemeDark() ? R.drawable.ic_def_audio_dark : R.drawable.ic_def_audio_light))
                .into(viewHolder.cover.get());
    }

    private void bindPlayButton(ViewHolder holder, Audio audio) {
        Audio itemPlaying = null;
        // The current track is preferred, then the last one played; with neither, the marker views
        // keep the state they already had.
        if (playlistHolder.getItemPlaying() != null) itemPlaying = playlistHolder.getItemPlaying();
        else if (playlistHolder.getLastPlaying() != null)
            itemPlaying = playlistHolder.getLastPlaying();

        if (itemPlaying != null) {
            if (Helper.getInstance().checkSameAudio(itemPlaying, audio)) {
                holder.shadow.get().setVisibility(View.VISIBLE);
                holder.equalizer.get().setVisibility(View.VISIBLE);

                // The equalizer animates only for the track whose numeric id is the current
                // playing id; a matching last-played track shows a stopped equalizer. The id must
                // parse as an int.
                if (playlistHolder.getCurrentPlayingId() == Integer.parseInt(audio.getId())) {
                    holder.equalizer.get().resume(true);
                } else {
                    holder.equalizer.get().stop(true);
                }
            } else {
                holder.shadow.get().setVisibility(View.INVISIBLE);
                holder.equalizer.get().setVisibility(View.INVISIBLE);
                holder.equalizer.get().stop(true);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Examples: fromSection with 8 audios gives 5 rows and no footer; 3 audios with hasMore
        // gives 4; no data and tag "Downloads_" gives 15 shimmer rows, and any other tag gives 5.
        int loadingRow = hasMore ? 1 : 0;
        int first = 5;
        if (audios != null && audios.size() >= first && fromSection) return first;
        // Without data, shimmer placeholder rows are shown
        return audios != null ? audios.size() + loadingRow : tag.equals("Audios_")
                || tag.equals("UserMusic_")
                || tag.equals("PlaylistHolder_")
                || tag.equals("Downloads_") ? 15 : first;
    }

    public void addObj(SectionAudio sectionAudio) {
        this.sectionAudio = sectionAudio;
        hasMore = sectionAudio.isHasMore();
        // Requires a non-null, modifiable list; hasMore follows the newest page only.
        audios.addAll(sectionAudio.getAudios());

        // Renumbering the whole list keeps each line equal to its index after the append.
        for (int i = 0; i < audios.size(); i++) {
            audios.get(i).setLine(i);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always typeFirst, or typeFirstShimmer for shimmer rows. The loading type is
        // used only at index size and only when hasMore is true.
        if (position == 0) return audios != null ? typeFirst : typeFirstShimmer;
        if (audios == null) return typeShimmer;
        // With 10 audios and hasMore, position 10 is the footer; without hasMore there is no
        // position 10.
        return position == audios.size() && hasMore ? typeLoading : 0;
    }

    public void setEditMode(boolean editMode) {
        isEditMode = editMode;
        // Every call, whether entering or leaving edit mode, drops the previous selection.
        removedList = new ArrayList<>();
        notifyDataSetChanged();
    }

    public void updateList(List<Audio> audios) {
        // Passing null brings back the shimmer placeholder rows.
        this.audios = audios;
        notifyDataSetChanged();
    }

    @Override
    public void update(Observable observable, Object arg) {
        // Only the setItemPlaying and setPaused actions redraw rows for playback.
        if (observable instanceof PlaylistHolder) {
            Bundle bundle = (Bundle) arg;
            if (bundle.getString("action").equals("setItemPlaying") ||
                    bundle.getString("action").equals("setPaused"))
                notifyDataSetChanged();
        }
        if (observable instanceof SQLiteDb) {
            Bundle bundle = (Bundle) arg;
            if (bundle.getString("action").equals("update")) {
                Audio newAudio = bundle.getParcelable("audio");
                if (audios != null && audios.size() > newAudio.getLine()) {
                    Audio prevAudioInList = audios.get(newAudio.getLine());
                    if (Helper.getInstance().checkSameAudio(prevAudioInList, newAudio)) {
                        audios.set(newAudio.getLine(), newAudio);
                        notifyItemChanged(newAudio.getLine());
                    }
                } else
                    notifyDataSetChanged();
            }
        }
    }

    /**
     * Every view is looked up once per holder; a layout lacking an id leaves a reference to null,
     * and bindAudio checks for this only on the top bar views.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private final WeakReference<LinearLayout> root;
        private final WeakReference<ImageView> cache, cover;
        private final WeakReference<TextView> title, artist;
        private final WeakReference<LinearLayout> action;
        private final WeakReference<TextView> duration;
        private final WeakReference<ImageView> shadow;
        private final WeakReference<VuMeterView> equalizer;
        private final WeakReference<ImageView> shuffleAll, sort;
        private final WeakReference<FrameLayout> topMargin;
        private final WeakReference<AppBarLayout> topActions;
        private final WeakReference<ImageView> icCheck, icAction;

        ViewHolder(View v) {
            super(v);
            root = new WeakReference<>(v.findViewById(R.id.audio_root));
            cache = new WeakReference<>(v.findViewById(R.id.audio_cache));
            cover = new WeakReference<>(v.findViewById(R.id.audio_cover));
            title = new WeakReference<>(v.findViewById(R.id.title));
            artist = new WeakReference<>(v.findViewById(R.id.artist));
            action = new WeakReference<>(v.findViewById(R.id.audio_action));
            duration = new WeakReference<>(v.findViewById(R.id.duration));
            shadow = new WeakReference<>(v.findViewById(R.id.shadow));
            equalizer = new WeakReference<>(v.findViewById(R.id.audio_equalizer));
            shuffleAll = new WeakReference<>(v.findViewById(R.id.shuffle_all));
            sort = new WeakReference<>(v.findViewById(R.id.sort));
            topMargin = new WeakReference<>(v.findViewById(R.id.top_margin));
            topActions = new WeakReference<>(v.findViewById(R.id.top_actions));
            icCheck = new WeakReference<>(v.findViewById(R.id.ic_check));
            icAction = new WeakReference<>(v.findViewById(R.id.ic_action));
        }
    }

    /**
     * Reads a device track's art off the main thread and stores it on the Audio, so later binds
     * draw it through loadCover.
     */
    private class LoadAsyncImage extends CustomAsyncTask {
        private final WeakReference<AudioAdapter.ViewHolder> holder;
        private final WeakReference<Audio> audio;

        LoadAsyncImage(ViewHolder holder, Audio audio) {
            this.holder = new WeakReference<>(holder);
            this.audio = new WeakReference<>(audio);
        }

        @Override
        protected Object doInBackground() {
            // The id is parsed as a long; bindAudio starts this task only when the id is not null.
            return MediaUtil.getSongArtBitmap(context, Long.parseLong(audio.get().getId()));
        }

        @Override
        protected void onPostExecute(Object result) {
            Audio a = audio.get();
            if (a == null) return;
            Bitmap bitmap = (Bitmap)result;
            a.setBitmapCover(bitmap);
            // Set even when no bitmap was found, which stops bindAudio from starting the lookup
            // again.
            audio.get().setSetBitmap(true);
            // The cover is drawn only while the holder still shows this audio; a holder since
            // collected or rebound gets it from the audio on its next bind.
            ViewHolder h = holder.get();
            int position = h != null ? h.getAdapterPosition() : RecyclerView.NO_POSITION;
            if (audios != null && position >= 0 && position < audios.size() && audios.get(position) == a)
                loadCover(h, bitmap);
        }

        @Override
        protected void onPreExecute() {

        }
    }
}
