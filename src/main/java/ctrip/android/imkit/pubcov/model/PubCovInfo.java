package ctrip.android.imkit.pubcov.model;

import ctrip.android.imkit.viewmodel.ChatListModel;

import java.util.List;

/**
 * Public-account rows for the list, with their unread messages summed into dot-style and
 * number-style totals.
 */
public class PubCovInfo {

    public List<ChatListModel> pubCovList;

    public int unreadNumCount; // 显示数字的未读数

    public int unreadDotCount; // 显示小红点的未读数

    public void increaseNotifyUnread(boolean isDot, int count) {
        if (count <= 0) {
            return;
        }
        if (isDot) {
            unreadDotCount += count;
        } else {
            unreadNumCount += count;
        }
    }
}
