package ru.syvitro.skachat.holder;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import ru.syvitro.skachat.dao.Audio;

/**
 * The play queue, shared by the whole app as a single instance. It also tracks the audio playing
 * now (null while paused or stopped) and the last audio that was playing, which stays set after a
 * pause. Observers receive a Bundle whose "action" is "setPlaylist", "setItemPlaying" or
 * "setPaused".
 */
public class PlaylistHolder extends Observable {

    private static PlaylistHolder instance;

    private List<Audio> playlist = new ArrayList<>();
    private Audio itemPlaying;
    private Audio lastPlaying;

    private PlaylistHolder() {
    }

    public static synchronized PlaylistHolder getInstance() {
        if (instance == null) {
            instance = new PlaylistHolder();
        }
        return instance;
    }

    /**
     * Replaces the queue of the shared instance and returns it. The instance itself is kept, so
     * its observers and the playing and last played audios stay.
     */
    public static PlaylistHolder newInstance(List<Audio> playlist) {
        PlaylistHolder holder = getInstance();
        holder.setPlaylist(playlist);
        return holder;
    }

    /**
     * Never null; empty until a queue is set.
     */
    public List<Audio> getPlaylist() {
        return playlist;
    }

    public void setPlaylist(List<Audio> playlist) {
        this.playlist = playlist != null ? playlist : new ArrayList<>();
        notifyAction("setPlaylist");
    }

    public Audio getItemPlaying() {
        return itemPlaying;
    }

    /**
     * The audio starts (or resumes) playing; it also becomes the last played one.
     */
    public void setItemPlaying(Audio itemPlaying) {
        this.itemPlaying = itemPlaying;
        if (itemPlaying != null) {
            lastPlaying = itemPlaying;
        }
        notifyAction("setItemPlaying");
    }

    public Audio getLastPlaying() {
        return lastPlaying;
    }

    /**
     * Playback paused: nothing is playing any more, and the audio that was playing stays as the
     * last played one so it can be resumed.
     */
    public void setPaused() {
        if (itemPlaying != null) {
            lastPlaying = itemPlaying;
        }
        itemPlaying = null;
        notifyAction("setPaused");
    }

    /**
     * The id of the audio playing now, parsed as an int, or -1 while nothing plays (paused,
     * stopped, or an id that is not a number). AudioAdapter compares it with each row's id to
     * animate only the row that is actually playing.
     */
    public int getCurrentPlayingId() {
        if (itemPlaying == null || itemPlaying.getId() == null) {
            return -1;
        }
        try {
            return Integer.parseInt(itemPlaying.getId());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void notifyAction(String action) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        setChanged();
        notifyObservers(bundle);
    }
}
