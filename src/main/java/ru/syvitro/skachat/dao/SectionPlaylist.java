/*
 * Holds one section of playlists so it can cross Android components as a Parcelable. The title is
 * decoded from HTML and entities whenever it is set, while the Parcel constructor restores the
 * already decoded title as it is. The Parcel fields are written and read in one fixed order that
 * includes sectionId, even though the main constructor leaves sectionId out.
 */
package ru.syvitro.skachat.dao;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import java.util.List;

import org.jsoup.parser.Parser;

/**
 * Parcelable playlist section: a decoded title plus the nextFrom and hasMore values it was built
 * with. sectionId is set separately ("album", "playlist" or a VK block id).
 */
public class SectionPlaylist implements Parcelable {

    /**
     * Android looks up this field by name when it rebuilds a SectionPlaylist from a Parcel.
     */
    public static final Creator<SectionPlaylist> CREATOR = new Creator<SectionPlaylist>() {
        @Override
        public SectionPlaylist createFromParcel(Parcel in) {
            return new SectionPlaylist(in);
        }

        @Override
        public SectionPlaylist[] newArray(int size) {
            return new SectionPlaylist[size];
        }
    };

    private int type;
    private String title, sectionId, nextFrom;
    private boolean hasMore;
    private List<Playlist> playlists;

    public SectionPlaylist() {
    }

    /**
     * sectionId is not set here and stays null until setSectionId.
     */
    public SectionPlaylist(int type, String title, String nextFrom, boolean hasMore, List<Playlist> playlists) {
        this.type = type;
        // Two decoding passes: Html.fromHtml strips tags and one level of entities and
        // String.valueOf drops the styling, then unescapeEntities resolves the rest, so "Rock
        // &amp;amp; Pop" is stored as "Rock & Pop".
        this.title = Parser.unescapeEntities(String.valueOf(Html.fromHtml(title)), true);
        this.nextFrom = nextFrom;
        this.hasMore = hasMore;
        this.playlists = playlists;
    }

    /**
     * Read order must match writeToParcel. A null playlists list comes back as null.
     */
    protected SectionPlaylist(Parcel in) {
        type = in.readInt();
        title = in.readString();
        // sectionId is written even when it is null; writeString and readString carry null
        // through, so an unset id is still null after the trip.
        sectionId = in.readString();
        nextFrom = in.readString();
        hasMore = in.readByte() != 0;
        // Each Playlist is read with Playlist.CREATOR, so Playlist's writeToParcel and its Parcel
        // constructor must agree for this list to come back intact.
        playlists = in.createTypedArrayList(Playlist.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(sectionId);
        dest.writeString(nextFrom);
        dest.writeByte((byte) (hasMore ? 1 : 0));
        dest.writeTypedList(playlists);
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
        // A title set after construction is decoded exactly as one passed to the constructor.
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

    public List<Playlist> getPlaylists() {
        return playlists;
    }

    public void setPlaylists(List<Playlist> playlists) {
        this.playlists = playlists;
    }

}
