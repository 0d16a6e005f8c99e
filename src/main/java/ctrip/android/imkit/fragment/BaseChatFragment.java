/*
 * Runs a one-to-one or group chat screen. It reads the launch options, hands loading, sending and
 * read-marking to a presenter, and shows the messages in a reversed RecyclerView above an input
 * bar. Lifecycle callbacks drive the flow: onCreate resolves the chat id and starts the presenter,
 * onActivityCreated binds views and wires the input, scroll, touch and map listeners, and onResume
 * and onStop handle read marking and typing signals. EventBus subscriptions and two broadcast
 * receivers bring outside events in, and most of them are filtered by the current chat id.
 * Subclasses supply the chat id and conversation type and override hooks that default to off or
 * empty here; clean() tears the page down, and pageCleaned guards its unregistering.
 */
package ctrip.android.imkit.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imbridge.callback.CTIMMapCallback;
import ctrip.android.imbridge.callback.CTIMPermissionCallback;
import ctrip.android.imbridge.callback.CTIMVoIPCallback;
import ctrip.android.imbridge.model.image.CTIMImageInfo;
import ctrip.android.imbridge.model.map.MapModel;
import ctrip.android.imbridge.model.permission.CTIMPermissionResult;
import ctrip.android.imbridge.model.voip.CTIMVoIPResult;
import ctrip.android.imbridge.model.voip.VoIPResultType;
import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.FilePreviewActivity;
import ctrip.android.imkit.R;
import ctrip.android.imkit.ai.AIGroupChatFragment;
import ctrip.android.imkit.contract.ChatDetailContact;
import ctrip.android.imkit.contract.IAudioController;
import ctrip.android.imkit.contract.OnReSendClickedListener;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.dependent.ChatImageManager;
import ctrip.android.imkit.dependent.ChatStatusBarUtil;
import ctrip.android.imkit.dependent.ChatVoIPManager;
import ctrip.android.imkit.extend.ChatExtendHolderFactory;
import ctrip.android.imkit.extend.ChatExtendObject;
import ctrip.android.imkit.extend.ChatExtendViewListener;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.mbconfig.SpecialNickConfig;
import ctrip.android.imkit.media.ChatVideoPlayerActivity;
import ctrip.android.imkit.permission.PermissionUtils;
import ctrip.android.imkit.presenter.ChatDetailPresenter;
import ctrip.android.imkit.utils.ChatMessageHandlerUtil;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.IMPermissionUtils;
import ctrip.android.imkit.utils.IMPlusUtil;
import ctrip.android.imkit.utils.InputMethodUtils;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.utils.NotificationUtil;
import ctrip.android.imkit.utils.ResourceUtil;
import ctrip.android.imkit.utils.TimeUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.CTChatMessageSendCallBack;
import ctrip.android.imkit.viewmodel.IMLocationParams;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.ActionBaseTransMsgEvent;
import ctrip.android.imkit.viewmodel.events.ActionDeleteMessageEvent;
import ctrip.android.imkit.viewmodel.events.ActionFavoriteMessageEvent;
import ctrip.android.imkit.viewmodel.events.ActionFileChooseEvent;
import ctrip.android.imkit.viewmodel.events.ActionForwardMessageEvent;
import ctrip.android.imkit.viewmodel.events.ActionPermissionRequestEvent;
import ctrip.android.imkit.viewmodel.events.ActionRecallMessageEvent;
import ctrip.android.imkit.viewmodel.events.ActionRecallMessageReEditEvent;
import ctrip.android.imkit.viewmodel.events.ActionTranslateMessageEvent;
import ctrip.android.imkit.viewmodel.events.ActionUnregisterHolder;
import ctrip.android.imkit.viewmodel.events.ChatAvatarClickEvent;
import ctrip.android.imkit.viewmodel.events.ChatCreateEvent;
import ctrip.android.imkit.viewmodel.events.ChatFileMessageClickEvent;
import ctrip.android.imkit.viewmodel.events.ChatVideoPlayEvent;
import ctrip.android.imkit.viewmodel.events.DeleteConversationEvent;
import ctrip.android.imkit.viewmodel.events.DisturbSettingEvent;
import ctrip.android.imkit.viewmodel.events.EmotionSendEvent;
import ctrip.android.imkit.viewmodel.events.GetConversationEvent;
import ctrip.android.imkit.viewmodel.events.P2PCallMessageClickEvent;
import ctrip.android.imkit.viewmodel.events.PersonRemarkEvent;
import ctrip.android.imkit.viewmodel.events.SystemCustomMessageClickEvent;
import ctrip.android.imkit.widget.FixedLinearLayoutManager;
import ctrip.android.imkit.widget.IMKitFontView;
import ctrip.android.imkit.widget.IMKitMultiContentDialog;
import ctrip.android.imkit.widget.chat.BaseChatUserMessageHolder;
import ctrip.android.imkit.widget.chat.ChatEditText;
import ctrip.android.imkit.widget.chat.ChatMessageInputBar;
import ctrip.android.imkit.widget.chat.ChatRecyclerAdapter;
import ctrip.android.imkit.widget.pulltorefresh.PtrDefaultListener;
import ctrip.android.imkit.widget.pulltorefresh.PullToRefreshLayout;
import ctrip.android.imkit.widget.pulltorefresh.interfaces.FooterViewFactory;
import ctrip.android.imkit.widget.pulltorefresh.support.PtrFrameLayout;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.config.IMSDKConfig;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.db.store.CTChatConversationDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.implus.ai.FakeDataUtil;
import ctrip.android.imlib.sdk.implus.ai.Member;
import ctrip.android.imlib.sdk.listener.IMConversationManagerListener;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMAudioMessage;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMFileMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.imlib.sdk.model.IMThreadInfo;
import ctrip.android.imlib.sdk.model.IMUserInfo;
import ctrip.android.imlib.sdk.msg.IMChatService;
import ctrip.android.imlib.sdk.support.audio.CTChatPlayerManager;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.user.IMUserService;
import ctrip.android.imlib.sdk.utils.ChatDateUtil;
import ctrip.android.imlib.sdk.utils.Constants;
import ctrip.android.imlib.sdk.utils.FileUtil;
import ctrip.android.imlib.sdk.utils.NetworkUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.IMDialogHelper;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.utils.IconFont;
import ctrip.android.kit.widget.IMGalleryView;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must implement generateChatId and generateConversationType. Most view hooks in this
 * class return false, null or an empty string, or do nothing, so a subclass turns on VoIP, file
 * sending, the order entrance, typing signals or translation by overriding the matching need or is
 * method.
 */
