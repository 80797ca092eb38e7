/*
 * Callbacks for playlist rows: open or play a playlist (each with its list tag), or open a
 * playlist section.
 */
package ru.syvitro.skachat.listener;

import ru.syvitro.skachat.dao.Playlist;
import ru.syvitro.skachat.dao.SectionPlaylist;

public interface PlaylistListener {
    void onClickPlaylistItem(Playlist playlist, String tag);
    void onClickPlayPlaylistItem(Playlist playlist, String tag);
    void onClickSectionPlaylistItem(SectionPlaylist sectionPlaylist);
}
