package ru.syvitro.skachat.dao;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * An artist card. type 0 is a device artist (numeric MediaStore id), 1 a VK artist or owner, 2 an
 * artist read back from the offline cache. toString emits the JSON object that the String
 * constructor reads, so an artist stored on an Audio (artistStr) round-trips.
 */
public class Artist implements Parcelable {

    private int type;
    private String id, title, cover, audioCount, albumCount;

    public Artist() {
    }

    /**
     * Expects the JSON written by toString. Missing keys leave the fields null (type 0);
     * malformed JSON is only logged.
     */
    public Artist(String artistJson) {
        try {
            JSONObject jsonObject = new JSONObject(artistJson);
            type = jsonObject.optInt("type");
            id = jsonObject.optString("id", null);
            title = jsonObject.optString("title", null);
            cover = jsonObject.optString("cover", null);
            audioCount = jsonObject.optString("audioCount", null);
            albumCount = jsonObject.optString("albumCount", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Artist(int type, String id, String title, String cover) {
        this.type = type;
        this.id = id;
        this.title = title;
        this.cover = cover;
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    protected Artist(Parcel in) {
        type = in.readInt();
        id = in.readString();
        title = in.readString();
        cover = in.readString();
        audioCount = in.readString();
        albumCount = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(cover);
        dest.writeString(audioCount);
        dest.writeString(albumCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Artist> CREATOR = new Creator<Artist>() {
        @Override
        public Artist createFromParcel(Parcel in) {
            return new Artist(in);
        }

        @Override
        public Artist[] newArray(int size) {
            return new Artist[size];
        }
    };

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getAudioCount() {
        return audioCount;
    }

    public void setAudioCount(String audioCount) {
        this.audioCount = audioCount;
    }

    public String getAlbumCount() {
        return albumCount;
    }

    public void setAlbumCount(String albumCount) {
        this.albumCount = albumCount;
    }

    /**
     * A JSON object with the keys type, id, title, cover, audioCount and albumCount; null fields
     * are left out. Values are escaped, so a title with quotes still parses.
     */
    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
            jsonObject.put("id", id);
            jsonObject.put("title", title);
            jsonObject.put("cover", cover);
            jsonObject.put("audioCount", audioCount);
            jsonObject.put("albumCount", albumCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
