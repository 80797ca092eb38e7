/*
 * Callbacks for opening or for playing a tapped explore item.
 */
package ru.syvitro.skachat.listener;

import ru.syvitro.skachat.dao.Explore;

public interface ExploreListener {
    void onClickExploreItem(Explore explore);
    void onClickPlayExploreItem(Explore explore);
}
