/*
 * Declares group operations in two styles. Lookups such as the group profile, membership check and
 * member queries return a value directly. Fetches and changes such as leaving, muting and renaming
 * report through an IMResultCallBack, whose type parameter gives the result type. The untyped
 * callbacks carry no result value.
 */
package ctrip.android.imlib.sdk.group;

import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.model.IMGroupInfo;
import ctrip.android.imlib.sdk.model.IMGroupMember;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups: profile, members, membership, mute, nick name in group and leaving.
 */
public interface IMGroupService {

    IMGroupInfo groupInfoById(String groupJid);

    boolean isInGroup(String groupId, String userId);

    void quitGroup(String groupJid, IMResultCallBack callBack);

    void muteGroup(String groupId, boolean block, IMResultCallBack callBack);

    void updateMyNickNameInGroup(String partnerId, String nickName, String groupId, IMResultCallBack callBack);

    void fetchGroupInfo(String groupId, IMResultCallBack<IMGroupInfo> callBack);

    void fetchGroupSettingInfos(String groupId, int size, IMResultCallBack<IMGroupInfo> callBack);

    List<IMGroupMember> allMembersInGroup(String groupId, boolean clientMode);

    IMGroupMember groupMember(String userId, String groupId);

    void fetchGroupMember(String userId, String groupId, IMResultCallBack<IMGroupMember> callBack);

    /**
     * limit is passed through as given, and the callback receives an ArrayList rather than a List.
     */
    void fetchGroupActiveMembers(String groupId, int limit, IMResultCallBack<ArrayList<IMGroupMember>> callBack);

    void fetchGroupExistedMembers(String groupId, IMResultCallBack<ArrayList<IMGroupMember>> callBack);
}
