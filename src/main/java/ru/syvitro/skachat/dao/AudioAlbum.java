/*
 * Carries the three strings that identify an album (id, owner id and access hash) and moves them
 * through a Parcel or a JSON string. toString writes the same three keys that the String
 * constructor reads, so text printed from plain values can be parsed back into an album with the
 * same fields.
 */
package ru.syvitro.skachat.dao;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class AudioAlbum implements Parcelable {

    private String id, ownerId, accessHash;

    public AudioAlbum(){}

    public AudioAlbum(String id, String ownerId, String accessHash) {
        this.id = id;
        this.ownerId = ownerId;
        this.accessHash = accessHash;
    }

    /**
     * Parses JSON with the keys id, ownerId and accessHash, and any failure is only printed. On
     * invalid JSON all three fields stay null. If accessHash alone is missing, id and ownerId are
     * already set while accessHash stays null.
     */
    public AudioAlbum(String albumJson) {
        try {
            JSONObject albumJsonObj = new JSONObject(albumJson);
            id = albumJsonObj.getString("id");
            ownerId = albumJsonObj.getString("ownerId");
            accessHash = albumJsonObj.getString("accessHash");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads in the order writeToParcel writes: id, ownerId, accessHash.
     */
    protected AudioAlbum(Parcel in) {
        id = in.readString();
        ownerId = in.readString();
        accessHash = in.readString();
    }

    public String getId() {
        return id;
    }

    public void setId(String idAlbum) {
        this.id = idAlbum;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getAccessHash() {
        return accessHash;
    }

    public void setAccessHash(String accessHash) {
        this.accessHash = accessHash;
    }

    @Override
    public String toString() {
        return "{\"id\":\"" + id + "\", " +
                "\"ownerId\":\"" + ownerId + "\", " +
                "\"accessHash\":\"" + accessHash + "\"}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(ownerId);
        dest.writeString(accessHash);
    }

    public static final Creator<AudioAlbum> CREATOR = new Creator<AudioAlbum>() {
        @Override
        public AudioAlbum createFromParcel(Parcel in) {
            return new AudioAlbum(in);
        }

        @Override
        public AudioAlbum[] newArray(int size) {
            return new AudioAlbum[size];
        }
    };
}
