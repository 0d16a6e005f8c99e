/*
 * Shows the settings screen of a group chat: a member grid, a title with the member count, the
 * group name and description, the user's own nickname in the group, a message-block switch and an
 * exit button. onCreate reads the group id from the arguments and hands it to the presenter, and
 * each onResume asks the presenter to load group info. showGroupInfo and showGroupMembers fill the
 * views from a GroupChatSettingModel, and clicks go back to the presenter. From onCreateView until
 * onDestroyView the fragment is registered on the event bus. While registered, a nickname update
 * reloads the group info, and a member picked from the all-members list opens a chat with that
 * member.
 */
package ctrip.android.imkit.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.adapter.GroupChatSettingAdapter;
import ctrip.android.imkit.contract.GroupChatSettingContract;
import ctrip.android.imkit.manager.ChatUserManager;
import ctrip.android.imkit.manager.EventBusManager;
import ctrip.android.imkit.presenter.GroupChatSettingPresenter;
import ctrip.android.imkit.utils.InputMethodUtils;
import ctrip.android.imkit.utils.StringUtils;
import ctrip.android.imkit.viewmodel.GroupChatSettingModel;
import ctrip.android.imkit.viewmodel.events.ChooseGroupMemberEvent;
import ctrip.android.imkit.viewmodel.events.UpdateGroupUserNickEvent;
import ctrip.android.imkit.widget.FullGridLayoutManager;
import ctrip.android.imkit.widget.ImkitSwitch;
import ctrip.android.imkit.widget.LoadingDialogFragment;
import ctrip.android.imlib.utils.CommonUtil;
import ctrip.base.logical.util.CtripActionLogUtil;
import ctrip.foundation.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class GroupChatSettingFragment extends BasePresenterFragment<GroupChatSettingContract.Presenter> implements GroupChatSettingContract.View {

    /**
     * Argument key under which newInstance stores the group id and from which onCreate reads it
     * back.
     */
    public static final String BUNDLE_TAG_GROUP_ID = "group_id";
    /**
     * Request id handed to ChooseGroupMemberFragment. onChooseMembersEvent acts only on events
     * that carry this id, so member picks made for other screens are ignored.
     */
    public static final String CHOOSE_GROUP_TAG_GROUP_ID = "choose_for_group_setting";
    private View rootView;
    /**
     * Filled from the arguments in onCreate and reused when opening the member list and the
     * nickname editor.
     */
    @NonNull
    private String groupId;
    private RecyclerView membersView;
    private TextView titleView;
    private RelativeLayout allMembersLayout;
    private TextView allMembersText;
    private TextView groupNameView;
    private TextView groupDescriptionView;
    private LinearLayout nickNameLayout;
    private TextView nickNameView;
    private ImkitSwitch messageBlockSwitch;
    private Button exitButton;

    private GroupChatSettingAdapter adapter;

    /**
     * Created on the first refreshDialog(true) and reused for every later show and dismiss.
     */
    private LoadingDialogFragment loadingDialog;

    /**
     * The id goes into the arguments rather than a field, so a fragment that the system recreates
     * can still read it in onCreate.
     */
    public static GroupChatSettingFragment newInstance(String groupId) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_TAG_GROUP_ID, groupId);
        GroupChatSettingFragment fragment = new GroupChatSettingFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected GroupChatSettingContract.Presenter createPresenter() {
        return new GroupChatSettingPresenter(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            groupId = arguments.getString(BUNDLE_TAG_GROUP_ID);
            // The presenter receives the id in onCreate, which runs before onResume calls
            // loadGroupInfo.
            mPresenter.setGroupId(groupId);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.imkit_fragment_group_setting, container, false);
        Context context = container.getContext();
        // The member grid is built with the application context, not the activity.
        setupGroupMembersView(context.getApplicationContext());
        // Registration is paired with the unregister in onDestroyView, so the @Subscribe methods
        // run only while the view exists.
        EventBusManager.register(this);
        return rootView;
    }

    public void setupGroupMembersView(Context context) {
        rootView.findViewById(R.id.group_setting_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.back(v);
            }
        });
        membersView = rootView.findViewById(R.id.rv_user_info);
        titleView = rootView.findViewById(R.id.group_setting_title);
        allMembersLayout = rootView.findViewById(R.id.group_setting_all);
        allMembersText = rootView.findViewById(R.id.group_setting_all_text);
        groupNameView = rootView.findViewById(R.id.tv_group_name);
        groupDescriptionView = rootView.findViewById(R.id.tv_group_description);
        nickNameLayout = rootView.findViewById(R.id.group_setting_nick_name_layout);
        nickNameView = rootView.findViewById(R.id.tv_my_group_nickname);
        messageBlockSwitch = rootView.findViewById(R.id.sc_message_block);
        exitButton = rootView.findViewById(R.id.btn_exit_group);
        // Members are laid out in four columns.
        membersView.setLayoutManager(new FullGridLayoutManager(context, 4));
        adapter = new GroupChatSettingAdapter(mPresenter);
        membersView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads again on every resume, so the screen is current after returning from the nickname
        // editor or the member list.
        mPresenter.loadGroupInfo();
    }

    @Override
    public void showGroupInfo(final GroupChatSettingModel model) {
        // A null member list counts as zero; for example, 5 members give a title ending in "(5)".
        int memberCount = model.getGroupMembers() == null ? 0 : model.getGroupMembers().size();
        titleView.setText(getResources().getText(R.string.chat_message_with_count) + "(" + memberCount + ")");
        // The listeners are replaced on each call and capture this call's model, so clicks always
        // use the most recently loaded data.
        allMembersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dialog title takes its count from getGroupMemberCount, while the label
                // below and the page title use the size of the loaded member list.
                addFragment(ChooseGroupMemberFragment.newInstance(groupId,
                    getResources().getText(R.string.all_group_members) + "（" + model.getGroupMemberCount() + "）", CHOOSE_GROUP_TAG_GROUP_ID));
            }
        });
        // The all-members entry shows only when the model's member count is above 20: a count of
        // 20 hides it and 21 shows it.
        allMembersLayout.setVisibility(model.getGroupMemberCount() > 20 ? View.VISIBLE : View.GONE);
        allMembersText.setText(getResources().getText(R.string.all_group_members) + "(" + memberCount + ")");

        // When the group has no name, the presenter's getEncryptUid of the group id is shown
        // instead.
        groupNameView.setText(StringUtils.isEmpty(model.getGroupName()) ? mPresenter.getEncryptUid(model.getGroupId()) : model.getGroupName());
        groupDescriptionView.setText(model.getGroupDescription());
        nickNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.jumpChangeNickPage(v, model.getGroupNickName(), model.getUserId());
                logModifyNicknameClick();
            }
        });
        // The same fallback applies to the nickname, using the user's id when the nickname is
        // empty.
        nickNameView.setText(StringUtils.isEmpty(model.getGroupNickName()) ? mPresenter.getEncryptUid(model.getUserId()) : model.getGroupNickName());
        // On the first call no listener is attached yet, so setting the initial state does not
        // reach messageBlockChanged.
        messageBlockSwitch.setChecked(model.isMessageBlock());
        messageBlockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPresenter.messageBlockChanged(buttonView, isChecked);

            }
        });
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.exitGroup(v);
            }
        });
    }

    @Override
    public void showGroupMembers(GroupChatSettingModel model) {
        // Skipped when the fragment has no context, because getResources needs an attached
        // fragment.
        if (getContext() != null) {
            adapter.updateNews(model.getGroupMembers());
            int memberCount = model.getGroupMembers() == null ? 0 : model.getGroupMembers().size();
            allMembersText.setText(getResources().getText(R.string.all_group_members) + "(" + memberCount + ")");
            titleView.setText(getResources().getText(R.string.chat_message_with_count) + "(" + memberCount + ")");
        }
    }

    @Override
    public void jumpChangeNickPage(String nickName, String userId) {
        // The editor gets a reference to this fragment through setGroupSettingObj.
        EditNickNameFragment fragment = EditNickNameFragment.newInstance(groupId, nickName, userId);
        fragment.setGroupSettingObj(this);
        addFragment(fragment);
        logAvatarClick();
    }

    @Subscribe
    public void onChooseMembersEvent(ChooseGroupMemberEvent event) {
        // Both a matching request id and a non-null member are required.
        if (StringUtil.equals(event.requestId, GroupChatSettingFragment.CHOOSE_GROUP_TAG_GROUP_ID) && event.member != null) {
            // The last argument is true only when the picked member is the current user.
            ChatUserManager.jumpUserChatPage(getContext(), event.member.getUserId(), "2", StringUtil.equals(event.member.getUserId(), CommonUtil.getUserId()));
        }
    }

    @Subscribe
    public void onUpdateGroupUserNick(UpdateGroupUserNickEvent event) {
        // Reloads all group info instead of patching only the nickname view.
        mPresenter.loadGroupInfo();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusManager.unregister(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs both when the fragment is hidden and when it is shown, using exitButton as the view
        // to hide the keyboard from.
        InputMethodUtils.hideSoftKeyboard(exitButton);
    }

    @Override
    public void back() {
        dismissSelf();
    }

    /**
     * A null or empty name leaves the current text in place.
     */
    public void updateNickName(String newNickName) {
        if (!TextUtils.isEmpty(newNickName)) {
            nickNameView.setText(newNickName);
        }
    }

    @Override
    public void refreshDialog(boolean isShow) {
        // The dialog cannot be cancelled by the user, so it stays until refreshDialog(false)
        // dismisses it; calling with false before any show does nothing.
        if (isShow) {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialogFragment();
                loadingDialog.setCancelable(false);
            }
            loadingDialog.show(getFragmentManager(), "GroupChatSettingFragment");
        } else {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }

    }

    /**
     * Logs the action code with ChannelCode set to "im".
     */
    private void logAvatarClick() {
        Map<String, String> data = new HashMap<>();
        data.put("ChannelCode", "im");
        CtripActionLogUtil.logCode("im_groupsetting_clickavatar", data);
    }

    /**
     * Same payload as logAvatarClick, with the nickname action code.
     */
    private void logModifyNicknameClick() {
        Map<String, String> data = new HashMap<>();
        data.put("ChannelCode", "im");
        CtripActionLogUtil.logCode("im_groupsetting_clickmodifynickname", data);
    }


    /**
     * Fixed page id for this screen.
     */
    protected String generatePageId() {
        return "IM_groupsetting";
    }

    @Override
    public void setBlockChecked(boolean checked) {
        // Changes only the checked state; the listener set in showGroupInfo stays attached.
        messageBlockSwitch.setChecked(checked);
    }
}
