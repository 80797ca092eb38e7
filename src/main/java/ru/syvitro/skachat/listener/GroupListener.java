package ru.syvitro.skachat.listener;

import ru.syvitro.skachat.dao.Group;

/**
 * Callback for a tapped group row, passed together with its image string.
 */
public interface GroupListener {
    void onClickGroupItem(Group group, String groupImage);
}
