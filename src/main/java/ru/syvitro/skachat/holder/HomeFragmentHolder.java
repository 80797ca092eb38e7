package ru.syvitro.skachat.holder;

/**
 * Back stack of the Home tab; its root fragment is "Home_".
 */
public class HomeFragmentHolder extends BaseFragmentHolder {

    private static HomeFragmentHolder instance;

    private HomeFragmentHolder() {
        super("Home_");
    }

    public static synchronized HomeFragmentHolder getInstance() {
        if (instance == null) {
            instance = new HomeFragmentHolder();
        }
        return instance;
    }
}
