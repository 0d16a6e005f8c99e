/*
 * Keeps the messages of one chat page and turns them into the rows the view shows. originMessages
 * gathers messages from local loads, server pulls, live receipt through the SDK chat listener,
 * forwarded shares and messages sent from the page. Each change ends in refreshMessages, which
 * rebuilds uiMessages on a background thread and posts it to the view on the main thread.
 * initChatInfo must run first: it sets the chat id and conversation type that every query, send
 * and filter uses, and registers this presenter as connection and chat listener until clean
 * removes it. Work on the shared list is done while holding the lock on originMessages.
 */
package ctrip.android.imkit.presenter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import ctrip.android.imkit.BaseActivity;
import ctrip.android.imkit.R;
import ctrip.android.imkit.contract.ChatDetailContact;
import ctrip.android.imkit.manager.ChatTranslateManager;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imbridge.model.image.CTIMImageInfo;
import ctrip.android.imkit.dependent.ChatUserManager;
import ctrip.android.imkit.location.LocationShowActivity;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.manager.EventBusManager;
import ctrip.android.imkit.manager.ShareActionManager;
import ctrip.android.imkit.receiver.NetworkConnectReceiver;
import ctrip.android.imkit.utils.ChatMessageHandlerUtil;
import ctrip.android.imkit.utils.Constants;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.utils.ThreadUtils;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.HandleMessageCallback;
import ctrip.android.imkit.viewmodel.IMLocationParams;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.mbconfig.SpecialNickConfig;
import ctrip.android.imkit.viewmodel.events.AudioMessageFinishedEvent;
import ctrip.android.imkit.viewmodel.events.BNBCardMessageClickEvent;
import ctrip.android.imkit.viewmodel.events.ChatUsersSyncFinishEvent;
import ctrip.android.imkit.viewmodel.events.GetConversationEvent;
import ctrip.android.imkit.viewmodel.events.ImageMessageClickEvent;
import ctrip.android.imkit.viewmodel.events.LoadGroupInfoEvent;
import ctrip.android.imkit.viewmodel.events.LoadGroupMemberEvent;
import ctrip.android.imkit.viewmodel.events.LoadMemberInfoEvent;
import ctrip.android.imkit.viewmodel.events.LocationImageClickEvent;
import ctrip.android.imkit.viewmodel.events.OrderMessageClickEvent;
import ctrip.android.imkit.viewmodel.events.OrderMessageSendEvent;
import ctrip.android.imkit.viewmodel.events.SendLocationParamsEvent;
import ctrip.android.imkit.viewmodel.events.ShareMessageEvent;
import ctrip.android.imkit.viewmodel.events.SpeechMessageFinishedEvent;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.callback.IMSendMessageCallBack;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.constant.IMGlobalDefs;
import ctrip.android.imlib.sdk.constant.MessageDirection;
import ctrip.android.imlib.sdk.constant.MessagePlayStatus;
import ctrip.android.imlib.sdk.constant.MessageReceivedStatus;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.constant.MessageType;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.db.entity.Message;
import ctrip.android.imlib.sdk.db.store.CTChatConversationDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatGroupMemberDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.group.IMGroupService;
import ctrip.android.imkit.implus.OrderMessage;
import ctrip.android.imbridge.model.voip.VoIPResultType;
import ctrip.android.imlib.sdk.listener.IMChatManagerListener;
import ctrip.android.imlib.sdk.listener.IMConnectionStatusListener;
import ctrip.android.imlib.sdk.login.IMLoginInfo;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.model.IMAudioMessage;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMCustomSysMessage;
import ctrip.android.imlib.sdk.model.IMFileMessage;
import ctrip.android.imlib.sdk.model.IMGroupInfo;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.model.IMImageMessage;
import ctrip.android.imlib.sdk.model.IMVideoMessage;
import ctrip.android.imlib.sdk.model.IMLocationMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMRevokeMessageNotification;
import ctrip.android.imlib.sdk.model.IMSystemMessage;
import ctrip.android.imlib.sdk.model.IMThreadInfo;
import ctrip.android.imlib.sdk.model.IMUserInfo;
import ctrip.android.imlib.sdk.msg.IMChatService;
import ctrip.android.imlib.sdk.msg.IMSendMessageManager;
import ctrip.android.imlib.sdk.msg.MessageBuilder;
import ctrip.android.imlib.sdk.msg.MessageBuilderException;
import ctrip.android.imlib.sdk.socket.IMConnectionService;
import ctrip.android.imlib.sdk.support.CtripFileUploader;
import ctrip.android.imlib.sdk.support.audio.CTChatPlayerManager;
import ctrip.android.imlib.sdk.ubt.CTChatLogWriteUtil;
import ctrip.android.imlib.sdk.ubt.CtripActionLogUtil;
import ctrip.android.imlib.sdk.user.IMUserService;
import ctrip.android.imlib.sdk.utils.ChatDateUtil;
import ctrip.android.imlib.sdk.utils.FileUtil;
import ctrip.android.imlib.sdk.utils.IMLibUtil;
import ctrip.android.imlib.sdk.utils.ImageUtil;
import ctrip.android.imlib.sdk.utils.JsonUtil;
import ctrip.android.imlib.sdk.utils.LogUtils;
import ctrip.android.imlib.sdk.utils.MessageUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtil;
import ctrip.android.imlib.sdk.utils.UserRoleUtil;
import ctrip.android.location.CTCoordinate2D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.io.File;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.jivesoftware.smack.packet.id.StanzaIdUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the page contract and both SDK listener interfaces. The listener callbacks only
 * arrive for this chat id, between initChatInfo and clean.
 */
public class ChatDetailPresenter extends BasePresenter<ChatDetailContact.IView> implements ChatDetailContact.IPresenter, IMChatManagerListener, IMConnectionStatusListener {

    /**
     * Page size for every local load, history page and server pull. loadChatMessages returns
     * without querying when it is given 0.
     */
    public int messageLimit;
    /**
     * Partner or group id of this page. It keys every conversation, group and message query, the
     * chat listener registration, and the matching of forwarded-share and revoke events.
     */
    private String chatId;

    /**
     * Set once in initChatInfo. It picks group handling (member lookups, bizType 1000, group flag
     * on parsed rows) against single-chat handling.
     */
    private ConversationType conversationType;
    /**
     * 客户端所有消息
     */
    /**
     * Translation of this chat's messages while the page translation switch is on; its params are
     * filled in initChatInfo.
     */
    private final ChatTranslateManager.ChatTranslateParams translateParams = new ChatTranslateManager.ChatTranslateParams();
    /**
     * The manager reads the same params object, so the values initChatInfo writes into
     * translateParams reach it without another call.
     */
    private final ChatTranslateManager translateManager = new ChatTranslateManager(translateParams, mView);
    /**
     * Every message the page knows, kept sorted by sortOrigMessages after bulk changes. Most edits
     * lock on this list. Rows are matched with contains and indexOf, so an equal row is replaced
     * in place rather than added twice. Being a ChatMessageList lets refreshMessages start
     * translation of the rows added since the last refresh.
     */
    private List<ImkitChatMessage> originMessages = new ChatMessageList(translateManager);
    /**
     * 展示消息，经过处理
     */
    private List<ImkitChatMessage> uiMessages = new ArrayList<>();

    /**
     * Cached by loadConversationInfo, including a null result, which forces a new fetch on the
     * next call. It feeds the block flag and the partner title in the revoke dialog.
     */
    private IMConversation mConversationInfo;
    /**
     * Turned off when a history page comes back empty and on again when one has rows. Every
     * refreshUI passes it to the view.
     */
    private boolean needLoadMore = true;
    /**
     * Set by the page through setPageOnShow. When it is off, received messages are still marked
     * read locally but no read receipt goes to the server.
     */
    private boolean pageOnShow = true;
    /**
     * Set once a pending share has been sent, so hasSharedMessage stays true after
     * ShareActionManager no longer holds the share.
     */
    private boolean sharedMessageSent = false;

    /**
     * Sender uid to display info cache filled by getChatUserInfo. An entry is kept until
     * clearUserInfoMap, so a name or avatar change shows only after the map is cleared.
     */
    private ArrayMap<String, ChatUserManager.ChatUserInfo> userInfosMap = new ArrayMap<>();

    //延迟重置发送状态的handler
    private Handler outGoingStatusHandler;
    /**
     * Gallery list built by the last browseImages call on an image message. checkimageOnShowList
     * searches it when an image is revoked while the gallery is open.
     */
    private ArrayList<CTIMImageInfo> imageUrls;

    //记录发出去通知服务器当前状态的变量
    @IMGlobalDefs.CTChatInputStatus
    private int outGoingStatus;
    //点开聊天，接收到的服务器端通知当前聊天框的状态
    @IMGlobalDefs.CTChatInputStatus
    private int inComingStatus;

    /**
     * Built once by addUITypingMessage with timestamp Long.MAX_VALUE and the stay-on-top flag.
     * Inserts on send and receive go before a stay-on-top last row.
     */
    private ImkitChatMessage typingMessage;

    /**
     * Fixed local id of the change-agent notice. A second add finds the first by this id, and
     * removeUIChangeAgentMessage deletes it with the same id.
     */
    private static final String CHANGE_AGENT_MESSAGE_LOCAL_ID = "android_change_agent_message_local_id";

    public ChatDetailPresenter(ChatDetailContact.IView mView) {
        super(mView);
    }

    @Override
    public void initChatInfo(int limit, String chatId, ConversationType conversationType) {
        this.chatId = chatId;
        this.conversationType = conversationType;
        messageLimit = limit;
        // Translation always uses chatId as groupId, for single chats too. The chat type string
        // depends only on the conversation type.
        translateParams.chatType = conversationType == ConversationType.GROUP_CHAT ? "groupchat" : "chat";
        translateParams.bizType = mView.getBizType();
        translateParams.groupId = chatId;
        translateManager.setOnTranslateFinishListener(new ChatTranslateManager.OnTranslateFinishListener() {
            @Override
            public void onTranslateFinished(boolean finish, boolean isSuccess) {
                // translated rows are read by the holders when they bind, so the list is redrawn
                refreshMessages();
            }
        });
        // Both registrations use this presenter and chatId. clean removes them with the same
        // values, and without that call the SDK would keep calling a finished page.
        IMSDK.getService(IMConnectionService.class).addConnectionListener(this);
        IMSDK.getService(IMChatService.class).addChatListener(this, chatId);
    }

