/*
 * Declares the operations on two stored lists, search history entries and downloading audios, and
 * DBContext.dbActions hands out the implementation. Audios are looked up and removed by the pair
 * of id and ownerId.
 */
package ru.syvitro.skachat.db;

import java.util.List;

import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.dao.SearchHistory;

public interface DBInterface {

    void addSearchHistory(SearchHistory searchHistory);

    List<SearchHistory> getSearchHistoryList();

    void removeFromSearchHistory(int uid);

    void addDownloadingAudio(Audio audio);

    List<Audio> getDownloadingAudioList();

    List<Audio> getDownloadingAudioListByAction(String action);

    void removeDownloadingAudio(String id, String ownerId);

    Audio getDownloadingAudio(String id, String ownerId, String action);

    void clear();

}
