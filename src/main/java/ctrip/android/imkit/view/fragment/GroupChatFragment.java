/*
 * Adapts the inherited chat screen to group conversations, using chatId as the group id. It adds
 * @-mention selection, a settings entry, a tools page and a group notice banner. onActivityCreated
 * wires these up, asks the presenter to load group info and forwards any shared message. Mention
 * selection opens ChooseGroupMemberFragment and waits for its ChooseGroupMemberEvent, matched by a
 * fixed request id, before calling the stored callback. When a LoadGroupInfoEvent arrives for this
 * group, the info is kept in groupInfo and used to set the tools button and the banner. The notice
 * click handlers and dialog read it later. Several private helpers only log action codes.
 */
package ctrip.android.imkit.view.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ctrip.android.activity.manager.CtripH5Manager;
import ctrip.android.imkit.R;
import ctrip.android.imkit.contract.OnAvatarLongClickedListener;
import ctrip.android.imkit.contract.OnChooseCallback;
import ctrip.android.imkit.manager.ChatGroupManager;
import ctrip.android.imkit.utils.NoDoubleClickListener;
import ctrip.android.imkit.utils.URLUtils;
import ctrip.android.imkit.viewmodel.events.ChooseGroupMemberEvent;
import ctrip.android.imkit.viewmodel.events.LoadGroupInfoEvent;
import ctrip.android.imkit.widget.chat.ChatMessageInputBar;
import ctrip.android.imlib.chatenum.ConversationType;
import com.ctrip.im.model.CTChatGroupInfo;
import ctrip.android.imlib.network.request.ChatRestConfig;
import ctrip.android.imlib.service.CTChatMessage;
import ctrip.base.logical.util.CtripActionLogUtil;
import ctrip.foundation.util.LogUtil;
import ctrip.foundation.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 群聊
 */
public class GroupChatFragment extends BaseChatFragment implements View.OnClickListener {
    private ImageView settingButton;
    private View toolsButton;

    //info
    private CTChatGroupInfo groupInfo;
    private View noticeCloseButton;
    private TextView noticeText;

    private OnChooseCallback chooseCallback;
    /**
     * Fixed at construction, so generateTag returns the same tag for the whole life of one
     * instance.
     */
    private final long createTime = System.currentTimeMillis();

