/*
 * Loads the songs of one artist from the device media store as Audio objects, numbered in the
 * shared MediaUtil sort order. getSongsForArtist takes the cursor from makeArtistSongCursor, maps
 * each row by column position, and closes the cursor before returning.
 */
package ru.syvitro.skachat.medialoaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.util.MediaUtil;

public class ArtistAudioLoader {

    public ArtistAudioLoader() {
    }

    /**
     * A null context, a null cursor or no matching rows all give an empty list rather than null.
     */
    public static List<Audio> getSongsForArtist(Context context, long artistID) {
        final Cursor currentitemsCursor = makeArtistSongCursor(context, artistID);
        List<Audio> audioList = new ArrayList<>();
        int i = 0;
        if ((currentitemsCursor != null) && currentitemsCursor.moveToFirst()) {
            do {
                String id;
                String title;
                String artist;
                String album;
                long albumId;
                int duration;
                int trackNumber;

                //Audio Id
                id = String.valueOf(currentitemsCursor.getLong(0));
                //Audio Title
                title = currentitemsCursor.getString(1);
                //Audio Artist
                artist = currentitemsCursor.getString(2);
                //Audio Album
                album = currentitemsCursor.getString(3);
                //Audio Duration
                duration = currentitemsCursor.getInt(4);
                //Audio trackNumber
                trackNumber = currentitemsCursor.getInt(5);
                // Track values of 1000 or more are cut back below 1000. For example, 1012 becomes
                // 12 and 3001 becomes 1.
                while (trackNumber >= 1000) {
                    trackNumber -= 1000;
                }
                //AlbumId
                albumId = currentitemsCursor.getLong(6);

                Audio audio = new Audio();
                audio.setId(id);
                audio.setType(0);
                audio.setLine(i++);
                audio.setTitle(title);
                audio.setArtist(artist);
                audio.setAlbumStr(album);
                audio.setDurationMS(duration);
                audio.setTrackNumber(trackNumber);
                // The artist id is the one that was requested, not read from the row, while the
                // album id comes from column 6.
                audio.setArtistIds(String.valueOf(artistID));
                audio.setAlbumId(albumId);
                // This is the same fixed playlist id -1000 that the album and local loaders use.
                audio.setPlaylistId(-1000L);
                audioList.add(audio);

            } while (currentitemsCursor.moveToNext());
        }
        if (currentitemsCursor != null) currentitemsCursor.close();
        return audioList;
    }

    private static Cursor makeArtistSongCursor(Context context, long artistID) {
        if (context == null) {
            return null;
        }
        final ContentResolver resolver = context.getContentResolver();
        final Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Matches music rows that have a title and the given artist id. The long value is written
        // straight into the clause as digits.
        final String selection = MediaStore.Audio.Media.IS_MUSIC + "=1" + " AND "
                + MediaStore.Audio.Media.TITLE + " != ''" + " AND "
                + MediaStore.Audio.Media.ARTIST_ID + "=" + artistID;
        // Positions 0 to 6 match the reads above. Column 6 is the album id here, whereas in the
        // album loader it is the artist id.
        final String[] projection = new String[]{
                BaseColumns._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.ALBUM_ID
        };
        final String sortOrder = MediaUtil.getInstance(context).getSort();
        return resolver.query(uri, projection, selection, null, sortOrder);
    }

}
