/*
 * Carries a VK friend between Android components as a Parcelable. The Parcel constructor reads the
 * four strings in the same order that writeToParcel writes them (id, name, surname, cover), so
 * both must change together or the fields arrive shifted.
 */
package ru.syvitro.skachat.dao;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A VK friend: user id, first name (getName), last name (getSurname) and photo URL.
 */
public class Friend implements Parcelable {

    private String id, name, surname, cover;

    public Friend(String id, String name, String surname, String cover) {
        this.id = id;
        this.name = name;
        this.surname = surname;
        this.cover = cover;
    }

    /**
     * Any field may come back null, because writeString accepts null and readString returns it.
     */
    protected Friend(Parcel in) {
        id = in.readString();
        name = in.readString();
        surname = in.readString();
        cover = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(surname);
        dest.writeString(cover);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this field by name when it rebuilds Friend objects from a Parcel.
     */
    public static final Creator<Friend> CREATOR = new Creator<Friend>() {
        @Override
        public Friend createFromParcel(Parcel in) {
            return new Friend(in);
        }

        @Override
        public Friend[] newArray(int size) {
            return new Friend[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getCover() {
        return cover;
    }
}
