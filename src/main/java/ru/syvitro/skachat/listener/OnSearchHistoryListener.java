/*
 * Callbacks for a search history entry that is tapped or removed from the list.
 */
package ru.syvitro.skachat.listener;

import ru.syvitro.skachat.dao.SearchHistory;

public interface OnSearchHistoryListener {
    void onClickSearchHistoryItem(SearchHistory searchHistory);
    void onRemoveSearchHistoryItem(SearchHistory searchHistory);
}
