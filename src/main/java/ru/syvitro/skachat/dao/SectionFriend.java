/*
 * Holds one titled section of friends plus its paging state, nextFrom and hasMore. It passes
 * through Parcels with its Friend list written as typed objects. Title decoding happens in the
 * constructor and in setTitle. sectionId comes only from setSectionId or a Parcel.
 */
package ru.syvitro.skachat.dao;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import java.util.List;

import org.jsoup.parser.Parser;

public class SectionFriend implements Parcelable {

    public static final Creator<SectionFriend> CREATOR = new Creator<SectionFriend>() {
        @Override
        public SectionFriend createFromParcel(Parcel in) {
            return new SectionFriend(in);
        }

        @Override
        public SectionFriend[] newArray(int size) {
            return new SectionFriend[size];
        }
    };

    private String title, sectionId, nextFrom;
    private boolean hasMore;
    private List<Friend> friends;

    public SectionFriend() {
    }

    public SectionFriend(String title, String nextFrom, boolean hasMore, List<Friend> friends) {
        // Html.fromHtml drops markup and decodes one level of entities, then unescapeEntities
        // decodes another. For example, "Friends &amp;lt;3" becomes "Friends &lt;3" and then
        // "Friends <3".
        this.title = Parser.unescapeEntities(String.valueOf(Html.fromHtml(title)), true);
        this.nextFrom = nextFrom;
        this.hasMore = hasMore;
        this.friends = friends;
    }

    /**
     * Mirrors writeToParcel field for field. The list is rebuilt as a new ArrayList through
     * Friend.CREATOR, and a list written as null stays null.
     */
    protected SectionFriend(Parcel in) {
        title = in.readString();
        sectionId = in.readString();
        nextFrom = in.readString();
        hasMore = in.readByte() != 0;
        friends = in.createTypedArrayList(Friend.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(sectionId);
        dest.writeString(nextFrom);
        dest.writeByte((byte) (hasMore ? 1 : 0));
        dest.writeTypedList(friends);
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

    public List<Friend> getFriends() {
        return friends;
    }

    public void setFriends(List<Friend> friends) {
        this.friends = friends;
    }

}
