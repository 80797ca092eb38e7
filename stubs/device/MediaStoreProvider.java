// Stand-in for the device's media store (the Android MediaStore provider, authority "media"): indexes the audio files
// in the device's Music and Download folders (tags read with mp3agic) and answers the MediaStore.Audio queries, with
// playlists and their members kept while the provider lives.
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * URIs (any volume name; "internal" holds nothing): content://media/VOLUME/audio/...
 * <ul>
 * <li>media, media/ID: the songs; openFile on media/ID gives the file, on media/ID/albumart its album's art;</li>
 * <li>albums, albums/ID, artists, artists/ID, artists/ID/albums;</li>
 * <li>albumart/ALBUM_ID: openFile only, the album's embedded cover (FileNotFoundException when there is none);</li>
 * <li>playlists, playlists/ID, playlists/ID/members, playlists/ID/members/MEMBER_ID: query, insert, update, delete.</li>
 * </ul>
 * Ids are stable: derived from the file path, album name and artist name.
 * The folders are looked at again on each call; files are read again only when they changed.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String TAG = "MediaStoreProvider";
    private static final String UNKNOWN = "<unknown>";

    private static final String[] AUDIO_COLUMNS = {
            "_data", "_display_name", "_size", "mime_type", "title", "title_key", "artist", "artist_id", "artist_key",
            "album", "album_id", "album_key", "album_artist", "composer", "genre", "duration", "track", "year",
            "is_music", "is_podcast", "is_ringtone", "is_alarm", "is_notification", "is_audiobook", "is_recording",
            "is_pending", "is_trashed", "is_drm", "date_added", "date_modified", "bucket_display_name",
            "relative_path", "volume_name", "bookmark"};

    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("m4a", "audio/mp4");
        MIME_TYPES.put("aac", "audio/aac");
        MIME_TYPES.put("ogg", "audio/ogg");
        MIME_TYPES.put("oga", "audio/ogg");
        MIME_TYPES.put("opus", "audio/ogg");
        MIME_TYPES.put("flac", "audio/flac");
        MIME_TYPES.put("wav", "audio/x-wav");
        MIME_TYPES.put("wma", "audio/x-ms-wma");
        MIME_TYPES.put("amr", "audio/amr");
        MIME_TYPES.put("mid", "audio/midi");
    }

    /** What was read from one file, kept while its size and time stay the same. */
    private static class Song {
        File file;
        long length;
        long lastModified;
        String mime;
        String title;
        String artist;
        String album;
        String albumArtist;
        String composer;
        String genre;
        long duration;
        int track;
        Integer year;
        byte[] art;
    }

    private SQLiteDatabase db;
    private final Map<String, Song> songs = new LinkedHashMap<>();
    private String fingerprint;
    private final Map<Long, String> usedIds = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized void shutdown() {
        if (db != null) db.close();
        db = null;
        fingerprint = null;
    }

    // ---- index ----------------------------------------------------------------------------------------------------

    private SQLiteDatabase db() {
        if (db == null) {
            db = SQLiteDatabase.create(null);
            StringBuilder audio = new StringBuilder("CREATE TABLE audio (_id INTEGER PRIMARY KEY");
            for (String c : AUDIO_COLUMNS) audio.append(", ").append(c);
            db.execSQL(audio.append(")").toString());
            db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album_id, album, album_key, artist, artist_id,"
                    + " artist_key, numsongs, numsongs_by_artist, minyear, maxyear, album_art)");
            db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist, artist_key, number_of_albums,"
                    + " number_of_tracks)");
            db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name, _data, date_added,"
                    + " date_modified)");
            db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                    + " audio_id INTEGER, play_order INTEGER)");
            StringBuilder view = new StringBuilder("CREATE VIEW members_view AS SELECT m._id AS _id,"
                    + " m.audio_id AS audio_id, m.playlist_id AS playlist_id, m.play_order AS play_order");
            for (String c : AUDIO_COLUMNS) view.append(", a.").append(c).append(" AS ").append(c);
            db.execSQL(view.append(" FROM playlist_members m JOIN audio a ON a._id = m.audio_id").toString());
        }
        return db;
    }

    /** Reads every file of the Music and Download folders again. */
    public synchronized void rescan() {
        songs.clear();
        fingerprint = null;
        index();
    }

    private static List<File> roots() {
        // Only the public Music and Download folders are walked in this stub; the platform's media
        // store indexes audio anywhere on shared storage, such as the Podcasts, Ringtones or
        // Alarms folders.
        return Arrays.asList(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
    }

    private static void collect(File dir, List<File> out) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null || new File(dir, ".nomedia").exists()) return;
        Arrays.sort(files);
        for (File f : files) {
            if (f.getName().startsWith(".")) continue;
            if (f.isDirectory()) collect(f, out);
            else if (MIME_TYPES.containsKey(extension(f.getName()))) out.add(f);
        }
    }

    /** Brings the tables up to date with the folders. */
    private synchronized void index() {
        SQLiteDatabase d = db();
        List<File> files = new ArrayList<>();
        for (File root : roots()) collect(root, files);
        StringBuilder fp = new StringBuilder();
        for (File f : files) fp.append(f.getAbsolutePath()).append('|').append(f.length()).append('|')
                .append(f.lastModified()).append('\n');
        if (fp.toString().equals(fingerprint)) return;
        fingerprint = fp.toString();

        Map<String, Song> current = new LinkedHashMap<>();
        for (File f : files) {
            Song s = songs.get(f.getAbsolutePath());
            if (s == null || s.length != f.length() || s.lastModified != f.lastModified()) s = read(f);
            current.put(f.getAbsolutePath(), s);
        }
        songs.clear();
        songs.putAll(current);

        d.beginTransaction();
        try {
            d.delete("audio", null, null);
            d.delete("albums", null, null);
            d.delete("artists", null, null);
            Map<Long, ContentValues> albums = new LinkedHashMap<>();
            Map<Long, ContentValues> artists = new LinkedHashMap<>();
            Map<Long, java.util.Set<Long>> artistAlbums = new HashMap<>();
            for (Song s : songs.values()) {
                String path = s.file.getAbsolutePath();
                long id = stableId("media:" + path);
                String albumKey = s.album.toLowerCase(Locale.ROOT);
                // Albums are keyed by their lower-cased name alone, so same-named albums by
                // different artists or in different folders share one album row here; the platform
                // keeps such albums apart.
                long albumId = stableId("album:" + albumKey);
                long artistId = stableId("artist:" + s.artist.toLowerCase(Locale.ROOT));

                ContentValues v = new ContentValues();
                v.put("_id", id);
                v.put("_data", path);
                v.put("_display_name", s.file.getName());
                v.put("_size", s.length);
                v.put("mime_type", s.mime);
                v.put("title", s.title);
                v.put("title_key", s.title.toLowerCase(Locale.ROOT));
                v.put("artist", s.artist);
                v.put("artist_id", artistId);
                v.put("artist_key", s.artist.toLowerCase(Locale.ROOT));
                v.put("album", s.album);
                v.put("album_id", albumId);
                v.put("album_key", albumKey);
                v.put("album_artist", s.albumArtist);
                v.put("composer", s.composer);
                v.put("genre", s.genre);
                v.put("duration", s.duration);
                v.put("track", s.track);
                v.put("year", s.year);
                // Every file is marked as music and the other type flags are fixed at 0 in this
                // stub, whereas the platform sets is_ringtone, is_alarm, is_notification,
                // is_podcast and similar flags from the folder the file sits in.
                v.put("is_music", 1);
                for (String c : new String[]{"is_podcast", "is_ringtone", "is_alarm", "is_notification",
                        "is_audiobook", "is_recording", "is_pending", "is_trashed", "is_drm", "bookmark"}) {
                    v.put(c, 0);
                }
                // date_added comes from the file's modification time in this stub, while on the
                // platform it is the time the file was added to the index.
                v.put("date_added", s.lastModified / 1000);
                v.put("date_modified", s.lastModified / 1000);
                File parent = s.file.getParentFile();
                v.put("bucket_display_name", parent != null ? parent.getName() : null);
                v.put("relative_path", relativePath(s.file));
                v.put("volume_name", "external_primary");
                d.insert("audio", null, v);

                ContentValues al = albums.get(albumId);
                if (al == null) {
                    al = new ContentValues();
                    al.put("_id", albumId);
                    al.put("album_id", albumId);
                    al.put("album", s.album);
                    al.put("album_key", albumKey);
                    String albumArtist = s.albumArtist != null ? s.albumArtist : s.artist;
                    al.put("artist", albumArtist);
                    al.put("artist_id", stableId("artist:" + albumArtist.toLowerCase(Locale.ROOT)));
                    al.put("artist_key", albumArtist.toLowerCase(Locale.ROOT));
                    al.put("numsongs", 0);
                    albums.put(albumId, al);
                }
                al.put("numsongs", al.getAsInteger("numsongs") + 1);
                // numsongs_by_artist just copies numsongs here; on the platform it counts only the
                // album's songs by the artist named in an artists/ID/albums query.
                al.put("numsongs_by_artist", al.getAsInteger("numsongs"));
                if (s.year != null) {
                    Integer min = al.getAsInteger("minyear");
                    Integer max = al.getAsInteger("maxyear");
                    if (min == null || s.year < min) al.put("minyear", s.year);
                    if (max == null || s.year > max) al.put("maxyear", s.year);
                }
                if (al.getAsString("album_art") == null && s.art != null) {
                    al.put("album_art", writeArt(albumId, s.art));
                }

                ContentValues ar = artists.get(artistId);
                if (ar == null) {
                    ar = new ContentValues();
                    ar.put("_id", artistId);
                    ar.put("artist", s.artist);
                    ar.put("artist_key", s.artist.toLowerCase(Locale.ROOT));
                    ar.put("number_of_tracks", 0);
                    artists.put(artistId, ar);
                    artistAlbums.put(artistId, new java.util.HashSet<>());
                }
                ar.put("number_of_tracks", ar.getAsInteger("number_of_tracks") + 1);
                artistAlbums.get(artistId).add(albumId);
                ar.put("number_of_albums", artistAlbums.get(artistId).size());
            }
            for (ContentValues al : albums.values()) d.insert("albums", null, al);
            for (ContentValues ar : artists.values()) d.insert("artists", null, ar);
            d.setTransactionSuccessful();
        } finally {
            d.endTransaction();
        }
    }

    private static Song read(File f) {
        Song s = new Song();
        s.file = f;
        s.length = f.length();
        s.lastModified = f.lastModified();
        s.mime = MIME_TYPES.get(extension(f.getName()));
        // Tags, duration and cover art are read only from MP3 files in this stub, so other formats
        // get a duration of 0 and a title, artist and album from the file name, the folder name or
        // the unknown marker; the platform reads tags from every audio format it supports.
        if ("audio/mpeg".equals(s.mime)) {
            try {
                Mp3File mp3 = new Mp3File(f);
                s.duration = mp3.getLengthInMilliseconds();
                ID3v2 v2 = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : null;
                ID3v1 v1 = mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null;
                for (ID3v1 tag : new ID3v1[]{v2, v1}) {
                    if (tag == null) continue;
                    if (s.title == null) s.title = blankToNull(tag.getTitle());
                    if (s.artist == null) s.artist = blankToNull(tag.getArtist());
                    if (s.album == null) s.album = blankToNull(tag.getAlbum());
                    if (s.year == null) s.year = leadingInt(tag.getYear());
                    if (s.track == 0) {
                        Integer t = leadingInt(tag.getTrack());
                        if (t != null) s.track = t;
                    }
                    if (s.genre == null) s.genre = blankToNull(tag.getGenreDescription());
                }
                if (v2 != null) {
                    s.albumArtist = blankToNull(v2.getAlbumArtist());
                    s.composer = blankToNull(v2.getComposer());
                    Integer disc = leadingInt(v2.getPartOfSet());
                    // MediaStore puts the disc number in the thousands of TRACK.
                    if (disc != null && disc > 0) s.track += disc * 1000;
                    byte[] art = v2.getAlbumImage();
                    if (art != null && art.length > 0) s.art = art;
                }
            } catch (Exception e) {
                Log.w(TAG, "No tags read from " + f + ": " + e);
            }
        }
        if (s.title == null) {
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            s.title = dot > 0 ? name.substring(0, dot) : name;
        }
        if (s.artist == null) s.artist = UNKNOWN;
        if (s.album == null) {
            File parent = f.getParentFile();
            s.album = parent != null ? parent.getName() : UNKNOWN;
        }
        return s;
    }

    /** Writes an album's cover where openFile finds it; returns its path. */
    private String writeArt(long albumId, byte[] art) {
        File dir = getContext() != null ? new File(getContext().getCacheDir(), "mediastore-albumart")
                : new File(System.getProperty("java.io.tmpdir"), "mediastore-albumart");
        dir.mkdirs();
        File out = new File(dir, String.valueOf(albumId));
        try (FileOutputStream os = new FileOutputStream(out)) {
            os.write(art);
            return out.getAbsolutePath();
        } catch (IOException e) {
            Log.w(TAG, "Could not keep the cover of album " + albumId + ": " + e);
            return null;
        }
    }

    /**
     * A positive id from the key, the same for the same key; a clash takes the next free number. Songs' ids stay in
     * the int range; albums and artists get ids above it, as recent platform versions give them.
     */
    private long stableId(String key) {
        // Ids here are a CRC of the path or name, so a file keeps the same id across rescans and
        // restarts; the platform instead assigns row ids as rows are inserted.
        CRC32 crc = new CRC32();
        crc.update(key.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        long id = crc.getValue() & 0x7fffffffL;
        if (id == 0) id = 1;
        while (usedIds.containsKey(id) && !usedIds.get(id).equals(key)) id = id % 0x7ffffffeL + 1;
        usedIds.put(id, key);
        return key.startsWith("media:") ? id : id + (1L << 32);
    }

    private static String relativePath(File f) {
        String path = f.getAbsolutePath();
        for (File root : roots()) {
            File base = root.getParentFile();
            if (base != null && path.startsWith(base.getAbsolutePath() + "/")) {
                String rel = path.substring(base.getAbsolutePath().length() + 1);
                int slash = rel.lastIndexOf('/');
                return slash >= 0 ? rel.substring(0, slash + 1) : "";
            }
        }
        return null;
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    private static Integer leadingInt(String s) {
        if (s == null) return null;
        s = s.trim();
        int end = 0;
        while (end < s.length() && Character.isDigit(s.charAt(end))) end++;
        if (end == 0) return null;
        try {
            return Integer.parseInt(s.substring(0, Math.min(end, 9)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- URIs -----------------------------------------------------------------------------------------------------

    /** The parsed URI: which table/view, and the condition it adds. */
    private static class Target {
        String table;       // table or view to query
        String rawTable;    // table to write
        String where;       // condition from the URI, may be null
        long playlistId = -1;
        String kind;
    }

    private static Target target(Uri uri) {
        List<String> p = uri.getPathSegments();
        Target t = new Target();
        if (p.size() < 3 || !"audio".equals(p.get(1))) return null;
        boolean internal = "internal".equals(p.get(0));
        String kind = p.get(2);
        int n = p.size();
        switch (kind) {
            case "media":
                t.table = t.rawTable = "audio";
                if (n >= 4) t.where = "_id = " + parseId(p.get(3));
                t.kind = n == 3 ? "media" : n == 4 ? "media_id" : (n == 5 && "albumart".equals(p.get(4))) ? "media_albumart" : null;
                break;
            case "albums":
                t.table = "albums";
                if (n >= 4) t.where = "_id = " + parseId(p.get(3));
                t.kind = n <= 4 ? kind : null;
                break;
            case "artists":
                t.table = "artists";
                if (n == 4) t.where = "_id = " + parseId(p.get(3));
                t.kind = n <= 4 ? kind : null;
                if (n == 5 && "albums".equals(p.get(4))) {
                    t.table = "albums";
                    t.where = "_id IN (SELECT album_id FROM audio WHERE artist_id = " + parseId(p.get(3)) + ")";
                    t.kind = "artist_albums";
                }
                break;
            case "albumart":
                t.kind = n == 4 ? "albumart" : null;
                t.where = n == 4 ? "_id = " + parseId(p.get(3)) : null;
                t.table = "albums";
                break;
            case "playlists":
                t.table = t.rawTable = "playlists";
                t.kind = "playlists";
                if (n >= 4) {
                    t.playlistId = parseId(p.get(3));
                    t.where = "_id = " + t.playlistId;
                }
                if (n >= 5 && "members".equals(p.get(4))) {
                    t.kind = "members";
                    t.table = "members_view";
                    t.rawTable = "playlist_members";
                    t.where = "playlist_id = " + t.playlistId;
                    if (n >= 6) t.where += " AND _id = " + parseId(p.get(5));
                } else if (n >= 5) {
                    t.kind = null;
                }
                break;
            default:
                return null;
        }
        if (t.kind == null) return null;
        // The internal volume (ringtones and the like) holds no music here.
        if (internal) t.where = t.where == null ? "0" : "0 AND " + t.where;
        return t;
    }

    private static long parseId(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Bad id in media URI: " + s);
        }
    }

    private void notifyChange(Uri uri) {
        if (getContext() != null) getContext().getContentResolver().notifyChange(uri, null);
    }

    // ---- ContentProvider ------------------------------------------------------------------------------------------

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        Target t = target(uri);
        if (t == null || "albumart".equals(t.kind) || "media_albumart".equals(t.kind)) {
            Log.w(TAG, "Unknown media URI: " + uri);
            return null;
        }
        index();
        String where = DatabaseUtils.concatenateWhere(t.where, selection);
        Cursor c = db().query(t.table, projection, where, selectionArgs, null, null, sortOrder,
                uri.getQueryParameter("limit"));
        c.getCount(); // fill the window now, while the tables are as queried
        if (getContext() != null) c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        Target t = target(uri);
        if (t == null) return null;
        switch (t.kind) {
            case "media_id":
                Cursor c = query(uri, new String[]{"mime_type"}, null, null, null);
                try {
                    return c != null && c.moveToFirst() ? c.getString(0) : null;
                } finally {
                    if (c != null) c.close();
                }
            case "media":
                return "vnd.android.cursor.dir/audio";
            case "albumart":
            case "media_albumart":
                return "image/*";
            default:
                return "vnd.android.cursor.dir/" + t.kind;
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        if (t == null) throw new IllegalArgumentException("Unknown media URI: " + uri);
        index();
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        long now = System.currentTimeMillis() / 1000;
        if ("playlists".equals(t.kind) && t.playlistId < 0) {
            if (!v.containsKey("name")) throw new IllegalArgumentException("A playlist needs a name");
            if (!v.containsKey("date_added")) v.put("date_added", now);
            if (!v.containsKey("date_modified")) v.put("date_modified", now);
            long id = db().insert("playlists", null, v);
            if (id < 0) return null;
            Uri result = ContentUris.withAppendedId(uri, id);
            notifyChange(result);
            return result;
        }
        if ("members".equals(t.kind)) {
            v.put("playlist_id", t.playlistId);
            if (!v.containsKey("play_order")) {
                long next = DatabaseUtils.longForQuery(db(), "SELECT IFNULL(MAX(play_order) + 1, 0) FROM"
                        + " playlist_members WHERE playlist_id = " + t.playlistId, null);
                v.put("play_order", next);
            }
            long id = db().insert("playlist_members", null, v);
            if (id < 0) return null;
            Uri result = ContentUris.withAppendedId(uri, id);
            notifyChange(uri);
            return result;
        }
        throw new UnsupportedOperationException("Insert not supported for " + uri);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        if (t == null) throw new IllegalArgumentException("Unknown media URI: " + uri);
        index();
        String where = DatabaseUtils.concatenateWhere(t.where, selection);
        int count;
        if ("playlists".equals(t.kind)) {
            List<Long> ids = ids("playlists", where, selectionArgs);
            count = db().delete("playlists", where, selectionArgs);
            for (long id : ids) db().delete("playlist_members", "playlist_id = " + id, null);
        } else if ("members".equals(t.kind)) {
            count = db().delete("playlist_members", where, selectionArgs);
        } else if ("media".equals(t.kind) || "media_id".equals(t.kind)) {
            // Like the phone's media store: the files themselves go.
            count = 0;
            Cursor c = db().query("audio", new String[]{"_id", "_data"}, where, selectionArgs, null, null, null);
            try {
                while (c.moveToNext()) {
                    File f = new File(c.getString(1));
                    if (!f.exists() || f.delete()) {
                        songs.remove(f.getAbsolutePath());
                        db().delete("playlist_members", "audio_id = " + c.getLong(0), null);
                        count++;
                    }
                }
            } finally {
                c.close();
            }
            fingerprint = null;
            index();
        } else {
            throw new UnsupportedOperationException("Delete not supported for " + uri);
        }
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        if (t == null) throw new IllegalArgumentException("Unknown media URI: " + uri);
        index();
        String where = DatabaseUtils.concatenateWhere(t.where, selection);
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        int count;
        if ("playlists".equals(t.kind)) {
            v.remove("_id");
            if (!v.containsKey("date_modified")) v.put("date_modified", System.currentTimeMillis() / 1000);
            count = db().update("playlists", v, where, selectionArgs);
        } else if ("members".equals(t.kind)) {
            v.remove("_id");
            v.remove("playlist_id");
            count = db().update("playlist_members", v, where, selectionArgs);
        } else {
            throw new UnsupportedOperationException("Update not supported for " + uri);
        }
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Target t = target(uri);
        if (t == null) throw new FileNotFoundException("Unknown media URI: " + uri);
        String path = null;
        synchronized (this) {
            index();
            if ("media_id".equals(t.kind)) {
                path = first("SELECT _data FROM audio WHERE " + t.where);
            } else if ("albumart".equals(t.kind)) {
                path = first("SELECT album_art FROM albums WHERE " + t.where);
            } else if ("media_albumart".equals(t.kind)) {
                path = first("SELECT b.album_art FROM audio a JOIN albums b ON b._id = a.album_id WHERE a." + t.where);
            }
        }
        if (path == null || !new File(path).exists()) throw new FileNotFoundException("No file for " + uri);
        int m = "media_id".equals(t.kind) ? ParcelFileDescriptor.parseMode(mode) : ParcelFileDescriptor.MODE_READ_ONLY;
        return ParcelFileDescriptor.open(new File(path), m);
    }

    private String first(String sql) {
        Cursor c = db().rawQuery(sql, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private List<Long> ids(String table, String where, String[] args) {
        List<Long> ids = new ArrayList<>();
        Cursor c = db().query(table, new String[]{"_id"}, where, args, null, null, null);
        try {
            while (c.moveToNext()) ids.add(c.getLong(0));
        } finally {
            c.close();
        }
        return ids;
    }
}
