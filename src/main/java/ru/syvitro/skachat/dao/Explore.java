/*
 * Holds one item with id, owner id, access hash, title, text, cover and link, moved between
 * components as a Parcelable and printed as JSON text. Constructors and setters differ in how much
 * of title and text they decode. The three-argument constructor and the setters run both
 * Html.fromHtml and the jsoup entity pass, and the seven-argument constructor runs only the first.
 * The one-argument and Parcel constructors store text as given.
 */
package ru.syvitro.skachat.dao;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import org.json.JSONObject;
import org.jsoup.parser.Parser;

public class Explore implements Parcelable {

    private String id, ownerId, accessHash, title, text, cover, link;

    /**
     * Sets only text, undecoded; every other field is null.
     */
    public Explore(String text) {
        this.text = text;
    }

    /**
     * id, ownerId, accessHash and link stay null. For example, a title "<b>Hi</b> &amp;amp; more"
     * loses the tags in Html.fromHtml and ends as "Hi & more" after the jsoup pass.
     */
    public Explore(String title, String text, String cover) {
        this.title = Parser.unescapeEntities(String.valueOf(Html.fromHtml(title)), true);
        this.text = Parser.unescapeEntities(String.valueOf(Html.fromHtml(text)), true);
        this.cover = cover;
    }

    /**
     * Title and text get only Html.fromHtml here, without the jsoup pass. A double-escaped
     * "&amp;amp;" is therefore kept as "&amp;". The other arguments are stored as given.
     */
    public Explore(String id, String ownerId, String accessHash, String title, String text, String cover, String link) {
        this.id = id;
        this.ownerId = ownerId;
        this.accessHash = accessHash;
        this.title = String.valueOf(Html.fromHtml(title));
        this.text = String.valueOf(Html.fromHtml(text));
        this.cover = cover;
        this.link = link;
    }

    /**
     * Reads in the same order writeToParcel writes and applies no decoding, so text decoded before
     * parceling is not decoded again.
     */
    protected Explore(Parcel in) {
        id = in.readString();
        ownerId = in.readString();
        accessHash = in.readString();
        title = in.readString();
        text = in.readString();
        cover = in.readString();
        link = in.readString();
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
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(cover);
        dest.writeString(link);
    }

    /**
     * Android looks up this static field by name to rebuild Explore objects from a Parcel.
     */
    public static final Creator<Explore> CREATOR = new Creator<Explore>() {
        @Override
        public Explore createFromParcel(Parcel in) {
            return new Explore(in);
        }

        @Override
        public Explore[] newArray(int size) {
            return new Explore[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = Parser.unescapeEntities(String.valueOf(Html.fromHtml(title)), true);
    }

    public String getText() {
        return text;
    }

    /**
     * Decoded in the same two passes as setTitle.
     */
    public void setText(String text) {
        this.text = Parser.unescapeEntities(String.valueOf(Html.fromHtml(text)), true);
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * Values are placed between quotes; title, text and link are escaped, as they may hold quotes.
     * Playlist(String) reads this back.
     */
    @Override
    public String toString() {
        // String.valueOf turns a null title, text or link into the four letters null, which
        // JSONObject.quote then wraps, so the output holds the string "null" rather than JSON
        // null. id, ownerId, accessHash and cover are put between quotes without escaping, and a
        // null one prints the same way.
        return "{\"id\":\"" + id + "\", " +
                "\"ownerId\":\"" + ownerId + "\", " +
                "\"accessHash\":\"" + accessHash + "\", " +
                "\"title\":" + JSONObject.quote(String.valueOf(title)) + ", " +
                "\"text\":" + JSONObject.quote(String.valueOf(text)) + ", " +
                "\"cover\":\"" + cover + "\", " +
                "\"link\":" + JSONObject.quote(String.valueOf(link)) + "}";
    }
}
