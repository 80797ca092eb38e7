/*
 * Shows a row of square cover images, one per audio in the list. Types 1 to 3 load their cover
 * through Glide from getCover, while type 0 reads device art on the main thread during bind and
 * keeps the bitmap on the Audio for later binds.
 */
package ru.syvitro.skachat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.List;

import ru.syvitro.skachat.R;
import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.util.MediaUtil;

public class AudioCoverAdapter extends RecyclerView.Adapter<AudioCoverAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final WeakReference<ImageView> cover;

        public ViewHolder(View itemView) {
            super(itemView);
            // The card's layout width is set to its layout height, so the width follows whatever
            // height the layout declares.
            cover = new WeakReference<>(itemView.findViewById(R.id.cover));
            // Make the card square
            WeakReference<CardView> cardView = new WeakReference<>(itemView.findViewById(R.id.cover_card_view));
            ViewGroup.LayoutParams params = cardView.get().getLayoutParams();
            params.width = params.height;
            cardView.get().setLayoutParams(params);
        }
    }

    private final Context context;
    private final List<Audio> audios;
    private final int position;

    public AudioCoverAdapter(Context context, List<Audio> list, int position) {
        this.context = context;
        this.audios = list;
        this.position = position;
    }

    @Override
    public AudioCoverAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.lay_audio_cover, viewGroup, false);
        return new AudioCoverAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        Audio audio = audios.get(position);
        // Any other type leaves the image view as it was.
        switch (audio.getType()) {
            case 1:
            case 2:
            case 3:
                Glide.with(context).load(audio.getCover())
                        .placeholder(Helper.isThemeDark() ? R.drawable.ic_def_audio_dark : R.drawable.ic_def_audio_light)
                        .centerInside()
                        .into(viewHolder.cover.get());
                break;
            case 0:
                // When no art is found the field stays null and the lookup runs again on the next
                // bind of this audio.
                if (audio.getBitmapCover() == null) {
                    audio.setBitmapCover(MediaUtil.getSongArtBitmap(context, Long.parseLong(audio.getId())));
                }
                Glide.with(context).load(audio.getBitmapCover())
                        .placeholder(Helper.isThemeDark() ? R.drawable.ic_def_audio_dark : R.drawable.ic_def_audio_light)
                        .centerInside()
                        .into(viewHolder.cover.get());
                break;
        }
    }

    @Override
    public int getItemCount() {
        return audios.size();
    }
}
