/*
 * Holds the metadata of one audio track, moves it between Android components as a Parcelable, and
 * prints it as JSON-shaped text. Fields are filled in one of two ways: all at once by the long
 * constructor, or one by one through setters. Among the setters, only setTitle and setArtist
 * change their input, by stripping HTML and decoding entities. writeToParcel and the Parcel
 * constructor must move the same fields in the same order, and the Bitmap cover is left out of
 * both. The nested BitmapConverter turns a Bitmap into Base64 PNG text and back, so a cover can be
 * kept as a string.
 */
package ru.syvitro.skachat.dao;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.jsoup.parser.Parser;

public class Audio implements Parcelable {

    /**
     * All five ints default to 0. trackNumber is set only through setTrackNumber or a Parcel; the
     * long constructor and toString leave it out.
     */
    private int uid, line, type, section, trackNumber;
    /**
     * Title and artist are HTML- and entity-decoded only in setTitle and setArtist, while the
     * constructors store them unchanged. toString prints albumStr, artistIds, playlistStr and
     * artistStr without quotes.
     */
    private String from, action, id, ownerId, title, artist, albumStr, artistId, artistIds, cover, duration, size, cacheFolder, cacheName, bitrate,
            accessHash, link, playlistStr, artistStr;
    /**
     * isSetBitmap is a separate flag that travels through a Parcel, while the Bitmap it refers to
     * does not; neither setter updates the other.
     */
    private boolean isBlock, isSetBitmap;
    /**
     * durationMS is a numeric length kept beside the text field duration; nothing here derives one
     * from the other.
     */
    private long albumId, playlistId, durationMS;
    /**
     * Held only in memory: writeToParcel, the Parcel constructor and toString all skip it, so a
     * copy rebuilt from a Parcel has a null cover Bitmap.
     */
    private Bitmap bitmapCover;

    /**
     * Leaves every field at its default (0, false or null) for callers that fill it through
     * setters.
     */
    public Audio(){}

