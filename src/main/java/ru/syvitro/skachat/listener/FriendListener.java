/*
 * Callbacks for friend rows: open or play a friend (each with its list tag), or open a friend
 * section.
 */
package ru.syvitro.skachat.listener;

import ru.syvitro.skachat.dao.Friend;
import ru.syvitro.skachat.dao.SectionFriend;

public interface FriendListener {
    void onClickFriendItem(Friend friend, String tag);
    void onClickPlayFriendItem(Friend friend, String tag);
    void onClickSectionFriendItem(SectionFriend sectionFriend);
}
