/*
 * Bundles an array of tags and an action string with one payload. The payload may be a JSON
 * object, an Audio, one of four section types, an AudioArtist, a list of Group or a plain string.
 * Each three-argument constructor fills exactly one payload field and leaves the others null, so
 * the getter for any other payload returns null. Setters can add further payloads afterwards.
 * Unlike the other classes here, it is not Parcelable and has no toString.
 */
package ru.syvitro.skachat.dao;

import java.util.List;

import org.json.JSONObject;

public class Data {

    /**
     * Arrays, lists and objects are stored and returned as the same references, not copies, so
     * changes made through a getter's result show up in this Data.
     */
    private String[] tags;
    private String action, elementsStr;
    private List<Group> groups;
    private JSONObject obj;
    private Audio audio;
    private SectionAudio sectionAudio;
    private SectionPlaylist sectionPlaylist;
    private SectionArtist sectionArtist;
    private SectionFriend sectionFriend;
    private AudioArtist audioArtist;

    /**
     * Sets only tags and action; every payload stays null.
     */
    public Data(String[] tags, String action) {
        this.tags = tags;
        this.action = action;
    }

    /**
     * The three-argument constructors differ only in the payload type, so a call with a bare null
     * as the third argument does not compile because it is ambiguous; a cast picks the overload.
     */
    public Data(String[] tags, String action, JSONObject obj) {
        this.tags = tags;
        this.action = action;
        this.obj = obj;
    }

    public Data(String[] tags, String action, Audio audio) {
        this.tags = tags;
        this.action = action;
        this.audio = audio;
    }

    public Data(String[] tags, String action, SectionAudio sectionAudio) {
        this.tags = tags;
        this.action = action;
        this.sectionAudio = sectionAudio;
    }

    public Data(String[] tags, String action, SectionPlaylist sectionPlaylist) {
        this.tags = tags;
        this.action = action;
        this.sectionPlaylist = sectionPlaylist;
    }

    public Data(String[] tags, String action, SectionArtist sectionArtist) {
        this.tags = tags;
        this.action = action;
        this.sectionArtist = sectionArtist;
    }

    public Data(String[] tags, String action, SectionFriend sectionFriend) {
        this.tags = tags;
        this.action = action;
        this.sectionFriend = sectionFriend;
    }

    public Data(String[] tags, String action, AudioArtist audioArtist) {
        this.tags = tags;
        this.action = action;
        this.audioArtist = audioArtist;
    }

    /**
     * The list is kept by reference, so the caller's later additions or removals are seen here.
     */
    public Data(String[] tags, String action, List<Group> groups) {
        this.tags = tags;
        this.action = action;
        this.groups = groups;
    }

    /**
     * elementsStr is stored as given; nothing in this class parses it.
     */
    public Data(String[] tags, String action, String elementsStr) {
        this.tags = tags;
        this.action = action;
        this.elementsStr = elementsStr;
    }

    public SectionFriend getSectionFriend() {
        return sectionFriend;
    }

    public void setSectionFriend(SectionFriend sectionFriend) {
        this.sectionFriend = sectionFriend;
    }

    public AudioArtist getAudioArtist() {
        return audioArtist;
    }

    public void setAudioArtist(AudioArtist audioArtist) {
        this.audioArtist = audioArtist;
    }

    public String getElementsStr() {
        return elementsStr;
    }

    public void setElementsStr(String elementsStr) {
        this.elementsStr = elementsStr;
    }

    public SectionArtist getSectionArtist() {
        return sectionArtist;
    }

    public void setSectionArtist(SectionArtist sectionArtist) {
        this.sectionArtist = sectionArtist;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    public SectionAudio getSectionAudio() {
        return sectionAudio;
    }

    public void setSectionAudio(SectionAudio sectionAudio) {
        this.sectionAudio = sectionAudio;
    }

    public SectionPlaylist getSectionPlaylist() {
        return sectionPlaylist;
    }

    public void setSectionPlaylist(SectionPlaylist sectionPlaylist) {
        this.sectionPlaylist = sectionPlaylist;
    }

    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public String[] getTags() {
        return tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public JSONObject getObj() {
        return obj;
    }

    public void setObj(JSONObject obj) {
        this.obj = obj;
    }
}
