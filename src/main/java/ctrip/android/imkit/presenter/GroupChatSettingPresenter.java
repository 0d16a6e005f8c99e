/*
 * Drives the settings screen of a group chat identified by groupId, which setGroupId must set
 * before any other call. loadGroupInfo first shows what the local stores hold. It then asks the
 * group service for fresh settings and, on success, rebuilds the model from the local stores again
 * and redraws on the UI thread. The mute toggle and the quit action go through the server and
 * update the view only in their callbacks, while pinning writes the top time straight to the local
 * conversation store. Each rebuild replaces the shared model field, which the toggles read.
 */
package ctrip.android.imkit.presenter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import ctrip.android.imkit.R;
import ctrip.android.imkit.contract.GroupChatSettingContract;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.dependent.ChatUserManager;
import ctrip.android.imkit.fragment.GroupChatSettingFragment;
import ctrip.android.imkit.viewmodel.ChatSettingViewModel;
import ctrip.android.imkit.viewmodel.GroupChatSettingModel;
import ctrip.android.imkit.viewmodel.events.DeleteConversationEvent;
import ctrip.android.imkit.viewmodel.events.DisturbSettingEvent;
import ctrip.android.imkit.viewmodel.events.TopConversationEvent;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.db.store.CTChatConversationDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatGroupMemberDbStore;
import ctrip.android.imlib.sdk.group.IMGroupService;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMGroupInfo;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.NetworkUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.imlib.sdk.utils.UserRoleV2Util;
import ctrip.android.imlib.sdk.utils.XmppUtil;
import ctrip.android.kit.utils.StringResUtil;

import java.util.ArrayList;
import java.util.List;

public class GroupChatSettingPresenter extends BasePresenter<GroupChatSettingContract.View> implements GroupChatSettingContract.Presenter {

    /**
     * Null until setGroupId is called; the service calls below pass it as it is.
     */
    @NonNull
    private String groupId = null;
    /**
     * Replaced on each initGroupInfo; it is null before the first load, which makes
     * messageBlockChanged do nothing.
     */
    private GroupChatSettingModel model;

    public GroupChatSettingPresenter(GroupChatSettingContract.View view) {
        super(view);

    }

    /**
     * Must be called before loadGroupInfo and the toggles, since they all pass groupId to the
     * services.
     */
    @Override
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    @NonNull
    @Override
    public String getGroupId() {
        return groupId;
    }

