/*
 * Loads a group's members in two stages and keeps per-group notice state in shared preferences.
 * loadGroupMembers first posts what the local member store holds, then asks the group service for
 * active members and, in its callback, posts the store again, flagged by whether the fetch
 * succeeded. The notice methods store the last notice text and a close flag under keys built from
 * the group id, which needShowGroupNotice reads and updates.
 */
package ctrip.android.imkit.manager;

import android.text.TextUtils;

import ctrip.android.imkit.viewmodel.events.LoadGroupMemberEvent;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.db.store.CTChatGroupMemberDbStore;
import ctrip.android.imlib.sdk.group.IMGroupService;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 单例模式的一个Manager
 * 主要加载群成员的一个类。
 */

public class ChatGroupManager extends BaseContextUtil {

    private static ChatGroupManager instance;

    /**
     * Lazy creation without locking; calls are expected from a single thread.
     */
    public static ChatGroupManager instance() {
        if (instance == null) {
            instance = new ChatGroupManager();
        }
        return instance;
    }

    public void loadGroupMembers(final String groupId) {
        // 从本地数据库中加载
        List<IMGroupMember> localGroupMemebers = CTChatGroupMemberDbStore.instance().activityMembersForGroupId(groupId, 1000);
        EventBusManager.postOnUiThread(new LoadGroupMemberEvent(true, localGroupMemebers));
        // 本地数据库加载之后，去服务器拉取群成员
        IMSDK.getService(IMGroupService.class).fetchGroupActiveMembers(groupId, 1000, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorCode, Object returnObject, Exception exception) {
                handleGroupMembersResult(errorCode, (ArrayList<IMGroupMember>) returnObject, exception);
            }

            private void handleGroupMembersResult(ErrorCode errorCode, ArrayList<IMGroupMember> result, Exception exception) {
                // The list returned by the fetch is not used; on both outcomes the event carries
                // what the local store holds, and the flag tells listeners whether the fetch
                // succeeded.
                List<IMGroupMember> groupMemberList = CTChatGroupMemberDbStore.instance().activityMembersForGroupId(groupId, 1000);

                if (errorCode == ErrorCode.SUCCESS) {
                    // 从服务器回来之后，刷新视图
                    EventBusManager.postOnUiThread(new LoadGroupMemberEvent(true, groupMemberList));
                } else {
                    EventBusManager.postOnUiThread(new LoadGroupMemberEvent(false, groupMemberList));
                }
            }
        });

    }

    public void saveGroupNotice(String chatId, String announcements, boolean isShowingNotice) {
        // Nothing is stored when either the chat id or the notice text is empty.
        if (!TextUtils.isEmpty(chatId) && !TextUtils.isEmpty(announcements)) {
            SharedPreferencesUtil.putCPString(chatId + "_NOTICE", announcements);
            SharedPreferencesUtil.putCPBoolean(chatId + "_NOTICE_CLOSE_STATUS", isShowingNotice);
        }
    }

    /**
     * 判断是否需要弹窗
     */
    public boolean needShowGroupNotice(String groupId, String content) {
        String keyValue = SharedPreferencesUtil.getCPString(groupId + "_NOTICE", "");
        // True when the stored text equals content. For stored "A" and content "B", "B" is saved,
        // the flag is reset and true is returned; for a later "B", true is returned until the
        // close flag is set.
        boolean isFirstShowNotice = TextUtils.equals(keyValue, content);
        if (!isFirstShowNotice) {
            SharedPreferencesUtil.putCPString(groupId + "_NOTICE", content);
            // A new notice has not been closed yet, whatever happened to the previous one.
            SharedPreferencesUtil.putCPBoolean(groupId + "_NOTICE_CLOSE_STATUS", false);
            return true;
        }

        boolean hasClickedClose = SharedPreferencesUtil.getCPBoolean(groupId + "_NOTICE_CLOSE_STATUS", false);
        return !hasClickedClose;
    }


}
