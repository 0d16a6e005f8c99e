/*
 * Declares block-list operations by user id: adding and removing report through a callback, while
 * the membership check and the list return directly.
 */
package ctrip.android.imlib.sdk.friend;

import ctrip.android.imlib.sdk.callback.IMResultCallBack;

import java.util.List;

/**
 * Friends: the block list.
 */
public interface IMFriendService {

    void addToBlackList(String uid, IMResultCallBack callBack);

    void removeFromBlackList(String uid, IMResultCallBack callBack);

    boolean isInBlackList(String uid);

    List<String> getBlackList();
}
