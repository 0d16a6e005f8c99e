/*
 * Base screen for one chat conversation, single or group, that builds the message list and input
 * bar and forwards user actions to a ChatDetailPresenter. Subclasses supply the conversation ID
 * and type, which the presenter, adapter and event filters all use. onCreate reads the launch
 * arguments and starts loading. onActivityCreated finds views, wires listeners, registers with
 * EventBus and loads again. onDestroyView marks the chat read and releases the listeners and the
 * presenter. EventBus handlers act only on events that match this conversation, updating the
 * header, deleting or forwarding messages, or leaving the screen.
 */
package ctrip.android.imkit.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.contract.ChatDetailContact;
import ctrip.android.imkit.contract.OnReSendClickedListener;
import ctrip.android.imkit.manager.AudioPlayManager;
import ctrip.android.imkit.manager.EventBusManager;
import ctrip.android.imkit.manager.ImageLoaderManager;
import ctrip.android.imkit.presenter.ChatDetailPresenter;
import ctrip.android.imkit.utils.InputMethodUtils;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.ActionDeleteMessageEvent;
import ctrip.android.imkit.viewmodel.events.ActionForwardMessageEvent;
import ctrip.android.imkit.viewmodel.events.ConnectStatusChangeEvent;
import ctrip.android.imkit.viewmodel.events.DeleteConversationEvent;
import ctrip.android.imkit.viewmodel.events.DisturbSettingEvent;
import ctrip.android.imkit.viewmodel.events.GetConversationEvent;
import ctrip.android.imkit.viewmodel.events.HasReadEvent;
import ctrip.android.imkit.widget.RoundImageView;
import ctrip.android.imkit.widget.chat.ChatMessageInputBar;
import ctrip.android.imkit.widget.chat.ChatRecyclerAdapter;
import ctrip.android.imlib.CTChatClient;
import ctrip.android.imlib.callback.CTChatResultCallBack;
import ctrip.android.imlib.chatenum.ConversationType;
import ctrip.android.imlib.listener.OnConnectionStatusChangedListener;
import ctrip.android.imlib.listener.OnConversationDeletedListener;
import ctrip.android.imlib.model.CTConversationInfo;
import ctrip.android.imlib.service.CTChatMessage;
import ctrip.android.view.gallery.GalleryView;
import ctrip.android.view.gallery.ImageItem;
import ctrip.base.logical.picupload.ImagePicker;
import ctrip.foundation.util.LogUtil;
import ctrip.foundation.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 聊天详情的基类，不区分群聊和单聊
 */

public abstract class BaseChatFragment extends BasePresenterFragment<ChatDetailContact.IPresenter> implements ChatDetailContact.IView,OnConversationDeletedListener {
    /**
     * Argument keys read in onCreate. A non-empty chatFrom value marks the screen as opened from
     * outside, which changes how back() exits.
     */
    public static final String CHAT_FROM = "chatFrom";
    public static final String CHAT_ID = "chatId";
    public static final String CHAT_MESSAGE = "chatMessage";
    public static final String CHAT_BIZTYPE = "chatBizType";
    public static final String CHAT_HOME_URL = "chatHomeURL";

    /**
     * Parcelable message passed under chatMessage; read in onCreate and kept for subclasses.
     */
    protected CTChatMessage sharedMessage;
    /**
     * Raw ID from the arguments. onDeleted and the disturb-setting handler compare against it,
     * while the other handlers use generateChatId().
     */
    protected String chatId;
    private boolean openedFromExternal; // 是否从外部进入
    protected ChatRecyclerAdapter chatRecyclerAdapter;
    protected RecyclerView rvChats;
    protected LinearLayoutManager layoutManager;
    protected RoundImageView rivIcon;
    protected ImageView ivRing;
    protected TextView tvTitle;
    protected  View vsChatNotice;

