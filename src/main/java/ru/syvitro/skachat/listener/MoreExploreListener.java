/*
 * Callback that asks for more explore items in the named category.
 */
package ru.syvitro.skachat.listener;

public interface MoreExploreListener {
    void loadMoreExplore(String category);
}