public abstract class BaseChatFragment extends BasePresenterFragment<ChatDetailContact.IPresenter>
        implements ChatDetailContact.IView, IAudioController, ShareListFragment.ShareActionListener, CTChatMessageSendCallBack, IMConversationManagerListener {

    public static final String CHAT_OPTIONS = "chatOptions";
    /**
     * Page size used for the adapter, for the presenter's initChatInfo and for every
     * latest-message fetch. It also seeds DEFAULT_MESSAGE_FIRST_GET.
     */
    public static final int DEFAULT_MESSAGE_PER_PAGE = 20;
    /**
     * Cap passed to the database unread count in updateTitleBar. refreshUnreadCount shows any
     * count of 100 or more as "99+", so larger exact values would not change what the user sees.
     */
    private static final int UNREAD_LIMIT = 100;
    protected IMTextView tvTitle;//聊天标题
    protected IMTextView tvCount;//消息未读数
    protected ImageView ivRing; //消息免打扰设置图标

    protected FixedLinearLayoutManager layoutManager;
    protected ChatRecyclerAdapter chatRecyclerAdapter;

    protected ChatMessageInputBar chatMessageInputBar;

    protected PullToRefreshLayout ptrLayout;

    /**
     * Lowercased with the default locale in onCreate. Most event handlers compare incoming partner
     * ids against it, or against generateChatId(), ignoring case.
     */
    protected String chatId;
    protected int bizType;
    protected int unReadMessageCount;
    protected boolean fromBu;
    protected boolean fromPush;

    public LinearLayout chat_titles_layout;
    protected LinearLayout llExtendNotice;
    public LinearLayout chat_extend_guide;
    public LinearLayout chat_extend_toolview;
    protected LinearLayout llNoticeStubs;
    protected ChatEditText chat_input;
    protected boolean mVoIPOpen;
    protected String myUID;
    protected View vsChatNotice;
    protected HashMap<String, ArrayList<String>> supportSingleTranslateBizTypes;
    protected HashMap<String, ArrayList<String>> supportTranslateBizTypes;
    /**
     * -1 means page translation is not offered. initTranslateStatus sets 0 when the biz type
     * supports it, and setTranslateStatus treats 0 as closed and 1 as open; needTransTextMsg is
     * true for any value of 0 or more.
     */
    protected int translateStatus = -1;
    protected View mPageRootView;
    protected IMGalleryView galleryView;
    protected ChatExtendObject<IMTextMessage> translateExtendOb;
    protected String customerThreadID; //客服接待组会话id
    public IMConversation conversationInfo;
    protected ChatMessageInputBar.InputOptions inputOptions;
    private String chatFrom;
    protected String inputTitle;
    protected String homeUrl;
    protected ChatActivity.Options chatOptions;
    /**
     * Set once, by clean(). It stops clean's unregistering block from running twice and tells
     * onDestroy that the send callback is already removed.
     */
    protected boolean pageCleaned;
    protected IMMessage sharedMessage;
    protected View commonTitleView;
    protected IMKitFontView ivBack;
    protected IMKitFontView settingView;
    protected IMKitFontView closeCustomer;
    protected IMKitFontView transAgent;
    protected IMKitFontView callAgent;
    protected IMKitFontView ebkSetting;
    protected IMKitFontView userComplaint;
    protected IMKitFontView prodDetail;
    protected IMUserInfo partnerUserInfo;
    protected View commonTitleTextDisturbLayout;
    /**
     * Instance copy of the page size that needHistoryLimit returns, so a subclass can change the
     * first load size without changing DEFAULT_MESSAGE_PER_PAGE.
     */
    protected int DEFAULT_MESSAGE_FIRST_GET = DEFAULT_MESSAGE_PER_PAGE;
    /**
     * While true, the pull-to-refresh header may load older messages, and resetAllMessages keeps
     * the adapter's own load-more off; onRefreshBegin and ptrComplete both set it back to false.
     */
    protected boolean needPtLoadData = false;
    protected RecyclerView rvChats;//消息列表
    /**
     * Call id of the VoIP call that last reported SUCCESS. onVoIPStatusEvent accepts a finish
     * callback only when the callback's id equals this value.
     */
    private String voIPCallId;


    @Override
    protected ChatDetailContact.IPresenter createPresenter() {
        // The presenter is built with this fragment as its view. Base lifecycle code stores it in
        // mPresenter, which every method below uses.
        return new ChatDetailPresenter(this);
    }

    protected void callOnGroupChat() {
    }

    /**
     * Starts a one-to-one VoIP call. Results come back to onVoIPStatusEvent, the same method that
     * also receives CTIMVoIPResult over EventBus.
     */
    protected void callOnChat() {
        ChatVoIPManager.callOnChat(getActivity(), conversationInfo, partnerUserInfo,
                chatId, generatePageCode(), new CTIMVoIPCallback() {
                    @Override
                    public void onVoIPBack(CTIMVoIPResult voIPResult) {
                        onVoIPStatusEvent(voIPResult);
                    }
                });
    }

    /**
     * The single-message translate map is fetched on every call. translateStatus moves from -1 to
     * 0 only when page translation is supported for this bizType.
     */
    protected void initTranslateStatus() {
        supportSingleTranslateBizTypes = IMPlusUtil.getSingleTranslateBizType();
        if (isSupportPageTranslate()) {
            translateStatus = 0;
        }
    }

    /**
     * The map is loaded lazily. Its key is bizType as a decimal string, so bizType 12 looks up
     * "12". If IMPlusUtil returns null, the result is false and the fetch is retried on the next
     * call.
     */
    protected boolean isSupportPageTranslate() {
        if (supportTranslateBizTypes == null) {
            supportTranslateBizTypes = IMPlusUtil.getTranslateBizType();
        }
        return supportTranslateBizTypes != null && supportTranslateBizTypes.containsKey(bizType + "");
    }

    @Override
    public void onConversationChanged(List<IMConversation> conversations) {

    }

    @Override
    public void onConversationRemove(String partnerId, IMResultCallBack.ErrorCode code) {
        if (getActivity() != null) {
            if (StringUtil.equalsIgnoreCase(partnerId, this.chatId)) {
                getActivity().finish();
            }
        }
    }


    @Override
    public void onConversationSyncStatusChange(int changedStatus, boolean isFullReload) {
        // Only status 1 is acted on: it hides the head loading indicator on the message list.
        // Every other status is ignored.
        if (changedStatus == 1) {
            showHeadLoading(false);
        }
    }

    /**
     * Must be called before onCreate. With null options chatId stays empty, so onCreate finishes
     * the activity.
     */
    public void setArguments(ChatActivity.Options chatOptions) {
        this.chatOptions = chatOptions;
    }


    /**
     * Called from the sync broadcast receiver. It asks the SDK for the latest page with no
     * callback, so this method does not touch the list itself; it then logs a trace carrying the
     * chat id.
     */
    private void doSyncMessage() {
        IMSDK.getService(IMConversationService.class).fetchLatestMessagesInConversation(
                chatId, DEFAULT_MESSAGE_PER_PAGE, null);
        Map<String, Object> json = new HashMap<>();
        json.put("chatId", chatId);
        IMActionLogUtil.logTrace("o_im_doSyncMessage", json);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // bizType is copied before super.onCreate so it is already set while the superclass runs.
        // It is copied again from the same options below.
        if (chatOptions != null) {
            bizType = chatOptions.bizType;
        }
        super.onCreate(savedInstanceState);
        // Each page starts with a new audio preload map in the shared Constants. clean() clears it
        // and sets it to null.
        Constants.preLoadAudios = new HashMap<>();
        ctrip.android.imkit.utils.Constants.typingPrompt = StringResUtil.getString2(R.string.key_im_servicechat_partnerinput);
        myUID = IMSDK.getService(IMLoginService.class).currentAccount();
        if (chatOptions != null) {
            chatFrom = chatOptions.chatFrom;
            bizType = chatOptions.bizType;
            chatId = chatOptions.chatId;
            // The id is lowercased only when it is non-empty, so null stays null and fails the
            // emptiness check below.
            if (!TextUtils.isEmpty(chatId)) {
                chatId = chatId.toLowerCase(Locale.getDefault());
            }
            sharedMessage = chatOptions.chatMessage;
            customerThreadID = chatOptions.threadId;
            fromBu = chatOptions.fromBU;
            fromPush = chatOptions.fromPush;
            homeUrl = chatOptions.homeUrl;
            inputTitle = chatOptions.chatTitle;
            updateTitleText(inputTitle);
        }

        // With an empty chat id and an attached activity, the page finishes and skips all setup.
        // With an empty id and no activity, no setup runs either, which leaves chatHandler null.
        if (TextUtils.isEmpty(chatId) && getActivity() != null) {
            getActivity().finish();
        } else {
            // Presenter setup comes first. The send callback is registered under chatId, the
            // conversation listener under generateChatId(), and the main-thread handler is created
            // for the timed reset of the typing title.
            mPresenter.initChatInfo(DEFAULT_MESSAGE_PER_PAGE, generateChatId(), generateConversationType());
            registerMessageSendCallback();
            IMSDK.getService(IMConversationService.class).addConversationListener(BaseChatFragment.this, generateChatId());
            chatHandler = new Handler(Looper.getMainLooper());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container. The presenter events and
        // receivers registered here are undone in onDestroyView.
        mPageRootView = inflater.inflate(R.layout.imkit_fragment_chat, container, false);
        mPresenter.registerEvent();
        registerReceiver(getContext());
        return mPageRootView;
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter before super.onDestroyView makes the RecyclerView release its view
        // holders before the view hierarchy goes away.
        rvChats.setAdapter(null);
        super.onDestroyView();
        // Undoes what the create callbacks set up: input bar state, presenter events, soft
        // keyboard, conversation listener, EventBus and receivers. The unread count is reset so a
        // rebuilt view starts again from the database value.
        chatMessageInputBar.onDestory();
        mPresenter.unregisterEvent();
        InputMethodUtils.hideSoftKeyboard(chatMessageInputBar);
        IMSDK.getService(IMConversationService.class).removeConversationListener(BaseChatFragment.this, generateChatId());
        EventBusManager.unregister(this);
        unregisterReceiver(getContext());
        unReadMessageCount = 0;
    }

    @Override
    public void onDestroy() {
        // The send callback is removed here only when clean() has not already removed it.
        super.onDestroy();
        if (!pageCleaned) {
            removeMessageSendCallback();
        }
    }

    @Override
    public void setTranslateStatus(@IntRange(from = -1, to = 2) int status) {
        // Acts only when the status changes. 0 calls closePageTranslate, 1 calls
        // openPageTranslate, and -1 or 2 are only stored; for example, moving from 0 to 1 stores 1
        // and opens page translation.
        if (getTranslateSwitchStatus() != status) {
            translateStatus = status;
            if (status == 0) {
                closePageTranslate();
            } else if (status == 1) {
                openPageTranslate();
            }
        }
    }

    protected void showTranslateSwitch() {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Registering before posting means this fragment also receives its own ChatCreateEvent.
        // The handler ignores its own event and finishes the activity of any other chat fragment
        // still listening.
        super.onActivityCreated(savedInstanceState);
        EventBusManager.register(this);
        EventBusManager.post(new ChatCreateEvent(chatId, this));
        // The order of these calls matters: initRecyclerView assigns rvChats before the adapter is
        // set, and initTitleLayout binds tvTitle, ivBack and tvCount before the listeners below
        // and the title check at the end use them.
        getLatestThreadID();
        initPtrLayout();
        initRecyclerView();
        initInputBar();
        initTitleLayout();
        initTranslateStatus();
        galleryView = $(getView(), R.id.image_gallery);
        llExtendNotice = $(getView(), R.id.chat_extend_notice);
        llNoticeStubs = $(getView(), R.id.notice_stubs);
        chat_extend_guide = $(getView(), R.id.chat_extend_guide);
        chat_extend_toolview = $(getView(), R.id.chat_extend_toolview);
        chat_input = $(getView(), R.id.chat_input);
        vsChatNotice = $(getView(), R.id.chat_notice_stub);
        // The adapter needs the presenter and rvChats. The translate extension is attached only
        // outside the main app and only when a subclass returns a holder factory.
        chatRecyclerAdapter = new ChatRecyclerAdapter(DEFAULT_MESSAGE_PER_PAGE, generateChatId(), mPresenter, rvChats);
        chatRecyclerAdapter.setAudioController(this);
        ChatExtendHolderFactory<IMTextMessage> fac = getTranslateHolderFactory();
        if (!IMSDKConfig.isMainApp() && fac != null) {
            translateExtendOb = new ChatExtendObject<>(IMTextMessage.class, fac);
            chatRecyclerAdapter.setTranslateExtendOb(translateExtendOb);
        }
        rvChats.setAdapter(chatRecyclerAdapter);
        // Reverse layout with stack-from-end puts adapter position 0 at the bottom. Position 0 is
        // therefore the newest row, and scrollToBottomOnUI and isNewestMessageShow rely on this.
        layoutManager = new FixedLinearLayoutManager(getContext());
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        rvChats.setLayoutManager(layoutManager);
        // The first load size comes from needHistoryLimit, which defaults to 20.
        mPresenter.loadChatMessages(needHistoryLimit());

        // Both the back icon and the unread counter run the same back() logic.
        ivBack.setOnClickListener((v) -> back());
        tvCount.setOnClickListener((v) -> back());
        rvChats.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // In the reversed list, the last completely visible position is the topmost,
                // oldest row. When its view type is -1, older messages are requested, the same
                // test isLoadingOnTop uses. This runs on every scroll callback while that row
                // stays visible.
                int lastItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                int viewType = chatRecyclerAdapter.getItemViewType(lastItemPosition);
                if (viewType == -1) {
                    mPresenter.loadMoreChatMessages();
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LogUtil.d("onScrollStateChanged_setFresco", "state = " + newState);
                // Image loading is paused while the list moves and resumed only when it settles to
                // idle.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    IMImageLoaderUtil.resumeLoad();
                } else {
                    IMImageLoaderUtil.pauseLoad();
                }
            }
        });
        chatRecyclerAdapter.setOnReSendClickedListener(new OnReSendClickedListener() {
            @Override
            public void onReSend(IMMessage chatMessage) {
                // Logs the resend tap, including the subclass's currentChatStatus, then resends
                // the existing message with isAddNew false.
                Map<String, Object> json = new HashMap<>();
                json.put("reSendType", "click");
                json.put("localId", chatMessage.getLocalId());
                json.put("bizType", chatMessage.getBizType());
                json.put("chatId", chatMessage.getPartnerJId());
                json.put("currentStatus", currentChatStatus());
                IMActionLogUtil.logCode("c_im_message_reSend", json);
                reSendChatMessage(chatMessage, false);
            }
        });

        // 设置软键盘 Mode：SOFT_INPUT_ADJUST_RESIZE 并默认隐藏软键盘
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        chatMessageInputBar.setOnInputTapedListener(new ChatMessageInputBar.OnInputTapedListener() {
            @Override
            public void onInputTapped() {
                // Tapping or resetting the input bar brings the newest message into view.
                scrollToBottom();

            }

            @Override
            public void onInputReset() {
                scrollToBottom();

            }

            @Override
            public void onTextChanged(int count) {
                // A typing signal carrying the character count is sent only when a subclass opts
                // in through isSendTypingMessage, which is false here.
                if (isSendTypingMessage()) {
                    mPresenter.sendTypingMessageToUserId(chatId, count);
                }
            }
        });

        //添加定位回调
        chatMessageInputBar.setOnMapCallback(new CTIMMapCallback() {
            @Override
            public void onResult(ctrip.android.imbridge.model.ErrorCode resultCode, MapModel model) {
                // A failed result, a null model or a null position is dropped. Otherwise the map
                // fields are copied into IMLocationParams and sent as a location message.
                if (resultCode != ctrip.android.imbridge.model.ErrorCode.SUCCESS ||
                        model == null || model.position == null) return;
                IMLocationParams params = new IMLocationParams();
                params.lat = model.position.latitude;
                params.lng = model.position.longitude;
                params.address = model.address;
                params.city = model.city;
                params.country = model.country;
                params.thumburl = model.imageUrl;
                params.poiname = model.poiName;
                mPresenter.sendLocationMessage(params);
            }
        });

        rvChats.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes touch events on the list while the message operation pop
                // window is showing, so the list does not scroll or take taps under it.
                return ChatMessageManager.instance().isPopWindowShow();
            }
        });


        rvChats.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Each new touch on the list collapses the input bar. Returning false still lets
                // the list handle the gesture.
                if (e.getAction() == MotionEvent.ACTION_DOWN && chatMessageInputBar != null) {
                    chatMessageInputBar.resetPosition();
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
        // The input bar switches to group behaviour only for GROUP_CHAT; every other conversation
        // type counts as a single chat here.
        chatMessageInputBar.setGroupChat(generateConversationType() == ConversationType.GROUP_CHAT);
        chatMessageInputBar.setOnSendMessageListener(new ChatMessageInputBar.OnSendMessageListener() {

            // Text goes through sendTextMessage so that a subclass's isTextInvalid can reject it;
            // the other inputs go straight to the presenter.
            @Override
            public void onSendText(String content) {
                sendTextMessage(content);
            }

            @Override
            public void onSendImage(List<CTIMImageInfo> images) {
                mPresenter.sendImageMessage(images);
            }

            @Override
            public void onSendAudio(float time, String path) {
                mPresenter.sendAudioMessage(time, path);
            }

            @Override
            public void onSendAt(String content, Collection<String> ids) {
                mPresenter.sendAtMessage(content, ids);
            }

            @Override
            public void onPasteImage(IMMessage imkitChatMessage) {
                mPresenter.sendPasteImageMessage(imkitChatMessage);
            }

            @Override
            public void onSendSpeech(int speed, String content, String suggestion) {
                mPresenter.sendSpeechMessage(speed, content, suggestion);
            }
        });
        // Read from the local database. It is null when the conversation has not been created yet,
        // and updateTitleBar then shows a title derived from the chat id.
        conversationInfo = CTChatConversationDbStore.instance().conversationForId(chatId);
        updateTitleBar();
        chatRecyclerAdapter.showHeadLoading(false);
        String currentTitle = tvTitle.getText().toString();
        LogUtil.d("refreshTitle", "currentTitle = " + currentTitle);
        // An empty title, or one equal to the value derived from the chat id, means no real name
        // is known yet. User info is loaded for CHAT and group info for any other type.
        if (StringUtil.isEmpty(currentTitle) || currentTitle.equalsIgnoreCase(Utils.encryptUID(chatId))) {
            if (generateConversationType() == ConversationType.CHAT) {
                LogUtil.d("refreshTitle", "loaduserinfo");
                mPresenter.loadUserInfo();
            } else {
                LogUtil.d("refreshTitle", "loadgroupchatinfo");
                mPresenter.loadGroupChatInfo();
            }
        }
    }


    private void initRecyclerView() {
        rvChats = $(getView(), R.id.chat_recycler);
        // Extra bottom padding is applied only when the hook returns a positive value, and the
        // other three paddings are kept.
        int additionBottom = getMsgListBottomPadding();
        if (additionBottom > 0) {
            rvChats.setPadding(rvChats.getPaddingLeft(), rvChats.getPaddingTop(),
                    rvChats.getPaddingRight(), additionBottom);
        }
    }

    private void initPtrLayout() {
        ptrLayout = getView().findViewById(R.id.chat_ptr_layout);
        // The layout is used only for pulling from the top: footer load-more is off, horizontal
        // drags are ignored and header text is hidden. The footer listener is empty.
        ptrLayout.setLoadMoreEnable(false);
        ptrLayout.disableWhenHorizontalMove(true);
        ptrLayout.enableText(false);
        ptrLayout.setPtrListener(new PtrDefaultListener() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The flag is cleared before loading, so checkCanDoRefresh refuses another pull
                // until something sets it again.
                needPtLoadData = false;
                mPresenter.loadMoreChatMessages();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // No pull is allowed unless needPtLoadData is true; otherwise the library's
                // default check decides.
                if (!needPtLoadData) return false;
                return super.checkCanDoRefresh(frame, content, header);
            }
        });

        ptrLayout.setOnLoadMoreListener(new FooterViewFactory.LoadMoreListener() {
            @Override
            public void loadMore() {

            }
        });
    }

    @Override
    public String getSessionId() {
        return null;
    }

    @Override
    public boolean isIMPlusNew() {
        return false;
    }


    @Override
    public boolean isBaseBizChatPage() {
        return false;
    }

    /**
     * Binds the title bar views and sets their icon-font codes. It must run before anything reads
     * tvTitle, tvCount, ivRing or ivBack, and it ends by applying the status bar colour.
     */
    protected void initTitleLayout() {
        chat_titles_layout = $(getView(), R.id.chat_titles);
        commonTitleView = $(getView(), R.id.title_layout);
        tvTitle = $(getView(), R.id.chat_title);
        tvCount = $(getView(), R.id.chat_back_text);
        ivRing = $(getView(), R.id.chat_title_disturb);
        ivBack = $(getView(), R.id.chat_back);
        ivBack.setCode(IconFont.ICON_BACK);
        settingView = $(getView(), R.id.setting);
        closeCustomer = $(getView(), R.id.close_customer);
        closeCustomer.setCode(IconFont.ICON_CLOSE_CUSTOMER);
        transAgent = $(getView(), R.id.chat_trans_agent);
        transAgent.setCode(IconFont.ICON_TRANS_AGENT);
        callAgent = $(getView(), R.id.call_agent);
        callAgent.setCode(IconFont.ICON_CALL_AGENT);
        ebkSetting = $(getView(), R.id.chat_ebk_setting);
        ebkSetting.setCode(IconFont.ICON_EBK_SETTING);
        userComplaint = $(getView(), R.id.chat_complaints);
        userComplaint.setCode(IconFont.ICON_COMPLAINT);
        prodDetail = getView().findViewById(R.id.chat_go_prod_detail);
        prodDetail.setCode(IconFont.ICON_PROD_DETAIL);
        commonTitleTextDisturbLayout = $(getView(), R.id.common_title_text_disturb_layout);
        resumeStatusBar();
    }


    protected void initInputBar() {
        // The null guard keeps a bar that addExtendButton already created lazily from being set up
        // twice. The FAQ B variant forces input-only mode before initViewData reads the options.
        if (chatMessageInputBar == null) {
            chatMessageInputBar = $(getView(), R.id.input_pan);
            generateInputOptions();
            if (isIMPlusFAQ_B() && inputOptions != null) {
                inputOptions.inputState = ChatMessageInputBar.InputState.INPUT_ONLY;
            }
            chatMessageInputBar.initViewData(getChildFragmentManager(), bizType, chatId, inputOptions);
            chatMessageInputBar.setInputTip(customInputTip());
        }
        // The VoIP button needs both ChatVoIPManager's check and the subclass hook. mVoIPOpen also
        // gates P2PCallMessageClickEvent.
        mVoIPOpen = ChatVoIPManager.isVoIPEnable(getContext()) && needVoIPEntrance();
        if (mVoIPOpen) {
            addExtendButton(new ChatExtendViewListener() {
                                @Override
                                public void onClick(View view) {
                                    IMActionLogUtil.logCode("im_privatechat_voip");
                                    requestP2PAudioPermission();
                                }
                            }, BitmapFactory.decodeResource(getResources(), R.drawable.chat_icon_call),
                    StringResUtil.getString2(R.string.key_im_servicechat_voice_ptop));
        }
        // The order entrance logs the bizType and then opens a fixed H5 page through ChatH5Util.
        if (needOrderEntrance()) {
            addExtendButton(new ChatExtendViewListener() {
                                @Override
                                public void onClick(View view) {
                                    Map<String, Object> json = new HashMap<>();
                                    json.put("btype", bizType);
                                    IMActionLogUtil.logCode("send_order_entrance", json);
                                    ChatH5Util.openUrl(getContext(), "/myctrip/index.html#orders/allorders?jumptoorderlist=im", null);
                                }
                            }, BitmapFactory.decodeResource(getResources(), R.drawable.chat_icon_order),
                    StringResUtil.getString2(R.string.imkit_chat_input_more_order));
        }
        // The file entrance asks the presenter to choose a file. The chosen path comes back as an
        // ActionFileChooseEvent and is handled by showFileSendDialog.
        if (needFileSendEntrance()) {
            addExtendButton(new ChatExtendViewListener() {
                                @Override
                                public void onClick(View view) {
                                    mPresenter.chooseFile();
                                    Map<String, Object> json = new HashMap<>();
                                    json.put("ChannelCode", "im");
                                    IMActionLogUtil.logCode(generateConversationType() == ConversationType.GROUP_CHAT
                                            ? "im_groupchat_clickfile" : "im_privatechat_clickfile", json);
                                }
                            }, BitmapFactory.decodeResource(getResources(), R.drawable.chat_icon_file),
                    StringResUtil.getString3(getContext(), R.string.key_im_servicechat_file));
        }
    }

    protected void initInputRoomPickEntrance() {
        // Adds the room-pick button only when needRoomPickEntrance allows it, and logs a group or
        // private event code depending on the conversation type.
        if (needRoomPickEntrance()) {
            addExtendButton(new ChatExtendViewListener() {
                                @Override
                                public void onClick(View view) {
                                    mPresenter.pickHotelRoom();
                                    Map<String, Object> json = new HashMap<>();
                                    json.put("ChannelCode", "im");
                                    IMActionLogUtil.logCode(generateConversationType() == ConversationType.GROUP_CHAT
                                            ? "im_groupchat_clickroom" : "im_privatechat_clickroom", json);
                                }
                            }, BitmapFactory.decodeResource(getResources(), R.drawable.chat_icon_room),
                    StringResUtil.getString3(getContext(), R.string.key_im_servicechat_room));
        }
    }

    private void requestP2PAudioPermission() {
        String[] permissions = new String[]{
                Manifest.permission.RECORD_AUDIO,
        };
        // The context is cast to Activity, so this requires the fragment to be attached to an
        // activity. The callback checks only the first entry of the returned arrays.
        IMPermissionUtils.requestPermissions((Activity) getContext(), permissions, true,
                new CTIMPermissionCallback() {
                    @Override
                    public void onPermissionCallback(String[] permissions, CTIMPermissionResult[] result) {
                        // Continues only when the first permission is RECORD_AUDIO with
                        // grantResult 0. If a call is already in progress it shows a toast and
                        // stops there.
                        if (permissions != null && permissions.length > 0 && result != null && result.length > 0
                                && Manifest.permission.RECORD_AUDIO.equalsIgnoreCase(permissions[0])
                                && result[0].grantResult == 0) {
                            if (ChatVoIPManager.isP2PCalling(getContext())) {
                                ChatCommonUtil.showToast(R.string.key_im_servicechat_voip_callingnow);
                                return;
                            }
                            // Clearing the id before a new call means finish callbacks from an
                            // earlier call no longer match in onVoIPStatusEvent.
                            voIPCallId = null;
                            if (generateConversationType() == ConversationType.CHAT) {
                                callOnChat();
                            } else {
                                callOnGroupChat();
                            }
                        }
                    }

                    @Override
                    public void onPermissionsError(String msg, String[] deniedPermissions, CTIMPermissionResult[] result) {
                        LogUtil.e("BaseChatFragment", "request permission error:" + msg);
                    }
                });
    }

    @Subscribe
    public void onVoIPStatusEvent(CTIMVoIPResult result) {
        // A result passes when it is not a finish callback, or when it is one whose non-empty call
        // id equals voIPCallId. For example, a finish callback with id "a" while voIPCallId is "b"
        // is dropped.
        if (result == null) return;
        if (!result.isFinishCallback() ||
                (!TextUtils.isEmpty(result.getCallId()) && TextUtils.equals(result.getCallId(), voIPCallId))) {
            if (result.getResultType() == VoIPResultType.SUCCESS) {
                // SUCCESS only records the call id; no message is sent for it.
                voIPCallId = result.getCallId();
            } else {
                VoIPResultType voIPResultEnum = result.getResultType();
                // UNKNOWN results are ignored. Any other type formats the talk time, optionally
                // posts a custom system message, and then sends the P2P audio message.
                if (voIPResultEnum != VoIPResultType.UNKNOWN) {
                    String duration = TimeUtil.getTalkTime(result.getDuration());
                    if (!TextUtils.isEmpty(result.getCusSysAction())) {
                        String extJson = "";
                        try {
                            // The extension JSON carries only the status code. If building it
                            // throws, extJson stays an empty string and the system message is
                            // still sent.
                            JSONObject object = new JSONObject();
                            object.put("statusCode", voIPResultEnum.getStatusCode());
                            extJson = object.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String tipText = voIPResultEnum.getCustomText(false);
                        mPresenter.sendCustomSysMessage(generateConversationType(), chatId, tipText, result.getCusSysAction(),
                                extJson, true);
                    }
                    String content = voIPResultEnum.getText(false, duration);
                    mPresenter.sendP2PAudioMessage(content, duration, voIPResultEnum);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume cancels this chat's notification, marks the page visible, marks messages
        // read locally and on the server, reloads conversation info and sends typing status 1.
        NotificationUtil.cancelNotification(getContext(), chatId);
        mPresenter.setPageOnShow(true);
        mPresenter.markAsReadLocal(false);
        mPresenter.markAsReadToServer();
        mPresenter.loadConversationInfo(true);
        mPresenter.sendTypingMessageToUserId(chatId, 1);
    }

    public boolean resumeStatusBar() {
        // Only classes whose fully qualified name contains "imkit" reset the status bar to white.
        // For any other class it returns false without changing anything.
        if (getClass().getName().contains("imkit")) {
            return ChatStatusBarUtil.resumeStatusBarColor(getActivity(), Color.WHITE, true);
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The presenter is told the page is hidden, and any speech input in the bar is paused.
        mPresenter.setPageOnShow(false);
        chatMessageInputBar.onSpeechPause();
    }

    @Override
    public void showImagesGallery(View parentView, List<CTIMImageInfo> imageInfos, int current) {
        ChatImageManager.showImagesGallery(galleryView, parentView, imageInfos, current);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding clears the keyboard and stops audio. Showing again asks the presenter to check
        // for a message waiting to be shared.
        super.onHiddenChanged(hidden);
        mPresenter.setPageOnShow(!hidden);
        if (hidden) {
            reset();
        } else {
            mPresenter.checkPreShareMessage();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping clears the keyboard and audio, sends typing status 4, then cancels the pending
        // title reset and drops the handler. refreshTyping creates a new handler when it needs
        // one.
        reset();
        mPresenter.sendTypingMessageToUserId(chatId, 4);
        if (chatHandler != null) {
            chatHandler.removeCallbacks(resetTitle);
            chatHandler = null;
        }
    }

    private void reset() {
        // Shared by onStop and onHiddenChanged: hides the keyboard and stops and clears any audio
        // tied to this controller.
        InputMethodUtils.hideSoftKeyboard(chatMessageInputBar);
        ChatMessageManager.instance().stopAndClearAudio(this, getContext());
    }

    @Override
    public boolean onBackPressed() {
        boolean toBack = true;
        // An open image gallery is closed and the back press is consumed. Otherwise back() decides
        // the result.
        if (galleryView.isViewPagerVisiable()) {
            galleryView.finishPageView();
            toBack = true;
        } else {
            toBack = back();
        }
        return toBack;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GetConversationEvent event) {
        // Runs on the main thread and only for this chat's conversation. The stored conversation
        // is replaced and the title bar redrawn.
        if (event.conversationInfo != null &&
                StringUtil.equalsIgnoreCase(event.conversationInfo.getPartnerId(), generateChatId())) {
            conversationInfo = event.conversationInfo;
            updateTitleBar();
        }
    }

    @Subscribe
    public void onEvent(DeleteConversationEvent event) {
        // Deleting this chat's conversation anywhere runs the same back() path as the back button.
        if (StringUtil.equalsIgnoreCase(event.mPartnerID, generateChatId())) {
            back();
        }
    }

    @Subscribe
    public void onEvent(DisturbSettingEvent event) {
        // Both the chat id and the group or private kind must match. The new block state goes to
        // the cached conversation and the presenter, and shows or hides the ring icon.
        if (StringUtil.equalsIgnoreCase(event.chatId, chatId) &&
                event.isGroupChat == (generateConversationType() == ConversationType.GROUP_CHAT)) {
            if (conversationInfo != null) {
                conversationInfo.setIsBlock(event.isBlock);
            }
            if (mPresenter != null) {
                mPresenter.updateConversationBlockStatus(event.isBlock);
            }
            ivRing.setVisibility(event.isBlock ? View.VISIBLE : View.GONE);
            LogUtil.d("DisturbEvent", "ChatFragmentReceive");
        }
    }


    private void updateTitleBar() {
        // Count from the database, capped by UNREAD_LIMIT. A positive count goes through
        // refreshUnreadCount as an absolute value; zero hides tvCount.
        unReadMessageCount = CTChatMessageDbStore.instance().unReadCountForUnBlockConversation(chatId, UNREAD_LIMIT);
        if (unReadMessageCount > 0) {
            refreshUnreadCount(false, unReadMessageCount);
        } else {
            tvCount.setVisibility(View.GONE);
        }
        if (conversationInfo == null) { //会话还未创建
            updateTitleText(StringUtil.encryptUID(chatId));
        } else {
            String title = conversationInfo.getDisplayTitle();
            // An empty display title falls back to the value derived from the partner id. The
            // result is kept in titleTempVar so the typing indicator can restore it later.
            titleTempVar = TextUtils.isEmpty(title) ? StringUtil.encryptUID(conversationInfo.getPartnerId()) : title;
            updateTitleText(titleTempVar);
            updateBlockStatus();
        }
    }

    protected void updateTitleText(String title) {
        // Empty titles, or calls made before tvTitle is bound, only log. Typing and transfer
        // prompts are shown as they are and leave titleTempVar untouched; any other title is
        // replaced by customTitle() when that is non-empty and stored in titleTempVar.
        if (tvTitle != null && !TextUtils.isEmpty(title)) {
            if (TextUtils.equals(title, ctrip.android.imkit.utils.Constants.typingPrompt)
                    || TextUtils.equals(title, ctrip.android.imkit.utils.Constants.transferPromote)) {
                LogUtil.d("ChatTitle", "updateTitle + special title : " + title);

                tvTitle.setText(title);
            } else {
                String realTitle = customTitle();
                titleTempVar = TextUtils.isEmpty(realTitle) ? title : realTitle;
                LogUtil.d("ChatTitle", "updateTitle + currentTitle : " + tvTitle.getText().toString() + " titleTempVar : " + titleTempVar);
                if (!TextUtils.equals(title, ctrip.android.imkit.utils.Constants.typingPrompt)
                        && !TextUtils.equals(title, ctrip.android.imkit.utils.Constants.transferPromote)) {
                    tvTitle.setText(titleTempVar);
                }
            }
        } else {
            LogUtil.d("ChatTitle", "updateTitle + error param");
        }
    }

    /**
     * Hook for a fixed title; null keeps the title that was passed in.
     */
    protected String customTitle() {
        return null;
    }

    protected void updateBlockStatus() {
        // The ring icon follows the conversation's block flag. Nothing changes while either the
        // icon or the conversation is missing.
        if (ivRing != null && conversationInfo != null) {
            ivRing.setVisibility(conversationInfo.getIsBlock() ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Last real title that was shown, never a typing or transfer prompt. resetTypingStatus and
     * statuses 3, 6 and 7 put it back.
     */
    private String titleTempVar;
    protected Handler chatHandler;

    /**
     * Posted 5000 ms ahead by refreshTyping, and removed and reposted on each new indicator. The
     * title therefore reverts 5 seconds after the last typing or transfer update.
     */
    protected Runnable resetTitle = new Runnable() {
        @Override
        public void run() {
            resetTypingStatus();
            LogUtil.d("ChatTitle", "reset + titleTempVar : " + titleTempVar);
        }
    };

    @Override
    public void scrollToBottom() {
        // Runs 200 ms later on the UI thread, so callers such as resetAllMessages can call it
        // right after setting new messages.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scrollToBottomOnUI();
            }
        }, 200);
    }

    private ChatTopSmoothScroller topSmoothScroller;

    private void scrollToBottomOnUI() {
        // The scroller is created once, on first use with an activity. Target 0 is the newest row
        // in the reversed layout.
        if (topSmoothScroller == null && getActivity() != null) {
            topSmoothScroller = new ChatTopSmoothScroller(getActivity());
        }
        if (layoutManager != null && topSmoothScroller != null) {
            topSmoothScroller.setTargetPosition(0);
            layoutManager.startSmoothScroll(topSmoothScroller);
        }
    }

    @Override
    public void resetAllMessages(List<ImkitChatMessage> datas, boolean hasMore, boolean scrollToBottom) {
        if (chatRecyclerAdapter != null) {
            // enableLoadMore runs on the calling thread. The new list and the optional scroll run
            // on the UI thread.
            chatRecyclerAdapter.enableLoadMore(hasMore && !needPtLoadData);
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chatRecyclerAdapter.setMessages(datas);
                    if (scrollToBottom) {
                        scrollToBottom();
                    }
                }
            });
        }
    }

    @Override
    public void ptrComplete() {
        if (ptrLayout != null) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Ends the pull animation, turns pull-to-refresh off and clears
                    // needPtLoadData, all on the UI thread.
                    ptrLayout.refreshComplete();
                    ptrLayout.setPullToRefresh(false);
                    needPtLoadData = false;
                }
            });
        }
    }

    protected void resetTypingStatus() {
        // Writes back the last real title. When no title has been stored yet, titleTempVar is
        // null.
        if (tvTitle != null) {
            tvTitle.setText(titleTempVar);
        }
    }

    @Override
    public void refreshTypingStatus(int status, String partnerJId, String partnerNId) {
        // Typing indicators from the partner are shown only when a subclass opts in.
        if (isSendTypingMessage()) {
            refreshTyping(status, partnerJId, partnerNId);
        }
    }

    protected void refreshTyping(int status, String partnerJId, String partnerNId) {
        if (tvTitle != null) {//输入状态在TextView上显示
            LogUtil.d("ChatTitle", "refreshTitle + status : " + status);
            // chatId is matched exactly and case-sensitively. Statuses 2 and 5 restart the 5000 ms
            // reset timer before the early return, so a repeat of the same prompt still extends
            // it; 3, 6 and 7 restore titleTempVar, and any other status is ignored.
            if (partnerJId != null && partnerJId.equals(chatId)) {
                if (status == 2) { //对方正在输入
                    final String currentTitle = tvTitle.getText().toString();
                    if (chatHandler == null) {
                        chatHandler = new Handler(Looper.getMainLooper());
                    }
                    chatHandler.removeCallbacks(resetTitle);
                    chatHandler.postDelayed(resetTitle, 5000);
                    if (TextUtils.equals(currentTitle, ctrip.android.imkit.utils.Constants.typingPrompt)) {
                        LogUtil.d("ChatTitle", "refreshTitle + typing state already");
                        return;
                    }
                    updateTitleText(ctrip.android.imkit.utils.Constants.typingPrompt);
                } else if (status == 5) { //对方正在转接
                    final String currentTitle = tvTitle.getText().toString();
                    if (chatHandler == null) {
                        chatHandler = new Handler(Looper.getMainLooper());
                    }
                    chatHandler.removeCallbacks(resetTitle);
                    chatHandler.postDelayed(resetTitle, 5000);
                    if (TextUtils.equals(currentTitle, ctrip.android.imkit.utils.Constants.transferPromote)) {
                        LogUtil.d("ChatTitle", "refreshTitle + transfer state already");
                        return;
                    }
                    updateTitleText(ctrip.android.imkit.utils.Constants.transferPromote);

                } else if (status == 3) { //对方停止输入
                    updateTitleText(titleTempVar);
                } else if (status == 6 || status == 7) {
                    updateTitleText(titleTempVar);
                }
            }
        }
    }

    @Override
    public void refreshReadTag(String partnerId, String localId, long maxTimeStamp, boolean isRead) {
        // Read tags are updated only when needReadTag allows it, the partner matches ignoring
        // case, and the adapter exists.
        if (needReadTag() && !TextUtils.isEmpty(partnerId)
                && partnerId.equalsIgnoreCase(chatId) && chatRecyclerAdapter != null) {
            chatRecyclerAdapter.refreshReadTag(localId, maxTimeStamp, isRead);
        }
    }

    @Override
    public IMGalleryView getGalleryView() {
        return galleryView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The input bar is repositioned, then static fields shared by message holders are reset
        // before every row is rebound with notifyDataSetChanged.
        super.onConfigurationChanged(newConfig);
        if (chatMessageInputBar != null) {
            chatMessageInputBar.resetPosition();
            chatMessageInputBar.onConfigChanged();
        }
        BaseChatUserMessageHolder.holderWidth = 0;
        BaseChatUserMessageHolder.configurationChanged = true;
        chatRecyclerAdapter.notifyDataSetChanged();
    }


    @Subscribe
    public void onEvent(ChatCreateEvent event) {
        // Only events carrying a fragment and a non-empty partner id count. A fragment other than
        // this one makes this page finish its activity.
        if (event != null && event.currentFragment != null && !TextUtils.isEmpty(event.partnerID)) {
            if (event.currentFragment != this && getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    @Subscribe
    public void onEvent(ActionDeleteMessageEvent event) {
        // Deletions are passed to the presenter without a chat id check.
        if (event != null && event.ctChatMessage != null) {
            mPresenter.actionDeleteMessage(event.ctChatMessage);
        }
    }

    @Subscribe
    public void onEvent(ActionPermissionRequestEvent event) {
        if (event == null) return;
        // Code 102 opens the bar's image picker and 101 opens its camera. Code 104 places the
        // pending call stored in the static Constants once CALL_PHONE is granted, then clears
        // those fields so the call is not repeated.
        if (event.requestCode == 102) {
            if (chatMessageInputBar != null) {
                chatMessageInputBar.doImage();
            }
        } else if (event.requestCode == 101) {
            if (chatMessageInputBar != null) {
                chatMessageInputBar.doCamera();
            }
        } else if (event.requestCode == 104) {
            if (PermissionUtils.hasSelfPermissions(getContext(), Manifest.permission.CALL_PHONE)
                    && !TextUtils.isEmpty(ctrip.android.imkit.utils.Constants.preCallNum)) {
                Utils.doCallWithoutPermissionReq(getContext(), ctrip.android.imkit.utils.Constants.preCallNum,
                        ctrip.android.imkit.utils.Constants.preCallMsgId, ctrip.android.imkit.utils.Constants.preCallLocalId);
                ctrip.android.imkit.utils.Constants.preCallNum = "";
                ctrip.android.imkit.utils.Constants.preCallMsgId = "";
                ctrip.android.imkit.utils.Constants.preCallLocalId = "";
            }
        }
    }

    @Subscribe
    public void onEvent(SystemCustomMessageClickEvent event) {
        if (event == null || TextUtils.isEmpty(event.action) || event.message == null
                || StringUtil.equalsIgnoreCase(event.message.getPartnerJId(), generateChatId())) return;
    }

    @Subscribe
    public void onEvent(ActionFavoriteMessageEvent event) {
        // Only messages from this chat reach handleMessageFavorite, which does nothing in this
        // class.
        if (event != null && event.ctChatMessage != null
                && StringUtil.equalsIgnoreCase(event.ctChatMessage.getPartnerJId(), generateChatId())) {
            handleMessageFavorite(event.ctChatMessage);
        }
    }

    @Subscribe
    public void onEvent(ActionTranslateMessageEvent event) {
        // Only messages from this chat are translated; event.action chooses the translate action.
        if (event != null && event.message != null
                && StringUtil.equalsIgnoreCase(event.message.getPartnerJId(), generateChatId())) {
            handleMessageTranslate(event.message, event.action);
        }
    }

    public void handleMessageFavorite(IMMessage imkitChatMessage) {
    }

    /**
     * The base handling reposts the request on the UI thread as an ActionBaseTransMsgEvent with
     * its flag set to false.
     */
    public void handleMessageTranslate(IMMessage imkitChatMessage, ChatMessageManager.PopActions popAction) {
        EventBusManager.postOnUiThread(new ActionBaseTransMsgEvent(imkitChatMessage, popAction, false));
    }

    @Subscribe
    public void onEvent(ActionForwardMessageEvent event) {
        // Opens a share list in TRANSMIT mode with this fragment as listener. shareStart only logs
        // here.
        if (event != null && event.ctChatMessage != null
                && StringUtil.equalsIgnoreCase(event.ctChatMessage.getPartnerJId(), generateChatId())) {
            ShareListFragment fragment = ShareListFragment.newInstance(chatId, ShareListFragment.ShareType.TRANSMIT, null,
                    event.ctChatMessage);
            fragment.setShareActionListener(this);
            shareStart();
            addFragment(fragment);
        }
    }

    @Subscribe
    public void onEvent(ActionRecallMessageEvent event) {
        // Events for other chats are ignored. The loading dialog shown next is dismissed on both
        // the success and the failure path.
        if (event == null || event.ctChatMessage == null
                || !StringUtil.equalsIgnoreCase(event.ctChatMessage.getPartnerJId(), generateChatId())) {
            return;
        }
        refreshLoadingDialog(true);
        IMMessageContent content = event.ctChatMessage.getContent();
        // A recalled audio message is revoked from playback and stopped before the server revoke.
        if (content != null && content instanceof IMAudioMessage) {
            ChatMessageHandlerUtil.revokeAndStopAudioMessage(getContext(), getAudioController(), (IMAudioMessage) content);
        }
        if (content != null && content instanceof IMCustomMessage) {
            try {
                JSONObject contentObject = new JSONObject(((IMCustomMessage) content).getContent());
                String action = contentObject.optString("action", "");
                // Only custom messages whose action is CBZ09 stop speech playback. Malformed JSON
                // is printed and the revoke continues.
                if (TextUtils.equals("CBZ09", action)) {
                    stopSpeechAudio(contentObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The SDK callback may arrive off the main thread, so handleRevokeResult moves all UI work
        // to the UI thread.
        IMSDK.getService(IMChatService.class).revokeMessage(event.ctChatMessage, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorCode, Object o, Exception e) {
                handleRevokeResult(errorCode, (IMMessage) o, e);
            }

            public void handleRevokeResult(final ErrorCode code, final IMMessage message, Exception e) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (code == ErrorCode.SUCCESS) {
                            // On success the message returned by the SDK is passed to the
                            // presenter. The guide is shown only when checkAndSaveDialogShownFlag
                            // returns false for its key.
                            mPresenter.appendReceiveMessage(Arrays.asList(message));
                            refreshLoadingDialog(false);
                            if (!Utils.checkAndSaveDialogShownFlag(BaseChatFragment.KEY_RECALL_MESSAGE_SUCCESS_TIP)) {
                                showSingleButtonFragmentDialog(TAG_RECALL_MESSAGE_SUCCESS, ResourceUtil.getStringFromRes(R.string.key_im_servicechat_recall_guide), true);
                            }

                        } else {
                            refreshLoadingDialog(false);
                            showSingleButtonFragmentDialog(TAG_RECALL_MESSAGE_FAILED, ResourceUtil.getStringFromRes(R.string.key_im_servicechat_remove_failed), true);
                        }
                    }
                });
            }
        });
    }

    private void stopSpeechAudio(JSONObject object) {
        try {
            JSONObject extObject = object.optJSONObject("ext");
            // A missing ext object makes optString throw, and the catch block swallows it, so
            // nothing is stopped. Playback stops only when the player reports this file path.
            String localFilePath = extObject.optString("localFilePath", "");
            if (CTChatPlayerManager.getInstance(getContext()).isAudioAssemble(localFilePath)) {
                CTChatPlayerManager.getInstance(getContext()).stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The shared-preference key for the recall guide. The tag strings that follow tell
     * showSingleButtonFragmentDialog which dialog was tapped.
     */
    public static final String KEY_RECALL_MESSAGE_SUCCESS_TIP = "recallMessageSuccessTip";
    public static final String TAG_RECALL_MESSAGE_SUCCESS = "recallMessageSuccess";
    public static final String TAG_RECALL_MESSAGE_FAILED = "recallMessageFailed";
    public static final String TAG_RECALL_MESSAGE_RE_EDIT_TIP = "recallMessageReEditTip";

    @Subscribe
    public void onEvent(ActionRecallMessageReEditEvent event) {
        reEditRecallMsg(event);
    }

    protected void reEditRecallMsg(ActionRecallMessageReEditEvent event) {
        // The original text is appended to what is already typed and the input is shown. The guide
        // dialog appears unless the event says it was shown before.
        if (event != null && StringUtil.equalsIgnoreCase(event.chatId, generateChatId())
                && !TextUtils.isEmpty(event.originText)) {
            if (chatMessageInputBar != null) {
                chatMessageInputBar.setInputText(chatMessageInputBar.getInputText() + event.originText);
                chatMessageInputBar.showInput();
            }
            if (event.reEditTipShown) return;
            showSingleButtonFragmentDialog(TAG_RECALL_MESSAGE_RE_EDIT_TIP,
                    ResourceUtil.getStringFromRes(R.string.key_im_servicechat_recall_reeditguide), true);
        }
    }

    @Subscribe
    public void onEvent(ChatAvatarClickEvent event) {
        // Needs a matching chat and a non-empty sender; IM plus pages skip this. Without a message
        // the detail page opens from the event's conversation type; otherwise onAvatarClick
        // decides.
        if (event != null && StringUtil.equalsIgnoreCase(event.partnerJid, chatId) && !StringUtil.isEmpty(event.senderUid)) {
            if (!isIMPlusPage()) {
                if (event.message == null) {
                    gotoPersonDetailPage(event.senderUid, chatId, event.conversationType);
                } else {
                    onAvatarClick(event.message, event.isSelf, event.avatar);
                }
                LogUtil.d("IM_Liu", "onAvatarEvent avaterClick");
            }
        }

    }

    @Subscribe
    public void onEvent(P2PCallMessageClickEvent event) {
        // Nothing happens unless VoIP is enabled. The AI group page also requires its close button
        // to be visible, and the event must come from this fragment's context and chat.
        if (!mVoIPOpen) {
            return;
        } else if (this instanceof AIGroupChatFragment) {
            if (closeCustomer != null && closeCustomer.getVisibility() != View.VISIBLE) return;
        }
        if (event != null && event.message != null) {
            IMMessage ctChatMessage = event.message;
            if (event.context == getContext() && StringUtil.equalsIgnoreCase(ctChatMessage.getPartnerJId(), generateChatId())) {
                requestP2PAudioPermission();
            }
        }
    }

    @Subscribe
    public void onEvent(EmotionSendEvent event) {
        if (event == null || event.emotionItemInfo == null) return;
        // Name, type and description of the emotion are packed into JSON. A failure while packing
        // only prints, and the message is still sent.
        JSONObject object = new JSONObject();
        try {
            object.put("emotionName", event.emotionItemInfo.getName());//表情名称
            object.put("emotionType", event.emotionItemInfo.getType());//表情类型
            object.put("emotionDes", event.emotionItemInfo.getDes());//表情详情
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String des = event.emotionItemInfo.getDes();
        // A description of "smile" becomes "[smile]"; an empty one uses a fixed placeholder label.
        // The JSON goes out as a custom message with action CBZ05.
        String content = TextUtils.isEmpty(des) ? "[动画表情]" : String.format(Locale.getDefault(),"[%s]", des);
        mPresenter.sendCustomMessage(content, "CBZ05", object);
    }

    @Subscribe
    public void onEvent(PersonRemarkEvent event) {
        if (event != null) {
            // For groups, the cached user info is cleared and as many messages as are currently
            // held are reloaded, then both kinds go on to refresh. A private chat refreshes only
            // when the event uid matches.
            if (generateConversationType() == ConversationType.GROUP_CHAT) {
                int size = mPresenter.getOriginMessages() == null ? 0 : mPresenter.getOriginMessages().size();
                mPresenter.clearUserInfoMap();
                mPresenter.loadChatMessages(size);
            } else if (!StringUtil.equalsIgnoreCase(chatId, event.uid)) {
                return;
            }
            partnerUserInfo = IMSDK.getService(IMUserService.class).userInfo(chatId);
            conversationInfo = CTChatConversationDbStore.instance().conversationForId(chatId);
            updateTitleBar();
        }
    }

    @Subscribe
    public void onEvent(ActionFileChooseEvent event) {
        // Empty paths are ignored; every other path is checked for size and confirmed in
        // showFileSendDialog.
        if (event == null || TextUtils.isEmpty(event.path)) return;
        showFileSendDialog(event);
    }

    @Subscribe
    public void onEvent(ChatFileMessageClickEvent event) {
        if (event == null || event.mImkitChatMessage == null) return;
        // The partner id is compared exactly here, not ignoring case. The content is cast to
        // IMFileMessage, so the event must carry a file message.
        if (TextUtils.equals(event.mImkitChatMessage.getPartnerJId(), generateChatId())) {
            IMFileMessage mFileContent = (IMFileMessage) event.mImkitChatMessage.getContent();
            if (mFileContent != null) {
                Intent intent = new Intent(getContext(), FilePreviewActivity.class);
                intent.putExtra(FilePreviewActivity.FILE_NAME, mFileContent.getFileName());
                intent.putExtra(FilePreviewActivity.FILE_URL, mFileContent.getFileUrl());
                intent.putExtra(FilePreviewActivity.FILE_SIZE, mFileContent.getFileSize());
                intent.putExtra(FilePreviewActivity.FILE_PATH, mFileContent.getFilePath());
                intent.putExtra(FilePreviewActivity.MSG_ID, event.mImkitChatMessage.getMessageId());
                intent.putExtra(FilePreviewActivity.MSG_LOCAL_ID, event.mImkitChatMessage.getLocalId());
                intent.putExtra(FilePreviewActivity.MSG_BIZ_TYPE, String.valueOf(event.mImkitChatMessage.getBizType()));
                intent.putExtra(FilePreviewActivity.SELF_MESSAGE, event.isSelf);
                intent.putExtra(FilePreviewActivity.MSG_REC_TIME, event.mImkitChatMessage.getReceivedTime());
                getContext().startActivity(intent);
            }
        }
    }

    //处理返回键
    public boolean back() {
        // With a non-empty chatFrom, the activity finishes, clean() runs and false is returned.
        // Otherwise, if resetPosition returns false, the page cleans and dismisses itself; if it
        // returns true, only that reset happens. Both of these return true.
        boolean toBack = true;
        if (!TextUtils.isEmpty(chatFrom)) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            toBack = false;
            clean();
        } else if (!chatMessageInputBar.resetPosition()) {
            clean();
            dismissSelf();
        }
        return toBack;
    }

    protected boolean directBack() {
        // Hook for subclasses; in this class it runs the same path as back().
        return back();
    }

    protected void clean() {
        // Marking read runs on every call. The block after the pageCleaned check runs only once:
        // it tells holders to unregister, removes receivers and the send callback, and cleans the
        // presenter and input bar.
        ChatMessageManager.instance().dismissOperationWindow();
        if (Constants.preLoadAudios != null) {
            Constants.preLoadAudios.clear();
            Constants.preLoadAudios = null;
        }
        mPresenter.markAsReadLocal(generateConversationType() == ConversationType.GROUP_CHAT);
        mPresenter.markAsReadToServer();
        if (!pageCleaned) {
            EventBusManager.post(new ActionUnregisterHolder(this.chatId));
            unregisterReceiver(getContext());
            removeMessageSendCallback();
            LogUtil.d("ChatListPresenter", "markMessage on clean");
            mPresenter.clean();
            chatMessageInputBar.onClean();
            pageCleaned = true;
        }
    }

    @Override
    public void showHeadLoading(boolean show) {
        // Runs on the UI thread because presenter and SDK callbacks may call it from elsewhere.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatRecyclerAdapter.showHeadLoading(show);
            }
        });
    }

    @Override
    public void refreshUnreadCount(boolean isFromTCP, int count) {
        // When the hook is off, the counter is hidden and the count is left unchanged. TCP updates
        // add to the count and others replace it; for example 98 plus 3 is 101, shown as "99+", 5
        // shows "5", and 0 hides the view.
        if (!showUnreadMsgCount()) {
            tvCount.setVisibility(View.GONE);
            return;
        }
        LogUtil.d("DetailUnread", "refreshUnreadCount & fromTCP = " + isFromTCP + " & count = " + count + " & currentCount = " + unReadMessageCount);
        if (isFromTCP) {
            unReadMessageCount += count;
        } else {
            unReadMessageCount = count;
        }
        if (tvCount != null) {
            String initStr = "";
            if (unReadMessageCount >= 100) {
                initStr = String.format(Locale.getDefault(), "%d+", 99);
            } else if (unReadMessageCount > 0) {
                initStr = String.format(Locale.getDefault(), "%d", unReadMessageCount);
            }
            String countStr = TextUtils.isEmpty(initStr) ? "" : initStr;
            // Already on the main thread the view is updated directly; otherwise the update is
            // posted to the UI thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                tvCount.setVisibility(TextUtils.isEmpty(countStr) ? View.GONE : View.VISIBLE);
                tvCount.setText(countStr);
            } else {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvCount.setVisibility(TextUtils.isEmpty(countStr) ? View.GONE : View.VISIBLE);
                        tvCount.setText(countStr);
                    }
                });
            }
        }
    }


    protected boolean showUnreadMsgCount() {
        return true;
    }

    /**
     * 刷新当前的chatThreadID
     *
     * @param chatThreadID
     */
    @Override
    public void refreshThreadID(String chatThreadID) {
        // Empty or unchanged ids are ignored. For example, receiving "t1" twice fetches thread
        // info only once, and that fetch has no callback.
        if (TextUtils.isEmpty(chatThreadID)) return;
        if (TextUtils.equals(chatThreadID, customerThreadID)) return;
        this.customerThreadID = chatThreadID;
        IMSDK.getService(IMConversationService.class).fetchThreadInfo(customerThreadID, null);
    }

    @Override
    public IAudioController getAudioController() {
        // The fragment is its own audio controller, which the adapter and the recall handler rely
        // on.
        return this;
    }

    @Override
    public boolean checkShowHistoryMessage() {
        return true;
    }

    @Override
    public IMMessage getLastMsgInDB() {
        return null;
    }

    @Override
    public String getEarliestUnreadMesId() {
        return null;
    }

    @Override
    public SpecialNickConfig.SpecialNickModel specializeMsgSenderNick() {
        // The special sender nickname depends only on bizType.
        return SpecialNickConfig.checkSpecialNick(bizType);
    }

    @Override
    public boolean isRentalCarEBK() {
        return false;
    }

    /**
     * Keeps register and unregister paired, because they are called from onCreateView,
     * onDestroyView and clean().
     */
    private boolean mReceiverRegisted = false;

    /**
     * Broadcasts with this action run doSyncMessage through mSyncReceiver.
     */
    private IntentFilter mSyncFilter = new IntentFilter("CHAT_NOTIFICATION_SYNC");
    private BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            doSyncMessage();
        }
    };

    private void registerReceiver(Context context) {
        // Both receivers are registered together. If registration throws, the flag stays false, so
        // a later call retries and unregisterReceiver does nothing.
        if (!mReceiverRegisted && context != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(IMSDKConfig.ACTION_CHAT_MESSAGE);
            try {
                context.registerReceiver(messageReceiver, filter);
                context.registerReceiver(mSyncReceiver, mSyncFilter);
                mReceiverRegisted = true;
            } catch (Exception e) {

            }
        }
    }

    private void unregisterReceiver(Context context) {
        if (mReceiverRegisted) {
            LogUtil.d("chat_page_unread", "unregisterReceiver");
            // An exception is printed and leaves the flag true.
            try {
                context.unregisterReceiver(messageReceiver);
                context.unregisterReceiver(mSyncReceiver);
                mReceiverRegisted = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Counts messages for other conversations only. The intent needs block false (the
            // default), visible true (the default) and a non-empty partner different from chatId;
            // each such message adds 1 through the TCP path.
            if (intent != null) {
                String action = intent.getAction();
                if (!TextUtils.isEmpty(action)) {
                    LogUtil.d("chat_page_unread", "onReceive action : " + action);

                    if (IMSDKConfig.ACTION_CHAT_MESSAGE.equals(action) && !intent.getBooleanExtra("block", false)
                            && intent.getBooleanExtra("visible", true)) {
                        IMMessage parcelableExtra = intent.getParcelableExtra("message");
                        if (parcelableExtra != null && !TextUtils.isEmpty(parcelableExtra.getPartnerJId())
                                && !parcelableExtra.getPartnerJId().equalsIgnoreCase(chatId)) {
                            refreshUnreadCount(true, 1);
                        }
                    }
                }
            }
        }
    };


    @Override
    public void showSingleButtonFragmentDialog(final String tag, final String title, boolean isCentered) {
        IMDialogHelper.NotifyCallback callback = new IMDialogHelper.NotifyCallback() {

            @Override
            public void onClick2() {
                // Only TAG_RECALL_IMAGE_MESSAGE closes the gallery, and only when the gallery
                // exists. The three recall tags do nothing on tap.
                if (!TextUtils.equals(tag, TAG_RECALL_MESSAGE_RE_EDIT_TIP)
                        && !TextUtils.equals(tag, TAG_RECALL_MESSAGE_SUCCESS)
                        && !TextUtils.equals(tag, TAG_RECALL_MESSAGE_FAILED)
                        && TextUtils.equals(tag, TAG_RECALL_IMAGE_MESSAGE)
                        && galleryView != null) {
                    galleryView.finishPageView();
                }
            }
        };

        IMDialogHelper.showNotify(getContext(), title, callback, isCentered);

    }

    public static final String TAG_RECALL_IMAGE_MESSAGE = "recallImageMessage";


    public void showFileSendDialog(final ActionFileChooseEvent event) {
        // Files larger than FileUtil's upload limit get a notice instead of the send dialog.
        long fileSize = FileUtil.getFileSize(event.path);
        if (fileSize > FileUtil.fileUploadLimit()) {
            IMDialogHelper.showNotify(
                    getContext(), StringResUtil.getString3(getContext(), R.string.key_im_servicechat_fileexceedlimit), null);
        } else {
            final String fileName = FileUtil.getFileNameWithSuffix(event.path);
            IMKitMultiContentDialog.MultiContentModel model = new IMKitMultiContentDialog.MultiContentModel();
            model.isMultiLayout = true;
            model.contentText = fileName;
            model.contentType = String.format("[%s]", StringResUtil.getString2(R.string.key_im_servicechat_file));
            model.rightText = StringResUtil.getString2(R.string.key_common_button_hotelchat_send_msg);
            // Without a conversation, the avatar is empty and the receiver name falls back to the
            // current title text.
            model.avatar = conversationInfo != null ? conversationInfo.getAvatarUrl() : "";
            model.receiverName = conversationInfo != null ? conversationInfo.getDisplayTitle() : tvTitle.getText().toString();
            model.isGroupChat = generateConversationType() == ConversationType.GROUP_CHAT;
            IMDialogHelper.showMultiContentDialog(getContext(), model, new IMDialogHelper.MultiClickCallback() {
                @Override
                public void onLeftClick2() {

                }

                @Override
                public void onRightClick2() {
                    // With a network whose class is anything other than 1, a second confirmation
                    // dialog must be accepted before sending. With class 1, or with no network,
                    // the file is sent right away.
                    if (Utils.isNetAvailable() && NetworkUtil.getNetworkClassByType(getContext()) != 1) {
                        IMDialogHelper.showTitleDialog(getContext(),
                                StringResUtil.getString3(getContext(), R.string.key_im_servicechat_cellulardataupload), new IMDialogHelper.MultiClickCallback() {
                                    @Override
                                    public void onLeftClick2() {

                                    }

                                    @Override
                                    public void onRightClick2() {
                                        mPresenter.sendFileMessage(generateConversationType(), generateChatId(), event.path, fileSize, fileName);
                                    }
                                });
                    } else {
                        mPresenter.sendFileMessage(generateConversationType(), generateChatId(), event.path, fileSize, fileName);
                    }
                }
            });
        }
    }

    protected void sendTextMessage(String msg) {
        // isTextInvalid is false here, so every string reaches the presenter unless a subclass
        // rejects it.
        if (isTextInvalid(msg)) {
            return;
        }
        mPresenter.sendTextMessage(msg);
    }


    public boolean isTextInvalid(String msg) {
        return false;
    }

    @Override
    public void internalSendMediaMsgToAI(ImkitChatMessage message) {

    }

    @Override
    public void sendGetCommonFAQ(boolean isAuto, String question, IMResultCallBack<JSONObject> callBack) {

    }

    protected void sendCallCtripAgent(String phone, String source) {

    }

    @Override
    public boolean checkStayOnQStatus() {
        return false;
    }

    protected void needHideFloatEBKCard() {

    }

    @Override
    public void markEBKCardMsgShown(String msgId, String localId) {

    }

    @Override
    public String currentChatStatus() {
        return "";
    }

    @Override
    public boolean isEBKCardMsgShown(String msgId, String localId) {
        return false;
    }


    @Override
    public void reSendChatMessage(IMMessage message, boolean isAddNew) {
        // The presenter decides whether to add a new row, based on isAddNew.
        mPresenter.reSendChatMessages(message, isAddNew);
    }

    protected boolean needOrderEntrance() {
        return false;
    }

    protected void generateInputOptions() {
        // Creates default options only once. Subclasses may fill inputOptions before initInputBar
        // calls this.
        if (inputOptions == null) {
            inputOptions = new ChatMessageInputBar.InputOptions();
        }
    }

    protected boolean isIMPlusFAQ_B() {
        return false;
    }

    protected int needHistoryLimit() {
        // Returns the first-load size, 20 unless a subclass changes DEFAULT_MESSAGE_FIRST_GET.
        return DEFAULT_MESSAGE_FIRST_GET;
    }


    protected boolean needFileSendEntrance() {
        return false;
    }

    protected boolean needRoomPickEntrance() {
        return false;
    }

    @Override
    public boolean isIMPlusPage() {
        return false;
    }

    @Override
    public boolean needTransTextMsg() {
        // True when single-message translation covers this bizType, when translateStatus is 0 or
        // more, or when FakeDataUtil allows test code. For example, status 0 alone makes it true.
        return isSingleTranslateSupport() || translateStatus >= 0 || FakeDataUtil.canGoTestCode();
    }

    protected boolean isSingleTranslateSupport() {
        return supportSingleTranslateBizTypes != null && supportSingleTranslateBizTypes.containsKey(bizType + "");
    }

    protected boolean needVoIPEntrance() {
        return false;
    }

    protected boolean needReadTag() {
        return true;
    }

    protected boolean isSendTypingMessage() {
        return false;
    }

    public void pullLatestMessages() {
        // The local variable hides the field, so the field is not updated. A missing conversation
        // is stored first, with the id-derived title, a "chat" or "groupchat" type and the current
        // time in milliseconds as a string.
        IMConversation conversationInfo = CTChatConversationDbStore.instance().conversationForId(chatId);
        if (conversationInfo == null) {
            conversationInfo = new IMConversation();
            conversationInfo.setBizType(bizType);
            conversationInfo.setPartnerId(chatId);
            conversationInfo.setTitle(StringUtil.encryptUID(chatId));
            ConversationType type = generateConversationType();
            if (type == ConversationType.CHAT) {
                conversationInfo.setType("chat");
            } else if (type == ConversationType.GROUP_CHAT) {
                conversationInfo.setType("groupchat");
            }
            conversationInfo.setCreateTime(ChatDateUtil.getCurrentCalendar().getTimeInMillis() + "");
            CTChatConversationDbStore.instance().insertConversation(conversationInfo);
        }
        IMSDK.getService(IMConversationService.class).fetchLatestMessagesInConversation(chatId, DEFAULT_MESSAGE_PER_PAGE, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorCode, Object o, Exception e) {
                handleFetchResult(errorCode, (List<IMMessage>) o, e);
            }

            public void handleFetchResult(ErrorCode errorCode, List<IMMessage> messages, Exception e) {
                // Only a successful, non-empty fetch of up to 20 messages is appended; errors and
                // empty results are dropped.
                if (errorCode == ErrorCode.SUCCESS && messages != null && messages.size() > 0) {
                    mPresenter.appendReceiveMessage(messages);
                }
            }
        });
    }


    @Override
    public void messageSent(IMMessage message, MessageSendStatus status) {

    }

    @Override
    public void prepareSend(IMMessage message) {
        // Called before a send because onCreate registers this fragment as the send callback for
        // chatId, so bizType and the thread id are stamped on the message.
        setMessageParams(message);
        LogUtil.d("IM_Liu", "prepare Send Message!");
    }

    private void registerMessageSendCallback() {
        // Registered under chatId; removeMessageSendCallback removes by the same key.
        ChatMessageManager.instance().addMessageSendCallBack(this, chatId);
    }

    private void removeMessageSendCallback() {
        ChatMessageManager.instance().removeMessageSendCallback(chatId);
    }


    protected void getLatestThreadID() {
        // Only when the launch options gave no thread id, the thread id is taken from the latest
        // stored message through refreshThreadID.
        if (TextUtils.isEmpty(customerThreadID)) {
            IMMessage latestMsg = CTChatMessageDbStore.instance().latestMessageForConversation(chatId);
            if (latestMsg != null) {
                refreshThreadID(latestMsg.getThreadId());
            }
        }
    }

    @Override
    public void setMessageParams(IMMessage chatMessage) {
        if (chatMessage != null) {
            // bizType is stored as a string. The thread id is set only when one is known, so a
            // message keeps its own thread id otherwise.
            chatMessage.setBizType(bizType + "");
            if (!TextUtils.isEmpty(customerThreadID)) {
                chatMessage.setThreadId(customerThreadID);
            }
            LogUtil.d("BaseChatFragment", "setMessageParams bizType = " + bizType + " & threadID = " + customerThreadID);

        }
    }

    @Override
    public void increaseOneMsg(IMMessage newMsg) {

    }

    @Override
    public void updateAIToken(String accessToken, String tokenType) {

    }

    @Override
    public void updateSessionId(String sessionId) {

    }


    @Override
    public String generateProfile() {
        return null;
    }

    public void addExtendButton(ChatExtendViewListener listener, Bitmap bitmap, String title) {
        // Creates the input bar with the same steps as initInputBar, so a subclass can add buttons
        // before initInputBar runs without the bar being set up twice.
        if (chatMessageInputBar == null) {
            chatMessageInputBar = $(getView(), R.id.input_pan);
            generateInputOptions();
            if (isIMPlusFAQ_B() && inputOptions != null) {
                inputOptions.inputState = ChatMessageInputBar.InputState.INPUT_ONLY;
            }
            chatMessageInputBar.initViewData(getChildFragmentManager(), bizType, chatId, inputOptions);
            chatMessageInputBar.setInputTip(customInputTip());
        }
        if (chatMessageInputBar != null) {
            chatMessageInputBar.addExtendButton(listener, bitmap, title);
            LogUtil.d("IM_Liu", "addExtendButton text = " + title);
        }
    }

    public void addExtendMessages(List<IMMessage> notice) {
        LogUtil.d("IM_Liu", "addExtendMessages list size = " + (notice == null ? 0 : notice.size()));
        // A null list is logged with size 0 and passed to the presenter unchanged.
        mPresenter.addExtendMessages(notice);
    }


    public void onAvatarClick(ImkitChatMessage message, boolean isSelf, ImageView avatar) {
        // Opens the detail page of the sender, using "chat" for CHAT conversations and "groupchat"
        // for every other type.
        gotoPersonDetailPage(message.getSenderJId(),
                chatId, message.getConversationType() == ConversationType.CHAT ? "chat" : "groupchat");
        LogUtil.d("IM_Liu", "onAvatarClick on base");
    }


    @Override
    public void onMessageFirstLoad(List<IMMessage> files) {

    }

    public ChatExtendHolderFactory<IMTextMessage> getTranslateHolderFactory() {
        return null;
    }

    @Override
    public void onMessageReload() {

    }

    @Override
    public boolean isEBKChat() {
        return false;
    }

    @Override
    public void callBUOnAIMsg(String content, long time, String source, boolean isManualConvert) {

    }

    @Override
    public void callHotelOnAIMsg(String content, long time) {

    }

    @Override
    public String getSupplierId() {
        return null;
    }

    @Override
    public int getBizType() {
        return bizType;
    }

    @Override
    public String getCustomAIFakeFAQTitle() {
        return null;
    }

    protected boolean needShowTranslateTips() {
        return false;
    }

    @Override
    public boolean isLoadingOnTop() {
        // Same -1 view-type check as the scroll listener. It requires layoutManager and the
        // adapter, so it must not run before onActivityCreated.
        int lastItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
        int viewType = chatRecyclerAdapter.getItemViewType(lastItemPosition);
        return viewType == -1;
    }

    @Override
    public long getOrderID() {
        return -1;
    }

    @Override
    public String getTPToken() {
        return null;
    }

    @Override
    public String getAIToken() {
        return null;
    }

    protected String customInputTip() {
        return "";
    }

    @Override
    public void shareStart() {
        LogUtil.d("ShareAction", "shareStart");

    }

    @Override
    public void shareFinish(boolean isSuccess) {
        LogUtil.d("ShareAction", "shareFinish : " + isSuccess);

    }

    @Override
    public void shareCancel() {
        LogUtil.d("ShareAction", "shareCancel");

    }

    @Override
    public String getBusUrl() {
        return null;
    }

    @Override
    public String getBu() {
        return null;
    }

    protected int getMsgListBottomPadding() {
        return 0;
    }


    @Override
    public Member getMemberForUid(String uId) {
        return null;
    }

    @Override
    public String getPageId() {
        // The page id comes from generatePageCode.
        return generatePageCode();
    }

    @Override
    public boolean needConfirmPhoneCall() {
        return true;
    }

    /**
     * Only the customer-service AI page shows an order status; the other chats have none to refresh.
     */
    @Override
    public void refreshCustomAIOrderStatus(IMThreadInfo imThreadInfo) {
    }

    @Override
    public int getTranslateSwitchStatus() {
        // Returns the raw translateStatus, from -1 to 2, which setTranslateStatus compares against
        // before acting.
        return translateStatus;
    }

    @Override
    public void openPageTranslate() {
    }

    @Override
    public void closePageTranslate() {
    }

    @Override
    public boolean isGroupChat() {
        // Derived from the subclass's conversation type on each call.
        return generateConversationType() == ConversationType.GROUP_CHAT;
    }

    @Override
    public String getGroupId() {
        // Here the group id is simply the chat id.
        return chatId;
    }

    @Override
    public RecyclerView.Adapter getChatListAdapter() {
        return chatRecyclerAdapter;
    }

    @Subscribe
    public void onEvent(ChatVideoPlayEvent event) {
        // Playback is skipped when the event is null or the fragment has no activity.
        if (event == null) return;
        if (getActivity() == null) return;
        ChatVideoPlayerActivity.start(getActivity(), event.bindMessage);
    }

    @Override
    public boolean isNewestMessageShow() {
        // True when the first laid-out child is adapter position 0, the newest row at the bottom
        // of the reversed list; false for an empty list.
        return rvChats != null && rvChats.getChildCount() > 0 &&
                rvChats.getChildAdapterPosition(rvChats.getChildAt(0)) == 0;
    }

    /**
     * Used for presenter setup, listener keys and most event filters. It may differ from the
     * lowercased chatId, which other paths use.
     */
    public abstract String generateChatId();

    /**
     * Decides group or private behaviour throughout: input bar mode, log codes, title loading,
     * read marking and the stored conversation type.
     */
    public abstract ConversationType generateConversationType();

}
