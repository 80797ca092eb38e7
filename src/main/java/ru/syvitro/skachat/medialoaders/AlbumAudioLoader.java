/*
 * Reads the songs of one album from the device media store and turns each row into an Audio.
 * getSongsForAlbum takes a cursor from makeAlbumSongCursor, walks it once in the shared MediaUtil
 * sort order, and closes it. Columns are read by position, so the reads must follow the projection
 * order.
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

public class AlbumAudioLoader {

    public AlbumAudioLoader() {
    }

    /**
     * Returns an empty list, never null, when the context is null, the query gives no cursor, or
     * the album has no matching rows. Any cursor that exists is closed before the method returns.
     */
    public static List<Audio> getSongsForAlbum(Context context, long albumID) {
        Cursor currentitemsCursor = makeAlbumSongCursor(context, albumID);
        List<Audio> audioList = new ArrayList<>();
        int i = 0;
        if ((currentitemsCursor != null) && currentitemsCursor.moveToFirst()) {
            do {
                String id;
                String title;
                String artist;
                String albumString;
                String artistId;
                int duration;
                int trackNumber;

                //Audio Id
                id = String.valueOf(currentitemsCursor.getLong(0));
                //Audio Title
                title = currentitemsCursor.getString(1);
                //Audio Artist
                artist = currentitemsCursor.getString(2);
                //Audio Album
                albumString = currentitemsCursor.getString(3);
                //Audio Duration
                duration = currentitemsCursor.getInt(4);
                //Audio trackNumber
                trackNumber = currentitemsCursor.getInt(5);
                // Values of 1000 or more are brought below 1000 by repeated subtraction. For
                // example, 2005 becomes 5, while 7 stays 7.
                while (trackNumber >= 1000) {
                    trackNumber -= 1000;
                }
                //ArtistId
                artistId = String.valueOf(currentitemsCursor.getLong(6));

                Audio audio = new Audio();
                audio.setId(id);
                audio.setType(0);
                audio.setLine(i++);
                audio.setTitle(title);
                audio.setArtist(artist);
                audio.setAlbumStr(albumString);
                audio.setDurationMS(duration);
                audio.setTrackNumber(trackNumber);
                audio.setArtistIds(artistId);
                audio.setAlbumId(albumID);
                // Every song from this loader gets the same fixed playlist id -1000, as in the
                // artist and local loaders; the last-added loader uses -1 instead.
                audio.setPlaylistId(-1000L);
                audioList.add(audio);
            } while (currentitemsCursor.moveToNext());
        }
        if (currentitemsCursor != null) currentitemsCursor.close();
        return audioList;
    }

    /**
     * Returns null without a context. The selection keeps music rows that have a title and belong
     * to the album. albumID is a long, so it goes into the clause as digits.
     */
    private static Cursor makeAlbumSongCursor(Context context, long albumID) {
        if (context == null) {
            return null;
        }
        final ContentResolver resolver = context.getContentResolver();
        final Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final String selection = MediaStore.Audio.Media.IS_MUSIC + "=1" + " AND "
                + MediaStore.Audio.Media.TITLE + " != ''" + " AND "
                + MediaStore.Audio.Media.ALBUM_ID + "=" + albumID;
        // This order fixes indexes 0 to 6 in getSongsForAlbum, and column 6 here is the artist id.
        // Moving a column means changing those reads as well.
        final String[] projection = new String[]{
                BaseColumns._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.ARTIST_ID
        };
        // The list order, and so each song's line number, follows the shared MediaUtil sort
        // setting.
        final String sortOrder = MediaUtil.getInstance(context).getSort();
        return resolver.query(uri, projection, selection, null, sortOrder);
    }

}