    protected GalleryView galleryView;
    protected ChatMessageInputBar chatMessageInputBar;
    //聊天所展示的会话相关信息
    private CTConversationInfo conversationInfo;
    // 会话之业务类型
    private  String bizType;
    private String homeUrl;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, otherwise this first lookup throws
        // NullPointerException.
        openedFromExternal = !StringUtil.isEmpty(getArguments().getString(CHAT_FROM));
        bizType = getArguments().getString(CHAT_BIZTYPE);
        homeUrl = getArguments().getString(CHAT_HOME_URL);
        chatId = getArguments().getString(CHAT_ID);
        sharedMessage = getArguments().getParcelable(CHAT_MESSAGE);
        // mPresenter already exists because BasePresenterFragment.onCreate, called above, creates
        // it. The page size of 15 is also given to the adapter.
        mPresenter.initChatInfo(15, generateChatId(), generateConversationType());//展示多少条信息，会话ID，会话类型
        // Loading starts before any views exist. resetAllMessages drops results while the adapter
        // is null, and onActivityCreated loads again once the adapter is built.
        mPresenter.loadChatMessages();
        // Registered here and removed in onDestroyView.
        CTChatClient.getInstance("im").setOnConversationDeletedListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.imkit_fragment_chat, container, false);
        // Paired with unregisterEvent in onDestroyView.
        mPresenter.registerEvent();//注册事件
        return view;
    }

    /**
     * 会话删除回调
     */
    @Override
    public void onDeleted(String friendId, CTChatResultCallBack.ErrorCode errorCode) {
        // Ignores deletions of other conversations, and calls that arrive after the fragment has
        // left its activity.
        if (getActivity() == null || !StringUtil.equals(friendId, chatId)) return;
        getActivity().finish();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mPresenter.unregisterEvent();
        // Both read marks run before clean() at the end of this method.
        mPresenter.markAsReadLocal();
        mPresenter.markAsReadToServer();//在onDestoryView中再执行一遍标记已读操作，确保离开之前会得到标记
        InputMethodUtils.hideSoftKeyboard(chatMessageInputBar);
        AudioPlayManager.instance().stopAnyway(getContext());
        // Carries generateChatId() so that subscribers can tell which conversation was read.
        EventBusManager.postOnUiThread(new HasReadEvent(generateChatId()));//发送会话结束已读的事件
        CTChatClient.getInstance("im").removeOnConversationDeletedListener(this);
        mPresenter.clean();
        // Pairs with the register at the start of onActivityCreated, so the @Subscribe handlers
        // get events only while the view exists.
        EventBusManager.unregister(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EventBusManager.register(this);

        rvChats = $(getView(), R.id.recycler);
        chatMessageInputBar = $(getView(), R.id.input_pan);
        tvTitle = $(getView(), R.id.chat_title);
        galleryView = $(getView(), R.id.image_gallery);
        rivIcon = $(getView(), R.id.chat_icon);
        ivRing = $(getView(), R.id.group_chat_title_image_ring);
        vsChatNotice = $(getView(), R.id.chat_notice_stub);

        // 15 matches the page size given to the presenter in onCreate.
        chatRecyclerAdapter = new ChatRecyclerAdapter(15,generateChatId(), mPresenter);
        rvChats.setAdapter(chatRecyclerAdapter);//设置聊天详情的适配器
        layoutManager = new LinearLayoutManager(getContext());
        // With a reversed layout, position 0 is the newest message, drawn at the bottom, which is
        // why scrollToLatest scrolls to 0.
        layoutManager.setReverseLayout(true);//反转布局，最新的消息在底部
        rvChats.setLayoutManager(layoutManager);

        $(getView(), R.id.chat_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        rvChats.addOnScrollListener(new RecyclerView.OnScrollListener() {//聊天界面上拉加载更多
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // In the reversed list, the last completely visible position is the oldest message
                // on screen, nearest the top.
                int lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();
                // A view type of -1 at that position marks the top of loaded history, so scrolling
                // there asks the presenter for the next older page.
                if (chatRecyclerAdapter.getItemViewType(lastVisiblePosition) == -1) {// 当滑到顶部刷新更多
                    mPresenter.loadMoreChatMessages();
                }
            }
        });

        chatRecyclerAdapter.setOnReSendClickedListener(new OnReSendClickedListener() {
            @Override
            public void onReSend(CTChatMessage msg) {//再次发送消息
                mPresenter.reSendChatMessages(msg);
            }
        });

        // SOFT_INPUT_STATE_HIDDEN keeps the keyboard closed on entry; ADJUST_RESIZE shrinks the
        // window so the input bar stays above the keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);//设置adjustResize模式
        chatMessageInputBar.setOnInputTapedListener(new ChatMessageInputBar.OnInputTapedListener() {
            @Override
            public void onInputTapped() {
                // Jumps to the newest message when the input field is tapped.
                layoutManager.scrollToPosition(0);
            }
        });

        rvChats.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the list resets the input bar. Returning false leaves the touch to the
                // RecyclerView, so scrolling still works.
                chatMessageInputBar.resetPosition();
                return false;
            }
        });


        chatMessageInputBar.setGroupChat(generateConversationType() == ConversationType.group_chat);
        chatMessageInputBar.setOnSendMessageListener(new ChatMessageInputBar.OnSendMessageListener() {
            @Override
            public void onSendText(String text) {//输入框发送消息事件
                // Each send path hands the content to the presenter and then scrolls to position
                // 0, so the new message is in view.
                mPresenter.sendTextMessage(text);
                scrollToLatest();
            }

            @Override
            public void onSendImage(ArrayList<ImagePicker.ImageInfo> imageFileList) {//输入框发送图片消息事件
                mPresenter.sendImageMessage(imageFileList);
                scrollToLatest();
            }

            @Override
            public void onSendAudio(float time, String filePath) {//输入框发送语音消息事件
                mPresenter.sendAudioMessage(time, filePath);
                scrollToLatest();
            }
            @Override
            public void onSendAt(String msg, Collection<String> atPartnerIds) {
                mPresenter.sendAtMessage(msg,atPartnerIds);
                scrollToLatest();
            }

            @Override
            public void onPasteImage(CTChatMessage message) {
                mPresenter.sendPasteImageMessage(message);
                scrollToLatest();
            }
        });

        // 补充用户信息
        if (conversationInfo != null) {
            // conversationInfo outlives a recreated view, so the header is filled at once from the
            // cached info and shown as connected.
            refreshHeader(true);
        }

        // Second load, now that the adapter exists to receive the results.
        mPresenter.loadChatMessages();
        mPresenter.loadConversationInfo(false);
        mPresenter.markAsReadLocal();
        LogUtil.d("------imkit on activity created end:" + System.currentTimeMillis());
    }

    @Override
    public void showImagesGallery(View triggerView, List<ImageItem> imageItems, int beginIndex) {
        galleryView.initData(triggerView, imageItems, beginIndex);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // A hidden fragment does not get onStop, so hiding runs the same keyboard and audio
        // cleanup here.
        super.onHiddenChanged(hidden);
        if (hidden) {
            hideKeyboardAndStopAudio();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        hideKeyboardAndStopAudio();
    }

    private void hideKeyboardAndStopAudio() {
        InputMethodUtils.hideSoftKeyboard(chatMessageInputBar);
        AudioPlayManager.instance().stopAnyway(getContext());
    }

    @Override
    public boolean onBackPressed() {
        // Returns back()'s result, which is false only when the screen was opened from outside.
        return back();
    }

    /**
     * 接受到刷新显示会话信息事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateConversation(GetConversationEvent event) {//接受到GetConversationEvent事件后刷新页面
        // Drops null info and info for another partner ID, so one chat's header is never
        // overwritten by another's.
        if (event.conversationInfo == null || !StringUtil.equals(event.conversationInfo.getPartnerId(), generateChatId())) {
            return;
        }
        //接收的会话信息与此会话id一致的话
        conversationInfo = event.conversationInfo;
        // Always rendered as connected.
        refreshHeader(true);
    }

    @Subscribe
    public void settingQuitEvent(DeleteConversationEvent event) {
        if (StringUtil.equals(event.mPartnerID, generateChatId())) {
            // Leaves the screen when a DeleteConversationEvent names this conversation.
            back();
        }
    }

    @Subscribe
    public void onEvent(DisturbSettingEvent disturbSettingEvent) {
        // Compares against the raw chatId argument rather than generateChatId().
        if (!StringUtil.equals(disturbSettingEvent.chatId, chatId)) {
            return;
        }

        // Applies only when the event's group flag matches this screen's type, so a single chat
        // and a group sharing an ID don't affect each other.
        if (disturbSettingEvent.isGroupChat == (generateConversationType() == ConversationType.group_chat)) {
            ivRing.setVisibility(disturbSettingEvent.isBlock ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 刷新备注名
     */
    private void refreshHeader(boolean connected) {//刷新界面，要刷新的空间为title图标或者title的文字
        // Nothing is drawn until conversation info has arrived.
        if (conversationInfo == null) {
            return;
        }
        // Without a title, the avatar is shown in place of the text; otherwise the title text is
        // shown and the avatar is hidden.
        if (StringUtil.isEmpty(conversationInfo.getTitle())) {
            rivIcon.setVisibility(View.VISIBLE);
            tvTitle.setVisibility(View.GONE);
            ImageLoaderManager.instance().displayImage(conversationInfo.getAvatarUrl(), rivIcon);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
            rivIcon.setVisibility(View.GONE);
            tvTitle.setText(conversationInfo.getTitle());
        }
        // The suffix is appended to tvTitle's current text: title "A" with connected false shows
        // "A(未连接)". With an empty title, the suffix goes onto the hidden TextView's earlier text.
        tvTitle.setText(tvTitle.getText() + (connected ? "" : "(未连接)"));
        // Ring visibility follows the stored block flag; the DisturbSettingEvent handler can
        // change it later.
        ivRing.setVisibility(conversationInfo.getIsBlock() ? View.VISIBLE : View.GONE);
    }

    private void scrollToLatest() {//跳转最新的消息
        layoutManager.scrollToPosition(0);//反转布局中0对应最新的消息
    }

    @Override//创建presenter
    protected ChatDetailContact.IPresenter createPresenter() {
        return new ChatDetailPresenter(this);
    }

    /**
     * 重新设置所有消息
     */
    @Override
    public void resetAllMessages(List<ImkitChatMessage> messages, boolean isAutoLoading, boolean isFirstPage) {
        // The adapter is null until onActivityCreated builds it, and results that arrive earlier
        // are dropped.
        if (chatRecyclerAdapter != null) {
            // isAutoLoading decides whether the adapter offers more history for the scroll
            // listener to request.
            chatRecyclerAdapter.enableLoadMore(isAutoLoading);//设置是否可以加载更多
            chatRecyclerAdapter.setMessages(messages);//设置源数据
            // Later pages keep the current scroll position.
            if (isFirstPage) {//当加载第一页时，跳转到最新的消息
                scrollToLatest();
            }
        }
    }

    @Subscribe
    public void onEvent(ConnectStatusChangeEvent event) {
        if (event.connectionStatus != null) {//连接状态变化
            // Any status other than CONNECTED adds the not-connected suffix; a null status is
            // ignored.
            refreshHeader(event.connectionStatus == OnConnectionStatusChangedListener.ConnectionStatus.CONNECTED);//根据是否已连接刷新标题
        }
    }

    /**
     * 删除消息
     */
    @Subscribe
    public void onEvent(ActionDeleteMessageEvent event) {//长按消息，选择删除操作后触发事件
        // Matches the message's partner JId against this conversation, so an event meant for
        // another chat is ignored.
        if (event.ctChatMessage != null && StringUtil.equals(event.ctChatMessage.getPartnerJId(), generateChatId())) {//只处理对应的会话信息
            mPresenter.actionDeleteMessage(event.ctChatMessage);
        }
    }

    /**
     * 转发消息
     */
    @Subscribe
    public void onEvent(ActionForwardMessageEvent event) {//长按消息，选择转发操作后触发事件
        if (event.ctChatMessage != null && StringUtil.equals(event.ctChatMessage.getPartnerJId(), generateChatId())) {
            // Opens the share list in forward mode on top of this fragment, passing the message to
            // send.
            addFragment(ShareListFragment.newInstance(ShareListFragment.ShareType.TRANSMIT, null, event.ctChatMessage));
        }
    }

    /**
     * Returns true when the press is handled here, either by closing an open gallery first or by
     * removing this fragment. When the screen was opened from outside, it finishes the activity
     * and returns false.
     */
    public boolean back() {//会话信息会回退退出
        if (galleryView.isViewPagerVisiable()) {
            galleryView.finishPageView();
            return true;
        }

        if (openedFromExternal) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return false;
        }

        dismissSelf();
        return true;
    }

    /**
     * Conversation ID used by the presenter, adapter and event filters. onCreate calls it before
     * any views exist.
     */
    public abstract String generateChatId();

    /**
     * Conversation type. group_chat sets the input bar to group mode and filters disturb-setting
     * events.
     */
    public abstract ConversationType generateConversationType();

}
