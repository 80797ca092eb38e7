package ru.syvitro.skachat.dao;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A VK group (community): its positive id, name and photo URL. Callers prefix the id with "-"
 * when they use it as an owner id.
 */
public class Group implements Parcelable {

    private String id, name, cover;

    public Group(String id, String name, String cover) {
        this.id = id;
        this.name = name;
        this.cover = cover;
    }

    protected Group(Parcel in) {
        id = in.readString();
        name = in.readString();
        cover = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(cover);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Group> CREATOR = new Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCover() {
        return cover;
    }
}
