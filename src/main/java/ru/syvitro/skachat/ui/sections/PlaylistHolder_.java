/*
 * Shows the shared PlaylistHolder's current playlist as a vertical list inside a fragment that is
 * shown and hidden rather than recreated. onCreateView finds the views, wires the shuffle button
 * and fills the list with an empty placeholder adapter under a shimmer. The real AudioAdapter is
 * built by getPlaylist, which showList calls the first time the fragment becomes visible and
 * onClick calls after each shuffle. Scroll positions come from each Audio's line value, so lines
 * are expected to match list indexes, and the shuffle renumbers them to keep that true.
 */
package ru.syvitro.skachat.ui.sections;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.syvitro.skachat.R;
import ru.syvitro.skachat.adapters.AudioAdapter;
import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.dao.SectionAudio;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.holder.PlaylistHolder;
import ru.syvitro.skachat.listener.AudioListener;

public class PlaylistHolder_ extends Fragment implements View.OnClickListener {

    // ================//
    // Private Fields //
    //================//

    private  final String TAG = PlaylistHolder_.class.getSimpleName();
    /**
     * Obtained from PlaylistHolder.getInstance(), so the playlist and the playing item are read
     * from that shared object rather than kept in this fragment.
     */
    private PlaylistHolder playlistHolder;
    /**
     * Set from the host activity in onAttach and cleared in onDetach; it is handed to each real
     * AudioAdapter.
     */
    private AudioListener audioListener;
    private ShimmerFrameLayout shimmerView;
    private RecyclerView rvBase;
    private ImageView btnShuffle;
    private View shadow;

    // ===============//
    // Private Adapter //
    //================//

    private AudioAdapter vkAudioAdapter;
    /**
     * Kept as a field because jumping to the playing track uses scrollToPositionWithOffset, which
     * LinearLayoutManager offers and RecyclerView itself does not.
     */
    private LinearLayoutManager layoutManager;


    //===========//
    // Overrides //
    // ==========//


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v;
        v = inflater.inflate(Helper.isThemeDark() ? R.layout.lay_frag_playlist_holder_dark : R.layout.lay_frag_playlist_holder_light, container, false);
        initializeComponents(v);
        setOnClickListeners(btnShuffle);
        // The placeholder goes in before any playlist is loaded, so the list shows an empty
        // adapter under the shimmer until getPlaylist swaps in the real one.
        loadAnimation();
        return v;
    }

    //================//
    // Public Methods //
    //================//

    public void getPlaylist() {
        // Does nothing before onCreateView has found the views, and nothing for an empty playlist,
        // in which case the placeholder and shimmer stay as they are.
        if (rvBase != null) {
            if (playlistHolder.getPlaylist().size() > 0) {
                // A new adapter is built on every call, so after a shuffle the whole list is
                // rebound in the new order.
                vkAudioAdapter = new AudioAdapter(TAG, getActivity(), playlistHolder.getPlaylist(), false, audioListener, null);
                rvBase.setAdapter(vkAudioAdapter);
                rvBase.setVisibility(View.VISIBLE);
                shimmerView.hideShimmer();
                if (getActivity() != null)
                    rvBase.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_fall_down));
                registerForContextMenu(rvBase);
                if (playlistHolder.getItemPlaying() != null)
                    layoutManager.scrollToPositionWithOffset(playlistHolder.getItemPlaying().getLine(), 0);
                else if (playlistHolder.getLastPlaying() != null) {
                    layoutManager.scrollToPositionWithOffset(playlistHolder.getLastPlaying().getLine(), 0);
                }
            }
        }
    }

    //=================//
    // Private Methods //
    //=================//

    private void loadAnimation() {
        shimmerView.setVisibility(View.VISIBLE);
        shimmerView.showShimmer(true);
        // Placeholder adapter over an empty SectionAudio; it is replaced, not updated, once the
        // real playlist loads.
        AudioAdapter animationAdapter = new AudioAdapter(TAG, getActivity(), new SectionAudio(), false, false, null, null);
        rvBase.setAdapter(animationAdapter);
    }

    private void setOnClickListeners(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    private void initializeComponents(View v) {
        if (getActivity() != null) {
            playlistHolder =  PlaylistHolder.getInstance();
            shadow = v.findViewById(R.id.shadow);
            shadow.setVisibility(View.GONE);
            FrameLayout top = v.findViewById(R.id.top);
            top.setVisibility(View.GONE);
            btnShuffle = v.findViewById(R.id.btn_shuffle);
            shimmerView = v.findViewById(R.id.shimmer_view_container);
            // Kept invisible here; loadAnimation, which runs right after, makes it visible and
            // starts the shimmer.
            shimmerView.setVisibility(View.INVISIBLE);
            rvBase = v.findViewById(R.id.rv_base);
            layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            rvBase.setLayoutManager(layoutManager);
        }
    }



    //========//
    // Events //
    //========//

    
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_shuffle) {
            List<Audio> oldList = playlistHolder.getPlaylist();
            Collections.shuffle(oldList);
            List<Audio> newList = new ArrayList<>();
            for (int i = 0; i < oldList.size(); i++) {
                Audio audio = oldList.get(i);
                audio.setLine(i);
                newList.add(audio);
            }
            playlistHolder.setPlaylist(newList);
            getPlaylist();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.e(TAG, "onHiddenChanged: holder" + hidden);
        // Without an activity there is nothing to update, so visibility changes are ignored.
        if (getActivity() == null) {
            return;
        }
        if (!hidden) {
            showList();
        } else {
            hideList();
        }
    }

    /**
     * Hide list playlist
     */
    private void hideList() {
        // Scrolls back to the playing (or last played) track before the fragment goes away, so
        // that track is in view the next time the list is shown.
        if (playlistHolder.getItemPlaying() != null) {
            Log.e(TAG, "hideList: " + playlistHolder.getItemPlaying().getLine());
            layoutManager.scrollToPositionWithOffset(playlistHolder.getItemPlaying().getLine(), 0);
        } else  if (playlistHolder.getLastPlaying() != null) {
            layoutManager.scrollToPositionWithOffset(playlistHolder.getLastPlaying().getLine(), 0);
        }
        if (shadow != null) {
            shadow.setAlpha(1f);
            // Fades the shadow from 1 to 0 over 100 ms and only then sets it to GONE.
            shadow.animate().alpha(0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    shadow.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Show list playlist
     */
    private void showList() {
        if (shadow != null) {
            shadow.setAlpha(0f);
            shadow.setVisibility(View.VISIBLE);
            // The listener is cleared because the view's animator keeps the last one set; without
            // this the GONE listener from hideList would also run at the end of this fade-in and
            // hide the shadow again.
            shadow.animate().alpha(1f).setDuration(300).setListener(null);
        }
        // Loads only on the first show; later shows keep the existing adapter and do not reread
        // the holder.
        if (vkAudioAdapter == null) {
            // загрузим плейлист
            getPlaylist();
        }
    }



    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement AudioListener; any other host fails at attach time with
        // a RuntimeException.
        if (context instanceof AudioListener) {
            audioListener = (AudioListener) context;
        } else {
            throw new RuntimeException(context
                    + " must implement AudioListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        audioListener = null;
    }
}
