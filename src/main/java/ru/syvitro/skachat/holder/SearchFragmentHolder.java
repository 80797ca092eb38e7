package ru.syvitro.skachat.holder;

/**
 * Back stack of the Search tab; its root fragment is "Search_".
 */
public class SearchFragmentHolder extends BaseFragmentHolder {

    private static SearchFragmentHolder instance;

    private SearchFragmentHolder() {
        super("Search_");
    }

    public static synchronized SearchFragmentHolder getInstance() {
        if (instance == null) {
            instance = new SearchFragmentHolder();
        }
        return instance;
    }
}
