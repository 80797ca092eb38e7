// Stand-in for MyID3 (org.cmc.music.metadata.MusicMetadata): the tag values of one song; null means "not set".
package org.cmc.music.metadata;

import java.util.ArrayList;
import java.util.List;

public class MusicMetadata {
    private final String name;
    private String artist;
    private String songTitle;
    private String album;
    private String year;
    private String track;
    private final List<ImageData> pictures = new ArrayList<>();

    public MusicMetadata(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getTrack() {
        return track;
    }

    public void setTrack(String track) {
        this.track = track;
    }

    public void addPicture(ImageData picture) {
        pictures.add(picture);
    }

    public List<ImageData> getPictures() {
        return pictures;
    }
}
