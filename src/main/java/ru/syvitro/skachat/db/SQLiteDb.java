/*
 * Keeps a local SQLite cache of audio tracks, playlists and artists in six tables, and tells
 * observers when an audio row is added or removed. The single SQLiteDb instance wraps one
 * SQLiteHelper, which creates the tables on first open and drops and recreates them all when the
 * version changes. Audio inserts, deletes, lookups and list queries pick their table from the
 * audio's section value (2 my_music_audios, 3 my_playlist_audios, 9 home_audios). Playlist methods
 * take the table name from the caller, and artist methods always use home_artists. Deleting a
 * section 3 or 9 audio also removes its playlist row, and for section 9 its artist row, once no
 * remaining audio row refers to them.
 */
package ru.syvitro.skachat.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import ru.syvitro.skachat.R;
import ru.syvitro.skachat.app.App;
import ru.syvitro.skachat.dao.Artist;
import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.dao.Playlist;
import ru.syvitro.skachat.helper.Helper;

/**
 * Extends java.util.Observable so other parts can register for the Bundle sent after an audio
 * insert or delete. Each notifying path calls setChanged first, because notifyObservers does
 * nothing unless the object is marked changed.
 */
public final class SQLiteDb extends Observable {

    private static final String TAG = "SQLiteDb";
    /**
     * The one helper that every method opens the database through. SQLiteOpenHelper keeps the
     * opened database, so repeated getWritableDatabase and getReadableDatabase calls do not each
     * open a new connection.
     */
    private final SQLiteHelper sqLiteHelper;
    private static SQLiteDb instance;

    /**
     * Creates the instance lazily on the first call. Every later call returns the same object, so
     * all callers share one helper and one observer list.
     */
    public static SQLiteDb getInstance() {
        if (SQLiteDb.instance == null)
            SQLiteDb.instance = new SQLiteDb();
        return SQLiteDb.instance;
    }

    /**
     * Building the helper does not open the database file yet. Opening waits for the first
     * getReadableDatabase or getWritableDatabase call, which is also when onCreate or onUpgrade
     * runs.
     */
    private SQLiteDb() {
        this.sqLiteHelper = new SQLiteHelper();
    }

    /**
     * Empties cached data by dropping and recreating tables with inline SQL. Category 0 resets
     * my_music_audios, 1 resets only my_playlist, and 2 resets all three home tables. Any other
     * value does nothing. These category numbers are not the section numbers (2, 3, 9) that the
     * insert and query methods switch on.
     */
    public void clearCacheDbByCategory(final int itemCategory) {
        final SQLiteDatabase writeableSQLiteDatabase = this.sqLiteHelper.getReadableDatabase();
        switch (itemCategory) {
            case 0:
                writeableSQLiteDatabase.execSQL("drop table if exists my_music_audios");
                // Same columns in the same order as SQLiteHelper.CREATE_TABLE_MY_MUSIC_AUDIOS. A
                // schema change has to be made in both places, or a cleared table ends up
                // different from one made by onCreate.
                writeableSQLiteDatabase.execSQL("create table my_music_audios(uid integer primary key autoincrement, id varchar(255), owner_id varchar(255), artist_id varchar(255), playlist_id varchar(255), artist_str varchar(255), album_str varchar(255), playlist_str varchar(255), artist_IDS varchar(255), line integer, action_ varchar(255), section varchar(255), cache_folder varchar(255), cache_name varchar(255), hash varchar(255), url varcahr(255), cover varchar(255), artist varchar(255), title varchar(255), booleann integer, string1 varchar(255), string2 varchar(255), duration_ms varchar(255), duration varchar(255))");
                break;
            case 1:
                writeableSQLiteDatabase.execSQL("drop table if exists my_playlist");
                // Matches CREATE_TABLE_MY_PLAYLIST. my_playlist_audios is not touched here, so its
                // rows keep playlist_id values that no longer have a playlist row.
                writeableSQLiteDatabase.execSQL("create table my_playlist(playlist_id varchar(255) primary key, owner_id varhcar(255), title varchar(255), user varchar(255), is_followed boolean, audio_count varchar(255), cover varchar(255), url varchar(255), follow_hash varchar(255), edit_hash varchar(255), last_updated varchar(255), access_hash varchar(255))");
                break;
            case 2:
                writeableSQLiteDatabase.execSQL("drop table if exists home_audios");
                // Matches CREATE_TABLE_HOME_AUDIOS, including both foreign keys. The playlists and
                // artists tables it refers to are recreated by the next statements in this same
                // case.
                writeableSQLiteDatabase.execSQL("create table home_audios(uid integer primary key autoincrement, id varchar(255), owner_id varchar(255), artist_id varchar(255), playlist_id varchar(255), artist_str varchar(255), album_str varchar(255), playlist_str varchar(255), artist_IDS varchar(255), line integer, action_ varchar(255), section varchar(255), cache_folder varchar(255), cache_name varchar(255), hash varchar(255), url varcahr(255), cover varchar(255), artist varchar(255), title varchar(255), duration_ms varchar(255), duration varchar(255), booleann integer, string1 varchar(255), string2 varchar(255), foreign key (artist_id) references home_artists(artist_id), foreign key (playlist_id) references home_playlists(playlist_id))");
                writeableSQLiteDatabase.execSQL("drop table if exists home_playlists");
                writeableSQLiteDatabase.execSQL("create table home_playlists(playlist_id varchar(255) primary key, owner_id varhcar(255), title varchar(255), user varchar(255), is_followed boolean, audio_count varchar(255), cover varchar(255), url varchar(255), follow_hash varchar(255), edit_hash varchar(255), last_updated varchar(255), access_hash varchar(255))");
                writeableSQLiteDatabase.execSQL("drop table if exists home_artists");
                writeableSQLiteDatabase.execSQL("create table home_artists(artist_id varchar(255) primary key, title varchar(255), cover varchar(255), audio_count varchar(255), playlist_count varchar(255))");
                break;
            default:
        }
    }