    /**
     * Stores every argument as given. Title and artist are not HTML-decoded here, unlike in the
     * setters. trackNumber, isSetBitmap and artistStr are not parameters, so they stay 0, false
     * and null.
     */
    public Audio(int uid, int line, int type, int section, String from, boolean isBlock, String action, String id, String ownerId, String title, String artist, String albumStr, String artistId, String artistIds, long albumId, long playlistId, String cover, String duration, String size, String cacheFolder, String cacheName, String bitrate, long durationMS, String accessHash, String link, String playlistStr) {
        super();
        this.uid = uid;
        this.line = line;
        this.type = type;
        this.section = section;
        this.from = from;
        this.isBlock = isBlock;
        this.action = action;
        this.id = id;
        this.ownerId = ownerId;
        this.title = title;
        this.artist = artist;
        this.albumStr = albumStr;
        this.artistId = artistId;
        this.artistIds = artistIds;
        this.albumId = albumId;
        this.playlistId = playlistId;
        this.cover = cover;
        this.duration = duration;
        this.size = size;
        this.cacheFolder = cacheFolder;
        this.cacheName = cacheName;
        this.bitrate = bitrate;
        this.durationMS = durationMS;
        this.accessHash = accessHash;
        this.link = link;
        this.playlistStr = playlistStr;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, which is not the declaration
     * order: type comes before line, and artistIds before artistId. Swapping any two reads of the
     * same kind would silently put values into the wrong fields. Strings are stored without the
     * decoding that setTitle and setArtist apply, so text that was already decoded is not decoded
     * twice.
     */
    protected Audio(Parcel in) {
        uid = in.readInt();
        type = in.readInt();
        line = in.readInt();
        section = in.readInt();
        from = in.readString();
        trackNumber = in.readInt();
        // A boolean travels as one byte, and any non-zero byte reads as true.
        isBlock = in.readByte() != 0;
        action = in.readString();
        id = in.readString();
        ownerId = in.readString();
        title = in.readString();
        artist = in.readString();
        albumStr = in.readString();
        artistIds = in.readString();
        artistId = in.readString();
        albumId = in.readLong();
        playlistId = in.readLong();
        cover = in.readString();
        duration = in.readString();
        size = in.readString();
        cacheFolder = in.readString();
        cacheName = in.readString();
        bitrate = in.readString();
        durationMS = in.readLong();
        accessHash = in.readString();
        link = in.readString();
        // Restores the flag only; bitmapCover stays null whatever this reads.
        isSetBitmap = in.readByte() != 0;
        playlistStr = in.readString();
        artistStr = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 says the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        dest.writeInt(type);
        dest.writeInt(line);
        dest.writeInt(section);
        dest.writeString(from);
        dest.writeInt(trackNumber);
        // Written as 1 or 0 to match the readByte check in the Parcel constructor.
        dest.writeByte((byte) (isBlock ? 1 : 0));
        dest.writeString(action);
        dest.writeString(id);
        dest.writeString(ownerId);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(albumStr);
        dest.writeString(artistIds);
        dest.writeString(artistId);
        dest.writeLong(albumId);
        dest.writeLong(playlistId);
        dest.writeString(cover);
        dest.writeString(duration);
        dest.writeString(size);
        dest.writeString(cacheFolder);
        dest.writeString(cacheName);
        dest.writeString(bitrate);
        dest.writeLong(durationMS);
        dest.writeString(accessHash);
        dest.writeString(link);
        dest.writeByte((byte) (isSetBitmap ? 1 : 0));
        dest.writeString(playlistStr);
        dest.writeString(artistStr);
    }

    /**
     * Android finds this static field by name to rebuild Audio objects from a Parcel, singly or as
     * arrays.
     */
    public static final Creator<Audio> CREATOR = new Creator<Audio>() {
        @Override
        public Audio createFromParcel(Parcel in) {
            return new Audio(in);
        }

        @Override
        public Audio[] newArray(int size) {
            return new Audio[size];
        }
    };

    public String getArtistId() {
        return artistId;
    }

    public void setArtistId(String artistId) {
        this.artistId = artistId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getArtistStr() {
        return artistStr;
    }

    public void setArtistStr(String artistStr) {
        this.artistStr = artistStr;
    }

    public boolean isSetBitmap() {
        return isSetBitmap;
    }

    /**
     * Changes only the flag; bitmapCover is left as it is.
     */
    public void setSetBitmap(boolean setBitmap) {
        isSetBitmap = setBitmap;
    }

    public Bitmap getBitmapCover() {
        return bitmapCover;
    }

    /**
     * Leaves isSetBitmap unchanged.
     */
    public void setBitmapCover(Bitmap bitmapCover) {
        this.bitmapCover = bitmapCover;
    }

    public long getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(long playlistId) {
        this.playlistId = playlistId;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    public String getAlbumStr() {
        return albumStr;
    }

    public void setAlbumStr(String albumStr) {
        this.albumStr = albumStr;
    }

    public String getPlaylistStr() {
        return playlistStr;
    }

    public void setPlaylistStr(String playlistStr) {
        this.playlistStr = playlistStr;
    }

    public String getArtistIds() {
        return artistIds;
    }

    public void setArtistIds(String artistIds) {
        this.artistIds = artistIds;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public boolean isBlock() {
        return isBlock;
    }

    public void setBlock(boolean block) {
        isBlock = block;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getId() {
        return id;
    }

    public void setId(String idAudio) {
        this.id = idAudio;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Html.fromHtml drops markup and decodes the entities it knows. The jsoup pass then decodes
     * any that remain, so a double-escaped "&amp;amp;" ends up as "&".
     */
    public void setTitle(String title) {
        this.title = Parser.unescapeEntities(String.valueOf(Html.fromHtml(title)), true);
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        // Decoded in the same two passes as setTitle.
        this.artist = Parser.unescapeEntities(String.valueOf(Html.fromHtml(artist)), true);
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getCacheFolder() {
        return cacheFolder;
    }

    public void setCacheFolder(String cacheFolder) {
        this.cacheFolder = cacheFolder;
    }

    public String getCacheName() {
        return cacheName;
    }

    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }

    public String getBitrate() {
        return bitrate;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    public long getDurationMS() {
        return durationMS;
    }

    public void setDurationMS(long durationMS) {
        this.durationMS = durationMS;
    }

    public String getAccessHash() {
        return accessHash;
    }

    public void setAccessHash(String accessHash) {
        this.accessHash = accessHash;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * Builds JSON-shaped text by concatenation. Most strings are wrapped in quotes with no
     * escaping, but albumStr, artistIds, playlistStr and artistStr go in bare. The output
     * therefore parses as JSON only when those four hold JSON text or are null, and when no quoted
     * value contains a quote or backslash. A null quoted field prints as a string, for example
     * "from":"null", while a null bare field prints as JSON null. trackNumber, isSetBitmap and
     * bitmapCover are not included.
     */
    @Override
    public String toString() {
        return "{\"uid\":" + uid + ", " +
                "\"line\":" + line + ", " +
                "\"type\":" + type +  ", " +
                "\"section\":" + section + ", " +
                "\"from\":\"" + from + "\", " +
                "\"isBlock\":" + isBlock + ", " +
                "\"action\":\"" + action + "\", " +
                "\"id\":\"" + id + "\", " +
                "\"ownerId\":\"" + ownerId + "\", " +
                "\"title\":\"" + title + "\", " +
                "\"artist\":\"" + artist + "\", " +
                "\"albumStr\":" + albumStr + ", " +
                "\"artistId\":\"" + artistId + "\", " +
                "\"artistIds\":" + artistIds + ", " +
                "\"albumId\":" + albumId + ", " +
                "\"playlistId\":" + playlistId + ", " +
                "\"cover\":\"" + cover + "\", " +
                "\"duration\":\"" + duration + "\", " +
                "\"size\":\"" + size + "\", " +
                "\"cacheFolder\":\"" + cacheFolder + "\", " +
                "\"cacheName\":\"" + cacheName + "\", " +
                "\"bitrate\":\"" + bitrate + "\", " +
                "\"durationMS\":" + durationMS + ", " +
                "\"accessHash\":\"" + accessHash + "\", " +
                "\"link\":\"" + link + "\", " +
                "\"playlistStr\":" + playlistStr + ", " +
                "\"artistStr\":" + artistStr + "}";
    }

    /**
     * Static helpers with no state that carry a Bitmap as Base64 text; each returns null for null
     * or empty input.
     */
    public static class BitmapConverter {
        public static Bitmap fromBase64ToBitmap(String image64) {
            // TextUtils.isEmpty covers both null and "", so neither reaches the decoder.
            if (!TextUtils.isEmpty(image64)) {
                // Base64.decode throws IllegalArgumentException on malformed input, and nothing
                // here catches it.
                byte[] decodeStrings = Base64.decode(image64, Base64.DEFAULT);
                // BitmapFactory returns null when the bytes are not an image format it can read,
                // so a null result can also come from well-formed Base64.
                return BitmapFactory.decodeByteArray(decodeStrings, 0, decodeStrings.length);
            } else
                return null;
        }

        public static String fromBitmapToBase64(Bitmap bitmap) {
            if (bitmap != null) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 25 is ignored and the image is kept pixel
                // for pixel.
                bitmap.compress(Bitmap.CompressFormat.PNG, 25, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                // Base64.DEFAULT wraps the output with line breaks, which fromBase64ToBitmap
                // accepts because it decodes with the same flag.
                return Base64.encodeToString(byteArray, Base64.DEFAULT);
            } else
                return null;
        }
    };
}
