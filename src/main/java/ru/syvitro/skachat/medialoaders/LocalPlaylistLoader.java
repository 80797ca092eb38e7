/*
 * Lists the playlists stored in the device media store, optionally headed by a built-in last-added
 * entry, and deletes playlists by id. Both getPlaylists variants reset the static mPlaylistList.
 * When asked, they let makeDefaultPlaylists add the built-in entry first, then append one Playlist
 * per stored row, sorted by name, with its song count taken from MediaUtil. The returned list is
 * the object held in that static field until the next call replaces it.
 */
package ru.syvitro.skachat.medialoaders;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.dao.Playlist;
import ru.syvitro.skachat.util.MediaUtil;

public class LocalPlaylistLoader {

    /**
     * Filled by getPlaylists and makeDefaultPlaylists. It must be assigned before
     * makeDefaultPlaylists runs, because that method adds to it directly.
     */
    static ArrayList<Playlist> mPlaylistList;

    /**
     * Set only during a getPlaylists call, and set back to null once closed.
     */
    private static Cursor mCursor;

    public LocalPlaylistLoader() {
    }

    public static List<Playlist> getPlaylists(Context context, final boolean defaultPlaylist) {
        mPlaylistList = new ArrayList<>();
        if (defaultPlaylist) {
            makeDefaultPlaylists(context);
        }
        mCursor = makePlaylistCursor(context);
        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                final long id = mCursor.getLong(0);
                final String name = mCursor.getString(1);
                final int size = MediaUtil.getInstance(context).getSongCountForPlaylist(context, id);
                // The duration of a stored playlist is always reported as 0; only the last-added
                // entry gets a real total.
                final int duration = 0;
                final Playlist playlist = new Playlist(0, String.valueOf(id), name, String.valueOf(size), String.valueOf(duration));
                mPlaylistList.add(playlist);
            } while (mCursor.moveToNext());
        }
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        return mPlaylistList;
    }

    /**
     * Same as the other overload, but keeps only playlists whose name contains search anywhere,
     * using LIKE %search%.
     */
    public static List<Playlist> getPlaylists(Context context, String search, final boolean defaultPlaylist) {
        mPlaylistList = new ArrayList<>();
        if (defaultPlaylist) {
            makeDefaultPlaylists(context);
        }
        mCursor = makePlaylistCursor(context, search);
        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                final long id = mCursor.getLong(0);
                final String name = mCursor.getString(1);
                final int size = MediaUtil.getInstance(context).getSongCountForPlaylist(context, id);
                final int duration = 0;
                final Playlist playlist = new Playlist(0, String.valueOf(id), name, String.valueOf(size), String.valueOf(duration));
                mPlaylistList.add(playlist);
            } while (mCursor != null && mCursor.moveToNext());
        }
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        return mPlaylistList;
    }

    private static void makeDefaultPlaylists(Context context) {
        final Resources resources = context.getResources();
        //last added
        int size, duration = 0;
        // Sums whole seconds per track and drops each remainder. For example, three songs of 1,500
        // ms give 1+1+1 = 3, not 4.
        List<Audio> audioList = LastAddedLoader.getLastAddedAudios(context);
        size = audioList.size();
        for (Audio audio : audioList) {
            duration += audio.getDurationMS() / 1000;
        }
        // The id and title come from MediaUtil.PlaylistType.LastAdded. Size and duration are
        // stored as strings, the same as for stored playlists.
        final Playlist lastAdded = new Playlist(0, String.valueOf(MediaUtil.PlaylistType.LastAdded.mId), resources.getString(MediaUtil.PlaylistType.LastAdded.mTitleId), String.valueOf(size), String.valueOf(duration));
        mPlaylistList.add(lastAdded);
    }

    private static Cursor makePlaylistCursor(final Context context, String search) {
        if (context == null) {
            return null;
        }
        return context.getContentResolver().query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{
                        BaseColumns._ID, MediaStore.Audio.PlaylistsColumns.NAME},
                MediaStore.Audio.PlaylistsColumns.NAME + " LIKE ?",
                new String[]{"%" + search + "%"},
                MediaStore.Audio.PlaylistsColumns.NAME);
    }

    private static Cursor makePlaylistCursor(final Context context) {
        if (context == null) {
            return null;
        }
        return context.getContentResolver().query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{
                        BaseColumns._ID, MediaStore.Audio.PlaylistsColumns.NAME},
                null, null,
                MediaStore.Audio.PlaylistsColumns.NAME);
    }

    public static void deletePlaylist(Context context, long playlistId) {
        final ContentResolver resolver = context.getContentResolver();
        final Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        // Builds '_ID IN (id)' from a single long, so only that one playlist row can match; an id
        // that does not exist deletes nothing.
        final String whereClause = MediaStore.Audio.Playlists._ID + " IN (" + playlistId + ")";
        resolver.delete(uri, whereClause, null);
    }

}
