package ru.syvitro.skachat.medialoaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import ru.syvitro.skachat.dao.Album;

/**
 * Reads the device's albums from the MediaStore, sorted by title.
 */
public class LocalAlbumLoader {

    public LocalAlbumLoader() {
    }

    public static List<Album> getAllAlbums(Context context) {
        return getAlbumsForCursor(makeAlbumCursor(context, null, null));
    }

    /**
     * Albums whose title contains query.
     */
    public static List<Album> getAlbums(Context context, String query) {
        return getAlbumsForCursor(makeAlbumCursor(context, MediaStore.Audio.AlbumColumns.ALBUM + " LIKE ?",
                new String[]{"%" + query + "%"}));
    }

    /**
     * Returns an empty list, never null, when the cursor is null or empty; the cursor is closed
     * here. Column indexes follow the projection order in makeAlbumCursor.
     */
    private static List<Album> getAlbumsForCursor(Cursor cursor) {
        List<Album> albumList = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                //Album Id
                long id = cursor.getLong(0);
                //Album Title
                String title = cursor.getString(1);
                //Number of songs
                int audioCount = cursor.getInt(2);

                albumList.add(new Album(id, title, audioCount));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return albumList;
    }

    private static Cursor makeAlbumCursor(Context context, String selection, String[] selectionArgs) {
        if (context == null) {
            return null;
        }
        return context.getContentResolver().query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{BaseColumns._ID, MediaStore.Audio.AlbumColumns.ALBUM, MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS},
                selection, selectionArgs,
                MediaStore.Audio.AlbumColumns.ALBUM);
    }

}
