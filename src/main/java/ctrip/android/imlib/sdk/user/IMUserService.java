/*
 * Declares the user operations a caller can run: reading and updating profiles, muting users, and
 * reading and editing the contact entry of memo name and note. Only userInfo returns its result
 * directly; every other read or write reports back through an IMResultCallBack. Contact listeners
 * are registered and removed per conversation id.
 */
package ctrip.android.imlib.sdk.user;

import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.db.entity.UserInfo;
import ctrip.android.imlib.sdk.listener.IMContactInfoListener;
import ctrip.android.imlib.sdk.model.IMUserInfo;

/**
 * Users: profile lookup and update, mute, contacts (memo name and note) and contact listeners.
 */
public interface IMUserService {

    /**
     * Keyed by a conversation id, not a user id, and returns at once without a callback.
     */
    IMUserInfo userInfo(String conversationId);

    void fetchUserInfos(String userId, IMResultCallBack<IMUserInfo> callBack);

    void updateUserInfo(IMUserInfo userInfo, boolean merge, IMResultCallBack<IMUserInfo> callBack);

    void muteUser(String userId, boolean mute, IMResultCallBack callBack);

    void fetchContactsInfo(String uid, IMResultCallBack<UserInfo> callBack);

    void updateContactsInfo(String uid, String memoName, String memoNote, IMResultCallBack<Object> callBack);

    /**
     * A listener is tied to one conversation id, so removal needs the same listener and id pair.
     */
    void addContactInfoListener(IMContactInfoListener contactInfoListener, String conversationId);

    void removeContactInfoListener(IMContactInfoListener contactInfoListener, String conversationId);
}
