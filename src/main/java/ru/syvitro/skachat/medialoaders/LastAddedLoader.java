/*
 * Builds the list of songs added to the device media store in the last 28 days.
 * makeLastAddedCursor computes a cutoff in seconds and queries the rows newer than it.
 * getLastAddedAudios then maps each row to an Audio by column position and closes the cursor.
 * LocalPlaylistLoader uses this list for its built-in last-added entry.
 */
package ru.syvitro.skachat.medialoaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.util.MediaUtil;

public class LastAddedLoader {

    public LastAddedLoader() {
    }

    /**
     * Returns an empty list, not null, when there is no context, no cursor or no recent song.
     * Track numbers are kept as read, with no reduction below 1000.
     */
    public static List<Audio> getLastAddedAudios(final Context context) {
        final List<Audio> audioList = new ArrayList<>();
        final Cursor mCursor = makeLastAddedCursor(context);
        int i = 0;
        if ((mCursor != null) && mCursor.moveToFirst()) {
            do {
                String id;
                String title;
                String artist;
                String album;
                int duration;
                int trackNumber;
                long artistId, albumId;

                //Audio Id
                id = String.valueOf(mCursor.getLong(0));
                //Audio Title
                title = mCursor.getString(1);
                //Audio Artist
                artist = mCursor.getString(2);
                //Audio Album
                album = mCursor.getString(3);
                //Audio Duration
                duration = mCursor.getInt(4);
                //Audio trackNumber
                trackNumber = mCursor.getInt(5);
                //Artist Id
                artistId = mCursor.getLong(6);
                //AlbumId
                albumId = mCursor.getLong(7);

                Audio audio = new Audio();
                audio.setId(id);
                audio.setType(0);
                audio.setLine(i++);
                audio.setTitle(title);
                audio.setArtist(artist);
                audio.setAlbumStr(album);
                audio.setDurationMS(duration);
                audio.setTrackNumber(trackNumber);
                audio.setArtistIds(String.valueOf(artistId));
                audio.setAlbumId(albumId);
                // Playlist id is -1 here, unlike the -1000 that the other loaders set.
                audio.setPlaylistId(-1L);
                audioList.add(audio);

            } while (mCursor.moveToNext());
        }
        if (mCursor != null) mCursor.close();
        return audioList;
    }

    private static Cursor makeLastAddedCursor(final Context context) {
        // The cutoff is the current time in seconds minus 4*3600*24*7 = 2,419,200 seconds (28
        // days). For example, with a clock of 3,000,000 s the cutoff is 580,800.
        final long fourWeeksAgo = (System.currentTimeMillis() / 1000) - (4 * 3600 * 24 * 7);
        long cutoff = fourWeeksAgo;
        // A clock less than 28 days past the epoch would give a negative cutoff, so it is clamped
        // to 0, which then matches every row with a positive add time.
        if (0 >= cutoff) {
            cutoff = 0;
        }
        if (context == null) {
            return null;
        }
        // The comparison is strictly greater-than, so a song added in exactly the cutoff second is
        // left out.
        final String selection = MediaStore.Audio.Media.IS_MUSIC + "=1" + " AND "
                + MediaStore.Audio.Media.TITLE + " != ''" + " AND "
                + MediaStore.Audio.Media.DATE_ADDED + ">" + cutoff;
        // Eight columns, with the artist id at index 6 and the album id at index 7, as
        // getLastAddedAudios reads them.
        return context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{BaseColumns._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.TRACK,
                        MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM_ID},
                selection, null, MediaUtil.getInstance(context).getSort());
    }

}
