/*
 * Callbacks for artist rows: open or play an artist (each with a list tag), or open an artist
 * section.
 */
package ru.syvitro.skachat.listener;

import ru.syvitro.skachat.dao.Artist;
import ru.syvitro.skachat.dao.SectionArtist;

public interface ArtistListener {
    void onClickArtistItem(Artist artist, String tag);
    void onClickPlayArtistItem(Artist artist, String tag);
    void onClickSectionArtistItem(SectionArtist sectionArtist);
}
