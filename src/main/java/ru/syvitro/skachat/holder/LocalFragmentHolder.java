package ru.syvitro.skachat.holder;

/**
 * Back stack of the Local tab; its root fragment is "Local_".
 */
public class LocalFragmentHolder extends BaseFragmentHolder {

    private static LocalFragmentHolder instance;

    private LocalFragmentHolder() {
        super("Local_");
    }

    public static synchronized LocalFragmentHolder getInstance() {
        if (instance == null) {
            instance = new LocalFragmentHolder();
        }
        return instance;
    }
}
