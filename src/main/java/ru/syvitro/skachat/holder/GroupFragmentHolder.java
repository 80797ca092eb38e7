package ru.syvitro.skachat.holder;

/**
 * Back stack of the Groups tab; its root fragment is "Groups_".
 */
public class GroupFragmentHolder extends BaseFragmentHolder {

    private static GroupFragmentHolder instance;

    private GroupFragmentHolder() {
        super("Groups_");
    }

    public static synchronized GroupFragmentHolder getInstance() {
        if (instance == null) {
            instance = new GroupFragmentHolder();
        }
        return instance;
    }
}