    @Override
    public void messageBlockChanged(View view) {

        if (model != null) {
            // The target is the inverse of the model's state, so on failure or with no network the
            // switch is set back to the model value.
            final boolean finalBlock = !model.isMessageBlock();
            if (!NetworkUtil.isNetworkAvailable(view.getContext().getApplicationContext())) {
                ChatCommonUtil.showToast(R.string.please_check_network);
                mView.setBlockChecked(!finalBlock);
            } else {
                mView.refreshDialog(true);
                // The busy dialog stays up until the callback hides it on the UI thread, whatever
                // the result.
                IMSDK.getService(IMGroupService.class).muteGroup(groupId, finalBlock, new IMResultCallBack() {
                    @Override
                    public void onResult(final IMResultCallBack.ErrorCode code, Object result, Exception exception) {
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (IMResultCallBack.ErrorCode.SUCCESS != code) {
                                    mView.setBlockChecked(!finalBlock);
                                    ChatCommonUtil.showToast(finalBlock ? R.string.add_black_fail : R.string.rm_black_fail);
                                } else {
                                    model.setMessageBlock(finalBlock);
                                    mView.setBlockChecked(finalBlock);
                                    // Posts true as the third argument, where the one-to-one
                                    // settings screen posts false.
                                    EventBusManager.post(new DisturbSettingEvent(finalBlock, groupId, true));
                                }
                                mView.refreshDialog(false);
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public void topBlockChanged(View view, boolean state) {
        // Pinning stores the current time in milliseconds; unpinning stores null, which
        // initGroupInfo reads as not pinned.
        String topAtTime = state ? String.valueOf(System.currentTimeMillis()) : null;
        CTChatConversationDbStore.instance().updateTopTimeForConversationId(groupId, topAtTime);
        EventBusManager.postOnUiThread(new TopConversationEvent(groupId, state));
    }


    @Override
    public void loadGroupInfo() {
        // The first pass shows local data at once, without waiting for the network.
        initGroupInfo();
        // Takes up to 20 members, the same count asked of the server below.
        List<IMGroupMember> disPlayMembers = CTChatGroupMemberDbStore.instance().activityMembersForGroupId(groupId, 20);
        initDisPlayMembers(disPlayMembers);
        refreshView();
        // On success the returned info is only checked for null; the model is rebuilt from the
        // local stores, not from the result.
        IMSDK.getService(IMGroupService.class).fetchGroupSettingInfos(groupId, 20, new IMResultCallBack() {
            @Override
            public void onResult(final IMResultCallBack.ErrorCode code, Object result, Exception exception) {
               onGroupSettingInfoFetched(code,(IMGroupInfo)result,exception);
            }
            public void onGroupSettingInfoFetched(final IMResultCallBack.ErrorCode code, final IMGroupInfo result, Exception exception) {
                // On failure, the display from the first pass stays as it is.
                if(code == IMResultCallBack.ErrorCode.SUCCESS && result != null){
                    initGroupInfo();
                    List<IMGroupMember> disPlayMembers = CTChatGroupMemberDbStore.instance().activityMembersForGroupId(groupId, 20);
                    initDisPlayMembers(disPlayMembers);

                    // The model is built on the callback thread; only the view refresh is posted
                    // to the UI thread.
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshView();
                        }
                    });
                }
            }
        });
    }

    private void initGroupInfo() {
        IMGroupInfo groupInfo = IMSDK.getService(IMGroupService.class).groupInfoById(groupId);
        String uid = ChatUserManager.getLoginUid();
        String nickName = XmppUtil.getNickNameUserGroupNoUid(BaseContextUtil.getApplicationContext(), uid, groupId);
        IMConversation conversation = IMSDK.getService(IMConversationService.class).converstaionInfo(groupId, false);
        boolean messageBlock = conversation == null ? false : conversation.getIsBlock();
        // Missing group info gives an empty name and description and a member count of 0; the
        // second argument is always null.
        model = new GroupChatSettingModel(uid, null, groupId,
                groupInfo == null ? "" : groupInfo.getGroupName(),
                groupInfo == null ? "" : groupInfo.getDesc(),
                nickName, messageBlock, groupInfo == null ? 0 : groupInfo.getMemberCount());
        boolean isTop = conversation != null && !TextUtils.isEmpty(conversation.getTopAtTime());
        model.setTop(isTop);
    }

    private void initDisPlayMembers(List<IMGroupMember> members) {
        List<ChatSettingViewModel> gmembers = groupMember2ViewModel(members);
        // A null list (no members, or none with kick state 1) leaves the members of the new model
        // unset.
        if (gmembers != null && model != null) {
            model.setGroupMembers(gmembers);
        }
    }

    private void refreshView() {
        // Both view methods get the same model, so info and members are drawn from one snapshot.
        mView.showGroupInfo(model);
        mView.showGroupMembers(model);
    }

    @Override
    public String getEncryptUid(String uid) {
        return StringUtil.encryptUID(uid);
    }

    @Override
    public void exitGroup(final View view) {
        Context context = view.getContext().getApplicationContext();
        // A member whose role passes isVLeader gets a toast instead of the confirm dialog.
        if (isGroupDirector()) {
            ChatCommonUtil.showToast(R.string.key_im_servicechat_setting_leadquitgroup);
        } else {
            // The cast needs the view to be a GroupChatSettingFragment, whose activity hosts the
            // dialog; cancel has no listener and just closes the dialog.
            new AlertDialog.Builder(((GroupChatSettingFragment) mView).getActivity())
                    .setMessage(
                            StringResUtil.getString3(context,
                                    R.string.key_im_servicechat_setting_quitanddelete))
                    .setNegativeButton(
                            StringResUtil.getString3(context, R.string.key_common_tip_hotelchat_cancel), null
                    ).setPositiveButton(
                    StringResUtil.getString3(context, R.string.key_im_servicechat_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            IMSDK.getService(IMGroupService.class).quitGroup(groupId, new IMResultCallBack() {
                                @Override
                                public void onResult(final IMResultCallBack.ErrorCode code, Object result, Exception exception) {
                                    ThreadUtils.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (code == IMResultCallBack.ErrorCode.SUCCESS) {
                                                // On success the screen closes first, and then a
                                                // DeleteConversationEvent for the group is posted.
                                                DeleteConversationEvent event = new DeleteConversationEvent(groupId);
                                                mView.back();
                                                EventBusManager.post(event);
                                            } else {
                                                ChatCommonUtil.showToast(R.string.key_im_servicechat_setting_quitgroupfailed);
                                            }
                                        }
                                    });

                                }
                            });
                        }
                    }
            ).show();
        }
    }

    @Override
    public void jumpChangeNickPage(View view, String coreNickName, String groupNickName) {
        mView.jumpChangeNickPage(coreNickName, groupNickName);
    }

    @Override
    public void memberAvatarClick(ChatSettingViewModel item) {
        mView.memberAvatarClick(item);
    }

    @Override
    public void back(View view) {
        mView.back();
    }

    /**
     * Maps stored members to view models for the member grid. It returns null, not an empty list,
     * for null or empty input, and it skips null members and those whose kick state is not 1.
     */
    private List<ChatSettingViewModel> groupMember2ViewModel(List<IMGroupMember> members) {
        List<ChatSettingViewModel> result = null;
        if (members != null && members.size() > 0) {
            result = new ArrayList<>();

            // Read once before the loop, to match each member against the logged-in account.
            String currentUid = IMSDK.getService(IMLoginService.class).currentAccount();
            for (IMGroupMember member : members) {
                if (member != null && member.getKickState() == 1) {
                    // The block flag is true only when getMsgBlock() is 1; the last constructor
                    // argument is fixed at 0.
                    ChatSettingViewModel m = new ChatSettingViewModel(member.getUserId(), member.getPortraitUrl(), member.getDisPlayPersonName(),

                            member.getMsgBlock() == 1,
                            0
                    );
                    // For the logged-in user, the avatar comes from the current login info instead
                    // of the group member record; the ids are compared without regard to case.
                    if (StringUtil.equalsIgnoreCase(member.getUserId(), currentUid)) {
                        m.setUserAvatar(IMSDK.getService(IMLoginService.class).currentLoginInfo().getAvatar());
                    }

                    // The leader flag comes from isVLeaderOrTalent, and the raw role is kept as
                    // well.
                    m.setLeader(UserRoleV2Util.isVLeaderOrTalent(member.getUserRole()));
                    m.setUserRole(member.getUserRole());
                    result.add(m);
                }
            }


        }
        return result;
    }

    private boolean isGroupDirector() {
        // Looks up the logged-in user in this group; returns false when the user is not found.
        IMGroupMember member = IMSDK.getService(IMGroupService.class).groupMember(ChatUserManager.getLoginUid(), groupId);
        return member != null && UserRoleV2Util.isVLeader(member.getUserRole());
    }

}
