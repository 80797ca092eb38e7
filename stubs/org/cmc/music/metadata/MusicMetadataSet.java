// Stand-in for MyID3 (org.cmc.music.metadata.MusicMetadataSet): the tags read from a file (ID3v2 values, ID3v1 where v2 lacks them).
package org.cmc.music.metadata;

public class MusicMetadataSet {
    private final MusicMetadata merged;

    public MusicMetadataSet(MusicMetadata merged) {
        this.merged = merged;
    }

    public MusicMetadata getMerged() {
        return merged;
    }
}
