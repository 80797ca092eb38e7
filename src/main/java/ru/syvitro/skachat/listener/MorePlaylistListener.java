/*
 * Callback that asks for more albums or playlists for the given section.
 */
package ru.syvitro.skachat.listener;

import ru.syvitro.skachat.dao.SectionPlaylist;

public interface MorePlaylistListener {
    void loadMoreAlbumPlaylist(SectionPlaylist sectionPlaylist);
}