    public static GroupChatFragment newInstance(String chatId, CTChatMessage sharedMessage) {
        GroupChatFragment fragment = new GroupChatFragment();
        Bundle args = new Bundle();
        args.putString("chatId", chatId);
        args.putParcelable("chatMessage", sharedMessage);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Like the two-argument factory, but also stores the source, business type and home URL under
     * their keys.
     */
    public static GroupChatFragment newInstance(String chatId, CTChatMessage sharedMessage, String chatFrom, String chatHomeUrl, String chatBizType) {
        GroupChatFragment fragment = new GroupChatFragment();
        Bundle args = new Bundle();
        args.putString("chatId", chatId);
        args.putParcelable("chatMessage", sharedMessage);
        args.putString("chatFrom", chatFrom);
        args.putString("chatBizType", chatBizType);
        args.putString("chatHomeURL", chatHomeUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        chatMessageInputBar.setOnChooseAtRequest(new ChatMessageInputBar.OnChooseAtRequest() {
            @Override
            public void onStartChoose(OnChooseCallback callback) {
                // Holds one pending choice; a later request replaces it.
                chooseCallback = callback;
                // chatId serves as the group id. onChooseMembersEvent checks this fixed request id
                // to recognise replies to this request.
                ChooseGroupMemberFragment fragment = ChooseGroupMemberFragment.newInstance(chatId, "选择你要@的人", "group_chat_request_id");
                addFragment(fragment);
            }
        });
        chatRecyclerAdapter.setOnAvatarLongClickedListener(new OnAvatarLongClickedListener() {
            @Override
            public void onAvatarLongClicked(String userName, CTChatMessage message) {
                // Long-pressing an avatar inserts an @ mention for that sender without opening the
                // chooser.
                chatMessageInputBar.addAtText(message.getSenderJId(), userName);
            }
        });

        settingButton = (ImageView) getView().findViewById(R.id.setting);
        settingButton.setImageResource(R.drawable.imkit_group_icon);
        settingButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                GroupChatSettingFragment fragment = GroupChatSettingFragment.newInstance(chatId);
                addFragment(fragment);
                scrollToLatest();
            }
        });
        toolsButton = getView().findViewById(R.id.chat_tools);
        toolsButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (getActivity() != null) {
                    CtripH5Manager.goToH5AdvContainerWithWebviewHistoryBack(getActivity(),
                            ChatRestConfig.toolBoxURL + chatId, null);
                    logToolsClick();
                }
            }
        });
        // The group info arrives later as a LoadGroupInfoEvent, handled by onEvent.
        mPresenter.loadGroupChatInfo();
        if (sharedMessage != null) {
            mPresenter.shareChatMessage(sharedMessage);
        }
    }


    @Subscribe
    public void onChooseMembersEvent(ChooseGroupMemberEvent event) {
        // Ignores events with another request id, and events that arrive while no callback is
        // stored. On success the member is passed on only if its group id equals chatId, so a
        // member from another group is dropped without a callback. A cancel calls onChooseCancel.
        // The callback is not cleared afterwards.
        if (chooseCallback != null && StringUtil.equals(event.requestId, "group_chat_request_id")) {
            if (event.success) {
                // check group id
                if (StringUtil.equals(event.member.getGroupId(), chatId)) {
                    chooseCallback.onChooseSuccess(event.member);
                }
            } else {
                chooseCallback.onChooseCancel();
            }
        }
    }

    private void showGroupInfo(CTChatGroupInfo groupInfo) {
        if (groupInfo != null) {
            try {
                // check if theme group
                if (StringUtil.equals(groupInfo.getGroupType(), "1001") || StringUtil.equals(groupInfo.getGroupType(), "1002")) {
                    String groupExtend = groupInfo.getExtend();
                    JSONObject extendJson = new JSONObject(groupExtend);
                    String buType = extendJson.getString("butype");
                    JSONObject buJson = new JSONObject(buType);
                    int isThemeGroup = buJson.optInt("IsThemeGroup", 0);
                    if (isThemeGroup == 1) {
                        toolsButton.setVisibility(View.GONE);
                    } else {
                        toolsButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    toolsButton.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                LogUtil.e("error when parse group info extend", e);
            }
            // The banner appears only when ChatGroupManager says this bulletin should be shown.
            // Its text is the bulletin title, or the bulletin body when the title is empty.
            // Nothing shows if both are empty.
            boolean needShowGroupNotice = ChatGroupManager.instance().needShowGroupNotice(groupInfo.getGroupId(), groupInfo.getBulletin());
            if (needShowGroupNotice) {
                String noticeTitle = "";
                if (StringUtil.isEmpty(groupInfo.getBulletinTitle())) {
                    noticeTitle = groupInfo.getBulletin();
                } else {
                    noticeTitle = groupInfo.getBulletinTitle();
                }
                if (!StringUtil.isEmpty(noticeTitle)) {
                    vsChatNotice.setVisibility(View.VISIBLE);
                    noticeCloseButton = $(getView(), R.id.chat_group_notice_close);
                    noticeText = (TextView) $(getView(), R.id.chat_notice_text);
                    noticeText.setText("公告: " + noticeTitle);
                    // Both the banner and its close button are handled by onClick in this class.
                    vsChatNotice.setOnClickListener(this);
                    noticeCloseButton.setOnClickListener(this);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoadGroupInfoEvent event) {
        // Only successful loads for this chat's group are used, so refreshHeader here logs only
        // the success codes. Failures and other groups' info are ignored.
        if (event.success && event.groupInfo != null && StringUtil.equals(event.groupInfo.getGroupId(), chatId)) {
            refreshHeader(event.success);
            groupInfo = event.groupInfo;
            showGroupInfo(groupInfo);
        }
    }

    @Override
    public String generateChatId() {
        return chatId;
    }

    @Override
    public ConversationType generateConversationType() {
        return ConversationType.group_chat;
    }

    /**
     * Both branches read groupInfo, which onEvent sets before these listeners are attached in
     * showGroupInfo.
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.chat_notice_stub) {
            showNoticeDialog();
            hideKeyboardAndStopAudio();

        } else if (i == R.id.chat_group_notice_close) {
            vsChatNotice.setVisibility(View.GONE);
            // Hides the banner, then saves this group's current bulletin with the flag true.
            ChatGroupManager.instance().saveGroupNotice(groupInfo.getGroupId(), groupInfo.getBulletin(), true);

        }
    }

    /**
     * Shows the full bulletin with its title in a dialog that closes on an outside touch or on its
     * close button. The content view is set after show(). The body text scrolls, and URLUtils
     * processes the bulletin text for HTTP and tel links.
     */
    public void showNoticeDialog() {
        final AlertDialog noticeDialog = new AlertDialog.Builder(getActivity()).create();
        noticeDialog.show();
        noticeDialog.setCanceledOnTouchOutside(true);
        noticeDialog.getWindow().setContentView(R.layout.chat_group_bulletin);
        TextView textView = (TextView) noticeDialog.getWindow().findViewById(R.id.chat_group_notice_rl_text);
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
        textView.setText(groupInfo.getBulletin());
        TextView titleText = (TextView) noticeDialog.getWindow().findViewById(R.id.chat_notice_time_text);
        titleText.setText(groupInfo.getBulletinTitle());
        URLUtils.changeHttpOrTelURLView(textView, groupInfo.getBulletin());
        noticeDialog.getWindow().findViewById(R.id.chat_group_notice_rl_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeDialog.dismiss();
            }
        });
    }


    /**
     * Logs two action codes, detail and announcement, each choosing its success or failed variant
     * from isSuc, with ChannelCode set to im.
     */
    private void refreshHeader(boolean isSuc) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("ChannelCode", "im");
        CtripActionLogUtil.logCode(
                (isSuc) ? "im_groupchat_getdetail_success"
                        : "im_groupchat_getdetail_failed", map);
        CtripActionLogUtil.logCode(
                (isSuc) ? "im_groupchat_announcement_success"
                        : "im_groupchat_announcement_failed", map);
    }

    /**
     * Only logs the announcement-click action code.
     */
    private void hideKeyboardAndStopAudio() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("ChannelCode", "im");
        CtripActionLogUtil.logCode("im_groupchat_clickannouncement", map);
    }

    /**
     * Only logs the settings-click action code.
     */
    private void scrollToLatest() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("ChannelCode", "im");
        CtripActionLogUtil.logCode("im_groupchat_clicksetting", map);
    }

    private void logToolsClick() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("ChannelCode", "im");
        CtripActionLogUtil.logCode("im_groupchat_clicktools", map);
    }

    /**
     * Example: with createTime 123 the tag ends in "_group_chat_123", so instances created in
     * different milliseconds get different tags.
     */
    @Override
    public String generateTag() {
        return getClass().getName() + "_group_chat_" + createTime;
    }

    @Override
    protected String generatePageId() {
        return "IM_groupchat";
    }
}
