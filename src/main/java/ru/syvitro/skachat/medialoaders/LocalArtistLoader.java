package ru.syvitro.skachat.medialoaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import ru.syvitro.skachat.dao.Artist;

/**
 * Reads the device's artists from the MediaStore, sorted by name. They are type 0 artists whose id
 * is the MediaStore artist id, which ArtistAudioLoader queries by.
 */
public class LocalArtistLoader {

    public LocalArtistLoader() {
    }

    public static List<Artist> getAllArtists(Context context) {
        return getArtistsForCursor(makeArtistCursor(context, null, null));
    }

    /**
     * Artists whose name contains query.
     */
    public static List<Artist> getArtists(Context context, String query) {
        return getArtistsForCursor(makeArtistCursor(context, MediaStore.Audio.ArtistColumns.ARTIST + " LIKE ?",
                new String[]{"%" + query + "%"}));
    }

    /**
     * Returns an empty list, never null, when the cursor is null or empty; the cursor is closed
     * here. Device artists have no cover, so the adapters show their placeholder.
     */
    private static List<Artist> getArtistsForCursor(Cursor cursor) {
        List<Artist> artistList = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                //Artist Id
                String id = String.valueOf(cursor.getLong(0));
                //Artist Name
                String name = cursor.getString(1);

                artistList.add(new Artist(0, id, name, null));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return artistList;
    }

    private static Cursor makeArtistCursor(Context context, String selection, String[] selectionArgs) {
        if (context == null) {
            return null;
        }
        return context.getContentResolver().query(
                MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[]{BaseColumns._ID, MediaStore.Audio.ArtistColumns.ARTIST},
                selection, selectionArgs,
                MediaStore.Audio.ArtistColumns.ARTIST);
    }

}
