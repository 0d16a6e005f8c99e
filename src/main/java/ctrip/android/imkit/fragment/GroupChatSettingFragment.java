/*
 * Drives the group chat settings page. It reads the group id from its arguments, asks the
 * presenter to load group data on every resume, and fills the header, member grid, name,
 * description, nickname, mute switch and pin switch from the models the presenter pushes back
 * through showGroupInfo and showGroupMembers. Whether the local user is a main consumer is decided
 * once in onCreate, and it controls both the exit button and two extra "+" and "-" cells placed
 * into the member grid. Events from the member picker and from the nickname and remark pages
 * either open a profile, trim the local member list, or trigger a reload.
 */
package ctrip.android.imkit.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.adapter.GroupChatSettingAdapter;
import ctrip.android.imkit.contract.GroupChatSettingContract;
import ctrip.android.imkit.dependent.ChatStatusBarUtil;
import ctrip.android.imkit.presenter.GroupChatSettingPresenter;
import ctrip.android.imkit.utils.InputMethodUtils;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.ChatSettingViewModel;
import ctrip.android.imkit.viewmodel.GroupChatSettingModel;
import ctrip.android.imkit.viewmodel.events.ChooseGroupMemberEvent;
import ctrip.android.imkit.viewmodel.events.PersonRemarkEvent;
import ctrip.android.imkit.viewmodel.events.UpdateGroupUserNickEvent;
import ctrip.android.imkit.widget.FullGridLayoutManager;
import ctrip.android.imkit.widget.IMKitFontView;
import ctrip.android.imkit.widget.ImkitSwitch;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.config.IMSDKConfig;
import ctrip.android.imlib.sdk.group.IMGroupService;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.imlib.sdk.utils.UserRoleV2Util;
import ctrip.android.kit.utils.IconFont;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMButton;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class GroupChatSettingFragment extends BasePresenterFragment<GroupChatSettingContract.Presenter> implements GroupChatSettingContract.View {

    //需要在layout中定义对应的id

    protected LinearLayout group_setting_card;
    private RecyclerView mUserInfoRecycler;
    private IMTextView mSettingTitle;
    private IMTextView mAllMemberText;
    private IMTextView mGroupName;
    private IMTextView mGroupDescription;
    private ImkitSwitch mBlock;
    private ImkitSwitch mTop;
    private IMButton mExit;
    private LinearLayout mNickNameLayout;
    private IMTextView mNickName;
    public static final String BUNDLE_TAG_GROUP_ID = "group_id";
    /**
     * Column count of the member grid, and also the cell budget from which getMaxUser subtracts
     * the invite cells.
     */
    private static final int rowCount = 4;
    /**
     * Number of grid cells taken by the "+" and "-" entries when needInviteBTN is true.
     */
    private static final int inviteBTNCount = 2;
    private static final int numPerRow = 1;
    public static final String TAG_SETTING_GROUP = "tag_for_group_setting";
    public static final String TAG_CHOOSE_MEMBER = "tag_for_choose_member";
    public static final String TAG_REMOVE_MEMBER = "tag_for_remove_member";
    /**
     * Sentinel user ids for the invite and remove cells; memberAvatarClick matches on them to tell
     * these cells apart from real members.
     */
    public static final String ADD_USER_UID = "setting_add_user";
    public static final String DELETE_USER_UID = "setting_delete_user";

    @NonNull
    private String groupId;

    private GroupChatSettingAdapter mMembersAdapter;
    private View mRootView;
    private GroupChatSettingModel model;
    /**
     * Set in onCreate before the view exists, so setupGroupMembersView and getMaxUser see the
     * final value. It stays false when there are no arguments or the local member is not found.
     */
    private boolean needInviteBTN = false;//当前用户为主要消费者时展示邀请与移除按钮

    /**
     * Holds the list shown in the grid, including any "+" and "-" cells; removeMembers edits it in
     * place and pushes it back to the adapter.
     */
    private List<ChatSettingViewModel> uiGroupMembers;

    public GroupChatSettingFragment() {
    }

    /**
     * Stores the id under BUNDLE_TAG_GROUP_ID so onCreate can read it back, also when the
     * framework recreates the fragment from its saved arguments.
     */
    public static GroupChatSettingFragment newInstance(String groupId) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_TAG_GROUP_ID, groupId);
        GroupChatSettingFragment fragment = new GroupChatSettingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected GroupChatSettingContract.Presenter createPresenter() {
        return new GroupChatSettingPresenter(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (null != bundle) {
            groupId = bundle.getString(BUNDLE_TAG_GROUP_ID);
            // The presenter gets the id here, before onResume calls loadGroupInfo, which depends
            // on it.
            mPresenter.setGroupId(groupId);
            // Looks up the current account's membership record in this group; its role decides
            // whether the invite and remove controls appear.
            String localUid = IMSDK.getService(IMLoginService.class).currentAccount();
            IMGroupMember currentLocalMember = IMSDK.getService(IMGroupService.class).groupMember(localUid, groupId);
            if (currentLocalMember != null && UserRoleV2Util.isMainConsumer(currentLocalMember.getUserRole()))
                needInviteBTN = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ChatStatusBarUtil.resumeStatusBarColor(getActivity(), -1, true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.imkit_fragment_group_setting, container, false);
        Context context = container.getContext().getApplicationContext();
        setupGroupMembersView(context);
        // Registration here is paired with unregister in onDestroyView, so events are received
        // only while the view exists.
        EventBusManager.register(this);
        return mRootView;
    }

    public void setupGroupMembersView(Context context) {
        IMKitFontView group_setting_back = mRootView.findViewById(R.id.group_setting_back);
        group_setting_back.setCode(IconFont.iconGlyph21);
        group_setting_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.back(v);
            }
        });
        mUserInfoRecycler = mRootView.findViewById(R.id.rv_user_info);
        mSettingTitle = mRootView.findViewById(R.id.group_setting_title);
        mAllMemberText = mRootView.findViewById(R.id.group_setting_all_text);
        mGroupName = mRootView.findViewById(R.id.tv_group_name);
        mGroupDescription = mRootView.findViewById(R.id.tv_group_description);

        mNickNameLayout = mRootView.findViewById(R.id.group_setting_nick_name_layout);
        mNickName = mRootView.findViewById(R.id.tv_my_group_nickname);
        mBlock = mRootView.findViewById(R.id.sc_message_block);
        mTop = mRootView.findViewById(R.id.sc_conversation_top);
        mExit = mRootView.findViewById(R.id.btn_exit_group);
        group_setting_card = mRootView.findViewById(R.id.group_setting_card);

        // Uses rowCount columns; getMaxUser relies on the same constant, so changing one changes
        // both.
        mUserInfoRecycler.setLayoutManager(new FullGridLayoutManager(context, rowCount));
        mMembersAdapter = new GroupChatSettingAdapter(mPresenter);
        mUserInfoRecycler.setAdapter(mMembersAdapter);

        // Main consumers get the invite and remove cells instead of the exit button.
        if (needInviteBTN) {
            mExit.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from the nickname editor or a profile page shows
        // fresh data.
        mPresenter.loadGroupInfo();
    }

    @Override
    public void showGroupInfo(GroupChatSettingModel info) {
        // Presenter results can arrive after the fragment has left its activity; in that case
        // nothing is touched.
        if (null == getActivity()) {
            return;
        }
        model = info;
        int groupMemberCount = model.getGroupMemberCount();
        mSettingTitle.setText(StringResUtil.getString3(getContext(),
                R.string.key_im_servicechat_setting_groupinfo)
                + "(" + groupMemberCount + ")");

        mAllMemberText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker is tagged TAG_SETTING_GROUP so its ChooseGroupMemberEvent is routed
                // by onEvent to a profile page. The count in the title is read when the link is
                // tapped, not when it is bound.
                addFragment(ChooseGroupMemberFragment.newInstance(groupId, StringResUtil.getString3(getContext(), R.string.all_group_members) + "（" + model.getGroupMemberCount() + "）", TAG_SETTING_GROUP));
            }
        });
        // Shown only when members exceed the grid's slot budget. For example, with invite cells
        // the budget is 2, so 3 members show the link; without them, 4 members still hide it.
        mAllMemberText.setVisibility(model.getGroupMemberCount() > getMaxUser() ? View.VISIBLE : View.GONE);

        // Falls back to the presenter's encrypted form of the group id when the group has no name;
        // the nickname line below does the same with the user id.
        mGroupName.setText(StringUtil.isEmpty(model.getGroupName()) ? mPresenter.getEncryptUid(model.getGroupId()) : model.getGroupName());
        mGroupDescription.setText(model.getGroupDescription());
        mNickNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.jumpChangeNickPage(v, model.getGroupNickName(), model.getUserId());
                logActionForChangeNickClick();
            }
        });
        mNickName.setText(StringUtil.isEmpty(model.getGroupNickName()) ? mPresenter.getEncryptUid(model.getUserId()) : model.getGroupNickName());
        mBlock.setChecked(model.isMessageBlock());
        // A click listener is used here, not a checked-change listener, so the setChecked call
        // above does not trigger messageBlockChanged. The presenter can later correct the switch
        // through setBlockChecked.
        mBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.messageBlockChanged(mBlock);
            }
        });

        //非主App不支持置顶，隐藏UI
        if (IMSDKConfig.isMainApp()) {
            // The listener is cleared before setChecked so that restoring the saved pin state does
            // not fire topBlockChanged and the log event. It is attached again afterwards to catch
            // user changes.
            mTop.setOnCheckedChangeListener(null);
            mTop.setChecked(model.isTop());
            mTop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Updates the cached model first, so any later rebinding from this model
                    // reflects the user's choice.
                    model.setTop(isChecked);
                    mPresenter.topBlockChanged(buttonView, isChecked);
                    final Map<String, Object> extendParam = new HashMap<>();
                    extendParam.put("partnerJid", groupId);
                    extendParam.put("switch", isChecked ? 1 : 0);
                    IMActionLogUtil.logCode("c_im_top_switch", extendParam);//群聊界面置顶
                }
            });
        } else {
            //其他业务场景不显示该区域
            mTop.setVisibility(View.GONE);
            // Hides the pin row's label and divider together with the switch, so no empty row
            // remains.
            View service_group_chat_top = mRootView.findViewById(R.id.sc_conversation_top_text);
            service_group_chat_top.setVisibility(View.GONE);
            View chat_setting_divider = mRootView.findViewById(R.id.chat_setting_divider1);
            chat_setting_divider.setVisibility(View.GONE);
        }
        mExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitGroup(view);
            }
        });
    }

    /**
     * 获取最多展示的成员数量，需要展示邀请按钮时为其预留位置
     */
    private int getMaxUser() {
        // With the invite cells this gives 4 - 2 = 2 member slots; otherwise all 4.
        return (rowCount - (needInviteBTN ? inviteBTNCount : 0));
    }

    @Override
    public void showGroupMembers(GroupChatSettingModel model) {
        if (null == getContext()) {
            return;
        }
        this.model = model;
        // The "+" and "-" cells are inserted into the same list object the model returned, not
        // into a new list.
        uiGroupMembers = model.getGroupMembers();
        if (needInviteBTN && uiGroupMembers != null) {
            ChatSettingViewModel inviteBtn = new ChatSettingViewModel(ADD_USER_UID, "", "+");
            ChatSettingViewModel deleteBtn = new ChatSettingViewModel(DELETE_USER_UID, "", "-");
            // Example with invite cells and five members m0..m4: 5 > 2, so "+" goes to index 2 and
            // "-" to index 3, giving m0, m1, +, -, m2, m3, m4. With two members they are simply
            // appended, giving m0, m1, +, -.
            if (uiGroupMembers.size() > getMaxUser()) {//用户数量大于限制时，将邀请与删除按钮插入到限制位置之后
                uiGroupMembers.add(getMaxUser(), inviteBtn);
                uiGroupMembers.add(getMaxUser() + 1, deleteBtn);
            } else {//用户数量不超过限制直接放置到最后即可
                uiGroupMembers.add(inviteBtn);
                uiGroupMembers.add(deleteBtn);
            }
        }
        mMembersAdapter.updateNews(uiGroupMembers, rowCount);

        int groupMemberCount = model.getGroupMemberCount();
        mSettingTitle.setText(StringResUtil.getString3(getContext(),
                R.string.key_im_servicechat_setting_groupinfo)
                + "(" + groupMemberCount + ")");
    }

    @Override
    public void jumpChangeNickPage(String nickName, String uid) {
        // Hands this fragment to the editor through setGroupSettingObj before showing it.
        EditNickNameFragment editNickNameFragment = EditNickNameFragment.newInstance(groupId, nickName, uid);
        editNickNameFragment.setGroupSettingObj(this);
        addFragment(editNickNameFragment);
        logActionForAvatarClick();
    }

    @Subscribe
    public void onEvent(ChooseGroupMemberEvent event) {
        // Only successful picks are handled. requestId tells which launch of the picker answered:
        // TAG_SETTING_GROUP opens the chosen member's profile, TAG_REMOVE_MEMBER trims the local
        // grid, and any other tag is ignored.
        if (event != null && event.success) {
            if (TextUtils.equals(event.requestId, TAG_SETTING_GROUP)) {
                if (event.member != null) {
                    gotoPersonDetailPage(event.member.getUserId(), groupId, "groupchat");
                }
            } else if (TextUtils.equals(event.requestId, TAG_REMOVE_MEMBER)) {
                if (!Utils.emptyList(event.selectedMemberList)) {
                    removeMembers(event.selectedMemberList);
                }
            }
        }
    }

    /**
     * Removes the picked ids from the grid after a 2000 ms delay, showing a loading dialog
     * meanwhile. Nothing here contacts the presenter, so the next loadGroupInfo shows whatever the
     * presenter loads.
     */
    private void removeMembers(final List<String> userIds) {
        //延迟2秒后从本地列表中移除选中的成员
        refreshLoadingDialog(true);
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshLoadingDialog(false);
                List<ChatSettingViewModel> selectedMemberList = new ArrayList<>();
                for (String userId :
                        userIds) {
                    // Builds placeholders that carry only the user id; whether removeAll matches
                    // them against grid entries depends on ChatSettingViewModel equality.
                    selectedMemberList.add(new ChatSettingViewModel(userId, "", ""));
                }
                // Skips the update when nothing was selected or no grid list has been shown yet.
                if (!Utils.emptyList(selectedMemberList) && !Utils.emptyList(uiGroupMembers)) {
                    uiGroupMembers.removeAll(selectedMemberList);
                    mMembersAdapter.updateNews(uiGroupMembers, rowCount);
                }
            }
        }, 2000);
    }

    @Subscribe
    public void onEvent(UpdateGroupUserNickEvent event) {
        // Any nickname change reloads the whole page rather than patching one field.
        mPresenter.loadGroupInfo();
    }


    @Subscribe
    public void onEvent(PersonRemarkEvent event) {
        if (event != null) {
            mPresenter.loadGroupInfo();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the register call in onCreateView.
        EventBusManager.unregister(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hides the soft keyboard whenever the fragment is shown or hidden; mExit serves only as a
        // view attached to the window.
        InputMethodUtils.hideSoftKeyboard(mExit);
    }

    @Override
    public void back() {
        dismissSelf();
    }

    public void updateNickName(String nickName) {
        // Empty names are ignored and the current text is kept.
        if (!TextUtils.isEmpty(nickName)) {
            mNickName.setText(nickName);
        }
    }

    @Override
    public void refreshDialog(boolean show) {
        refreshLoadingDialog(show);
    }

    @Override
    public void setBlockChecked(boolean checked) {
        mBlock.setChecked(checked);
    }

    @Override
    public void memberAvatarClick(ChatSettingViewModel userModel) {
        if (null != userModel) {
            // Switches on the sentinel ids placed by showGroupMembers; every other id is treated
            // as a real member and opens that user's profile.
            switch (userModel.getUserId()) {
                case ADD_USER_UID:
                    inviteUser();
                    break;
                case DELETE_USER_UID:
                    // Opens the member picker tagged TAG_REMOVE_MEMBER; its result comes back
                    // through onEvent and removeMembers.
                    addFragment(ChooseGroupMemberFragment.newInstance(groupId, StringResUtil.getString3(getContext(), R.string.all_group_members) + "（" + model.getGroupMemberCount() + "）", TAG_REMOVE_MEMBER));
                    break;
                default:
                    gotoPersonDetailPage(userModel.getUserId(), groupId, "groupchat");
                    break;
            }
            LogUtil.d("IM_Liu", "onAvatarEvent avaterClick");
        }
    }

    /**
     * 用户点击邀请按钮后调用，暂无实现
     */
    private void inviteUser() {
    }

    private void logActionForAvatarClick() {
        final Map<String, Object> extendData = new HashMap<>();
        extendData.put("ChannelCode", "im");
        IMActionLogUtil.logCode("im_groupsetting_clickavatar", extendData);//群聊界面-点击头像
    }

    private void logActionForAllMembersClick() {
        final Map<String, Object> extendData = new HashMap<>();
        extendData.put("ChannelCode", "im");
        IMActionLogUtil.logCode("im_groupsetting_clickallmember", extendData);//群聊界面-点击全部群成员
    }

    private void logActionForChangeNickClick() {
        final Map<String, Object> extendData = new HashMap<>();
        extendData.put("ChannelCode", "im");
        IMActionLogUtil.logCode("im_groupsetting_clickmodifynickname", extendData);//群聊界面-点击修改我在本群的昵称
    }

    @Override
    protected String generatePageCode() {
        return "IM_groupsetting";
    }


    public void exitGroup(View view) {
        mPresenter.exitGroup(view);
    }
}
