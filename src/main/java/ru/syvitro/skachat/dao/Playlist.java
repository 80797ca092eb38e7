/*
 * Models one playlist as a Parcelable value that can be built from a JSONObject, from JSON text,
 * from a Parcel or from explicit values. It writes itself back out as JSON text through toString,
 * or into a Parcel through writeToParcel. The Parcel constructor and writeToParcel share one fixed
 * field order. Title and user are HTML- and entity-decoded in the nine-argument constructor and in
 * their setters, while every other path stores them as given. uid travels only through Parcels and
 * setUid.
 */
package ru.syvitro.skachat.dao;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import org.json.JSONObject;
import org.jsoup.parser.Parser;

public class Playlist implements Parcelable {
    /**
     * Every text value, the counts included, is held as a String. Any of these fields that a
     * constructor does not set stays null.
     */
    private String id, ownerId, accessHash, editHash, followHash, lastUpdated, link, title, user, cover, totalCount, totalDuration;
    private int type;
    /**
     * Never read from JSON and never written by toString, so it keeps a value only through Parcel
     * round trips and explicit setUid calls.
     */
    private int uid;
    private boolean isFollowed;

    public Playlist() {
    }

    /**
     * Reads type and eight string keys with the throwing getters, in the order shown. The first
     * missing or unusable key throws, and the catch prints the trace. Fields before it keep their
     * values, and every field after it stays null. Example: an object without "cover" keeps title
     * and user but leaves cover and totalCount null. Unlike the JSON-text constructor, there is no
     * fallback for user or totalCount, and isFollowed, the hashes and lastUpdated are never set
     * here.
     */
    public Playlist(JSONObject jsonObject) {
        try {
            // Read first, so an object without a usable type leaves every string field null.
            this.type = jsonObject.getInt("type");
            this.id = jsonObject.getString("id");
            this.ownerId = jsonObject.getString("ownerId");
            this.accessHash = jsonObject.getString("accessHash");

            this.link = jsonObject.getString("link");
            this.title = jsonObject.getString("title");
            this.user = jsonObject.getString("user");
            this.cover = jsonObject.getString("cover");
            this.totalCount = jsonObject.getString("totalCount");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses JSON text with the keys toString writes, except type, which is not read and stays 0.
     * An explore's JSON has no isFollowed, lastUpdated, editHash or followHash: it reads as not
     * followed, with those hashes null. A missing required key stops parsing there, and the rest
     * stay null.
     */
    public Playlist(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            this.id = jsonObject.getString("id");
            // optBoolean yields false when the key is absent. It also accepts the quoted "true" or
            // "false" that toString writes.
            this.isFollowed = jsonObject.optBoolean("isFollowed");

            this.ownerId = jsonObject.getString("ownerId");
            this.accessHash = jsonObject.getString("accessHash");
            // optString with a null fallback leaves these three null when they are absent.
            // getString would throw instead and end parsing.
            this.lastUpdated = jsonObject.optString("lastUpdated", null);
            this.editHash = jsonObject.optString("editHash", null);
            this.followHash = jsonObject.optString("followHash", null);

            this.link = jsonObject.getString("link");
            this.title = jsonObject.getString("title");
            // Falls back to a "text" key for the user name. If both keys are missing, the second
            // getString throws to the outer catch, so cover and totalCount stay null.
            try {
                this.user = jsonObject.getString("user");
            } catch (Exception e) {
                this.user = jsonObject.getString("text");
            }
            this.cover = jsonObject.getString("cover");

            // This is the last field read, so a missing totalCount becomes an empty string without
            // affecting any other field.
            try {
                this.totalCount = jsonObject.getString("totalCount");
            } catch (Exception e) {
                this.totalCount = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes: two ints, id, one byte for isFollowed, then
     * eleven strings. Adding, removing or reordering a field in only one of the two methods shifts
     * every later read onto the wrong value.
     */
    protected Playlist(Parcel in) {
        type = in.readInt();
        uid = in.readInt();
        id = in.readString();
        isFollowed = in.readByte() != 0;
        ownerId = in.readString();
        accessHash = in.readString();
        lastUpdated = in.readString();
        editHash = in.readString();
        followHash = in.readString();
        link = in.readString();
        title = in.readString();
        user = in.readString();
        cover = in.readString();
        totalCount = in.readString();
        totalDuration = in.readString();
    }

    /**
     * Stores ids, link and cover as passed but decodes title and user. lastUpdated, the hashes,
     * isFollowed, uid and totalDuration keep their defaults.
     */
    public Playlist(int type, String id, String ownerId, String accessHash, String link, String title, String user, String cover, String totalCount) {
        this.type = type;
        this.id = id;
        this.ownerId = ownerId;
        this.accessHash = accessHash;

        this.link = link;
        // Decodes twice: markup first, then entities. For example, "Rock &amp;amp; Roll" becomes
        // "Rock &amp; Roll" and then "Rock & Roll".
        this.title = Parser.unescapeEntities(String.valueOf(Html.fromHtml(title)), true);
        this.user = Parser.unescapeEntities(String.valueOf(Html.fromHtml(user)), true);
        this.cover = cover;
        this.totalCount = totalCount;
    }

    /**
     * The title is stored without the decoding that setTitle applies, so "A &amp; B" stays as is.
     * ownerId, accessHash, link, user and cover stay null.
     */
    public Playlist(int type, String id, String title, String totalCount, String totalDuration) {
        this.type = type;
        this.id = id;
        this.title = title;
        this.totalCount = totalCount;
        this.totalDuration = totalDuration;
    }

    /**
     * Android unparcels through this public static field named CREATOR. createFromParcel hands the
     * Parcel to the protected constructor.
     */
    public static final Creator<Playlist> CREATOR = new Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            return new Playlist(in);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(uid);
        dest.writeString(id);
        dest.writeByte((byte) (isFollowed ? 1 : 0));
        dest.writeString(ownerId);
        dest.writeString(accessHash);
        dest.writeString(lastUpdated);
        dest.writeString(editHash);
        dest.writeString(followHash);
        dest.writeString(link);
        dest.writeString(title);
        dest.writeString(user);
        dest.writeString(cover);
        dest.writeString(totalCount);
        dest.writeString(totalDuration);
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public boolean isFollowed() {
        return isFollowed;
    }

    public void setFollowed(boolean followed) {
        isFollowed = followed;
    }

    public String getFollowHash() {
        return followHash;
    }

    public void setFollowHash(String followHash) {
        this.followHash = followHash;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(String totalDuration) {
        this.totalDuration = totalDuration;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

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

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        // Decodes on every call, so passing getUser back into setUser can decode again: a literal
        // "&amp;" in a name ends up as "&".
        this.user = Parser.unescapeEntities(String.valueOf(Html.fromHtml(user)), true);
    }

    public String getEditHash() {
        return editHash;
    }

    public void setEditHash(String editHash) {
        this.editHash = editHash;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // Same repeated decoding as setUser: a title holding the text "&lt;b&gt;" becomes "<b>"
        // and then loses the tag.
        this.title = Parser.unescapeEntities(String.valueOf(Html.fromHtml(title)), true);
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(String totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Builds JSON text by concatenation with every value quoted, including type and isFollowed;
     * link, title and user are escaped, as they may hold quotes. Null fields come out as the text
     * "null". uid and totalDuration are not written.
     */
    @Override
    public String toString() {
        // Example: id "5", type 2, isFollowed true and the title Say "Hi" give {"id":"5",
        // "type":"2", "isFollowed":"true", ... "title":"Say \"Hi\"", ...}. quote escapes the inner
        // quotes, while the other values are placed between plain quote marks unchanged.
        return "{" +
                "\"id\":" + "\"" + id + "\", " +
                "\"type\":" + "\"" + type + "\", " +
                "\"isFollowed\":" + "\"" + isFollowed + "\", " +
                "\"ownerId\":" + "\"" + ownerId + "\", " +
                "\"accessHash\":" + "\"" + accessHash + "\", " +
                "\"editHash\":" + "\"" + editHash + "\", " +
                "\"followHash\":" + "\"" + followHash + "\", " +
                "\"lastUpdated\":" + "\"" + lastUpdated + "\", " +
                "\"link\":" + JSONObject.quote(String.valueOf(link)) + ", " +
                "\"title\":" + JSONObject.quote(String.valueOf(title)) + ", " +
                "\"user\":" + JSONObject.quote(String.valueOf(user)) + ", " +
                "\"cover\":" + "\"" + cover + "\", " +
                "\"totalCount\":" + "\"" + totalCount + "\"" +
                "}";
    }

}
