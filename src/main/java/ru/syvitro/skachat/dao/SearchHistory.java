package ru.syvitro.skachat.dao;

/**
 * A row of the search_history table: uid (autoincrement primary key) and the query text, which is
 * unique in the table.
 */
public class SearchHistory {

    private int uid;
    private String query;

    public SearchHistory() {
    }

    public SearchHistory(String query) {
        this.query = query;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
