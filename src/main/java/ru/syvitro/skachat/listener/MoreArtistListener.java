/*
 * Callback that asks for more artists for the given artist section.
 */
package ru.syvitro.skachat.listener;

import ru.syvitro.skachat.dao.SectionArtist;

public interface MoreArtistListener {
    void loadMoreArtist(SectionArtist sectionArtist);
}
