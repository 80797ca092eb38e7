/*
 * Holds one section of audios so it can cross Android components as a Parcelable. The title is
 * decoded when it is set, by Html.fromHtml and then jsoup's Parser.unescapeEntities, in both the
 * constructor and setTitle. The Parcel constructor reads the fields back in writeToParcel's order
 * and restores the already decoded title without decoding it again.
 */
package ru.syvitro.skachat.dao;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import java.util.List;

import org.jsoup.parser.Parser;

/**
 * Parcelable audio section: a decoded title, the section id used to page through it, and the
 * nextFrom and hasMore values it was built with. An empty section has a null audios list.
 */
public class SectionAudio implements Parcelable {

    /**
     * Android looks up this field by name when it rebuilds a SectionAudio from a Parcel.
     */
    public static final Creator<SectionAudio> CREATOR = new Creator<SectionAudio>() {
        @Override
        public SectionAudio createFromParcel(Parcel in) {
            return new SectionAudio(in);
        }

        @Override
        public SectionAudio[] newArray(int size) {
            return new SectionAudio[size];
        }
    };

    private int type;
    private String title, sectionId, nextFrom;
    private boolean hasMore;
    private List<Audio> audios;

    public SectionAudio() {
    }

    public SectionAudio(int type, String sectionId, String title, String nextFrom, boolean hasMore, List<Audio> audios) {
        this.type = type;
        this.sectionId = sectionId;
        // Html.fromHtml strips tags and one level of entities, String.valueOf drops the styling,
        // and unescapeEntities resolves what is left: "Rock &amp;amp; Roll" becomes "Rock &amp;
        // Roll" after the first pass and "Rock & Roll" after the second.
        this.title = Parser.unescapeEntities(String.valueOf(Html.fromHtml(title)), true);
        this.nextFrom = nextFrom;
        this.hasMore = hasMore;
        this.audios = audios;
    }

    /**
     * Read order must match writeToParcel. A null audios list comes back as null.
     */
    protected SectionAudio(Parcel in) {
        type = in.readInt();
        title = in.readString();
        sectionId = in.readString();
        nextFrom = in.readString();
        // hasMore travels as one byte, 1 for true and 0 for false; any non-zero byte reads back as
        // true.
        hasMore = in.readByte() != 0;
        audios = in.createTypedArrayList(Audio.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(sectionId);
        dest.writeString(nextFrom);
        dest.writeByte((byte) (hasMore ? 1 : 0));
        // Each Audio is written by its own writeToParcel and read back with Audio.CREATOR, so the
        // two must stay in step for the list to arrive intact.
        dest.writeTypedList(audios);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // The same decoding as the constructor, so a title set later is stored in the same plain
        // form.
        this.title = Parser.unescapeEntities(String.valueOf(Html.fromHtml(title)), true);
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public String getNextFrom() {
        return nextFrom;
    }

    public void setNextFrom(String nextFrom) {
        this.nextFrom = nextFrom;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public List<Audio> getAudios() {
        return audios;
    }

    public void setAudios(List<Audio> audios) {
        this.audios = audios;
    }

}
