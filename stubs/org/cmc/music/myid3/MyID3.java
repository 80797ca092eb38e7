// Stand-in for MyID3 (org.cmc.music.myid3.MyID3): reads and writes ID3 tags of MP3 files, handing on to mp3agic.
package org.cmc.music.myid3;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.ImageData;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class MyID3 {

    public MyID3() {
    }

    /** Reads the file's tags; a valid MP3 without tags gives an empty set. Not an MP3: IOException. */
    public MusicMetadataSet read(File file) throws IOException {
        // An MP3 with no tags still gives a set with an empty MusicMetadata here, whereas MyID3's
        // own read can return null for a file that holds no metadata.
        Mp3File mp3 = open(file);
        MusicMetadata meta = new MusicMetadata(file.getName());
        // ID3v2 values first, ID3v1 fills what v2 lacks.
        fill(meta, mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : null);
        fill(meta, mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null);
        if (mp3.hasId3v2Tag()) {
            byte[] image = mp3.getId3v2Tag().getAlbumImage();
            if (image != null) {
                meta.addPicture(new ImageData(image, mp3.getId3v2Tag().getAlbumImageMimeType(), "", 3));
            }
        }
        return new MusicMetadataSet(meta);
    }

    /**
     * Writes a new ID3v2.4 tag into the file: the values of srcSet, overridden by the non-null values of
     * metadata (artist, title, album, year, track, first picture). The file is written to a temporary file
     * beside it, which then replaces it.
     */
    public void update(File file, MusicMetadataSet srcSet, MusicMetadata metadata)
            throws UnsupportedEncodingException, ID3WriteException, IOException {
        Mp3File mp3;
        try {
            mp3 = new Mp3File(file);
        } catch (InvalidDataException | UnsupportedTagException e) {
            throw new ID3WriteException("Not a writable MP3 file: " + file, e);
        }
        ID3v24Tag tag = new ID3v24Tag();
        if (srcSet != null && srcSet.getMerged() != null) apply(tag, srcSet.getMerged());
        if (metadata != null) apply(tag, metadata);
        mp3.setId3v2Tag(tag);

        File tmp = new File(file.getAbsolutePath() + ".id3tmp");
        try {
            mp3.save(tmp.getAbsolutePath());
        } catch (NotSupportedException e) {
            tmp.delete();
            throw new ID3WriteException("Could not write the tag: " + e.getMessage(), e);
        } catch (IOException e) {
            tmp.delete();
            throw e;
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static Mp3File open(File file) throws IOException {
        try {
            return new Mp3File(file);
        } catch (InvalidDataException | UnsupportedTagException e) {
            throw new IOException("Cannot read tags of " + file + ": " + e.getMessage(), e);
        }
    }

    private static void fill(MusicMetadata meta, ID3v1 tag) {
        if (tag == null) return;
        if (isEmpty(meta.getArtist())) meta.setArtist(tag.getArtist());
        if (isEmpty(meta.getSongTitle())) meta.setSongTitle(tag.getTitle());
        if (isEmpty(meta.getAlbum())) meta.setAlbum(tag.getAlbum());
        if (isEmpty(meta.getYear())) meta.setYear(tag.getYear());
        if (isEmpty(meta.getTrack())) meta.setTrack(tag.getTrack());
    }

    private static void apply(ID3v24Tag tag, MusicMetadata meta) {
        if (!isEmpty(meta.getArtist())) tag.setArtist(meta.getArtist());
        if (!isEmpty(meta.getSongTitle())) tag.setTitle(meta.getSongTitle());
        if (!isEmpty(meta.getAlbum())) tag.setAlbum(meta.getAlbum());
        if (!isEmpty(meta.getYear())) tag.setYear(meta.getYear());
        if (!isEmpty(meta.getTrack())) tag.setTrack(meta.getTrack());
        if (!meta.getPictures().isEmpty()) {
            ImageData picture = meta.getPictures().get(0);
            if (picture.data != null && picture.data.length > 0) {
                tag.setAlbumImage(picture.data, picture.mimeType != null ? picture.mimeType : "image/jpeg",
                        (byte) picture.pictureType, picture.description);
            }
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
