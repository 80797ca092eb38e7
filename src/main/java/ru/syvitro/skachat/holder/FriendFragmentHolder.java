package ru.syvitro.skachat.holder;

/**
 * Back stack of the Friends tab; its root fragment is "Friends_".
 */
public class FriendFragmentHolder extends BaseFragmentHolder {

    private static FriendFragmentHolder instance;

    private FriendFragmentHolder() {
        super("Friends_");
    }

    public static synchronized FriendFragmentHolder getInstance() {
        if (instance == null) {
            instance = new FriendFragmentHolder();
        }
        return instance;
    }
}
