package ru.syvitro.skachat.listener;

import ru.syvitro.skachat.dao.Group;

/**
 * Callback for a tapped group row, passed together with the tag of the list it is in.
 */
public interface GroupListener {
    void onClickGroupItem(Group group, String tag);
}
