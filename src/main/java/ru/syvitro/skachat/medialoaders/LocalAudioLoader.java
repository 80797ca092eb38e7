/*
 * Queries the device media store for MP3 music and turns the results into Audio objects or arrays
 * of ids. Every lookup except getSongFromPath goes through the private makeSongCursor, which puts
 * the music and audio/mpeg filter in front of any caller clause. Each cursor then goes to one of
 * three readers: a list of Audio, the first row as a single Audio, or an array of ids. Each reader
 * closes the cursor it receives, so callers must not use it afterwards. Sorting follows the shared
 * MediaUtil setting, except in the folder query and the path lookup.
 */
package ru.syvitro.skachat.medialoaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.util.MediaUtil;

public class LocalAudioLoader {

    /**
     * A shared zero-length result for a null cursor, so callers get an array rather than null.
     */
    private static final long[] sEmptyList = new long[0];

    /**
     * Expects the eight-column projection of makeSongCursor, because columns are read by index 0
     * to 7. Returns an empty list for a null or empty cursor, and closes the cursor.
     */
    public static List<Audio> getSongsForCursor(Cursor cursor) {
        List<Audio> audioList = new ArrayList<>();
        int i = 0;
        if ((cursor != null) && cursor.moveToFirst()) {
            do {
                String id;
                String title;
                String artist;
                String album;
                int duration;
                int trackNumber;
                long artistId, albumId;

                //Audio Id
                id = String.valueOf(cursor.getLong(0));
                //Audio Title
                title = cursor.getString(1);
                //Audio Artist
                artist = cursor.getString(2);
                //Audio Album
                album = cursor.getString(3);
                //Audio Duration
                duration = cursor.getInt(4);
                //Audio trackNumber
                trackNumber = cursor.getInt(5);
                //Artist Id
                artistId = cursor.getLong(6);
                //AlbumId
                albumId = cursor.getLong(7);

                Audio audio = new Audio();
                audio.setType(0);
                audio.setId(id);
                audio.setLine(i++);
                audio.setTitle(title);
                audio.setArtist(artist);
                audio.setAlbumStr(album);
                audio.setDurationMS(duration);
                audio.setTrackNumber(trackNumber);
                audio.setArtistIds(String.valueOf(artistId));
                audio.setAlbumId(albumId);
                audio.setPlaylistId(-1000L);
                audioList.add(audio);

            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return audioList;
    }

    /**
     * Reads only the first row. With a null or empty cursor it returns a new Audio whose fields
     * were never set, so a null check cannot detect a missing song.
     */
    public static Audio getSongForCursor(final Cursor cursor) {
        Audio audio = new Audio();
        String id;
        String title;
        String artist;
        String album;
        int duration;
        int trackNumber;
        long artistId, albumId;
        if ((cursor != null) && cursor.moveToFirst()) {
            //Audio Id
            id = String.valueOf(cursor.getLong(0));
            //Audio Title
            title = cursor.getString(1);
            //Audio Artist
            artist = cursor.getString(2);
            //Audio Album
            album = cursor.getString(3);
            //Audio Duration
            duration = cursor.getInt(4);
            //Audio trackNumber
            trackNumber = cursor.getInt(5);
            //Artist Id
            artistId = cursor.getLong(6);
            //AlbumId
            albumId = cursor.getLong(7);

            audio.setType(0);
            audio.setId(id);
            audio.setLine(0);
            audio.setTitle(title);
            audio.setArtist(artist);
            audio.setAlbumStr(album);
            audio.setDurationMS(duration);
            audio.setTrackNumber(trackNumber);
            audio.setArtistIds(String.valueOf(artistId));
            audio.setAlbumId(albumId);
            audio.setPlaylistId(-1000L);
        }
        if (cursor != null) cursor.close();
        return audio;
    }

    /**
     * Reads the playlist member AUDIO_ID column when the cursor has it and falls back to _ID
     * otherwise, so both playlist member cursors and plain song cursors work. A cursor of 3 rows
     * fills a long[3] in cursor order, and an empty cursor gives a zero-length array. The cursor
     * is closed here.
     */
    public static long[] getSongListForCursor(Cursor cursor) {
        if (cursor == null) {
            return sEmptyList;
        }
        final int len = cursor.getCount();
        final long[] list = new long[len];
        cursor.moveToFirst();
        int columnIndex;
        try {
            columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);
        } catch (final IllegalArgumentException notaplaylist) {
            columnIndex = cursor.getColumnIndexOrThrow(BaseColumns._ID);
        }
        // The loop is bounded by getCount rather than by moveToNext, so each slot is filled
        // exactly once.
        for (int i = 0; i < len; i++) {
            list[i] = cursor.getLong(columnIndex);
            cursor.moveToNext();
        }

        cursor.close();
        return list;
    }

    public static Audio getSongFromPath(final String songPath, Context context) {
        final ContentResolver contentResolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The path is passed as a bound argument, so it must equal the stored DATA value exactly.
        final String selection = MediaStore.Audio.AudioColumns.DATA + "=?";
        final String[] selectionArgs = {songPath};
        final String[] projection = new String[]{
                BaseColumns._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM_ID
        };
        Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs,
                "title ASC");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // When several rows share the path, only the first is kept; titles sort ascending,
                // so it is the alphabetically first one.
                Audio audio = getSongForCursor(cursor);
                cursor.close();
                return audio;
            }
            cursor.close();
        }
        // No cursor or no match gives an empty Audio, never null.
        return new Audio();
    }

    /**
     * There is no extra clause, so this returns every MP3 music row in the user's sort order.
     */
    public static List<Audio> getAllSongs(Context context) {
        Cursor cursor = makeSongCursor(context, null, null);
        return getSongsForCursor(cursor);
    }

    public static long[] getSongListInFolder(final Context context, final String path) {
        // Appending % makes a prefix match, so subfolders are included: '/music/a' also matches
        // '/music/ab/x.mp3'. The null sort leaves the ordering to the provider.
        final Cursor cursor = makeSongCursor(context, MediaStore.Audio.Media.DATA + " LIKE ?",
                new String[]{path + "%"}, null);
        return getSongListForCursor(cursor);
    }

    // Loads the song with the given id
    public static Audio getSongForID(final Context context, final long id) {
        final Cursor cursor = makeSongCursor(context, BaseColumns._ID + "=" + id, null);
        return getSongForCursor(cursor);
    }

    public static List<Audio> searchSongs(final Context context, final String searchString) {
        // The OR pair is wrapped in parentheses because makeSongCursor joins it to its own filter
        // with AND; without them, the artist match would escape the music and MP3 filter. The
        // search text is bound twice, once for each LIKE.
        final Cursor cursor = makeSongCursor(context, "(" + MediaStore.Audio.Media.TITLE + " LIKE ? OR " +
                        MediaStore.Audio.Media.ARTIST + " LIKE ?)",
                new String[]{"%" + searchString + "%", "%" + searchString + "%"});
        return getSongsForCursor(cursor);
    }

    /**
     * The public entry point, which supplies the user's sort order from MediaUtil.
     */
    public static Cursor makeSongCursor(Context context, String selectionClause, String[] selectionArgs) {
        return makeSongCursor(context, selectionClause, selectionArgs, MediaUtil.getInstance(context).getSort());
    }

    /**
     * Builds 'IS_MUSIC = 1 AND MIME_TYPE = audio/mpeg' and appends the caller's clause with AND
     * when it is non-empty, so a null or empty selection returns all MP3 music. selectionArgs must
     * match the ? marks in that clause. Returns null when the context is null.
     */
    private static Cursor makeSongCursor(Context context, String selection, String[] selectionArgs, String sortOrder) {
        final StringBuilder selectionStatement = new StringBuilder();
        selectionStatement.append(MediaStore.Audio.Media.IS_MUSIC + " = 1");
        selectionStatement.append(" AND " + MediaStore.Audio.Media.MIME_TYPE + "= 'audio/mpeg'");
        if (!TextUtils.isEmpty(selection)) {
            selectionStatement.append(" AND " + selection);
        }
        if (context == null) {
            return null;
        }
        // The order is id, title, artist, album, duration, track, artist id, album id, which is
        // exactly the order the readers above index.
        final String[] projection = new String[]{
                BaseColumns._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM_ID };
        return context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                selectionStatement.toString(), selectionArgs, sortOrder);
    }

}
