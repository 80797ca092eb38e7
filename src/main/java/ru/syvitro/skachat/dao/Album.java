package ru.syvitro.skachat.dao;

/**
 * An album on the device (MediaStore): its album id, title and number of songs.
 */
public class Album {

    private long id;
    private String title;
    private int audioCount;

    public Album(long id, String title, int audioCount) {
        this.id = id;
        this.title = title;
        this.audioCount = audioCount;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getAudioCount() {
        return audioCount;
    }
}
