package ru.syvitro.skachat.dao;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One of the artists credited on an audio: the VK artist id and its name. An Audio keeps its
 * artists as Arrays.toString of these, so toString must give a JSON object with "id" and "name",
 * which AudioActionDialog reads back.
 */
public class AudioArtist implements Parcelable {

    private String id, name;

    public AudioArtist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Only the id is known (an artist push notification); the name stays null.
     */
    public AudioArtist(String id) {
        this.id = id;
    }

    protected AudioArtist(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioArtist> CREATOR = new Creator<AudioArtist>() {
        @Override
        public AudioArtist createFromParcel(Parcel in) {
            return new AudioArtist(in);
        }

        @Override
        public AudioArtist[] newArray(int size) {
            return new AudioArtist[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * {"id":"...","name":"..."} with the values escaped; a null field is left out.
     */
    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("name", name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