    /**
     * Writes one cache row for the audio into the table chosen by its section, then marks the
     * audio and notifies observers. The artist and playlist ids come from the parameters, not from
     * the audio, so a caller can link the row to the playlist or artist it was cached under. The
     * booleann, string1 and string2 columns are not written and stay null.
     */
    public boolean insertCacheAudio(final Audio cacheItem, String playlistId, String artistId) {
        final SQLiteDatabase writeableSQLiteDatabase = this.sqLiteHelper.getWritableDatabase();
        Log.e(TAG, "insertCacheAudio: " + cacheItem.getArtistStr());
        final ContentValues contentValues = new ContentValues();
        contentValues.put(SQLiteHelper.COLUMN_ID, cacheItem.getId());
        contentValues.put(SQLiteHelper.COLUMN_OWNER_ID, cacheItem.getOwnerId());
        contentValues.put(SQLiteHelper.COLUMN_ARTIST_ID, artistId);
        contentValues.put(SQLiteHelper.COLUMN_PLAYLIST_ID, playlistId);
        contentValues.put(SQLiteHelper.COLUMN_ARTIST_STR, cacheItem.getArtistStr());
        contentValues.put(SQLiteHelper.COLUMN_ALBUM_STR, cacheItem.getAlbumStr());
        contentValues.put(SQLiteHelper.COLUMN_PLAYLIST_STR, cacheItem.getPlaylistStr());
        contentValues.put(SQLiteHelper.COLUMN_ARTIST_IDS, cacheItem.getArtistIds());
        // The stored line is the list position that getCacheItemList and the other list queries
        // sort by; checkItemExists can later overwrite it.
        contentValues.put(SQLiteHelper.COLUMN_LINE, cacheItem.getLine());
        contentValues.put(SQLiteHelper.COLUMN_ACTION, cacheItem.getAction());
        contentValues.put(SQLiteHelper.COLUMN_SECTION, cacheItem.getSection());
        contentValues.put(SQLiteHelper.COLUMN_CACHE_FOLDER, cacheItem.getCacheFolder());
        contentValues.put(SQLiteHelper.COLUMN_CACHE_NAME, cacheItem.getCacheName());
        contentValues.put(SQLiteHelper.COLUMN_HASH, cacheItem.getAccessHash());
        contentValues.put(SQLiteHelper.COLUMN_URL, cacheItem.getLink());
        contentValues.put(SQLiteHelper.COLUMN_COVER, cacheItem.getCover());
        contentValues.put(SQLiteHelper.COLUMN_ARTIST, cacheItem.getArtist());
        contentValues.put(SQLiteHelper.COLUMN_TITLE, cacheItem.getTitle());
        contentValues.put(SQLiteHelper.COLUMN_DURATION_MS, cacheItem.getDurationMS());
        contentValues.put(SQLiteHelper.COLUMN_DURATION, cacheItem.getDuration());

        // Set to -2 rather than -1 so that it differs from insert's failure value. With a section
        // other than 2, 3 or 9, no insert runs, id stays -2, and the method continues into the
        // success branch below.
        long id = -2;
        switch (cacheItem.getSection()) {
            case 2:
                id = writeableSQLiteDatabase.insert(SQLiteHelper.TABLE_MY_MUSIC_AUDIOS, null, contentValues);
                break;
            case 3:
                id = writeableSQLiteDatabase.insert(SQLiteHelper.TABLE_MY_PLAYLIST_AUDIOS, null, contentValues);
                break;
            case 9:
                id = writeableSQLiteDatabase.insert(SQLiteHelper.TABLE_HOME_AUDIOS, null, contentValues);
                break;
            default:
        }
        // SQLiteDatabase.insert returns -1 when the row could not be written, and otherwise the
        // new row id. Only the -1 case returns false without marking the audio or notifying.
        if (id != -1) {
            // Sets type 2 on the caller's object before it is sent out. Observers therefore see
            // the same type that getAudioFromCursor gives rows read back from the cache.
            cacheItem.setType(2);
            setChanged();
            // Observers receive a Bundle with action "update" and the audio under "audio".
            // deleteCacheItem sends the same shape, so an observer can only tell the two apart by
            // the audio's type (2 after insert, 1 after delete).
            Bundle bundle = new Bundle();
            bundle.putString("action", "update");
            bundle.putParcelable("audio", cacheItem);
            notifyObservers(bundle);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Inserts the playlist into the table the caller names, which is expected to be
     * TABLE_MY_PLAYLIST or TABLE_HOME_PLAYLIST. playlist_id is the primary key in both, so
     * inserting an id that is already cached makes insert return -1 and this method return false.
     * Unlike the audio paths, no observer is notified.
     */
    public boolean insertCachePlaylist(Playlist playlist, String tableName) {
        Log.e(TAG, "insertCachePlaylist: " + tableName);
        final SQLiteDatabase writeableSQLiteDatabase = this.sqLiteHelper.getWritableDatabase();
        final ContentValues contentValues = new ContentValues();
        contentValues.put(SQLiteHelper.COLUMN_PLAYLIST_ID, playlist.getId());
        contentValues.put(SQLiteHelper.COLUMN_OWNER_ID, playlist.getOwnerId());
        contentValues.put(SQLiteHelper.COLUMN_ACCESS_HASH, playlist.getAccessHash());
        contentValues.put(SQLiteHelper.COLUMN_EDIT_HASH, playlist.getEditHash());
        contentValues.put(SQLiteHelper.COLUMN_LAST_UPDATED, playlist.getLastUpdated());
        contentValues.put(SQLiteHelper.COLUMN_FOLLOW_HASH, playlist.getFollowHash());
        // Stored as 1 or 0; getCachePlaylistList turns it back into a boolean by comparing with 1.
        contentValues.put(SQLiteHelper.COLUMN_IS_FOLLOWED, playlist.isFollowed() ? 1 : 0);
        contentValues.put(SQLiteHelper.COLUMN_URL, playlist.getLink());
        contentValues.put(SQLiteHelper.COLUMN_TITLE, playlist.getTitle());
        contentValues.put(SQLiteHelper.COLUMN_USER, playlist.getUser());
        contentValues.put(SQLiteHelper.COLUMN_COVER, playlist.getCover());
        // The total count goes into audio_count, which getCachePlaylistList reads back with
        // setTotalCount.
        contentValues.put(SQLiteHelper.COLUMN_AUDIO_COUNT, playlist.getTotalCount());
        long id = writeableSQLiteDatabase.insert(tableName, null, contentValues);
        if (id != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Inserts one row into home_artists. artist_id is that table's primary key, so caching the
     * same artist twice returns false on the second call. No observers are notified.
     */
    public boolean insertCacheArtist(final Artist cacheItem) {
        Log.e(TAG, "insertCacheArtist: " + cacheItem.toString());
        final SQLiteDatabase writeableSQLiteDatabase = this.sqLiteHelper.getWritableDatabase();
        final ContentValues contentValues = new ContentValues();
        contentValues.put(SQLiteHelper.COLUMN_ARTIST_ID, cacheItem.getId());
        contentValues.put(SQLiteHelper.COLUMN_TITLE, cacheItem.getTitle());
        contentValues.put(SQLiteHelper.COLUMN_COVER, cacheItem.getCover());
        contentValues.put(SQLiteHelper.COLUMN_AUDIO_COUNT, cacheItem.getAudioCount());
        // The artist's album count is kept in the playlist_count column. getCacheArtistList does
        // not read this column or audio_count back.
        contentValues.put(SQLiteHelper.COLUMN_PLAYLIST_COUNT, cacheItem.getAlbumCount());
        long id = writeableSQLiteDatabase.insert(SQLiteHelper.TABLE_HOME_ARTIST, null, contentValues);
        Log.e(TAG, "insertCacheArtist: " + id);
        if (id != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deletes every row in the section's table whose id column equals the audio's id, then prunes
     * the owning playlist and, for section 9, the artist. The pruning runs even when no row was
     * deleted. Observers hear about it, and true is returned, only when at least one row was
     * removed.
     */
    public boolean deleteCacheItem(final Audio cacheItem) {
        int row = -1;
        final SQLiteDatabase writeableSQLiteDatabase = this.sqLiteHelper.getWritableDatabase();
        final String where = "id=?";
        // Matches on id alone, not owner_id. Since id is not a unique column, every cached copy
        // with that id in the chosen table is removed by one call.
        final String[] whereArgs = new String[]{String.valueOf(cacheItem.getId())};
        switch (cacheItem.getSection()) {
            case 2:
                row = writeableSQLiteDatabase.delete(SQLiteHelper.TABLE_MY_MUSIC_AUDIOS, where, whereArgs);
                break;
            case 3:
                row = writeableSQLiteDatabase.delete(SQLiteHelper.TABLE_MY_PLAYLIST_AUDIOS, where, whereArgs);
                // The playlist is rebuilt from the audio's playlist string, and its getId selects
                // the rows. getCachePlaylistItemList returns an empty list when storage permission
                // is missing, and in that case the my_playlist row is deleted even if audio rows
                // remain.
                Playlist playlist = new Playlist(cacheItem.getPlaylistStr());
                List<Audio> list = this.getCachePlaylistItemList(playlist, SQLiteHelper.TABLE_MY_PLAYLIST_AUDIOS);
                if (list.size() == 0)
                    this.deleteCachePlaylist(playlist, SQLiteHelper.TABLE_MY_PLAYLIST);
                break;
            case 9:
                row = writeableSQLiteDatabase.delete(SQLiteHelper.TABLE_HOME_AUDIOS, where, whereArgs);
                playlist = new Playlist(cacheItem.getPlaylistStr());
                // The rebuilt playlist's followed flag decides where to look: followed playlists
                // are checked in my_playlist_audios and pruned from my_playlist, others in
                // home_audios and home_playlists.
                List<Audio> listAudios = this.getCachePlaylistItemList(playlist, playlist.isFollowed() ? SQLiteHelper.TABLE_MY_PLAYLIST_AUDIOS : SQLiteHelper.TABLE_HOME_AUDIOS);
                if (listAudios.size() == 0)
                    this.deleteCachePlaylist(playlist, playlist.isFollowed() ? SQLiteHelper.TABLE_MY_PLAYLIST :SQLiteHelper.TABLE_HOME_PLAYLIST);
                // getCacheArtistItemList only searches home_audios by artist_id. The artist row is
                // dropped once no home audio carries that artist id, or when storage permission is
                // missing and the list comes back empty.
                Artist artist = new Artist(cacheItem.getArtistStr());
                List<Audio> listArtist = this.getCacheArtistItemList(artist);
                if (listArtist.size() == 0)
                    this.deleteCacheArtist(artist);
                break;
            default:
        }
        // Type 1 here and type 2 after insert let observers redraw the audio as not cached or
        // cached.
        if (row > 0) {
            cacheItem.setType(1);
            setChanged();
            Bundle bundle = new Bundle();
            bundle.putString("action", "update");
            bundle.putParcelable("audio", cacheItem);
            notifyObservers(bundle);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes every row in the given table whose playlist_id equals the playlist id as text.
     * Returns true if at least one was removed. Audio rows pointing at the playlist are left in
     * place.
     */
    public boolean deleteCachePlaylist(Playlist playlist, String tableName) {
        final SQLiteDatabase writeableSQLiteDatabase = this.sqLiteHelper.getWritableDatabase();
        final int len = writeableSQLiteDatabase.delete(tableName, "playlist_id=?", new String[]{String.valueOf(playlist.getId())});
        return len > 0;
    }

    /**
     * Removes the artist row from home_artists by id and returns whether one existed. Home audio
     * rows with that artist_id are not deleted here.
     */
    public boolean deleteCacheArtist(Artist artist) {
        final SQLiteDatabase writeableSQLiteDatabase = this.sqLiteHelper.getWritableDatabase();
        final int len = writeableSQLiteDatabase.delete(SQLiteHelper.TABLE_HOME_ARTIST, "artist_id=?", new String[]{String.valueOf(artist.getId())});
        return len > 0;
    }

    /**
     * Reports whether the audio is already cached in its section's table. As side effects, it
     * copies the cached file name and the cache action label onto the item. It also rewrites the
     * line of every matching row to item.getLine(). Returns false for a null item, a null id,
     * owner id, title or artist ids, an unmatched section, or a database that cannot be opened.
     */
    public boolean checkItemExists(final Audio item) {
        // Stays false unless the query below yields at least one row.
        boolean exists = false;
        // playlistId and durationMS are not checked because they go through String.valueOf below,
        // which never throws.
        if (item == null || item.getId() == null || item.getOwnerId() == null || item.getTitle() == null || item.getArtistIds() == null) return exists;
        SQLiteDatabase readableSQLiteDatabase = null;
        // An exception while opening is logged and reported as not cached, instead of reaching the
        // caller.
        try {
            readableSQLiteDatabase = this.sqLiteHelper.getReadableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "checkItemExists: " + e.getMessage());
            return false;
        }
        final String[] columns = new String[]{SQLiteHelper.COLUMN_TITLE, SQLiteHelper.COLUMN_ARTIST_ID, SQLiteHelper.COLUMN_PLAYLIST_ID, SQLiteHelper.COLUMN_CACHE_NAME, SQLiteHelper.COLUMN_LINE, SQLiteHelper.COLUMN_DURATION_MS};
        // SQL binds AND tighter than OR, so this reads as (title=? and artist_IDS like ?) or
        // (title=? and playlist_id=? and duration_ms=?). For example, title "Song" with artist ids
        // "5" matches a row with that title and artist_IDS "5". It also matches any row with title
        // "Song", the same playlist id and the same duration. The pattern has no wildcards added,
        // so LIKE acts as an ASCII case-insensitive equality, except that any % or _ inside the
        // item's artist ids act as wildcards.
        final String where = SQLiteHelper.COLUMN_TITLE + "=? and " + SQLiteHelper.COLUMN_ARTIST_IDS + " like ? or " + SQLiteHelper.COLUMN_TITLE + "=? and " + SQLiteHelper.COLUMN_PLAYLIST_ID + "=? and " + SQLiteHelper.COLUMN_DURATION_MS + "=?";
        // Arguments follow the five placeholders in order, and the title is passed twice, once for
        // each OR branch. Numbers are sent as text, and the playlist_id and duration_ms columns
        // were created as varchar, so the comparison is done on text.
        final String[] selectionArgs = new String[]{item.getTitle(), item.getArtistIds(), item.getTitle(), String.valueOf(item.getPlaylistId()), String.valueOf(item.getDurationMS())};
        final ContentValues contentValues = new ContentValues();
        // Only the line column is changed, so the update below renumbers matching rows to the
        // item's current list position and leaves the rest of each row alone.
        contentValues.put(SQLiteHelper.COLUMN_LINE, item.getLine());
        String table_name = "";
        switch (item.getSection()) {
            case 2:
                table_name = SQLiteHelper.TABLE_MY_MUSIC_AUDIOS;
                break;
            case 3:
                table_name = SQLiteHelper.TABLE_MY_PLAYLIST_AUDIOS;
                break;
            case 9:
                table_name = SQLiteHelper.TABLE_HOME_AUDIOS;
                break;
            default:
        }
        // An unmatched section returns before any update or query touches the database.
        if (table_name.equals(""))
            return false;
        // The update runs before the query. Matching rows are renumbered even when the caller only
        // wanted to know whether the item exists.
        readableSQLiteDatabase.update(table_name, contentValues, where, selectionArgs);
        final Cursor cursor = readableSQLiteDatabase.query(table_name, columns, where, selectionArgs, null, null, null);
        while (cursor.moveToNext()) {
            // cache_name is the fourth entry in columns, so its index here is 3. The
            // greater-than-zero test skips the copy only when the column is not found. With
            // several matching rows, the last row's file name is the one left on the item.
            final int index = cursor.getColumnIndex(SQLiteHelper.COLUMN_CACHE_NAME);
            if (index > 0)
                item.setCacheName(cursor.getString(index));
            // Sets the item's action to the localized R.string.txt_cache text on each match. This
            // needs App.get() to return a live application whose resources hold that string.
            item.setAction(App.get().getResources().getString(R.string.txt_cache));
            exists = true;
        }
        cursor.close();
        return exists;
    }

    /**
     * Returns every row of the table for the given section (2, 3 or 9), sorted by the stored line
     * ascending. Any other value, or missing storage permission, gives an empty list. Each
     * returned audio is renumbered 0, 1, 2, … by its position in the result, so gaps or repeats in
     * the stored line values disappear.
     */
    public List<Audio> getCacheItemList(final int category) {
        final List<Audio> cacheItemList = new ArrayList<>();
        if (!Helper.checkStoragePermission(App.get())) return cacheItemList;
        final SQLiteDatabase readableSQLiteDatabase = this.sqLiteHelper.getReadableDatabase();
        // getAudioFromCursor looks up each of these columns by name. A column it reads has to
        // appear in this list and in the identical lists of getCachePlaylistItemList and
        // getCacheArtistItemList.
        final String[] columns = {
                SQLiteHelper.COLUMN_UID, SQLiteHelper.COLUMN_ID, SQLiteHelper.COLUMN_OWNER_ID, SQLiteHelper.COLUMN_ARTIST_ID,
                SQLiteHelper.COLUMN_PLAYLIST_ID, SQLiteHelper.COLUMN_ARTIST_STR, SQLiteHelper.COLUMN_ALBUM_STR, SQLiteHelper.COLUMN_PLAYLIST_STR,
                SQLiteHelper.COLUMN_ARTIST_IDS, SQLiteHelper.COLUMN_LINE, SQLiteHelper.COLUMN_ACTION, SQLiteHelper.COLUMN_SECTION,
                SQLiteHelper.COLUMN_CACHE_FOLDER, SQLiteHelper.COLUMN_CACHE_NAME, SQLiteHelper.COLUMN_HASH, SQLiteHelper.COLUMN_URL,
                SQLiteHelper.COLUMN_COVER, SQLiteHelper.COLUMN_ARTIST, SQLiteHelper.COLUMN_TITLE, SQLiteHelper.COLUMN_DURATION_MS,
                SQLiteHelper.COLUMN_DURATION
        };
        int line = 0;
        Cursor cursor = null;
        switch (category) {
            case 2:
                cursor = readableSQLiteDatabase.query(SQLiteHelper.TABLE_MY_MUSIC_AUDIOS, columns, null, null, null, null, SQLiteHelper.COLUMN_LINE + " ASC");
                break;
            case 3:
                cursor = readableSQLiteDatabase.query(SQLiteHelper.TABLE_MY_PLAYLIST_AUDIOS, columns, null, null, null, null, SQLiteHelper.COLUMN_LINE + " ASC");
                break;
            case 9:
                cursor = readableSQLiteDatabase.query(SQLiteHelper.TABLE_HOME_AUDIOS, columns, null, null, null, null, SQLiteHelper.COLUMN_LINE + " ASC");
                break;
            default:
        }
        // The cursor is null only when the category matched no table, and then the list stays
        // empty.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                cacheItemList.add(this.getAudioFromCursor(cursor, line));
                line++;
            }
            cursor.close();
        }
        return cacheItemList;
    }

    /**
     * Turns the cursor's current row into a new Audio marked type 2. The line comes from the
     * caller's running counter rather than the row, so the stored line only decides the order. The
     * playlist_id and duration_ms columns are stored as text but read back as longs.
     */
    private Audio getAudioFromCursor(Cursor cursor, int line) {
        Audio audio = new Audio();
        audio.setType(2);
        audio.setUid(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_UID)));
        audio.setId(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_ID)));
        audio.setOwnerId(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_OWNER_ID)));
        audio.setArtistId(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_ARTIST_ID)));
        audio.setPlaylistId(cursor.getLong(cursor.getColumnIndex(SQLiteHelper.COLUMN_PLAYLIST_ID)));
        audio.setArtistStr(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_ARTIST_STR)));
        audio.setAlbumStr(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_ALBUM_STR)));
        audio.setPlaylistStr(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_PLAYLIST_STR)));
        audio.setArtistIds(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_ARTIST_IDS)));
        audio.setLine(line);
        audio.setAction(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_ACTION)));
        audio.setSection(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_SECTION)));
        audio.setCacheFolder(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_CACHE_FOLDER)));
        audio.setCacheName(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_CACHE_NAME)));
        audio.setAccessHash(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_HASH)));
        audio.setLink(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_URL)));
        audio.setCover(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_COVER)));
        audio.setArtist(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_ARTIST)));
        audio.setTitle(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_TITLE)));
        audio.setDurationMS(cursor.getLong(cursor.getColumnIndex(SQLiteHelper.COLUMN_DURATION_MS)));
        audio.setDuration(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_DURATION)));
        return audio;
    }

    /**
     * Returns the rows of the caller's audio table whose playlist_id equals the playlist id as
     * text, sorted by stored line and renumbered from 0. deleteCacheItem uses the empty-list
     * result to decide that a playlist can be pruned, and that includes the empty list returned
     * when storage permission is missing.
     */
    public List<Audio> getCachePlaylistItemList(Playlist playlist, String table) {
        Log.e(TAG, "getCachePlaylistItemList: " + table);
        final List<Audio> cacheItemList = new ArrayList<>();
        if (!Helper.checkStoragePermission(App.get())) return cacheItemList;
        final SQLiteDatabase readableSQLiteDatabase = this.sqLiteHelper.getReadableDatabase();
        final String[] columns = {
                SQLiteHelper.COLUMN_UID, SQLiteHelper.COLUMN_ID, SQLiteHelper.COLUMN_OWNER_ID, SQLiteHelper.COLUMN_ARTIST_ID,
                SQLiteHelper.COLUMN_PLAYLIST_ID, SQLiteHelper.COLUMN_ARTIST_STR, SQLiteHelper.COLUMN_ALBUM_STR, SQLiteHelper.COLUMN_PLAYLIST_STR,
                SQLiteHelper.COLUMN_ARTIST_IDS, SQLiteHelper.COLUMN_LINE, SQLiteHelper.COLUMN_ACTION, SQLiteHelper.COLUMN_SECTION,
                SQLiteHelper.COLUMN_CACHE_FOLDER, SQLiteHelper.COLUMN_CACHE_NAME, SQLiteHelper.COLUMN_HASH, SQLiteHelper.COLUMN_URL,
                SQLiteHelper.COLUMN_COVER, SQLiteHelper.COLUMN_ARTIST, SQLiteHelper.COLUMN_TITLE, SQLiteHelper.COLUMN_DURATION_MS,
                SQLiteHelper.COLUMN_DURATION
        };
        final String where = SQLiteHelper.COLUMN_PLAYLIST_ID + "=?";
        final String[] selectionArgs = new String[]{String.valueOf(playlist.getId())};
        int line = 0;
        // The table name is put into the SQL as given rather than bound. It is expected to be one
        // of the SQLiteHelper table constants that has a playlist_id column and every column in
        // the list above.
        Cursor cursor = readableSQLiteDatabase.query(table, columns, where, selectionArgs, null, null, SQLiteHelper.COLUMN_LINE + " ASC");
        while (cursor.moveToNext()) {
            cacheItemList.add(this.getAudioFromCursor(cursor, line));
            line++;
        }
        cursor.close();
        return cacheItemList;
    }

    /**
     * Returns the home_audios rows carrying the artist's id, sorted by stored line and renumbered
     * from 0. Rows in the two "my" tables are never searched, even when they share the artist id.
     */
    public List<Audio> getCacheArtistItemList(Artist artist) {
        final List<Audio> cacheItemList = new ArrayList<>();
        if (!Helper.checkStoragePermission(App.get())) return cacheItemList;
        final SQLiteDatabase readableSQLiteDatabase = this.sqLiteHelper.getReadableDatabase();
        final String[] columns = {
                SQLiteHelper.COLUMN_UID, SQLiteHelper.COLUMN_ID, SQLiteHelper.COLUMN_OWNER_ID, SQLiteHelper.COLUMN_ARTIST_ID,
                SQLiteHelper.COLUMN_PLAYLIST_ID, SQLiteHelper.COLUMN_ARTIST_STR, SQLiteHelper.COLUMN_ALBUM_STR, SQLiteHelper.COLUMN_PLAYLIST_STR,
                SQLiteHelper.COLUMN_ARTIST_IDS, SQLiteHelper.COLUMN_LINE, SQLiteHelper.COLUMN_ACTION, SQLiteHelper.COLUMN_SECTION,
                SQLiteHelper.COLUMN_CACHE_FOLDER, SQLiteHelper.COLUMN_CACHE_NAME, SQLiteHelper.COLUMN_HASH, SQLiteHelper.COLUMN_URL,
                SQLiteHelper.COLUMN_COVER, SQLiteHelper.COLUMN_ARTIST, SQLiteHelper.COLUMN_TITLE, SQLiteHelper.COLUMN_DURATION_MS,
                SQLiteHelper.COLUMN_DURATION
        };
        final String where = SQLiteHelper.COLUMN_ARTIST_ID + "=?";
        final String[] selectionArgs = new String[]{String.valueOf(artist.getId())};
        int line = 0;
        Cursor cursor = readableSQLiteDatabase.query(SQLiteHelper.TABLE_HOME_AUDIOS, columns, where, selectionArgs, null, null, SQLiteHelper.COLUMN_LINE + " ASC");
        while (cursor.moveToNext()) {
            cacheItemList.add(this.getAudioFromCursor(cursor, line));
            line++;
        }
        cursor.close();
        return cacheItemList;
    }

    /**
     * Lists every cached artist with only id, title and cover filled in, each marked type 2. There
     * is no ORDER BY clause, so the list follows whatever order SQLite returns the rows in.
     */
    public List<Artist> getCacheArtistList() {
        final List<Artist> cacheArtistList = new ArrayList<>();
        if (!Helper.checkStoragePermission(App.get())) return cacheArtistList;
        final SQLiteDatabase readableSQLiteDatabase = this.sqLiteHelper.getReadableDatabase();
        final String[] columns = {SQLiteHelper.COLUMN_ARTIST_ID, SQLiteHelper.COLUMN_TITLE, SQLiteHelper.COLUMN_COVER};
        final Cursor cursor = readableSQLiteDatabase.query(SQLiteHelper.TABLE_HOME_ARTIST, columns, null, null, null, null, null);
        while (cursor.moveToNext()) {
            final Artist cacheArtist = new Artist();
            cacheArtist.setType(2);
            cacheArtist.setId(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_ARTIST_ID)));
            cacheArtist.setTitle(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_TITLE)));
            cacheArtist.setCover(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_COVER)));
            cacheArtistList.add(cacheArtist);
        }
        cursor.close();
        return cacheArtistList;
    }

    /**
     * category 1 selects my_playlist; every other value selects home_playlists.
     */
    public List<Playlist> getCachePlaylistList(int category) {
        final List<Playlist> cachePlaylistList = new ArrayList<>();
        if (!Helper.checkStoragePermission(App.get())) return cachePlaylistList;
        final SQLiteDatabase readableSQLiteDatabase = this.sqLiteHelper.getReadableDatabase();
        final String[] columns = {
                SQLiteHelper.COLUMN_PLAYLIST_ID, SQLiteHelper.COLUMN_OWNER_ID, SQLiteHelper.COLUMN_ACCESS_HASH, SQLiteHelper.COLUMN_FOLLOW_HASH,
                SQLiteHelper.COLUMN_EDIT_HASH, SQLiteHelper.COLUMN_LAST_UPDATED, SQLiteHelper.COLUMN_URL, SQLiteHelper.COLUMN_IS_FOLLOWED,
                SQLiteHelper.COLUMN_TITLE, SQLiteHelper.COLUMN_USER, SQLiteHelper.COLUMN_COVER, SQLiteHelper.COLUMN_AUDIO_COUNT
        };
        // Each list is read in full, with no filter and no sort.
        final Cursor cursor = readableSQLiteDatabase.query(category == 1 ? SQLiteHelper.TABLE_MY_PLAYLIST : SQLiteHelper.TABLE_HOME_PLAYLIST, columns, null, null, null, null, null);
        while (cursor.moveToNext()) {
            final Playlist playlist = new Playlist();
            playlist.setType(2);
            // is_followed was written as 1 or 0 by insertCachePlaylist, so any other stored value
            // reads as not followed.
            playlist.setFollowed(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_IS_FOLLOWED)) == 1);
            playlist.setId(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_PLAYLIST_ID)));
            playlist.setOwnerId(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_OWNER_ID)));
            playlist.setAccessHash(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_ACCESS_HASH)));
            playlist.setFollowHash(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_FOLLOW_HASH)));
            playlist.setEditHash(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_EDIT_HASH)));
            playlist.setLastUpdated(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_LAST_UPDATED)));
            playlist.setLink(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_URL)));
            playlist.setTitle(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_TITLE)));
            playlist.setUser(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_USER)));
            playlist.setCover(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_COVER)));
            // audio_count is stored as text and handed back as a string.
            playlist.setTotalCount(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_AUDIO_COUNT)));
            cachePlaylistList.add(playlist);
        }
        cursor.close();
        return cachePlaylistList;
    }

    /**
     * Owns the schema. It holds the table and column names used throughout SQLiteDb, and the
     * create and drop statements that onCreate and onUpgrade run on the "frogo_cache" database
     * file.
     */
    public static class SQLiteHelper extends SQLiteOpenHelper {

        private final static String SQLITE_DB_NAME = "frogo_cache";
        /**
         * When the file on the device has a lower version than this value, opening it runs
         * onUpgrade. That drops every table, so raising this number deletes all cached rows.
         */
        private final static int DATABASE_VERSION = 4;
        /**
         * The table names are public so callers can pass them to insertCachePlaylist,
         * deleteCachePlaylist and getCachePlaylistItemList, which take the table as a parameter.
         */
        public static final String TABLE_MY_MUSIC_AUDIOS = "my_music_audios";
        public static final String TABLE_MY_PLAYLIST_AUDIOS = "my_playlist_audios";
        public static final String TABLE_MY_PLAYLIST = "my_playlist";
        public static final String TABLE_HOME_AUDIOS = "home_audios";
        public static final String TABLE_HOME_PLAYLIST = "home_playlists";
        public static final String TABLE_HOME_ARTIST = "home_artists";
        private static final String COLUMN_UID = "uid";
        private static final String COLUMN_ID = "id";
        private static final String COLUMN_OWNER_ID = "owner_id";
        private static final String COLUMN_ARTIST_ID = "artist_id";
        private static final String COLUMN_PLAYLIST_ID = "playlist_id";
        private static final String COLUMN_ARTIST_STR = "artist_str";
        private static final String COLUMN_ALBUM_STR = "album_str";
        private static final String COLUMN_PLAYLIST_STR = "playlist_str";
        private static final String COLUMN_ARTIST_IDS = "artist_IDS";
        private static final String COLUMN_LINE = "line";
        /**
         * The trailing underscore keeps the column name from being read as the SQL keyword ACTION.
         */
        private static final String COLUMN_ACTION = "action_";
        private static final String COLUMN_SECTION = "section";
        private static final String COLUMN_CACHE_FOLDER = "cache_folder";
        private static final String COLUMN_CACHE_NAME = "cache_name";
        private static final String COLUMN_HASH = "hash";
        private static final String COLUMN_URL = "url";
        private static final String COLUMN_COVER = "cover";
        private static final String COLUMN_ARTIST = "artist";
        private static final String COLUMN_TITLE = "title";
        private static final String COLUMN_DURATION_MS = "duration_ms";
        private static final String COLUMN_DURATION = "duration";
        private static final String COLUMN_BOOLEAN = "booleann";
        private static final String COLUMN_STRING1 = "string1";
        private static final String COLUMN_STRING2 = "string2";
        private static final String COLUMN_ACCESS_HASH = "access_hash";
        private static final String COLUMN_EDIT_HASH = "edit_hash";
        private static final String COLUMN_FOLLOW_HASH = "follow_hash";
        private static final String COLUMN_IS_FOLLOWED = "is_followed";
        private static final String COLUMN_USER = "user";
        private static final String COLUMN_LAST_UPDATED = "last_updated";
        private static final String COLUMN_AUDIO_COUNT = "audio_count";
        private static final String COLUMN_PLAYLIST_COUNT = "playlist_count";
        /**
         * uid is an autoincrement key, so row ids are not reused after deletes. The id column has
         * no unique constraint, so the same audio can be inserted more than once.
         * clearCacheDbByCategory repeats this statement inline for category 0.
         */
        private static final String CREATE_TABLE_MY_MUSIC_AUDIOS = "create table " + TABLE_MY_MUSIC_AUDIOS + "(" +
                COLUMN_UID + " integer primary key autoincrement, " +
                COLUMN_ID + " varchar(255), " +
                COLUMN_OWNER_ID + " varchar(255), " +
                COLUMN_ARTIST_ID + " varchar(255), " +
                COLUMN_PLAYLIST_ID + " varchar(255), " +
                COLUMN_ARTIST_STR + " varchar(255), " +
                COLUMN_ALBUM_STR + " varchar(255), " +
                COLUMN_PLAYLIST_STR + " varchar(255), " +
                COLUMN_ARTIST_IDS + " varchar(255), " +
                COLUMN_LINE + " integer, " +
                COLUMN_ACTION + " varchar(255), " +
                COLUMN_SECTION + " varchar(255), " +
                COLUMN_CACHE_FOLDER + " varchar(255), " +
                COLUMN_CACHE_NAME + " varchar(255), " +
                COLUMN_HASH + " varchar(255), " +
                COLUMN_URL + " varcahr(255), " +
                COLUMN_COVER + " varchar(255), " +
                COLUMN_ARTIST + " varchar(255), " +
                COLUMN_TITLE + " varchar(255), " +
                COLUMN_BOOLEAN + " integer, " +
                COLUMN_STRING1 + " varchar(255), " +
                COLUMN_STRING2 + " varchar(255), " +
                COLUMN_DURATION_MS + " varchar(255), " +
                COLUMN_DURATION + " varchar(255))";
        /**
         * Same audio columns as the other two audio tables, with duration columns ahead of the
         * three extra columns, plus a foreign key from playlist_id to my_playlist. deleteCacheItem
         * removes the my_playlist row once its last audio here is gone.
         */
        private static final String CREATE_TABLE_MY_PLAYLIST_AUDIOS = "create table " + TABLE_MY_PLAYLIST_AUDIOS + "(" +
                COLUMN_UID + " integer primary key autoincrement, " +
                COLUMN_ID + " varchar(255), " +
                COLUMN_OWNER_ID + " varchar(255), " +
                COLUMN_ARTIST_ID + " varchar(255), " +
                COLUMN_PLAYLIST_ID + " varchar(255), " +
                COLUMN_ARTIST_STR + " varchar(255), " +
                COLUMN_ALBUM_STR + " varchar(255), " +
                COLUMN_PLAYLIST_STR + " varchar(255), " +
                COLUMN_ARTIST_IDS + " varchar(255), " +
                COLUMN_LINE + " integer, " +
                COLUMN_ACTION + " varchar(255), " +
                COLUMN_SECTION + " varchar(255), " +
                COLUMN_CACHE_FOLDER + " varchar(255), " +
                COLUMN_CACHE_NAME + " varchar(255), " +
                COLUMN_HASH + " varchar(255), " +
                COLUMN_URL + " varcahr(255), " +
                COLUMN_COVER + " varchar(255), " +
                COLUMN_ARTIST + " varchar(255), " +
                COLUMN_TITLE + " varchar(255), " +
                COLUMN_DURATION_MS + " varchar(255), " +
                COLUMN_DURATION + " varchar(255), " +
                COLUMN_BOOLEAN + " integer, " +
                COLUMN_STRING1 + " varchar(255), " +
                COLUMN_STRING2 + " varchar(255), " +
                "foreign key (" +
                COLUMN_PLAYLIST_ID + ") references " + TABLE_MY_PLAYLIST + "(" + COLUMN_PLAYLIST_ID + "))";
        /**
         * playlist_id is the primary key, so insertCachePlaylist rejects a second row with the
         * same id. clearCacheDbByCategory repeats this statement for category 1.
         */
        private static final String CREATE_TABLE_MY_PLAYLIST = "create table " + TABLE_MY_PLAYLIST + "(" +
                COLUMN_PLAYLIST_ID + " varchar(255) primary key, " +
                COLUMN_OWNER_ID + " varhcar(255), " +
                COLUMN_TITLE + " varchar(255), " +
                COLUMN_USER + " varchar(255), " +
                COLUMN_IS_FOLLOWED + " boolean, " +
                COLUMN_AUDIO_COUNT + " varchar(255), " +
                COLUMN_COVER + " varchar(255), " +
                COLUMN_URL + " varchar(255), " +
                COLUMN_FOLLOW_HASH + " varchar(255), " +
                COLUMN_EDIT_HASH + " varchar(255), " +
                COLUMN_LAST_UPDATED + " varchar(255), " +
                COLUMN_ACCESS_HASH + " varchar(255))";
        /**
         * Links home audio rows to home_artists and home_playlists through artist_id and
         * playlist_id. Those are the ids that insertCacheAudio takes as parameters, and that
         * deleteCacheItem uses when pruning section 9 rows.
         */
        private static final String CREATE_TABLE_HOME_AUDIOS = "create table " + TABLE_HOME_AUDIOS + "(" +
                COLUMN_UID + " integer primary key autoincrement, " +
                COLUMN_ID + " varchar(255), " +
                COLUMN_OWNER_ID + " varchar(255), " +
                COLUMN_ARTIST_ID + " varchar(255), " +
                COLUMN_PLAYLIST_ID + " varchar(255), " +
                COLUMN_ARTIST_STR + " varchar(255), " +
                COLUMN_ALBUM_STR + " varchar(255), " +
                COLUMN_PLAYLIST_STR + " varchar(255), " +
                COLUMN_ARTIST_IDS + " varchar(255), " +
                COLUMN_LINE + " integer, " +
                COLUMN_ACTION + " varchar(255), " +
                COLUMN_SECTION + " varchar(255), " +
                COLUMN_CACHE_FOLDER + " varchar(255), " +
                COLUMN_CACHE_NAME + " varchar(255), " +
                COLUMN_HASH + " varchar(255), " +
                COLUMN_URL + " varcahr(255), " +
                COLUMN_COVER + " varchar(255), " +
                COLUMN_ARTIST + " varchar(255), " +
                COLUMN_TITLE + " varchar(255), " +
                COLUMN_DURATION_MS + " varchar(255), " +
                COLUMN_DURATION + " varchar(255), " +
                COLUMN_BOOLEAN + " integer, " +
                COLUMN_STRING1 + " varchar(255), " +
                COLUMN_STRING2 + " varchar(255), " +
                "foreign key (" + COLUMN_ARTIST_ID + ") references " + TABLE_HOME_ARTIST + "(" + COLUMN_ARTIST_ID + "), " +
                "foreign key (" + COLUMN_PLAYLIST_ID + ") references " + TABLE_HOME_PLAYLIST + "(" + COLUMN_PLAYLIST_ID + "))";
        /**
         * Same layout as my_playlist. Playlists that are not followed are pruned from here by
         * deleteCacheItem.
         */
        private static final String CREATE_TABLE_HOME_PLAYLIST = "create table " + TABLE_HOME_PLAYLIST + "(" +
                COLUMN_PLAYLIST_ID + " varchar(255) primary key, " +
                COLUMN_OWNER_ID + " varhcar(255), " +
                COLUMN_TITLE + " varchar(255), " +
                COLUMN_USER + " varchar(255), " +
                COLUMN_IS_FOLLOWED + " boolean, " +
                COLUMN_AUDIO_COUNT + " varchar(255), " +
                COLUMN_COVER + " varchar(255), " +
                COLUMN_URL + " varchar(255), " +
                COLUMN_FOLLOW_HASH + " varchar(255), " +
                COLUMN_EDIT_HASH + " varchar(255), " +
                COLUMN_LAST_UPDATED + " varchar(255), " +
                COLUMN_ACCESS_HASH + " varchar(255))";
        /**
         * artist_id is the primary key. audio_count and playlist_count are filled by
         * insertCacheArtist.
         */
        private static final String CREATE_TABLE_HOME_ARTIST = "create table " + TABLE_HOME_ARTIST + "(" +
                COLUMN_ARTIST_ID + " varchar(255) primary key, " +
                COLUMN_TITLE + " varchar(255), " +
                COLUMN_COVER + " varchar(255), " +
                COLUMN_AUDIO_COUNT + " varchar(255), " +
                COLUMN_PLAYLIST_COUNT + " varchar(255))";
        /**
         * The six drop statements are used only by onUpgrade. "if exists" lets them run on a
         * database where some tables were never created.
         */
        private static final String DROP_TABLE_MY_MUSIC_AUDIOS = "drop table if exists " + TABLE_MY_MUSIC_AUDIOS;
        private static final String DROP_TABLE_MY_PLAYLIST_AUDIOS = "drop table if exists " + TABLE_MY_PLAYLIST_AUDIOS;
        private static final String DROP_TABLE_MY_PLAYLIST = "drop table if exists " + TABLE_MY_PLAYLIST;
        private static final String DROP_TABLE_HOME_AUDIOS = "drop table if exists " + TABLE_HOME_AUDIOS;
        private static final String DROP_TABLE_HOME_PLAYLIST = "drop table if exists " + TABLE_HOME_PLAYLIST;
        private static final String DROP_TABLE_HOME_ARTIST = "drop table if exists " + TABLE_HOME_ARTIST;

        /**
         * Uses App.get() as the context, so the application object must exist before the first
         * getInstance call.
         */
        SQLiteHelper() {
            super(App.get(), SQLITE_DB_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_MY_MUSIC_AUDIOS);
            db.execSQL(CREATE_TABLE_MY_PLAYLIST_AUDIOS);
            db.execSQL(CREATE_TABLE_MY_PLAYLIST);
            db.execSQL(CREATE_TABLE_HOME_AUDIOS);
            db.execSQL(CREATE_TABLE_HOME_PLAYLIST);
            db.execSQL(CREATE_TABLE_HOME_ARTIST);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(DROP_TABLE_MY_MUSIC_AUDIOS);
            db.execSQL(DROP_TABLE_MY_PLAYLIST_AUDIOS);
            db.execSQL(DROP_TABLE_MY_PLAYLIST);
            db.execSQL(DROP_TABLE_HOME_AUDIOS);
            db.execSQL(DROP_TABLE_HOME_PLAYLIST);
            db.execSQL(DROP_TABLE_HOME_ARTIST);
            onCreate(db);
        }
    }
}
