// Stand-in for MyID3 (org.cmc.music.common.ID3WriteException): writing an ID3 tag failed.
package org.cmc.music.common;

public class ID3WriteException extends Exception {
    public ID3WriteException(String message, Throwable cause) {
        super(message, cause);
    }
}
