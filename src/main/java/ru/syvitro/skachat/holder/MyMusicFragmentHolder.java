package ru.syvitro.skachat.holder;

import android.os.Bundle;

import ru.syvitro.skachat.MainActivity;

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

    /** The root, UserPage_, shows the user's own page: id myPageId. */
    @Override
    public Bundle getLastBundle() {
        Bundle bundle = super.getLastBundle();
        if (getFragmentTagList().isEmpty()) bundle.putInt("id", MainActivity.myPageId);
        return bundle;
    }
}
