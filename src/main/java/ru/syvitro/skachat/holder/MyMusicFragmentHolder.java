package ru.syvitro.skachat.holder;

/**
 * Back stack of the My music tab; its root fragment is "UserPage_".
 */
public class MyMusicFragmentHolder extends BaseFragmentHolder {

    private static MyMusicFragmentHolder instance;

    private MyMusicFragmentHolder() {
        super("UserPage_");
    }

    public static synchronized MyMusicFragmentHolder getInstance() {
        if (instance == null) {
            instance = new MyMusicFragmentHolder();
        }
        return instance;
    }
}
