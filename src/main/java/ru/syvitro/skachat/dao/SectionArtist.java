/*
 * Holds one titled section of artists with its paging state: nextFrom and hasMore describe the
 * following page. The Artist list travels inside the Parcel as typed objects. The title is HTML-
 * and entity-decoded in the constructor and in setTitle. sectionId has no constructor argument and
 * is set only by setSectionId or a Parcel.
 */
package ru.syvitro.skachat.dao;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import java.util.List;

import org.jsoup.parser.Parser;

public class SectionArtist implements Parcelable {

    public static final Creator<SectionArtist> CREATOR = new Creator<SectionArtist>() {
        @Override
        public SectionArtist createFromParcel(Parcel in) {
            return new SectionArtist(in);
        }

        @Override
        public SectionArtist[] newArray(int size) {
            return new SectionArtist[size];
        }
    };

    private String title, sectionId, nextFrom;
    private boolean hasMore;
    private List<Artist> artists;

    public SectionArtist() {
    }

    public SectionArtist(String title, String nextFrom, boolean hasMore, List<Artist> artists) {
        // Example: "<b>New</b> &amp;amp; hot" loses its tags and one entity level in
        // Html.fromHtml, giving "New &amp; hot". unescapeEntities then turns it into "New & hot".
        this.title = Parser.unescapeEntities(String.valueOf(Html.fromHtml(title)), true);
        this.nextFrom = nextFrom;
        this.hasMore = hasMore;
        this.artists = artists;
    }

    /**
     * Reads in the order writeToParcel writes: three strings, one byte for hasMore, then the list.
     * A list written as null comes back null, because writeTypedList marks it and
     * createTypedArrayList honours the mark.
     */
    protected SectionArtist(Parcel in) {
        title = in.readString();
        sectionId = in.readString();
        nextFrom = in.readString();
        hasMore = in.readByte() != 0;
        artists = in.createTypedArrayList(Artist.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(sectionId);
        dest.writeString(nextFrom);
        dest.writeByte((byte) (hasMore ? 1 : 0));
        dest.writeTypedList(artists);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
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

    public List<Artist> getArtists() {
        return artists;
    }

    public void setArtists(List<Artist> artists) {
        this.artists = artists;
    }

}
