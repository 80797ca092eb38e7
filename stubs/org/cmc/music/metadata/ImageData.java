// Stand-in for MyID3 (org.cmc.music.metadata.ImageData): one picture for an ID3 APIC frame.
package org.cmc.music.metadata;

public class ImageData {
    public final byte[] data;
    public final String mimeType;
    public final String description;
    /** ID3 picture type (3 = front cover). */
    public final int pictureType;

    public ImageData(byte[] data, String mimeType, String description, int pictureType) {
        this.data = data;
        this.mimeType = mimeType;
        this.description = description;
        this.pictureType = pictureType;
    }
}
