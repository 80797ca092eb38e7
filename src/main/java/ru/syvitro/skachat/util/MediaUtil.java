package ru.syvitro.skachat.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import androidx.preference.PreferenceManager;

import ru.syvitro.skachat.R;
import ru.syvitro.skachat.dao.Audio;

/**
 * Helpers for the device's media store: sort order of the song lists, album art, playlist sizes
 * and the location of device songs.
 */
public class MediaUtil {

    private static MediaUtil instance;

    private final Context context;

    /**
     * Built-in playlists shown before the stored ones. mId is the id the playlist rows carry.
     */
    public enum PlaylistType {
        LastAdded(-1, R.string.txt_last_added);

        public final long mId;
        public final int mTitleId;

        PlaylistType(long id, int titleId) {
            mId = id;
            mTitleId = titleId;
        }
    }

    private MediaUtil(Context context) {
        this.context = context.getApplicationContext();
    }

    public static MediaUtil getInstance(Context context) {
        if (instance == null) instance = new MediaUtil(context);
        return instance;
    }

    /**
     * The MediaStore ORDER BY for the song lists, chosen by "pref_audio_sort" (the order of the
     * item picked in the sort menu): 0 title A-Z, 1 title Z-A, 2 artist, 3 album, 4 (default) newest
     * first.
     */
    public String getSort() {
        int sort = PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_audio_sort", 4);
        switch (sort) {
            case 0:
                return MediaStore.Audio.Media.TITLE + " ASC";
            case 1:
                return MediaStore.Audio.Media.TITLE + " DESC";
            case 2:
                return MediaStore.Audio.Media.ARTIST + " ASC";
            case 3:
                return MediaStore.Audio.Media.ALBUM + " ASC";
            default:
                return MediaStore.Audio.Media.DATE_ADDED + " DESC";
        }
    }

    /**
     * Number of music rows in a MediaStore playlist; 0 when the query gives nothing.
     */
    public int getSongCountForPlaylist(Context context, long playlistId) {
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{BaseColumns._ID},
                MediaStore.Audio.AudioColumns.IS_MUSIC + "=1" + " AND " + MediaStore.Audio.AudioColumns.TITLE + " != ''",
                null, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * The content URI of a device song (type 0, id = MediaStore _ID), as a string for
     * MediaPlayer.setDataSource.
     */
    public String getLocalAudioPath(Audio audio) {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                Long.parseLong(audio.getId())).toString();
    }

    /**
     * The file path of a device song (type 0), read from the DATA column; null when the song is
     * not in the media store.
     */
    public String getLocalAudioFullPath(Audio audio) {
        String path = null;
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA},
                BaseColumns._ID + "=?",
                new String[]{audio.getId()}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * The picture embedded in a device song's file, or null when it has none.
     */
    public static Bitmap getSongArtBitmap(Context context, long audioId) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId));
            byte[] picture = retriever.getEmbeddedPicture();
            if (picture != null) {
                return BitmapFactory.decodeByteArray(picture, 0, picture.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }
}
