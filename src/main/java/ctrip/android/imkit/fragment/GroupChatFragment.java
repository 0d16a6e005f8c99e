/*
 * Runs the group variant of the chat screen on top of BaseChatFragment. onActivityCreated first
 * reads the cached group record, then wires @-mention picking, avatar long-press mentions and the
 * settings button, and asks the presenter for member and group data. The replies arrive as
 * EventBus events: member info shows or hides settings, and group info replaces groupInfo, sets
 * the title and bulletin bar, re-reads buType and calls groupInfoLoad. Mention choices come back
 * as ChooseGroupMemberEvent and are handed to the stored callback. Subclasses can adjust the
 * behaviour through chooseMember, needChooseAction, needSettingView and groupInfoLoad.
 */
package ctrip.android.imkit.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.contract.OnAvatarLongClickedListener;
import ctrip.android.imkit.contract.OnChooseCallback;
import ctrip.android.imkit.manager.ChatGroupManager;
import ctrip.android.imkit.utils.NoDoubleClickListener;
import ctrip.android.imkit.utils.URLUtils;
import ctrip.android.imkit.viewmodel.events.ChooseGroupMemberEvent;
import ctrip.android.imkit.viewmodel.events.LoadGroupInfoEvent;
import ctrip.android.imkit.viewmodel.events.LoadMemberInfoEvent;
import ctrip.android.imkit.widget.chat.ChatMessageInputBar;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.db.store.CTChatGroupInfoDbStore;
import ctrip.android.imlib.sdk.model.IMGroupInfo;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.kit.utils.IconFont;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GroupChatFragment extends BaseChatFragment implements View.OnClickListener {

    /**
     * Passed to ChooseGroupMemberFragment. onEvent ignores member events that carry any other
     * request id.
     */
    public static final String CHOOSE_MEMBER_REQUEST_ID = "group_chat_request_id";

    /**
     * Filled from the database in onActivityCreated and replaced by each accepted
     * LoadGroupInfoEvent. It is null when no record exists yet.
     */
    protected IMGroupInfo groupInfo;
    /** The group's business line, from the "butype" of its extend JSON. */
    protected String buType = "";

    private IMTextView tvNoticeText;

    private View vClose;
    protected LinearLayout chatExtendLinear;

    /**
     * Set only when the built-in member picker is opened. It is never cleared, so a later matching
     * event reaches the same callback.
     */
    private OnChooseCallback chooseCallback;

    /**
     * Taken once per instance, so generateTag differs between instances created in different
     * milliseconds.
     */
    private final long FRAGMENT_ID = System.currentTimeMillis();

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cached record is read first, so buType can be parsed before the network load reports
        // back.
        groupInfo = CTChatGroupInfoDbStore.instance().recordForGroupId(chatId);
        parseBuTypeFromGroup();

        //设置@回调
        chatMessageInputBar.setOnChooseAtRequest(new ChatMessageInputBar.OnChooseAtRequest() {
            @Override
            public void onStartChoose(OnChooseCallback callback) {
                // A subclass that handles the choice itself overrides chooseMember and returns
                // true. The default returns false, so the picker opens and the callback is kept
                // for onEvent.
                if (!chooseMember(callback)) {
                    chooseCallback = callback;
                    ChooseGroupMemberFragment fragment = ChooseGroupMemberFragment.newInstance(chatId, StringResUtil.getString2(R.string.key_im_servicechat_mention_groupmemberlist), CHOOSE_MEMBER_REQUEST_ID);
                    addFragment(fragment);
                }
            }
        });
        if (needChooseAction()) {
            chatRecyclerAdapter.setOnAvatarLongClickedListener(new OnAvatarLongClickedListener() {
                @Override
                public void onAvatarLongClicked(String senderName, IMMessage message) {
                    // Skips messages with no sender id and the user's own messages, comparing with
                    // myUID while ignoring case.
                    if (message == null || TextUtils.isEmpty(message.getSenderJId()) ||
                            message.getSenderJId().equalsIgnoreCase(myUID)) return;
                    chatMessageInputBar.addAtText(message.getSenderJId(), senderName);
                }
            });
        }

        if (needSettingView()) {
            settingView.setCode(IconFont.iconGlyph16);
            settingView.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    // Opens the settings page for this chat id and logs the click.
                    GroupChatSettingFragment fragment = GroupChatSettingFragment.newInstance(chatId);
                    addFragment(fragment);
                    logActionForGroupSettingClick();
                }
            });
            //获取群成员信息，保证settingView的状态
            mPresenter.getMembersInfo();
        } else {
            settingView.setVisibility(View.GONE);
        }
        chatMessageInputBar.needChooseAction(needChooseAction());
        // The result arrives through onEvent(LoadGroupInfoEvent), not as a return value.
        mPresenter.loadGroupChatInfo();
        if (sharedMessage != null) {
            mPresenter.shareChatMessage(sharedMessage);
        }
        // Looked up after the setup above, for use by subclasses.
        chatExtendLinear = (LinearLayout) getView().findViewById(R.id.chat_extend_notice);

    }

    /******************************************************/
    /*************-----成员选择回调-----*************/
    /******************************************************/

    public boolean chooseMember(final OnChooseCallback callback) {
        return false;
    }

    @Subscribe
    public void onEvent(ChooseGroupMemberEvent memberEvent) {
        // Both a stored callback and a matching request id are required. On success the member's
        // group id must also equal chatId, ignoring case; a member from another group is dropped
        // with neither success nor cancel.
        if (chooseCallback != null && TextUtils.equals(memberEvent.requestId, CHOOSE_MEMBER_REQUEST_ID)) {
            if (memberEvent.success) {
                if (StringUtil.equalsIgnoreCase(memberEvent.member.getGroupId(), chatId)) {
                    chooseCallback.onChooseSuccess(memberEvent.member);
                }
            } else {
                chooseCallback.onChooseCancel();
            }
        }
    }

    protected boolean needChooseAction() {
        return true;
    }

    protected boolean needSettingView() {
        return true;
    }

    @Subscribe
    public void onMemberInfo(LoadMemberInfoEvent memberInfoEvent) {
        if (memberInfoEvent.groupMember != null) {
            // Kick state 2 hides settings, and any other value shows them. An event without a
            // member leaves visibility unchanged.
            settingView.setVisibility(memberInfoEvent.groupMember.getKickState() == 2 ? View.GONE : View.VISIBLE);
        }
    }

    /******************************************************/
    /*************-----初始化公告栏-----*************/
    /******************************************************/

    private void setupNoticeBar(IMGroupInfo groupInfo) {
        if (groupInfo != null) {
            // The title is updated even when the bulletin bar stays hidden.
            updateTitleText(groupInfo.getGroupName());
            // ChatGroupManager decides from the group id and bulletin text. The close handler in
            // onClick stores that same pair with saveGroupNotice.
            if (!ChatGroupManager.instance().needShowGroupNotice(groupInfo.getGroupId(), groupInfo.getBulletin())) {
                return;
            }
            String bulletinTitle = groupInfo.getBulletinTitle();
            if (!TextUtils.isEmpty(groupInfo.getBulletin())) {
                vsChatNotice.setVisibility(View.VISIBLE);
                vClose = $(getView(), R.id.chat_group_notice_close);
                tvNoticeText = (IMTextView) $(getView(), R.id.chat_notice_text);
                tvNoticeText.setText(StringResUtil.getString2(R.string.key_im_servicechat_announcement) + bulletinTitle);
                // Both the bar and its close button route to onClick, which tells them apart by
                // id.
                vsChatNotice.setOnClickListener(this);
                vClose.setOnClickListener(this);
            }
        }
    }

    /******************************************************/
    /*************----- 群组信息加载回调-----*************/
    /******************************************************/

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoadGroupInfoEvent groupInfoEvent) {
        // Only successful loads for this chat reach here, so logActionForGroup is always called
        // with true from this handler.
        if (groupInfoEvent.success && groupInfoEvent.groupInfo != null &&
                StringUtil.equalsIgnoreCase(groupInfoEvent.groupInfo.getGroupId(), chatId)) {
            logActionForGroup(groupInfoEvent.success);
            this.groupInfo = groupInfoEvent.groupInfo;
            setupNoticeBar(this.groupInfo);
            parseBuTypeFromGroup();
            groupInfoLoad();
        }
    }

    /**
     * 获取BUType
     */
    private void parseBuTypeFromGroup() {
        if (groupInfo != null) {
            JSONObject extendObj = JSONObject.parseObject(groupInfo.getExtend());
            if (extendObj != null) {
                String buTypeValue = extendObj.getString("butype");
                if (!TextUtils.isEmpty(buTypeValue)) {
                    this.buType = buTypeValue;
                }
            }
        }
    }

    /**
     * Hook run after each accepted group info event, once groupInfo, the notice bar and buType are
     * updated.
     */
    protected void groupInfoLoad() {

    }


    @Override
    protected boolean needReadTag() {
        return false;
    }

    @Override
    public String generateChatId() {
        return chatId;
    }

    @Override
    public ConversationType generateConversationType() {
        return ConversationType.GROUP_CHAT;
    }

    /******************************************************/
    /*************-----公告点击回调-----*************/
    /******************************************************/

    @Override
    public void onClick(View v) {
        // Tapping the bar opens the full bulletin and logs the tap. Closing it hides the bar and
        // saves the group id and bulletin text with the flag true.
        int i = v.getId();
        if (i == R.id.chat_notice_stub) {
            showNoticeDialog();
            logActionForGroupNoticeClick();

        } else if (i == R.id.chat_group_notice_close) {
            vsChatNotice.setVisibility(View.GONE);
            ChatGroupManager.instance().saveGroupNotice(groupInfo.getGroupId(), groupInfo.getBulletin(), true);

        }
    }

    /**
     * 显示公告Dialog.
     */
    public void showNoticeDialog() {
        // The dialog is shown before its window content is set, because an AlertDialog installs
        // its own layout when shown and would replace content set earlier.
        final Dialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        // 设置窗口里的内容
        window.setContentView(R.layout.chat_group_bulletin);
        IMTextView tvNotice = (IMTextView) dialog.getWindow().findViewById(R.id.chat_group_notice_rl_text);
        // Makes long bulletins scrollable inside the fixed dialog layout.
        tvNotice.setMovementMethod(ScrollingMovementMethod
                .getInstance());
        tvNotice.setText(groupInfo.getBulletin());
        IMTextView tvTime = (IMTextView) dialog.getWindow().findViewById(R.id.chat_notice_time_text);
        // The time line of the dialog shows the bulletin title.
        tvTime.setText(groupInfo.getBulletinTitle());
        URLUtils.changeHttpOrTelURLView(tvNotice, groupInfo.getBulletin(), null, null, true);

        // 设置关闭控件
        dialog.getWindow().findViewById(R.id.chat_group_notice_rl_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Each outcome logs two codes, each with ChannelCode "im".
     */
    private void logActionForGroup(boolean success) {
        Map<String, Object> map = new HashMap<>();
        map.put("ChannelCode", "im");
        if (success) {
            IMActionLogUtil.logCode("im_groupchat_getdetail_success", map);
            IMActionLogUtil.logCode("im_groupchat_announcement_success", map);
        } else {
            IMActionLogUtil.logCode("im_groupchat_getdetail_failed", map);
            IMActionLogUtil.logCode("im_groupchat_announcement_failed", map);
        }
    }

    private void logActionForGroupNoticeClick() {
        Map<String, Object> map = new HashMap<>();
        map.put("ChannelCode", "im");
        IMActionLogUtil.logCode("im_groupchat_clickannouncement", map);
    }

    private void logActionForGroupSettingClick() {
        Map<String, Object> map = new HashMap<>();
        map.put("ChannelCode", "im");
        IMActionLogUtil.logCode("im_groupchat_clicksetting", map);
    }

    private void logActionForGroupToolsClick() {
        Map<String, Object> map = new HashMap<>();
        map.put("ChannelCode", "im");
        IMActionLogUtil.logCode("im_groupchat_clicktools", map);
    }

    @Override
    public String generateTag() {
        // getClass() returns the runtime class, so a subclass gets its own name in the tag,
        // followed by "_group_chat_" and FRAGMENT_ID.
        return this.getClass().getName() + "_" + "group_chat_" + FRAGMENT_ID;
    }

    @Override
    protected String generatePageCode() {
        return "IM_groupchat";
    }
}