    @Override
    public void loadConversationInfo(boolean loadFreshData) {
        // A cached conversation is posted at once with the fresh flag false. loadFreshData, or no
        // cache yet, triggers a fetch on the conversation worker, and only a non-null result is
        // posted, with the flag true.
        if (mConversationInfo != null && !loadFreshData) {
            EventBusManager.post(new GetConversationEvent(mConversationInfo, false));
        } else {
            ThreadUtil.getCovWork(new Runnable() {
                @Override
                public void run() {
                    IMSDK.getService(IMConversationService.class).fetchConversationInfo(chatId, true, new IMResultCallBack() {
                        @Override
                        public void onResult(ErrorCode code, Object result, Exception e) {
                            handleResult(code, (IMConversation) result, e);
                        }

                        public void handleResult(ErrorCode code, IMConversation conversationInfo, Exception e) {
                            mConversationInfo = conversationInfo;
                            if (conversationInfo != null && conversationInfo instanceof IMConversation) {
                                EventBusManager.post(new GetConversationEvent(conversationInfo, true));
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Only warns. The load that follows still runs when there is no network.
     */
    public void checkNetworkAndToast() {
        NetworkConnectReceiver.NetworkStatus networkStatus = NetworkConnectReceiver.getNetworkStatus(mView.getContext());
        if (networkStatus == NetworkConnectReceiver.NetworkStatus.NOT_CONNECTED) {
            ChatCommonUtil.showToast("加载未成功，请稍后再试");
        }
    }

    @Override
    public void loadMoreChatMessages() {
        // Loads the next older page. The anchor is the oldest row, because the sorted list keeps
        // it at index 0. With no anchor, the latest page is loaded instead.
        checkNetworkAndToast();
        ThreadUtil.getLoadMsgWork(new Runnable() {
            @Override
            public void run() {
                IMMessage lastMessage = originMessages.size() > 0 ? originMessages.get(0) : null;
                // A row with sent time 0 cannot anchor a history query, so it is treated as no
                // anchor. For example, an empty list or a first row at time 0 gives isLatest true
                // and calls latestMessagesInConversation.
                if (lastMessage != null && lastMessage.getSentTime() == 0) {
                    lastMessage = null;
                }
                final boolean isLatest = lastMessage == null ? true : false;
                IMResultCallBack callBack = new IMResultCallBack() {
                    @Override
                    public void onResult(IMResultCallBack.ErrorCode code, Object result, Exception e) {
                        handleResult(code, (List<IMMessage>) result, e);
                    }

                    public void handleResult(IMResultCallBack.ErrorCode errorCode, List<IMMessage> messages, Exception exception) {
                        // Runs first on every result, so the pull-to-refresh header always stops,
                        // even on failure.
                        mView.ptrComplete();
                        // An empty or null page means nothing older exists. needLoadMore turns off
                        // and the refresh tells the view to stop offering more.
                        if (messages == null || messages.size() == 0) {
                            needLoadMore = false;
                            refreshMessages(false);
                        } else {
                            if (errorCode == IMResultCallBack.ErrorCode.SUCCESS) {
                                needLoadMore = true;
                                // Parsed with isReSend false, so older rows still marked SENDING
                                // are not sent again automatically.
                                List<ImkitChatMessage> ImkitChatMessages = parseImkitChatsMessages(messages, false);
                                if (null != ImkitChatMessages && ImkitChatMessages.size() > 0) {
                                    synchronized (originMessages) {
                                        if (!isLatest) {
                                            // Going from last to first and inserting each at index
                                            // 0 keeps the page's own order at the front. Page [a,
                                            // b, c] on list [d] gives c, then b, then a inserted,
                                            // which is [a, b, c, d]. Rows already present are
                                            // replaced where they are.
                                            for (int index = ImkitChatMessages.size() - 1; index >= 0; index--) {
                                                ImkitChatMessage ims = ImkitChatMessages.get(index);
                                                if (null != ims) {
                                                    LogUtil.e("imkit onReceiveMessage && msgID = " + ims.getMessageId());
                                                    if (originMessages.contains(ims)) {
                                                        int position = originMessages.indexOf(ims);
                                                        LogUtil.d("markMessageTime", "receiveTime = " + ims.getReceivedTime() + ", messageId = " + ims.getMessageId());
                                                        originMessages.set(position, ims);
                                                    } else {
                                                        originMessages.add(0, ims);
                                                    }
                                                }
                                            }
                                        } else {
                                            // With no anchor the page is simply appended. The sort
                                            // that follows puts it in order.
                                            originMessages.addAll(ImkitChatMessages);
                                        }
                                        sortOrigMessages();
                                    }
                                    refreshMessages(false);
                                }
                            } else if (exception != null) {
                                //加载历史记录失败
                                LogUtil.d("queryLocalMessageList failed:", exception.getMessage());
                            }
                        }
                    }
                };
                // History is fetched before lastMessage. The latest query is only used when no
                // anchor was found.
                if (isLatest) {
                    IMSDK.getService(IMConversationService.class).latestMessagesInConversation(chatId,
                            messageLimit, callBack);
                } else {
                    IMSDK.getService(IMConversationService.class).fetchHistoryMessagesInConversation(chatId, lastMessage,
                            messageLimit, callBack);
                }
            }
        });
    }

    @Override
    public void loadChatMessages() {
        loadChatMessages(messageLimit);
    }

    @Override
    public void loadChatMessages(final int limit) {
        loadChatMessages(limit, true);
    }

    @Override
    public void loadChatMessages(final int limit, final boolean needRefresh) {
        // A limit of 0 hides the loading header and returns. No local query, server pull or
        // pending-share check happens.
        if (limit == 0) {
            mView.showHeadLoading(false);
            return;
        }
        ThreadUtil.getLoadMsgWork(new Runnable() {
            @Override
            public void run() {
                IMSDK.getService(IMConversationService.class).latestMessagesInConversation(chatId, limit, new IMResultCallBack() {

                    @Override
                    public void onResult(ErrorCode code, Object result, Exception e) {
                        handleResult(code, (List<IMMessage>) result, e);
                    }

                    public void handleResult(final ErrorCode errorCode, List<IMMessage> messages, Exception exception) {
                        mView.showHeadLoading(false);
                        // A null result still sends any pending share and reports the null list to
                        // the view. No server pull follows in this branch; an empty list goes to
                        // the else branch.
                        if (messages == null) {
                            checkPreShareMessage();
                            mView.onMessageFirstLoad(messages);
                        } else {
                            if (errorCode == IMResultCallBack.ErrorCode.SUCCESS) {
                                LogUtil.e("imkit originMessages.addAll start" + System.currentTimeMillis());
                                synchronized (originMessages) {
                                    // isReSend true makes parsing hand any row still SENDING to
                                    // the view for an automatic resend, which happens on the first
                                    // load.
                                    List<ImkitChatMessage> ImkitChatMessages = parseImkitChatsMessages(messages, true);
                                    for (ImkitChatMessage ims : ImkitChatMessages) {
                                        if (null != ims) {
                                            if (originMessages.contains(ims)) {
                                                int position = originMessages.indexOf(ims);
                                                originMessages.set(position, ims);
                                            } else {
                                                originMessages.add(ims);
                                            }
                                        }
                                    }
                                    sortOrigMessages();
                                }
                                LogUtil.e("imkit originMessages.addAll end" + System.currentTimeMillis());
                                LogUtil.e("imkit load ok" + System.currentTimeMillis());
                                // The read tag comes from the local store before the rows are
                                // redrawn.
                                loadLastReadMessage(false);
                                refreshMessages();
                                mView.onMessageFirstLoad(messages);
                                LogUtil.d("IM_Liu", "onMessageFirstLoad");
                            } else if (exception != null) {
                                //加载历史记录失败
                                LogUtil.d("queryLocalMessageList failed:", exception.getMessage());
                            }
                            // Whatever the local result was, a server pull follows. The pending
                            // share is checked on the network thread.
                            pullMessages(needRefresh);
                            ThreadUtils.runOnNetwork(new Runnable() {
                                @Override
                                public void run() {
                                    checkPreShareMessage();
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    @Override
    public void clearUserInfoMap() {
        // Clearing forces getChatUserInfo to look each sender up again on the next parse.
        if (userInfosMap == null) {
            userInfosMap = new ArrayMap<>();
        } else {
            userInfosMap.clear();
        }
    }

    @Override
    public void pullMessages() {
        pullMessages(true);
    }

    @Override
    public void pullMessages(final boolean needRefresh) {
        ThreadUtil.getLoadMsgWork(new Runnable() {
            @Override
            public void run() {
                // Fetches the newest page from the server. When needRefresh is false the callback
                // does nothing, and neither the list nor the view changes.
                IMSDK.getService(IMConversationService.class).fetchLatestMessagesInConversation(chatId, messageLimit,
                        new IMResultCallBack() {

                            @Override
                            public void onResult(ErrorCode code, Object result, Exception e) {
                                handleResult(code, (List<IMMessage>) result, e);
                            }

                            public void handleResult(final ErrorCode errorCode, List<IMMessage> messages,
                                                     Exception exception) {
                                if (needRefresh) {
                                    mView.showHeadLoading(false);
                                    if (messages != null) {
                                        if (errorCode == IMResultCallBack.ErrorCode.SUCCESS) {
                                            LogUtil.e("imkit originMessages.addAll start" + System.currentTimeMillis());
                                            synchronized (originMessages) {
                                                // Same merge as the first local load: equal rows are
                                                // replaced, new rows appended, then the list is
                                                // sorted. Rows still SENDING are resent through the
                                                // view.
                                                List<ImkitChatMessage> ImkitChatMessages = parseImkitChatsMessages(
                                                        messages, true);
                                                for (ImkitChatMessage ims : ImkitChatMessages) {
                                                    if (null != ims) {
                                                        if (originMessages.contains(ims)) {
                                                            int position = originMessages.indexOf(ims);
                                                            originMessages.set(position, ims);
                                                        } else {
                                                            originMessages.add(ims);
                                                        }
                                                    }
                                                }
                                                sortOrigMessages();
                                            }
                                            LogUtil.e("imkit originMessages.addAll end" + System.currentTimeMillis());
                                            LogUtil.e("imkit load ok" + System.currentTimeMillis());
                                            loadLastReadMessage(false);
                                            refreshMessages();
                                            LogUtil.d("IM_Liu", "onMessageFirstLoad");
                                        } else if (exception != null) {
                                            //加载历史记录失败
                                            LogUtil.d("queryLocalMessageList failed:", exception.getMessage());
                                        }
                                    }
                                }
                            }
                        });
            }
        });


    }

    /**
     * Lists of 0 or 1 rows need no sort. Every null row is removed first because the sort compares
     * each element. If the sort throws, the error is printed and the list keeps whatever order it
     * has.
     */
    private void sortOrigMessages() {
        if (originMessages != null && originMessages.size() > 1) {
            try {
                while (originMessages.contains(null)) {
                    originMessages.remove(null);
                }
                Collections.sort(originMessages);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void reLoadChatMessages() {
        // Drops every row, then loads the latest page and pulls from the server again.
        if (originMessages != null) {
            originMessages.clear();
        }
        loadChatMessages();
    }

    @Override
    public void checkNewMessages() {
        // Does nothing while the list is empty. Otherwise it rebuilds the display rows.
        if (originMessages.size() == 0) {
            return;
        }
        refreshMessages();
    }

    @Override
    public void loadGroupChatInfo() {
        // The group info event reports success only when the fetch succeeded and returned info.
        // Otherwise it carries whatever info came back.
        IMSDK.getService(IMGroupService.class).fetchGroupInfo(chatId, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode code, Object result, Exception e) {
                handleResult(code, (IMGroupInfo) result, e);
            }

            public void handleResult(ErrorCode errorCode, IMGroupInfo groupInfo, Exception error) {
                if (errorCode == ErrorCode.SUCCESS && groupInfo != null) {
                    EventBusManager.post(new LoadGroupInfoEvent(true, groupInfo));
                } else {
                    EventBusManager.post(new LoadGroupInfoEvent(false, groupInfo));
                }
            }
        });
        IMSDK.getService(IMGroupService.class).fetchGroupExistedMembers(chatId,
                new IMResultCallBack() {
                    @Override
                    public void onResult(ErrorCode code, Object result, Exception e) {
                        handleResult(code, (ArrayList<IMGroupMember>) result, e);
                    }

                    // The members posted are read from the local store, up to 1000, whatever the
                    // fetch returned. The flag only tells whether the fetch succeeded.
                    public void handleResult(ErrorCode errorCode, ArrayList<IMGroupMember> result, Exception error) {
                        List<IMGroupMember> members = CTChatGroupMemberDbStore.instance()
                                .activityMembersForGroupId(chatId, 1000);
                        if (errorCode == ErrorCode.SUCCESS) {
                            EventBusManager.postOnUiThread(new LoadGroupMemberEvent(true, members));
                        } else {
                            EventBusManager.postOnUiThread(new LoadGroupMemberEvent(false, members));
                        }
                    }
                });
    }

    @Override
    public void loadUserInfo() {
        LogUtil.d("refreshTitle", "presenter loadUserInfo");
        // Only a successful fetch posts the sync event on the UI thread. A failure is not
        // reported.
        IMSDK.getService(IMUserService.class).fetchUserInfos(chatId, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode code, Object result, Exception e) {
                handleResult(code, (IMUserInfo) result, e);
            }

            public void handleResult(ErrorCode errorCode, IMUserInfo userInfo, Exception error) {
                if (errorCode == ErrorCode.SUCCESS) {
                    LogUtil.d("refreshTitle", "presenter loadUserInfo Result Success");
                    EventBusManager.postOnUiThread(new ChatUsersSyncFinishEvent(userInfo));
                }
            }
        });
    }

    @Override
    public void getMembersInfo() {
        // The current account's member record is read on the network thread. The event always says
        // success, and the member may be null.
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                String uid = IMSDK.getService(IMLoginService.class).currentAccount();
                IMGroupMember groupMember = IMSDK.getService(IMGroupService.class).groupMember(uid, chatId);
                EventBusManager.postOnUiThread(new LoadMemberInfoEvent(true, groupMember));
            }
        });
    }

    @Override
    public void chooseFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        String[] mimeTypes = {
                "application/msword", //.doc文档
                "application/vnd.ms-excel",//.xls文档
                "application/pdf", //.pdf文档
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",//.docx
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"//.xlsx
        };

        if (Build.VERSION.SDK_INT >= 19) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        } else {
            StringBuilder type = new StringBuilder();
            for (String mimeType : mimeTypes) {
                type.append(mimeType).append("|");
            }
            intent.setType(type.substring(0, type.length() - 1));
        }
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent wrapperIntent = Intent.createChooser(intent, "请选择应用");
        // The raw intent is checked rather than the chooser, so the chooser only opens if some app
        // can handle the request. The view's context must be an Activity.
        List<ResolveInfo> resInfo = mView.getContext().getPackageManager().queryIntentActivities(intent, 0);
        if (resInfo != null && resInfo.size() > 0) {
            ((Activity) (mView.getContext())).startActivityForResult(wrapperIntent, Constants.REQ_CODE_CHOOSE_FILE);
        } else {
            ChatCommonUtil.showToast("没有可用应用");
        }
    }

    @Override
    public void sendTextMessage(String text) {
        try {
            // The builder takes the text unchanged. A builder failure is only logged, and nothing
            // appears in the list.
            IMMessage m = MessageBuilder.createTextMessage(conversationType, chatId, text);
            sendMessage(m);
        } catch (Exception e) {
            LogUtil.e("sendTextMessage failed:", e.getMessage());
        }
    }

    @Override
    public void sendP2PAudioMessage(String text, String duration, VoIPResultType type) {
        try {
            // Call record sent as custom JSON of the form {"title": text, "action": "CBZ02",
            // "ext": {"duration": duration, "statusCode": the result type's code}}.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("title", text);
            jsonObject.put("action", "CBZ02");
            JSONObject extObject = new JSONObject();
            extObject.put("duration", duration);
            extObject.put("statusCode", type.getStatusCode());
            jsonObject.put("ext", extObject);
            sendMessage(MessageBuilder.creatCustomMessage(conversationType, chatId, jsonObject.toString()));
        } catch (Exception e) {
            LogUtil.e("sendP2PAudioMessage failed:", e.getMessage());
        }
    }

    @Override
    public void sendOrderMessage(String title, JSONObject orderBody) {
        // The order id and jump URL are logged before the order body is sent as a CBZ03 custom
        // message through sendCustomMessage.
        String orderId = orderBody.optString("orderId");
        orderBody.optString("title");
        Map<String, Object> ubtParams = new HashMap<>();
        ubtParams.put("orderID", orderId);
        ubtParams.put("jumpUrl", orderBody.optString("jumpUrl"));
        CtripActionLogUtil.logCode("send_selectorder", ubtParams);
        sendCustomMessage(title, "CBZ03", orderBody);
    }

    @Override
    public void sendCardMessage(String title, String description, String coverUrl, String targetUrl) {
        sendCardMessage(title, description, coverUrl, targetUrl, null);
    }

    @Override
    public void sendCardMessage(String title, String description, String coverUrl, String targetUrl, ImkitChatMessage.SpecialUIMsgType msgType) {
        try {
            // msgType is kept on the listed row so the view can draw it as a special card. A
            // builder failure is only printed.
            IMMessage currentMessage = MessageBuilder.creatCardMessageWithImageUrl(conversationType, chatId, title, description,
                    coverUrl, targetUrl);
            sendMessage(currentMessage, true, false, msgType);
        } catch (MessageBuilderException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendFileMessage(ConversationType conversationType, String fileId, String uri, long size, String name) {
        try {
            // Uses the conversation type the caller passes, not this page's type.
            IMMessage msg = MessageBuilder.createFileMessage(conversationType, fileId, "[文件]", uri, size, name, "", "");
            sendMessage(msg);
        } catch (MessageBuilderException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendCustomMessage(String text, String action, JSONObject content) {
        try {
            // Outgoing custom messages share this shape: {"title": text, "ext": content, "action":
            // action}. A JSON or builder failure is only logged.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("title", text);
            jsonObject.put("ext", content);
            jsonObject.put("action", action);
            sendMessage(MessageBuilder.creatCustomMessage(conversationType, chatId, jsonObject.toString()));
        } catch (Exception e) {
            LogUtil.e("sendCustomMessage failed:", e.getMessage());
        }
    }

    @Override
    public void addUICustomMessage(String title, String action, JSONObject content) {
        try {
            // Local-only row that is never sent. It is marked SENT, timestamped now, and given the
            // current time in milliseconds as message id.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("title", title);
            jsonObject.put("ext", content);
            jsonObject.put("action", action);
            IMMessage msg = MessageBuilder.creatCustomMessage(conversationType, chatId, jsonObject.toString());
            msg.setSendStatus(MessageSendStatus.SENT);
            Calendar calendar = ChatDateUtil.getCurrentCalendar();
            long currentTime = calendar.getTimeInMillis();
            msg.setSentTime(currentTime);
            msg.setReceivedTime(currentTime);
            msg.setMessageId(String.valueOf(currentTime));
            // It passes through the same history filter as received messages. It is added without
            // taking the list lock and without a sort.
            originMessages.addAll(parseImkitChatsMessages(Arrays.asList(msg), false));
            refreshMessages();
        } catch (Exception e) {
            LogUtil.e("sendCustomMessage failed:", e.getMessage());
        }
    }


    /**
     * 此方法新增UI展示的消息，已存在则替换，
     * toEnd为true时移除旧消息并插入到末尾
     */
    @Override
    public void addUICustomMessage(String title, String action, boolean isSender, String senderUid, String localId, JSONObject content, boolean toEnd) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("title", title);
            jsonObject.put("ext", content);
            jsonObject.put("action", action);
            // Local-only row keyed by localId. Without toEnd an existing row is replaced in place.
            // With toEnd it is removed and appended, so a repeated notice moves to the bottom.
            IMMessage msg = MessageBuilder.creatSpecialUIMessage(conversationType, chatId, isSender, senderUid, jsonObject.toString(),
                    System.currentTimeMillis(), localId);
            ImkitChatMessage imkitChatMessage = parseImkitChatsMessage(msg, conversationType == ConversationType.GROUP_CHAT, isSender);
            // Local rows get no time marker.
            imkitChatMessage.setNeedTimeStamp(false);
            if (!originMessages.contains(imkitChatMessage)) {
                originMessages.add(imkitChatMessage);
            } else {
                int position = originMessages.indexOf(imkitChatMessage);
                if (!toEnd) {
                    originMessages.set(position, imkitChatMessage);
                } else {
                    originMessages.remove(position);
                    originMessages.add(imkitChatMessage);
                }
            }
            refreshMessages();
        } catch (Exception e) {
            LogUtil.e("sendCustomMessage failed:", e.getMessage());
        }
    }

    @Override
    public void addUITypingMessage(String title, String action, boolean isSender, String senderUid, JSONObject content) {
        try {
            // Later calls reuse the first instance and ignore new title, action and content.
            if (typingMessage == null) {//只创建一次，之后复用
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("title", title);
                jsonObject.put("ext", content);
                jsonObject.put("action", action);
                IMMessage msg = MessageBuilder.creatSpecialUIMessage(conversationType, chatId, isSender, senderUid, jsonObject.toString(),
                        Long.MAX_VALUE, "android_typing_message_local_id");
                typingMessage = parseImkitChatsMessage(msg, conversationType == ConversationType.GROUP_CHAT, isSender);
                typingMessage.setNeedTimeStamp(false);
                typingMessage.setStayOnTop(true);
            }
            // The same instance is appended on each call.
            originMessages.addAll(Arrays.asList(typingMessage));
            refreshMessages();
        } catch (Exception e) {
            LogUtil.e("sendCustomMessage failed:", e.getMessage());
        }
    }

    @Override
    public void addUIWaitingMessage(String title, String action, boolean isSender, String senderUid, JSONObject content) {
        // The waiting row uses a fixed local id, so adding it again replaces the existing row in
        // place.
        addUICustomMessage(title, action, isSender, senderUid, "android_waiting_message_local_id", content, false);
    }

    @Override
    public void removeUIMessage(String localId) {
        // The probe carries message id -1 and the local id. contains and indexOf compare with
        // equals, so finding a row depends on how message equality treats those two fields.
        IMMessage query = new IMMessage();
        query.setMessageId("-1");
        query.setLocalId(localId);
        IMMessage target = null;
        // The display rows are searched first, then the full list. The row found is deleted
        // through actionDeleteMessage, which only acts on rows that are in originMessages.
        if (uiMessages.contains(query)) {
            int position = uiMessages.indexOf(query);
            target = uiMessages.get(position);
        }
        if (target == null && originMessages.contains(query)) {
            int position = originMessages.indexOf(query);
            target = originMessages.get(position);
        }
        if (target != null) {
            actionDeleteMessage(target);
        }
    }

    @Override
    public void sendPasteImageMessage(IMMessage currentMessage) {
        try {
            // A pasted image uses its URL when it has one, else its local path. The given content
            // is copied onto the new message, and ChatMessageManager's current message is reset
            // after the send is queued.
            String path = ((IMImageMessage) currentMessage.getContent()).getImageUrl();
            if (TextUtils.isEmpty(path)) {
                path = ((IMImageMessage) currentMessage.getContent()).getImagePath();
            }
            IMMessage msg = MessageBuilder.creatImageMessage(conversationType, chatId, path);
            msg.setContent(currentMessage.getContent());
            sendMessage(msg);
            ChatMessageManager.instance().resetCTChatMessage();
        } catch (Exception e) {
            LogUtils.e("sendImageMessage error; message = " + e.getMessage());
        }
    }

    // 发送地理位置通知服务器
    @Override
    public void sendLocationMessage(IMLocationParams locationParams) {
        try {
            // The coordinate type that CTCoordinate2D derives from the given longitude and
            // latitude is sent as a string. City, POI name and thumbnail are then set on the built
            // content.
            CTCoordinate2D currentCoord = new CTCoordinate2D(locationParams.lng, locationParams.lat);
            IMMessage currentMessage = MessageBuilder.creatLocationMessage(conversationType, chatId, locationParams.lng,
                    locationParams.lat, String.valueOf(currentCoord.countryType.getValue()), locationParams.address, locationParams.country);
            IMLocationMessage locationMessage = (IMLocationMessage) currentMessage.getContent();
            locationMessage.setCity(locationParams.city);
            locationMessage.setPoiname(locationParams.poiname);
            locationMessage.setThumburl(locationParams.thumburl);
            sendMessage(currentMessage);
        } catch (MessageBuilderException e) {
            LogUtil.e("error when send location message", e);
        }
    }

    @Override
    public void sendImageMessage(List<CTIMImageInfo> list) {
        // Each image is sent as its own message. An image missing any of the three paths is
        // skipped, and a failure on one image is logged without stopping the rest.
        if (!Utils.emptyList(list)) {
            for (CTIMImageInfo imageInfo : list) {
                try {
                    String originPath = imageInfo.originImgPath;
                    String thumbPath = imageInfo.thumbImgPath;                    String imagePath = imageInfo.largeImgPath;
                    IMMessage imageMsg;

                    if (!TextUtils.isEmpty(originPath) && !TextUtils.isEmpty(thumbPath)
                            && !TextUtils.isEmpty(imagePath)) {
                        imageMsg = MessageBuilder.creatImageMessage(conversationType, chatId, originPath);
                        IMImageMessage imageContent = (IMImageMessage) imageMsg.getContent();
                        imageContent.setThumbPath(thumbPath);
                        imageContent.setImagePath(imagePath);
                        imageContent.setThumbUrl("file://" + thumbPath);
                        imageContent.setImageUrl("file://" + imagePath);
                        //读取缩略图的宽高
                        BitmapFactory.Options bitmapSize = ImageUtil.getImageOpts(thumbPath);
                        LogUtils.d("bitmapSize ；width = " + bitmapSize.outWidth + "; height = "
                                + bitmapSize.outHeight);
                        imageContent.setThumbWidth(bitmapSize.outWidth);
                        imageContent.setThumbHeight(bitmapSize.outHeight);
                        sendMessage(imageMsg);
                    }
                } catch (Exception e) {
                    LogUtil.d("handlerPictures:" + e.getMessage());
                }
            }
        }
    }

    @Override
    public void sendImageMessage(String imageUrl, int width, int height) {
        // A remote image uses the same URL for thumbnail and full image. The size comes from the
        // caller, not from the file.
        if (!TextUtils.isEmpty(imageUrl)) {
            try {
                IMMessage msg = MessageBuilder.creatImageMessage(conversationType, chatId, imageUrl);
                IMImageMessage imageMessageContent = (IMImageMessage) msg.getContent();
                imageMessageContent.setThumbUrl(imageUrl);
                imageMessageContent.setImageUrl(imageUrl);
                imageMessageContent.setThumbWidth(width);
                imageMessageContent.setThumbHeight(height);
                sendMessage(msg);
            } catch (MessageBuilderException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void sendAudioMessage(float time, String voiceFilePath) {
        try {
            // The length is rounded to whole seconds, so 2.5f gives 3 and 2.4f gives 2. The size
            // is read from the file. The sender's own audio starts with play status PLAY.
            IMMessage currentMessage = MessageBuilder.creatAudioMessage(conversationType, chatId, "[语音]", voiceFilePath, Math.round(time), "", "");
            long fileSize = FileUtil.getFileSize(voiceFilePath);
            IMAudioMessage audioMessage = (IMAudioMessage) currentMessage.getContent();
            audioMessage.setSize(fileSize);
            currentMessage.setPlayStatus(MessagePlayStatus.PLAY);
            sendMessage(currentMessage);
        } catch (MessageBuilderException e) {
            LogUtil.e("error when send audio message", e);
        }
    }

    @Override
    public void sendSpeechMessage(int duration, String audioPath, String title) {
        // A missing path or a duration of 0 or less is logged and nothing is sent.
        if (TextUtils.isEmpty(audioPath) || duration <= 0) {
            LogUtil.e("error when send voice message", "audioPath|duration参数为空或者值错误");
            return;
        }
        try {
            // ext carries the file name, path, duration, size, an empty secret and the title. The
            // outer JSON is titled "[语音消息]" plus the title, with action CBZ09, the action the
            // playback code looks for.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("filename", FileUtil.getFileName(audioPath));
            jsonObject.put("url", audioPath);
            jsonObject.put("duration", duration);
            jsonObject.put("size", FileUtil.getFileSize(audioPath));
            jsonObject.put("secret", "");
            jsonObject.put("content", title);

            JSONObject param = new JSONObject();
            param.put("title", "[语音消息]" + title);
            param.put("ext", jsonObject);
            param.put("action", "CBZ09");

            IMMessage currentMessage = MessageBuilder.creatSpeechMessage(conversationType, chatId, param.toString());
            currentMessage.setPlayStatus(MessagePlayStatus.PLAY);
            sendMessage(currentMessage, true, false, ImkitChatMessage.SpecialUIMsgType.SPEECH);
        } catch (MessageBuilderException e) {
            LogUtil.e("error when send voice message", e);
        } catch (Exception e) {
            LogUtil.e("error when send voice message", e);
        }
    }

    @Override
    public void sendAtMessage(String text, Collection<String> uidBeAted) {
        try {
            // The shown sender name is the group nick, else the user nick, else the encrypted
            // login uid. The mentioned uids go in as a JSON array.
            String uid = Utils.encryptUID(ChatUserManager.getLoginUid());
            IMGroupMember groupMember = IMSDK.getService(IMGroupService.class).groupMember(ChatUserManager.getLoginUid(), chatId);
            if (groupMember != null && !TextUtils.isEmpty(groupMember.getNick())) {
                uid = groupMember.getNick();
            } else {
                IMUserInfo userInfo = IMSDK.getService(IMUserService.class).userInfo(ChatUserManager.getLoginUid());
                if (userInfo != null && !TextUtils.isEmpty(userInfo.getNick())) {
                    uid = userInfo.getNick();
                }
            }
            sendMessage(MessageBuilder.creatRemindMessage(conversationType, chatId, uid, text, JsonUtil.toJson(uidBeAted)));
        } catch (MessageBuilderException e) {
            LogUtil.e("error when send at message", e);
        }
    }

    @Override
    public void sendCustomSysMessage(ConversationType conversationType, String chatId, String title, String action, String content, boolean isReSend) {
        // Built by hand with message id -1 and status SENDING. The conversation type and partner
        // come from the caller, but bizType follows this page's type: 1000 for group chats, 0
        // otherwise.
        IMMessage msg = new IMMessage();
        msg.setPartnerJId(chatId);
        msg.setMessageId("-1");
        msg.setMessageDirection(MessageDirection.SEND);
        msg.setConversationType(conversationType);
        msg.setSendStatus(MessageSendStatus.SENDING);
        msg.setReceivedStatus(MessageReceivedStatus.READ);
        if (this.conversationType == ConversationType.GROUP_CHAT) {
            msg.setBizType("1000");
        } else {
            msg.setBizType("0");
        }

        boolean needNotifyServer = false;
        // Only NBZ04 and NHT09 set this flag.
        if ("NBZ04".equals(action) || "NHT09".equals(action)) {
            needNotifyServer = true;
        }
        IMCustomSysMessage imCustomSysMessage = IMCustomSysMessage.obtain(title, action, content, isReSend);
        msg.setContent(imCustomSysMessage);
        // The flag fills sendMessage's isReSend slot. For NBZ04 and NHT09 the message is therefore
        // not added to the list, only marked SENDING, and passed to the send manager as a resend.
        sendMessage(msg, true, needNotifyServer, null);
    }

    @Override
    public void addUICustomSysMessage(String title, String action, String content, boolean showToServer) {
        // Local-only system row: status SENT, timestamped now, message id -1. showToServer is
        // stored in the content and nothing is sent.
        IMMessage msg = new IMMessage();
        msg.setPartnerJId(chatId);
        msg.setMessageId("-1");
        msg.setMessageDirection(MessageDirection.SEND);
        msg.setConversationType(this.conversationType);
        msg.setSendStatus(MessageSendStatus.SENT);
        msg.setReceivedStatus(MessageReceivedStatus.READ);
        if (this.conversationType == ConversationType.GROUP_CHAT) {
            msg.setBizType("1000");
        } else {
            msg.setBizType("0");
        }
        IMCustomSysMessage imCustomSysMessage = IMCustomSysMessage.obtain(title, action, content, showToServer);
        msg.setContent(imCustomSysMessage);
        Calendar calendar = ChatDateUtil.getCurrentCalendar();
        long currentTime = calendar.getTimeInMillis();
        msg.setSentTime(currentTime);
        msg.setReceivedTime(currentTime);
        originMessages.addAll(parseImkitChatsMessages(Arrays.asList(msg), false));
        refreshMessages();
    }

    /**
     * The location page gets latitude, longitude, the POI name as Address, and the country. A null
     * message is ignored.
     */
    public void gotoLocation(BaseActivity baseActivity, IMLocationMessage locationMessage) {
        if (locationMessage != null) {
            Intent intent = new Intent(baseActivity, LocationShowActivity.class);
            intent.putExtra("Latitude", locationMessage.getLat());
            intent.putExtra("Longitude", locationMessage.getLng());
            intent.putExtra("Address", locationMessage.getPoiname());
            intent.putExtra("Country", locationMessage.getCountry());
            baseActivity.startActivity(intent);
        }
    }

    @Override
    public void reSendChatMessages(final IMMessage currentMessage, boolean isReSend) {
        // showOnUI false leaves the row where it is and only sets it to SENDING. Its special UI
        // type is kept when it is an ImkitChatMessage.
        sendMessage(currentMessage, false, false, (currentMessage instanceof ImkitChatMessage) ? ((ImkitChatMessage) currentMessage).msgType : null);
    }

    @Override
    public void actionDeleteMessage(final IMMessage currentMessage) {
        // A file message still uploading has its upload cancelled at once on the calling thread,
        // before removal is queued.
        if (currentMessage != null && currentMessage.getContent() != null && currentMessage.getContent() instanceof IMFileMessage) {
            if (IMSendMessageManager.isUploading(currentMessage.getLocalId())) {
                CtripFileUploader ctripFileUploader = IMSendMessageManager.getCurrentInstance(currentMessage.getLocalId());
                if (ctripFileUploader != null) {
                    ctripFileUploader.cancelAll();
                    LogUtil.d("ChatDetailPresenter", "delete Message & cancel uploading");
                }
            }
        }
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                // The row is removed and deleted from the SDK store only if the list holds it.
                // Audio rows, and custom rows with action CBZ09, also stop the player.
                synchronized (originMessages) {
                    if (originMessages.contains(currentMessage)) {
                        originMessages.remove(currentMessage);
                        LogUtil.d("ChatDetailPresenter", "delete Message : " + IMSDK.getService(IMConversationService.class).deleteMessage(currentMessage) + " " + currentMessage.getMessageId());
                        if (currentMessage.getContent() instanceof IMAudioMessage) {
                            CTChatPlayerManager ctChatPlayerManager = CTChatPlayerManager.getInstance(mView.getContext());
                            ctChatPlayerManager.stop();
                        }
                        if (currentMessage.getContent() instanceof IMCustomMessage) {
                            String action = "";
                            try {
                                JSONObject jsonObject = new JSONObject(((IMCustomMessage) currentMessage.getContent()).getContent());
                                action = jsonObject.optString("action", "");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (TextUtils.equals("CBZ09", action)) {
                                CTChatPlayerManager ctChatPlayerManager = CTChatPlayerManager.getInstance(mView.getContext());
                                ctChatPlayerManager.stop();
                            }
                        }
                        refreshMessages();
                    }
                }
            }
        });
    }

    @Override
    public void shareChatMessage(IMMessage message) {
        // Clearing the ids makes the message a new outgoing one: sendMessageOnUI gives it a fresh
        // local id and timestamps, and it is added to this chat as sent by the current account.
        message.setPartnerJId(chatId);
        message.setMessageId("-1");
        message.setLocalId(null);
        message.setId(null);
        message.setConversationType(conversationType);
        message.setMessageDirection(MessageDirection.SEND);
        message.setSenderJId(IMSDK.getService(IMLoginService.class).currentAccount());
        sendMessage(message, true, false, null);
    }

    public void browseImages(final IMMessage currentMessage, final View thumbView) {
        if (currentMessage.getContent() instanceof IMImageMessage) {
            // A new list is created at once, and the gallery list is filled on the network thread.
            // If a revoke arrives before it is filled, checkimageOnShowList sees fewer entries.
            imageUrls = new ArrayList<>();
            ThreadUtils.runOnNetwork(new Runnable() {
                @Override
                public void run() {
                    int tempPosition = 0;
                    // Every unrevoked image row is collected in list order, and the tapped row's
                    // index among them becomes the start position. Images at rows 2, 5 and 9 with
                    // row 5 tapped give position 1. If the tapped row is not found, position stays
                    // 0.
                    for (int index = 0; index < originMessages.size(); index++) {
                        IMMessage ctChatMessage = originMessages.get(index);
                        if (ctChatMessage.getContent() instanceof IMImageMessage && !MessageUtil.isRevokeMessage(ctChatMessage)) {
                            IMImageMessage imageContent = (IMImageMessage) ctChatMessage.getContent();
                            CTIMImageInfo chatImageItem = new CTIMImageInfo();
                            chatImageItem.thumbImgUrl = Utils.getImageMessageUrl(imageContent.getThumbPath(), imageContent.getImageUrl(), ctChatMessage.getSenderJId());
                            chatImageItem.largeImgUrl = Utils.getImageMessageUrl(imageContent.getImagePath(), imageContent.getImageUrl(), ctChatMessage.getSenderJId());
                            imageUrls.add(chatImageItem);
                            if (ctChatMessage.equals(currentMessage)) {
                                tempPosition = imageUrls.size() - 1;
                            }
                        }
                    }
                    final int position = tempPosition;
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The gallery opens only while the tapped view still has a context.
                            if (thumbView != null && thumbView.getContext() != null) {
                                mView.showImagesGallery(thumbView, imageUrls, position);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void browseImages(View thumbView, List<String> urls, int position) {
        // Plain URLs serve as both thumbnail and full image. An empty or null list opens nothing.
        if (urls != null && urls.size() > 0) {
            List<CTIMImageInfo> list = new ArrayList<>();
            for (String url : urls) {
                CTIMImageInfo chatImageItem = new CTIMImageInfo();
                chatImageItem.thumbImgUrl = url;
                chatImageItem.largeImgUrl = url;
                list.add(chatImageItem);
            }
            if (thumbView != null && thumbView.getContext() != null) {
                mView.showImagesGallery(thumbView, list, position);
            }
        }
    }


    @Override
    public void updateAIToken(String action, String token) {
        mView.updateAIToken(action, token);
    }

    /**
     * Opens the order's jump URL in the H5 container. A null order does nothing.
     */
    private void gotoOrderDetail(OrderMessage orderMessage) {
        if (orderMessage != null) {
            ChatH5Util.openUrl(mView.getContext(), orderMessage.getOrderJumpUrl(), null);
        }
    }

    @Override
    public void registerEvent() {
        // The @Subscribe handlers below only receive events between this call and unregisterEvent.
        EventBusManager.register(this);
    }

    @Override
    public void unregisterEvent() {
        EventBusManager.unregister(this);
    }

    @Subscribe
    public void onEvent(SendLocationParamsEvent event) {
        sendLocationMessage(event.params);
    }

    @Subscribe
    public void onEvent(LocationImageClickEvent event) {
        // The view's context must be a BaseActivity, or this cast throws.
        gotoLocation((BaseActivity) mView.getContext(), event.message);
    }

    @Subscribe
    public void onEvent(ImageMessageClickEvent event) {
        browseImages(event.message, event.thumbView);
    }

    @Subscribe
    public void onEvent(OrderMessageSendEvent event) {
        if (event != null && event.orderBody != null) {
            sendOrderMessage(event.title, event.orderBody);
        }
    }

    @Subscribe
    public void onEvent(OrderMessageClickEvent event) {
        // Only the sender's own order cards open the order detail.
        if (event != null && event.isSelf) {
            gotoOrderDetail(event.orderDetail);
        }
    }

    @Subscribe
    public void onEvent(BNBCardMessageClickEvent event) {

        // A card without a title or jump URL is ignored. A send request builds a card whose
        // description is the price, a newline, then the description. Otherwise the URL opens.
        if (event == null ||
                TextUtils.isEmpty(event.title) || TextUtils.isEmpty(event.jumpUrl)) {
            return;
        }
        if (event.isSend) {
            try {
                IMMessage currentMessage = MessageBuilder.creatCardMessageWithImageUrl(conversationType, chatId,
                        event.title, event.price + "\n" + event.description, event.imageUrl, event.jumpUrl);
                sendMessage(currentMessage);
            } catch (MessageBuilderException e) {
                e.printStackTrace();
            }
        } else {
            ChatH5Util.openUrl(mView.getContext(), event.jumpUrl, null);
        }
    }

    @Subscribe
    public void onEvent(ShareMessageEvent event) {
        // Only shares for this chat, compared ignoring case, are handled. The row is added if
        // missing and the list redrawn from the UI thread.
        if (StringUtil.equalsIgnoreCase(event.chatId, this.chatId)) {
            //收到被转发的消息
            ThreadUtils.runOnNetwork(new Runnable() {
                @Override
                public void run() {
                    if (!originMessages.contains(event.ctChatMessage)) {
                        originMessages.add(event.ctChatMessage);
                    }
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshMessages();
                        }
                    });
                }
            });
        }
    }

    @Subscribe
    public void onEvent(AudioMessageFinishedEvent event) {
        // Continuous playback: when an audio row finishes, the next row, if it is unplayed audio
        // with a URL or path, is set to PLAYING and the list redrawn.
        IMMessage nextMessage = getNextMessage(event.ctChatMessage);
        if (nextMessage != null && nextMessage.getContent() instanceof IMAudioMessage) {
            //Audio Message
            IMAudioMessage audioContent = (IMAudioMessage) nextMessage.getContent();
            if ((!StringUtil.isEmpty(audioContent.getUrl()) || !StringUtil.isEmpty(audioContent.getPath())) && nextMessage.getPlayStatus() == MessagePlayStatus.UNPLAY) {
                nextMessage.setPlayStatus(MessagePlayStatus.PLAYING);
                refreshMessages();
            }
        }
    }

    @Subscribe
    public void onEvent(SpeechMessageFinishedEvent event) {
        IMMessage nextMessage = getNextMessage(event.ctChatMessage);
        if (nextMessage != null && nextMessage.getContent() instanceof IMCustomMessage) {
            IMCustomMessage customMessage = (IMCustomMessage) nextMessage.getContent();
            // If the JSON cannot be parsed, action stays empty and no CBZ09 check runs, so
            // jsonObject is never read while null.
            JSONObject jsonObject = null;
            String action = "";
            try {
                jsonObject = new JSONObject(customMessage.getContent());
                action = jsonObject.optString("action", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (TextUtils.equals("CBZ09", action)) {
                try {
                    JSONObject ext = jsonObject.getJSONObject("ext");
                    String filename = ext.optString("filename");
                    // The next speech row plays only if it is unplayed and its ext has a URL or
                    // file name. A missing ext is caught and printed.
                    if ((!StringUtil.isEmpty(ext.optString("url")) || !StringUtil.isEmpty(filename))
                            && nextMessage.getPlayStatus() == MessagePlayStatus.UNPLAY) {
                        nextMessage.setPlayStatus(MessagePlayStatus.PLAYING);
                        refreshMessages();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the message right after the given one only if it is an unrevoked audio or custom
     * (speech) message that has not been played yet; otherwise it returns null.
     */
    private IMMessage getNextMessage(IMMessage currentMessage) {
        if (currentMessage != null) {
            synchronized (originMessages) {
                int size = originMessages.size();
                int index = originMessages.indexOf(currentMessage);
                // size - index > 1 means a next row exists. With size 5 and index 3 the result is
                // 2, and row 4 is checked; with index 4 the result is 1, and null is returned.
                if (index >= 0 && (size - index) > 1) {
                    IMMessage nextMessage = originMessages.get(index + 1);
                    IMMessageContent imMessageContent = nextMessage.getContent();
                    if (!MessageUtil.isRevokeMessage(nextMessage) && (imMessageContent instanceof IMAudioMessage || imMessageContent instanceof IMCustomMessage) && nextMessage.getPlayStatus() == MessagePlayStatus.UNPLAY) {
                        return nextMessage;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void refreshMessages() {
        // On the main thread the rebuild moves to the network thread. Any other caller runs it
        // directly.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ThreadUtils.runOnNetwork(new Runnable() {
                @Override
                public void run() {
                    refreshMessages(false);
                }
            });
        } else {
            refreshMessages(false);
        }
    }

    /**
     * Holding the presenter lock only covers starting translation and scheduling the rebuild,
     * because getHandledMessages returns before the rows are built. isAddMessage tells the view
     * whether a sent row was just added.
     */
    private synchronized void refreshMessages(final boolean isAddMessage) {
        // Messages added since the last refresh are sent for translation; the manager drops them
        // while page translation is off.
        if (originMessages instanceof ChatMessageList) {
            ((ChatMessageList) originMessages).startTranslate();
        }
        getHandledMessages(new HandleMessageCallback() {
            @Override
            public void onFinished(List<ImkitChatMessage> ctChatMessages) {
                LogUtil.e("imkit refresh ui start" + System.currentTimeMillis());
                CtripActionLogUtil.logTrace("o_im_presenter_refreshMessages", null);
                refreshUI(ctChatMessages, isAddMessage);
                LogUtil.e("imkit refresh ui end" + System.currentTimeMillis());
            }
        });
    }

    private void refreshUI(List<ImkitChatMessage> uiMessages, boolean isAddMessage) {
        // The view receives the whole display list every time, together with whether older history
        // can still be loaded.
        mView.resetAllMessages(uiMessages, needLoadMore, isAddMessage);
    }

    private void getHandledMessages(final HandleMessageCallback handleMessageCallback) {
        if (handleMessageCallback != null) {
            LogUtil.e("imkit getHandledMessages start" + System.currentTimeMillis());
            LogUtil.e("imkit machiningMessagesWithTime start" + System.currentTimeMillis());

            ThreadUtils.runOnNetwork(new Runnable() {
                @Override
                public void run() {
                    // The manager builds the display rows from the full list and the view's
                    // earliest unread id. A null result keeps the old rows, but the callback is
                    // still posted.
                    List<ImkitChatMessage> list = ChatMessageManager.instance().machiningMessagesWithTime(mView.getContext(),
                            chatId, conversationType, originMessages, mView.getEarliestUnreadMesId());
                    LogUtil.e("imkit machiningMessagesWithTime end" + System.currentTimeMillis());
                    synchronized (uiMessages) {
                        if (list != null) {
                            uiMessages.clear();
                            uiMessages.addAll(list);
                            // When the view reports history is not shown, a local system row with
                            // the pull-down hint text is appended after the messages.
                            if (!mView.checkShowHistoryMessage()) {
                                IMMessage imMessage = IMMessage.obtain(chatId, conversationType,
                                        IMSystemMessage.obtain("下拉查看历史消息", MessageType.SYS_CUSTOM));
                                uiMessages.add(ImkitChatMessage.parse(imMessage));
                            }
                        }
                        // Posted at the front of the UI queue. The callback gets the shared
                        // uiMessages instance, not a copy.
                        ThreadUtils.runOnUiThreadAtFront(new Runnable() {
                            @Override
                            public void run() {
                                LogUtil.e("imkit uiMessages start" + System.currentTimeMillis());
                                handleMessageCallback.onFinished(uiMessages);
                                LogUtil.e("imkit uiMessages end" + System.currentTimeMillis());
                            }
                        });
                    }
                }
            });

        }
    }

    @Override
    public void sendMessage(IMMessage currentMessage) {
        // A plain send shows the row and sends it as new, with no special UI type.
        sendMessage(currentMessage, true, false, null);
    }

    private void sendMessage(final IMMessage currentMessage, final boolean showOnUI, final boolean isReSend, final ImkitChatMessage.SpecialUIMsgType msgType) {
        // All sends run on the send worker in this order: the view gets the message, the row is
        // listed or marked SENDING, then it goes to the server with its UI type set.
        ThreadUtil.sendMsgWork(new Runnable() {

            @Override
            public void run() {
                mView.setMessageParams(currentMessage);
                ImkitChatMessage originChatMessage = sendMessageOnUI(currentMessage, showOnUI, isReSend);
                originChatMessage.msgType = msgType;
                sendMessageToServer(originChatMessage, isReSend);
            }
        });
    }

    @Override
    public ImkitChatMessage sendMessageOnUI(IMMessage message, boolean showOnUI, boolean isReSend) {
        // A message without a sender is sent as the current account.
        if (StringUtil.isEmpty(message.getSenderJId())) {
            message.setSenderJId(IMSDK.getService(IMLoginService.class).currentAccount());
        }
        ImkitChatMessage originChatMessage;
        // Plain messages are wrapped, with the system-message filter skipped. A row that is
        // already an ImkitChatMessage is reused, so a resend updates the listed row itself.
        if (!(message instanceof ImkitChatMessage)) {
            originChatMessage = parseImkitChatsMessage(message, conversationType == ConversationType.GROUP_CHAT, true);
        } else {
            originChatMessage = (ImkitChatMessage) message;
        }
        if (originChatMessage.getUserInfo() == null) {
            originChatMessage.setUserInfo(getChatUserInfo(originChatMessage.getSenderJId()));
        }
        // Sent and received times are reset to now on every send, resends included.
        Calendar calendar = ChatDateUtil.getCurrentCalendar();
        long currentTime = calendar.getTimeInMillis();
        originChatMessage.setSentTime(currentTime);
        originChatMessage.setReceivedTime(currentTime);
        // An empty local id or the -1 placeholder gets a new stanza id from Smack. This is the key
        // that later replaces and deletes match on.
        if (TextUtils.isEmpty(originChatMessage.getLocalId()) || "-1".equals(originChatMessage.getLocalId())) {
            originChatMessage.setLocalId(StanzaIdUtil.newStanzaId());
        }

        // A new row goes just before a stay-on-top last row, so the typing row stays at the
        // bottom. [m1, m2, typing] becomes [m1, m2, new, typing]. Without showOnUI, or on resend,
        // the row is only set to SENDING.
        if (showOnUI && !isReSend) {
            int size = originMessages.size();
            synchronized (originMessages) {
                size = originMessages.size();
                if (size > 0 && originMessages.get(size - 1).isStayOnTop()) {
                    originMessages.add(size - 1, originChatMessage);
                } else {
                    originMessages.add(originChatMessage);
                }
            }
            refreshMessages(true);
        } else {
            originChatMessage.setSendStatus(MessageSendStatus.SENDING);
        }
        return originChatMessage;
    }

    @Override
    public void sendMessageToServer(final ImkitChatMessage originChatMessage, final boolean isReSend) {
        ChatMessageManager.instance().doSendMessage(originChatMessage, isReSend, new IMSendMessageCallBack() {
            @Override
            public void onSent(IMMessage message, MessageSendStatus sendStatus, String info) {
                // The result status is applied to the message. SENT also hands the row to the
                // view's AI step. Every status other than SENDING redraws the list, and TIMEOUT is
                // stored as ERROR.
                message.setSendStatus(sendStatus);
                if (sendStatus == MessageSendStatus.SENT) {
                    mView.internalSendMediaMsgToAI(originChatMessage);
                }

                if (sendStatus != MessageSendStatus.SENDING) {
                    if (sendStatus == MessageSendStatus.TIMEOUT) {
                        message.setSendStatus(MessageSendStatus.ERROR);
                    }
                    refreshMessages();
                }
                // The view and the monitor log receive the original status, so a timeout still
                // shows as TIMEOUT there.
                mView.messageSent(message, sendStatus);
                Map<String, String> statusInfo = new HashMap<>();
                statusInfo.put("localID", message.getLocalId());
                statusInfo.put("sendStatus", sendStatus.toString());
                statusInfo.put("msgID", message.getMessageId());
                statusInfo.put("messageBody", message.getContent() != null ? message.getContent().toString() : null);
                CtripActionLogUtil.logMonitor("o_im_message_onSent", 0.0, statusInfo);
                LogUtil.d("IM_Liu", "Message Sent, status = " + sendStatus);
            }
        });
    }

    @Override
    public void appendReceiveMessage(List<IMMessage> newMessages) {
        onReceiveMessage(newMessages);
    }

    public List<ImkitChatMessage> parseImkitChatsMessages(List<IMMessage> messages, boolean isReSend) {
        return parseImkitChatsMessages(messages, isReSend, false);
    }

    /**
     * Parses each non-null message into a row and drops those that the system filter hides. Rows
     * still SENDING are resent when isReSend is true, and rows with fromTCP 1 are counted by the
     * view.
     */
    public List<ImkitChatMessage> parseImkitChatsMessages(List<IMMessage> messages, boolean isReSend, boolean isFromTcp) {
        List<ImkitChatMessage> imkitChatMessageList = new ArrayList<>();
        if (messages != null) {
            boolean isGroupChat = conversationType == ConversationType.GROUP_CHAT;
            for (IMMessage ims : messages) {
                if (null != ims) {
                    String msgId = ims.getMessageId();
                    // The view's last stored message is asked for once per message.
                    IMMessage lastMsgInDB = mView.getLastMsgInDB();
                    String lastMessageId = lastMsgInDB == null ? null : lastMsgInDB.getMessageId();
                    // A message is skipped only when history is hidden, both ids are valid, and
                    // its id is not greater than the last stored id. Ids compare as strings: with
                    // last id "1005", "1003" is skipped and "1010" kept, while "999" is also kept
                    // because "9" sorts after "1".
                    if (!(mView.checkShowHistoryMessage() || !IMLibUtil.effectiveID(msgId) || !IMLibUtil.effectiveID(lastMessageId) || msgId.compareTo(lastMessageId) > 0)) {
                        continue;
                    }
                    ImkitChatMessage ctChatMessage = parseImkitChatsMessage(ims, isGroupChat, false);
                    if (ctChatMessage != null) {
                        // Automatic resend of a row left SENDING is logged with its local id,
                        // bizType, chat and the view's status, then requested from the view.
                        if (isReSend && ctChatMessage.getSendStatus() == MessageSendStatus.SENDING) {
                            Map<String, Object> ubtExt = new HashMap<>();
                            ubtExt.put("reSendType", "auto");
                            ubtExt.put("localId", ctChatMessage.getLocalId());
                            ubtExt.put("bizType", ctChatMessage.getBizType());
                            ubtExt.put("chatId", ctChatMessage.getPartnerJId());
                            ubtExt.put("currentStatus", mView.currentChatStatus());
                            CtripActionLogUtil.logCode("c_im_message_reSend", ubtExt);
                            mView.reSendChatMessage(ctChatMessage, true);
                        }
                        imkitChatMessageList.add(ctChatMessage);
                        if (ims.getFromTCP() == 1) {
                            mView.increaseOneMsg(ctChatMessage);
                        }
                        Map<String, Object> params = new HashMap<>();
                        params.put("msgId", ims.getMessageId());
                        params.put("stepInfo", "presenterOnReceive");
                        CtripActionLogUtil.logTrace("o_imtcp_receiveNotifyMessage_presenter_parse", params);
                    }
                }
            }
        }
        return imkitChatMessageList;
    }

    public ImkitChatMessage parseImkitChatsMessage(IMMessage message, boolean isGroupChat, boolean isReSend) {
        // Each parsed row is marked group or not and gets its sender's display info from the
        // cache.
        ImkitChatMessage imkitChatMessage = ImkitChatMessage.parse(message);
        imkitChatMessage.setGroupChat(isGroupChat);
        imkitChatMessage.setUserInfo(getChatUserInfo(message.getSenderJId()));
        IMMessageContent imMessageContent = message.getContent();
        // Unless isReSend is set, a system message of type value 1007 is kept only when its JSON
        // has isPresent true. Unreadable JSON also drops it, so the method can return null.
        if (!isReSend && imMessageContent != null && imMessageContent instanceof IMSystemMessage && ((IMSystemMessage) imMessageContent).getType().getValue() == 1007) {
            try {
                JSONObject jsonObject = new JSONObject(((IMSystemMessage) imMessageContent).getContent());
                boolean show = jsonObject.optBoolean("isPresent", false);
                if (!show) {
                    imkitChatMessage = null;
                }
            } catch (Exception e) {
                CTChatLogWriteUtil.logExceptionMessage(e, "appendMessageInfoParseContentMessage");
                imkitChatMessage = null;
            }
        }
        return imkitChatMessage;
    }

    /**
     * Builds the sender's display info and caches it per uid. The start value is the uid-based
     * default name with no avatar.
     */
    public ChatUserManager.ChatUserInfo getChatUserInfo(String senderUid) {
        String loginUid = IMSDK.getService(IMLoginService.class).currentAccount();
        ChatUserManager.ChatUserInfo userInfo = userInfosMap.get(senderUid);
        if (userInfo == null) {
            userInfo = new ChatUserManager.ChatUserInfo(Utils.getUserName(senderUid, null), "");
            IMLoginInfo loginInfo = IMSDK.getService(IMLoginService.class).currentLoginInfo();
            if (conversationType == ConversationType.CHAT) {
                // 判断用户是否为本人
                if (StringUtil.equalsIgnoreCase(senderUid, loginUid)) {
                    userInfo.userName = Utils.getUserName(senderUid, loginInfo == null ? "" : loginInfo.getNickName());
                    userInfo.avatar = loginInfo == null ? "" : loginInfo.getAvatar();
                    return userInfo;
                }
                IMConversation CTChatconversation = CTChatConversationDbStore.instance().conversationForId(chatId);
                // The partner's user record comes first. Without it, the conversation title and
                // avatar are used if the conversation is stored locally.
                IMUserInfo CTChatUserInfo = IMSDK.getService(IMUserService.class).userInfo(senderUid);
                if (null != CTChatUserInfo) {
                    userInfo.userName = Utils.getUserName(senderUid, CTChatUserInfo.getDisPlayPersonName());
                    userInfo.nickName = Utils.getUserName(senderUid, CTChatUserInfo.getNick());
                    userInfo.avatar = CTChatUserInfo.getPortraitUrl();
                } else {
                    if (CTChatconversation != null) {
                        userInfo.userName = Utils.getUserName(senderUid, CTChatconversation.getDisplayTitle());

                        userInfo.nickName = Utils.getUserName(senderUid, "");
                        userInfo.avatar = CTChatconversation.getAvatarUrl();
                    }
                }

            } else if (conversationType == ConversationType.GROUP_CHAT) {
                // In a group the stored member gives name, nick, avatar and the leader flag. For
                // the own account, name and avatar are then replaced by the login info.
                IMGroupMember imGroupMember = CTChatGroupMemberDbStore.instance().getGrogupMember(chatId, senderUid);
                if (imGroupMember != null) {
                    userInfo.userName = Utils.getUserName(senderUid, imGroupMember.getDisPlayPersonName());
                    userInfo.nickName = Utils.getUserName(senderUid, imGroupMember.getNick());
                    userInfo.avatar = imGroupMember.getPortraitUrl();
                    userInfo.isLeader = UserRoleUtil.isVLeaderOrTalent(imGroupMember.getUserRole());
                }
                if (StringUtil.equalsIgnoreCase(senderUid, loginUid)) {
                    userInfo.userName = Utils.getUserName(senderUid, loginInfo == null ? "" : loginInfo.getNickName());
                    userInfo.avatar = loginInfo == null ? "" : loginInfo.getAvatar();
                }
            }
            userInfosMap.put(senderUid, userInfo);
        }

        return userInfo;
    }

    @Override
    public void markAsReadLocal(final boolean markAll) {
        ThreadUtil.threadWork(new Runnable() {
            @Override
            public void run() {
                // markAll is passed to the SDK on a worker thread.
                IMSDK.getService(IMConversationService.class).markLocalMessagesReadInConversation(chatId, null, markAll);
            }
        });
    }

    @Override
    public void markAsReadToServer() {
        {
            ThreadUtil.threadWork(new Runnable() {

                @Override
                public void run() {
                    // Sends the read receipt for this chat on a worker thread.
                    IMSDK.getService(IMConversationService.class).sendReadReceiptRequest(chatId, null);
                }
            });
        }
    }

    @Override
    public void clean() {
        // Must be given the same chatId as initChatInfo, so it has to run before any later
        // initChatInfo call on this presenter.
        IMSDK.getService(IMConnectionService.class).removeConnectionListener(this);
        IMSDK.getService(IMChatService.class).removeChatListener(this, chatId);
    }

    @Override
    public List<ImkitChatMessage> getUIMessages() {
        // Both getters return the live lists, which other threads rebuild and change.
        return uiMessages;
    }

    @Override
    public List<ImkitChatMessage> getOriginMessages() {
        return originMessages;
    }

    @Override
    public void sendTypingMessageToUserId(final String chatId, @IMGlobalDefs.CTChatInputStatus int inputStatus) {
        //对方输入状态为0或4时不发送当前状态
        if (inComingStatus == 0 ||
                inComingStatus == 4) {
            // Early return: while the peer's status is 0 or 4, nothing is sent or recorded.
            return;
        }
        //发送状态与上次相同且为2时，3秒后把本地发送状态重置为3
        if (outGoingStatus == inputStatus && inputStatus == 2) {
            //已有延迟任务时不再重复添加
            if (outGoingStatusHandler == null) {
                // The reset runs on the calling thread's looper, which must exist. Repeating
                // status 2 sends it once, then after 3 seconds outGoingStatus becomes 3, so the
                // next 2 is sent again. Typing therefore sends status 2 at most about every 3
                // seconds.
                outGoingStatusHandler = new Handler(Looper.myLooper());
                outGoingStatusHandler.postDelayed(resetOutGoingStatus, 3000);
            }
        } else {
            // Any other status cancels a pending reset. Only single chats record and send it;
            // group chats send nothing.
            if (outGoingStatusHandler != null) {
                outGoingStatusHandler.removeCallbacks(resetOutGoingStatus);
                outGoingStatusHandler = null;
            }
            if (conversationType == ConversationType.CHAT) {
                this.outGoingStatus = inputStatus;
                IMSDK.getService(IMChatService.class).sendTypingStatus(inputStatus, chatId);
            }
        }
    }

    @Override
    public void updateConversationBlockStatus(boolean isBlock) {
        if (mConversationInfo != null) {
            mConversationInfo.setIsBlock(isBlock);
        }
    }

    @Override
    public void addExtendMessages(final List<IMMessage> messages) {
        ThreadUtil.sendMsgWork(new Runnable() {
            @Override
            public void run() {
                if (messages != null) {
                    originMessages.addAll(parseImkitChatsMessages(messages, false));
                    refreshMessages();
                }
            }
        });
    }

    /**
     * Runs 3 seconds after scheduling. It leaves outGoingStatusHandler set until the next
     * different status clears it.
     */
    private Runnable resetOutGoingStatus = new Runnable() {
        @Override
        public void run() {
            outGoingStatus = 3;
        }
    };

    /**
     * Connection changes and sync status need no handling on this page.
     */
    @Override
    public void onChanged(int timestamp) {

    }

    @Override
    public void onMessageSyncStatusChange(@IMGlobalDefs.IMSyncStatus int status, boolean reconnectCauseKicked) {
    }

    @Override
    public void onReceiveMessage(final List<IMMessage> messages) {
        LogUtil.e("imkit onReceiveMessage && msgID = null");
        CtripActionLogUtil.logTrace("o_imtcp_receiveNotifyMessage_presenter_rec", null);
        ThreadUtil.getLoadMsgWork(new Runnable() {

            @Override
            public void run() {
                // An empty or null batch changes nothing.
                if (messages == null || messages.size() <= 0) {
                    return;
                }
                List<ImkitChatMessage> ChatMessages = parseImkitChatsMessages(messages, false, messages.size() == 1);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("msgCount", String.valueOf(ChatMessages != null ? ChatMessages.size() : 0));
                map.put("stepInfo", "after Parse");
                if (null != ChatMessages && ChatMessages.size() > 0) {
                    synchronized (originMessages) {
                        for (ImkitChatMessage ims : ChatMessages) {
                            if (null != ims) {
                                LogUtil.e("imkit onReceiveMessage && msgID = " + ims.getMessageId());
                                // A received copy of a known row replaces it in place, for example
                                // after a sent message's echo or a revoke.
                                if (originMessages.contains(ims)) {
                                    int position = originMessages.indexOf(ims);
                                    LogUtil.d("markMessageTime", "receiveTime = " + ims.getReceivedTime() + ", messageId = " + ims.getMessageId());
                                    originMessages.set(position, ims);
                                } else {
                                    ImkitChatMessage lastMsg = null;
                                    if (originMessages != null && originMessages.size() > 0) {
                                        lastMsg = originMessages.get(originMessages.size() - 1);
                                    }
                                    //新消息比最后一条消息更新时刷新threadId
                                    if (null != lastMsg && !TextUtils.isEmpty(lastMsg.getMessageId())
                                            && !TextUtils.equals(lastMsg.getMessageId(), "-1")
                                            && !TextUtils.isEmpty(ims.getMessageId())
                                            && !TextUtils.equals(ims.getMessageId(), "-1")
                                            && ims.getMessageId().compareTo(lastMsg.getMessageId()) > 0) {
                                        LogUtil.d("RefreshThreadID_onReceive", ims.getThreadId());
                                        mView.refreshThreadID(ims.getThreadId());
                                    }
                                    // New rows go before a stay-on-top last row, as in
                                    // sendMessageOnUI.
                                    int size = originMessages.size();
                                    if (lastMsg != null && lastMsg.isStayOnTop()) {
                                        originMessages.add(size - 1, ims);
                                    } else {
                                        originMessages.add(ims);
                                    }
                                }
                                LogUtil.e("imkit onReceiveMessage parseEnd && msgID = " + ims.getMessageId());
                            }
                        }
                        // Only batches of more than one message are sorted. A single new row is
                        // expected to be newest and is appended.
                        if (messages.size() > 1) {
                            sortOrigMessages();
                        }
                        refreshMessages();

                        CtripActionLogUtil.logTrace("o_imtcp_receiveNotifyMessage_presenter_refresh", null);

                        // All messages are marked read locally on every receipt. A read receipt
                        // goes to the server only while the page is shown.
                        markAsReadLocal(true);
                        if (pageOnShow) {
                            markAsReadToServer();
                        }

                    }
                }
            }
        });
    }

    @Override
    public void onReceiveMessageReceipt(final String partnerJId, final String messageId, final long timeStamp) {
        LogUtil.d("onReceivedReceiptsMessage & partnerJId = " + partnerJId + " & messageId = " + messageId + " & timeStamp = " + timeStamp);
        // The read tag is updated on the UI thread with refresh on.
        ThreadUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mView != null) {
                    mView.refreshReadTag(partnerJId, messageId, timeStamp, true);
                }
            }
        });
    }

    @Override
    public void onReceiveTypingMessage(@IMGlobalDefs.CTChatInputStatus final int status, final String partnerJId, final String content) {
        // inComingStatus is updated before the reply, so sendTypingMessageToUserId sees the new
        // status.
        int previousStatus = inComingStatus;
        inComingStatus = status;
        // Answers only when the peer moves from 0 or 4 to 1. The reply passes the 0/4 check
        // because inComingStatus is already 1.
        if ((previousStatus == 4 || previousStatus == 0) && status == 1) {
            sendTypingMessageToUserId(chatId, 1);
        }
        //接收到正在输入通知
        ThreadUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mView != null) {
                    mView.refreshTypingStatus(status, partnerJId, content);
                }
            }
        });
    }

    // 收到撤回消息的处理
    @Override
    public void onRecvRevokeMessageNotification(IMRevokeMessageNotification revokeMessage) {
        // Only revokes for this chat, with both conversation and message present, are handled. The
        // partner id is compared ignoring case.
        if (revokeMessage != null && revokeMessage.conversation != null && revokeMessage.message != null
                && StringUtil.equalsIgnoreCase(revokeMessage.conversation.getPartnerId(), chatId)) {
            LogUtil.d("onRecvRevokeMessageNotification & partnerJId = " + revokeMessage.conversation.getPartnerId() + " & messageId = " + revokeMessage.message.getMessageId() + " & timeStamp = " + revokeMessage.timestamp);
            ImkitChatMessage imkitChatMessage = parseImkitChatsMessage(revokeMessage.message,
                    conversationType == ConversationType.GROUP_CHAT, false);
            // The listed row is found by equality with the parsed revoke message, before any
            // replacement, so its old content can be checked.
            int originIndex = originMessages.indexOf(imkitChatMessage);
            ImkitChatMessage originMessage = originIndex >= 0 ? originMessages.get(originIndex) : null;
            if (originMessage != null) {
                IMMessageContent content = originMessage.getContent();
                if (content != null) {
                    if (content instanceof IMAudioMessage) {
                        // A revoked audio row stops its playback. A revoked image that is open in
                        // the gallery shows a one-button notice, with the partner's title in
                        // single chats.
                        ChatMessageHandlerUtil.revokeAndStopAudioMessage(mView.getContext(), mView.getAudioController(), (IMAudioMessage) content);
                    } else if (content instanceof IMImageMessage && mView.getGalleryView() != null
                            && mView.getGalleryView().isViewPagerVisiable()) {
                        IMImageMessage imageContent = (IMImageMessage) content;
                        String imageUrl = imageContent.getImageUrl();
                        if (checkimageOnShowList(imageUrl)) {
                            mView.showSingleButtonFragmentDialog("recallImageMessage",
                                    ChatMessageHandlerUtil.getOtherRevokeMessageText(originMessage,
                                            conversationType == ConversationType.CHAT && mConversationInfo != null ?
                                                    mConversationInfo.getDisplayTitle() : ""),
                                    false);
                        }
                    }
                }
            }

            // The revoke message then goes through the normal receive path, which replaces the
            // listed row and redraws.
            onReceiveMessage(Arrays.asList(revokeMessage.message));
        }
    }

    @Override
    public void checkPreShareMessage() {
        // Any pending share message for this chat is sent once: it is taken and the global pending
        // share cleared (even if it belonged to another chat) under the lock of the share timer.
        ImkitChatMessage ctChatMessage;
        synchronized (ShareActionManager.class) {
            ctChatMessage = ShareActionManager.getPreShareMessage(chatId);
            ShareActionManager.preShareMessage = null;
        }
        // The share is sent as a normal outgoing row, and the flag records that it was sent.
        if (ctChatMessage != null) {
            sendMessage(ctChatMessage);
            sharedMessageSent = true;
        }
    }

    @Override
    public boolean hasSharedMessage() {
        // True while a share for this chat is pending or after one was sent through
        // checkPreShareMessage.
        ImkitChatMessage ctChatMessage = ShareActionManager.getPreShareMessage(chatId);
        return (sharedMessageSent || (ctChatMessage != null));
    }

    @Override
    public void setPageOnShow(boolean pageOnShow) {
        this.pageOnShow = pageOnShow;
    }

    private void loadLastReadMessage(boolean refresh) {
        // The newest read message from the local store sets the view's read tag. If there is none,
        // nothing changes.
        Message message = CTChatMessageDbStore.instance().latestReadedMessageByPartnerJid(chatId);
        if (message != null) {
            mView.refreshReadTag(chatId, message.getMessageID(), message.getReceiptTime(), refresh);
        }
    }

    @Override
    public void getThreadInfo(String threadId) {
        // The view receives the thread info whatever the result code, so it may get null.
        IMSDK.getService(IMConversationService.class).fetchThreadInfo(threadId, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode code, Object result, Exception e) {
                handleResult(code, (IMThreadInfo) result, e);
            }

            public void handleResult(ErrorCode errorCode, IMThreadInfo threadInfo, Exception exception) {
                mView.refreshCustomAIOrderStatus(threadInfo);
            }
        });
    }


    private boolean checkimageOnShowList(String imageUrl) {
        // True when a gallery entry's full image URL equals the revoked image's URL. With no
        // gallery list, or an empty URL, the answer is false.
        if (imageUrls != null && !TextUtils.isEmpty(imageUrl)) {
            for (CTIMImageInfo imageItem : imageUrls) {
                if (imageItem != null && TextUtils.equals(imageItem.largeImgUrl, imageUrl)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getSessionId() {
        return mView.getSessionId();
    }

    @Override
    public String getPartnerId() {
        return chatId;
    }

    @Override
    public void openPageTranslate() {
        // Works on a copy of the current rows, so later list changes do not affect the request.
        translateManager.requestTranslate(new ArrayList<>(originMessages), null);
    }

    @Override
    public void closePageTranslate() {
        translateManager.closeRequest();
    }

    @Override
    public ChatTranslateManager.ChatTranslatedMessage getTranslatedMessage(ImkitChatMessage message) {
        // A null message has no translation. Others are looked up in the manager.
        return message == null ? null : translateManager.getTranslatedMessage(message);
    }

    @Override
    public void translateSingleMessage(ImkitChatMessage message) {
        translateManager.translateSingleMessage(message);
    }

    /**
     * Builds a local-only UI message of the given action, as addUICustomMessage does, without
     * adding it to the list.
     */
    @Override
    public ImkitChatMessage buildUICustomMessage(String title, String action, JSONObject content) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("title", title);
            jsonObject.put("ext", content);
            jsonObject.put("action", action);
            // The local id comes from the action: action "abc" gives
            // "android_abc_message_local_id". Building twice for one action gives rows with the
            // same local id. A failure returns null.
            IMMessage msg = MessageBuilder.creatSpecialUIMessage(conversationType, chatId, false, "", jsonObject.toString(),
                    System.currentTimeMillis(), "android_" + action + "_message_local_id");
            ImkitChatMessage imkitChatMessage = parseImkitChatsMessage(msg, conversationType == ConversationType.GROUP_CHAT, false);
            imkitChatMessage.setNeedTimeStamp(false);
            return imkitChatMessage;
        } catch (Exception e) {
            LogUtil.e("buildUICustomMessage failed:", e.getMessage());
            return null;
        }
    }

    /**
     * Shows the notice that no agent has answered for long, with one button that asks to change
     * the agent (the agent-busy card's "custom_change_agent_action").
     */
    @Override
    public void addUIChangeAgentMessage(String title, String btnText) {
        try {
            // ext holds the title and an actionList with one button, {"title": btnText, "action":
            // "custom_change_agent_action"}. It is added as CBZ0011 with toEnd true, so a repeated
            // notice moves to the bottom.
            JSONObject action = new JSONObject();
            action.put("title", btnText);
            action.put("action", "custom_change_agent_action");
            JSONArray actionList = new JSONArray();
            actionList.put(action);
            JSONObject ext = new JSONObject();
            ext.put("title", title);
            ext.put("actionList", actionList);
            addUICustomMessage(title, "CBZ0011", false, "", CHANGE_AGENT_MESSAGE_LOCAL_ID, ext, true);
        } catch (Exception e) {
            LogUtil.e("addUIChangeAgentMessage failed:", e.getMessage());
        }
    }

    @Override
    public void removeUIChangeAgentMessage() {
        // Deletes the notice by its fixed local id. If no such row is listed, nothing happens.
        removeUIMessage(CHANGE_AGENT_MESSAGE_LOCAL_ID);
    }

    /**
     * Room picking is the host hotel module's page, which this module does not hold.
     */
    @Override
    public void pickHotelRoom() {
        // Only shows a toast. No page opens.
        ChatCommonUtil.showToast(R.string.imkit_pick_hotel_room_unavailable);
    }

    /**
     * Sends a recorded video file; its length and size are read from the file. isReSend marks a
     * message that is sent again.
     */
    @Override
    public void sendVideoRecordMessage(String videoPath, boolean isReSend) {
        // A missing path or file shows a toast and sends nothing.
        File file = TextUtils.isEmpty(videoPath) ? null : new File(videoPath);
        if (file == null || !file.exists()) {
            ChatCommonUtil.showToast(R.string.imkit_video_file_missing);
            return;
        }
        int duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration metadata is in milliseconds and is cut down to whole seconds, so 2999
            // ms gives 2. A read failure leaves 0, and the retriever is always released.
            duration = TextUtils.isEmpty(ms) ? 0 : (int) (Long.parseLong(ms) / 1000);
        } catch (Exception e) {
            LogUtil.e("read video duration failed:", e.getMessage());
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        try {
            // The builder's template gives the outgoing message; the video content replaces the
            // image content it made.
            IMMessage msg = MessageBuilder.creatImageMessage(conversationType, chatId, videoPath);
            // The video content takes the path, duration and file size, with no thumbnail.
            // isReSend goes straight to sendMessage.
            msg.setContent(IMVideoMessage.obtain(videoPath, null, duration, file.length()));
            sendMessage(msg, true, isReSend, null);
        } catch (MessageBuilderException e) {
            LogUtil.e("error when send video message", e);
        }
    }

    @Override
    public boolean isIMPlusNew() {
        return mView.isIMPlusNew();
    }

    @Override
    public boolean isBaseBizChatPage() {
        return mView.isBaseBizChatPage();

    }

    @Override
    public boolean isRentalCarEBK() {
        return mView.isRentalCarEBK();
    }

    @Override
    public void sendGetCommonFAQ(String agentId, IMResultCallBack<JSONObject> callBack) {
        // FAQ requests by agent id always ask for the history to be appended.
        mView.sendGetCommonFAQ(true, agentId, callBack);
    }

    @Override
    public void sendGetCommonFAQ(boolean needHistoryAppend, String keyId, IMResultCallBack<JSONObject> callBack) {
        mView.sendGetCommonFAQ(needHistoryAppend, keyId, callBack);
    }

    @Override
    public boolean checkStayOnQStatus() {
        return mView.checkStayOnQStatus();
    }

    @Override
    public SpecialNickConfig.SpecialNickModel specializeMsgSenderNick() {
        return mView.specializeMsgSenderNick();
    }

    @Override
    public ChatDetailContact.IView getView() {
        return mView;
    }

}
