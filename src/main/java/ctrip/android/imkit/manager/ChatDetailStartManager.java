/*
 * Routes a conversation, given as an id, an IMConversation or a list row model, to a native chat
 * screen, a web page or the notification page. Id and IMConversation entry points first convert
 * the conversation into a ChatListModel. Everything then reaches gotoChatDetail(View,
 * ChatListModel, boolean, String), which tries these in order: a configured or business-type jump,
 * the base IM-plus page, the thread link (fetched asynchronously when only a thread id is known),
 * and finally gotoBizPage. One shared instance holds the Context used for every launch until clean
 * drops it.
 */
package ctrip.android.imkit.manager;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.mbconfig.SpecialJumpConfig;
import ctrip.android.imkit.utils.ChatListUtil;
import ctrip.android.imkit.utils.IMPlusUtil;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.ChatListModel;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.implus.ai.CustomChatAPI;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMThreadInfo;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.APPUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.IMChannelUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 进入聊天界面的各种方式集中到一个类中，提供重载方法
 *
 */
public class ChatDetailStartManager {

    public ChatDetailStartManager(Context context) {
        this.mContext = context;

    }

    /**
     * Shared instance, created lazily by instance and reset to null by clean.
     */
    private static ChatDetailStartManager manager = null;

    /**
     * Double-checked creation: the Context given on the first call is kept, and later calls return
     * the same instance without touching its Context until clean resets it.
     */
    public static ChatDetailStartManager instance(Context context) {
        if (manager == null) {
            synchronized (ChatDetailStartManager.class) {
                if (manager == null) {
                    manager = new ChatDetailStartManager(context);
                    manager.mContext = context;
                }
            }
        }
        return manager;
    }


    /**
     * After this the next instance call builds a new manager; a reference kept from before now has
     * a null Context, so gotoChatDetail returns immediately.
     */
    public void clean() {
        mContext = null;
        manager = null;
    }


    private final String TAG = "ChatDetailStartManager";
    /**
     * Context used for the loading dialog, URL opening and most page starts; null after clean.
     */
    private Context mContext;


    /**
     * 刷新自定义加载框
     *
     * @param refreshFlag
     */
    private void refreshLoading(boolean refreshFlag) {
        // Shows (true) or hides (false) the shared loading dialog; gotoChatDetail pairs each show
        // with a hide on the UI thread, both on the callback path and on the catch path.
        IMLoadingManager.instance().refreshLoadingDialog(mContext, refreshFlag);
    }


    public void gotoChatDetail(String chatId, String type, ConversationType conversationType) {
        // Asks the conversation service for the conversation; when it has none, a minimal one is
        // built so the jump can still go ahead.
        IMConversation conversation = IMSDK.getService(IMConversationService.class).converstaionInfo(chatId, true);
        if (conversation == null) {
            conversation = new IMConversation();
            conversation.setPartnerId(chatId);
            // Default business type is 0 for a single chat and 1000 otherwise, replaced by the
            // parsed type when it is numeric: type "1105" gives 1105, while a null or non-numeric
            // type keeps the default.
            int bizType = ConversationType.CHAT == conversationType ? 0 : 1000;
            try {
                bizType = Integer.valueOf(type);
            } catch (Exception e) {
                e.printStackTrace();
            }
            conversation.setBizType(bizType);
            // These two type strings are exactly what the routing methods compare against.
            conversation.setType(ConversationType.CHAT == conversationType ? "chat" : "groupchat");
        }
        gotoChatDetail(conversation);
    }

    public void gotoChatDetail(IMConversation conversation) {
        // No row view is passed, so there is no red dot to hide, and isSkip is false so configured
        // jump types still apply.
        gotoChatDetail(null, chatListModelChange(conversation), false, IMChannelUtil.getMessageListTag());
    }

    public void gotoOverrideDetail(String chatId, String entrancePageCode) {
        IMConversation conversation = IMSDK.getService(IMConversationService.class).converstaionInfo(chatId, true);
        // A conversation the service does not know converts to null, and sendGetOverrideBizType
        // then returns without doing anything.
        gotoOverrideDetail(null, chatListModelChange(conversation), entrancePageCode);
    }

    public void gotoOverrideDetail(View item, ChatListModel chatlist, String entrancePageCode) {
        sendGetOverrideBizType(item, chatlist, entrancePageCode);
    }

    /***
     * 根据点击的item的类型，跳转到对应的界面
     *
     * @param item
     * @param chatlist
     */
    public void gotoChatDetail(final View item, final ChatListModel chatlist, boolean isSkip, String fromTag) {
        if (mContext == null) {
            LogUtil.d(TAG, "gotoChatDetail with null context");
            return;
        }

        // Utils.checkClickValidate rejects taps that come too quickly one after another, so a
        // double tap starts only one page.
        if (chatlist == null || !Utils.checkClickValidate()) {
            LogUtil.d(TAG, "gotoChatDetail with null model OR click too fast");
            return;
        }
        // 打点
        if (!"message_center".equals(chatlist.getType())) {
            // The previous-page event is logged for every row type except message center entries.
            Map<String, Object> params = new HashMap<>();
            params.put("skiptype", "messagelist");
            IMActionLogUtil.logCode("Chat_PreviousPage", params);
        }

        final int bizType = chatlist.getConversationBizType();
        // 1 for a group chat and 0 otherwise; it is sent as IMSdk_ConversationType, and the
        // chat-from value is fixed at 1.
        int groupActivty = "groupchat".equals(chatlist.getType()) ? 1 : 0;
        // For partner "g1" in a group of type 1105 this gives
        // "IMSdk_ConversationId=g1&IMSdk_ConversationType=1&IMSdk_BizType=1105&IMSdk_ChatFrom=1".
        final String appendParam = getAppendParam(chatlist.getPartnerId(), groupActivty, bizType, 1);
        LogUtil.d(TAG, "messageBizType = " + bizType);
        // The configured or business-type jumps take priority; only when gotoOtherPage returns
        // false does the flow go on to the checks below.
        if (gotoOtherPage(item, chatlist, appendParam, isSkip, fromTag)) {
            LogUtil.d(TAG, "goto Other Page Success");
            return;
        }
        // Base IM-plus business types skip the thread handling and go straight to the native page
        // with jump type 0.
        if (IMPlusUtil.isBaseIMPlus(bizType)) {
            gotoBizPage(item, chatlist, fromTag);
            return;
        }

        // Without a cached thread link, a thread id triggers a fetch of the thread info; with
        // neither, control drops to the gotoBizPage call at the end.
        if (TextUtils.isEmpty(chatlist.getThreadLinkUrl())) {
            final String threadId = chatlist.getThreadId();
            if (!TextUtils.isEmpty(threadId)) {
                refreshLoading(true);
                try {
                    // The result is handled inside the callback and the method returns at once, so
                    // the fetched URL alone decides which page opens.
                    IMSDK.getService(IMConversationService.class).fetchThreadInfo(threadId, new IMResultCallBack() {
                        @Override
                        public void onResult(ErrorCode errorCode, Object returnObject, Exception exception) {
                            handleThreadInfoResult(errorCode, (IMThreadInfo) returnObject, exception);
                        }

                        /**
                         * 处理一下IM 获取thread返回的信息。
                         *
                         * @param errorCode
                         * @param result
                         * @param exception
                         */
                        private void handleThreadInfoResult(final ErrorCode errorCode, final IMThreadInfo result, Exception exception) {
                            // The dialog and the page start are posted to the UI thread because
                            // they touch views.
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshLoading(false);
                                    // The error code is not consulted: if no URL can be derived
                                    // from the result, the native page opens instead.
                                    String url = Utils.getThreadUrl(result);
                                    if (TextUtils.isEmpty(url)) {
                                        gotoBizPage(item, chatlist, fromTag);
                                    } else {
                                        ChatH5Util.openUrl(mContext, Utils.urlAppendParam(url, appendParam), null, true);
                                        removeRedDot(item, chatlist);
                                        LogUtil.d(TAG, "service back, threadInfoJump url=" + url);
                                    }
                                }
                            });
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    // If the fetch call itself throws, only the loading dialog is hidden and no
                    // page is opened.
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshLoading(false);
                        }
                    });
                }
                return;
            }
        } else {
            String showUrl = chatlist.getThreadLinkUrl();
            // If opening the cached link fails, control falls through to gotoBizPage below.
            if (ChatH5Util.openUrl(mContext, Utils.urlAppendParam(showUrl, appendParam), null, true)) {
                removeRedDot(item, chatlist);
                return;
            }
        }
        gotoBizPage(item, chatlist, fromTag);
    }

    public final static List<String> overrideBizType = Arrays.asList("1003", "1105", "1115");

    /**
     * Delegates with jump type 0, which selects the plain per-type launch unless IMPlusUtil says
     * otherwise.
     */
    public void gotoBizPage(View item, ChatListModel chatlist, String fromTag) {
        this.gotoBizPage(item, chatlist, 0, fromTag);
    }

    protected void gotoBizPage(View item, ChatListModel chatlist, int biztype, String fromTag) {
        Context itemContext;
        // The row view's Context is preferred so the IM-plus start runs from the view's own
        // Context; otherwise the held Context is used.
        if (item == null || item.getContext() == null) {
            itemContext = this.mContext;
        } else {
            itemContext = item.getContext();
        }

        // Jump types that need a start-chat call go through IMPlusManager; the other branches
        // launch by row type using the held Context, and an unknown row type starts nothing.
        if (IMPlusUtil.needCallStartChat(biztype) && itemContext != null && chatlist != null) {
            LogUtil.d(TAG, "context is activity = " + (itemContext instanceof Activity));
            IMPlusManager.startChatForCov(itemContext, chatlist, biztype, fromTag, null);
        } else {
            if ("groupchat".equals(chatlist.getType())) {
                ChatActivity.startChatDetailFromCov(mContext, chatlist.getPartnerId(), chatlist.getTitle(), chatlist.getConversationBizType(), ConversationType.GROUP_CHAT, biztype);
                logActionForGroup(chatlist.getPartnerId());
                removeRedDot(item, chatlist);
            } else if ("chat".equals(chatlist.getType())) {
                ChatActivity.startChatDetailFromCov(mContext, chatlist.getPartnerId(), chatlist.getTitle(), chatlist.getConversationBizType(), ConversationType.CHAT, biztype);
                removeRedDot(item, chatlist);
            } else if ("message_center".equals(chatlist.getType())) {
                // The red dot is hidden only when the notification page opened, but the letter
                // click is logged in either case.
                if (ChatListUtil.gotoNotifyRN(mContext, chatlist.getPartnerId(), "", "")) {
                    removeRedDot(item, chatlist);
                }
                // 点击信件
                HashMap<String, Object> value = new HashMap<>();
                value.put("MsgServiceID", chatlist.getPartnerId());
                value.put("MsgServiceType", chatlist.getServiceTitle());
                value.put("RequestID", chatlist.getRequestID());
                value.put("MessageCode", chatlist.getBizType());
                value.put("LinkUrl", chatlist.getLinkUrl());

                Map<String, String> extendedValue = new HashMap<>();
                String uid = IMSDK.getService(IMLoginService.class).currentAccount();
                extendedValue.put(APPUtil.getGDPRPrefix() + "uid", uid);
                extendedValue.put("exetype", "click_list");
                extendedValue.put("msgno", chatlist.getBatchCode());
                value.put("value", extendedValue);
                // Y or N is taken from the model's unread count as it stands at this point.
                value.put("status", chatlist.getUnReadCount() > 0 ? "Y" : "N");
                IMActionLogUtil.logCode("im_msglist_clickletter", value);
            }
        }
    }


    /**
     * Returns true after handing off to gotoBizPage, otherwise whatever openUrl reports. A
     * configured entry with a positive jump type goes to gotoBizPage unless isSkip; otherwise its
     * rootPath becomes the URL. Group chats of some business types map to fixed URLs, and other
     * group chats may get a jump type from IMPlusUtil.
     */
    public boolean gotoOtherPage(View item, ChatListModel mChatList, String appendParam, boolean isSkip, String fromTag) {

        //微聊跳转逻辑
        int type = mChatList.getConversationBizType();
        SpecialJumpConfig.SpecialJumpModel specialJumpModel = SpecialJumpConfig.checkJumpUrl(type);
        String rootPath = "";
        if (specialJumpModel != null) {
            // isSkip forces the URL route even when a jump type is configured; the override retry
            // in sendGetOverrideBizType relies on this.
            if (specialJumpModel.jumpType <= 0 || isSkip) {
                rootPath = specialJumpModel.rootPath;
            } else {
                gotoBizPage(item, mChatList, specialJumpModel.jumpType, fromTag);
                return true;
            }
        }

        String jumpUrl = "";
        if (!TextUtils.isEmpty(rootPath)) {
            jumpUrl = Utils.urlAppendParam(rootPath, appendParam);
        } else if ("groupchat".equals(mChatList.getType())) {

            if (type == 1001 || type == 1002 || type == 1105 || type == 1115) {
                // 这些业务类型的群聊统一跳转到通用群聊界面
                jumpUrl = "travelapp://wireless/tour_general_chat?" + appendParam;
            } else if (type == 1104) {
                String url;
                // The base URL follows the SDK environment, and any environment other than FAT or
                // UAT uses the default one.
                switch (IMSDK.getSDKOptions().envType) {
                    case FAT:
                        url = "https://gateway.fat.example/webapp/carch/im/index";
                        break;
                    case UAT:
                        url = "https://m.uat.example/webapp/carch/im/index";
                        break;
                    default:
                        url = "https://m.travel.example/webapp/carch/im/index";
                        break;
                }
                jumpUrl = url + "?" + appendParam;
            } else {
                ChatActivity.Options options = new ChatActivity.Options();
                // Only imPlusJumpType is read from the result; the options object and the 0
                // argument are fresh for this call.
                int jumpType = IMPlusUtil.generateJumpType(type, options, 0).imPlusJumpType;

                // With no jump type, or with isSkip set, jumpUrl stays empty and the method goes
                // on to openUrl below.
                if (jumpType > 0 && !isSkip) {
                    gotoBizPage(item, mChatList, jumpType, fromTag);
                    return true;
                }
            }
        }
        boolean isSuccess = ChatH5Util.openUrl(mContext, jumpUrl, null, true);
        // The red dot is hidden even when openUrl reports failure.
        removeRedDot(item, mChatList);
        return isSuccess;
    }


    /**
     * 清除小红点数字
     */
    protected void removeRedDot(View item, ChatListModel mChatList) {
        // Acts only when a row view is given, which id-based entry points never pass; the row view
        // must contain both unread views.
        if (item != null && mChatList != null) {
            View tips = item.findViewById(R.id.contact_unread_dot);
            tips.setVisibility(View.GONE);
            View unReadCnt = item.findViewById(R.id.contact_unread_cnt);
            unReadCnt.setVisibility(View.GONE);

            // The model's count is reset as well, so it agrees with the hidden views.
            mChatList.setUnReadCount(0);
        }
    }


    protected void logActionForGroup(String groupId) {
        Map<String, Object> value = new HashMap<>();
        value.put("ChannelCode", "im");
        value.put("GroupID", groupId);
        value.put("Timestamp", System.currentTimeMillis());
        IMActionLogUtil.logCode("im_groupchat_enter", value);
    }

    /**
     * 转换一下数据结构
     *
     * @param mChatList
     */
    private ChatListModel chatListModelChange(IMConversation mChatList) {
        // Null in, null out; the callers pass it on, and both gotoChatDetail and
        // sendGetOverrideBizType return early on a null model.
        if (mChatList == null) {
            return null;
        } else {
            ChatListModel chatListModel = new ChatListModel();
            chatListModel.setType(mChatList.getType());
            chatListModel.setOwnerId(mChatList.getOwnerId());
            chatListModel.setPartnerId(mChatList.getPartnerId());
            // With no display title, the title becomes the partner id passed through
            // StringUtil.encryptUID.
            chatListModel.setTitle(TextUtils.isEmpty(mChatList.getDisplayTitle()) ? StringUtil.encryptUID(mChatList.getPartnerId()) : mChatList.getDisplayTitle());
            chatListModel.setAvatarUrl(mChatList.getAvatarUrl());

            chatListModel.setBlock(mChatList.getIsBlock());
            chatListModel.setCreateTime(mChatList.getCreateTime());

            // An empty or "0" last activity time is replaced by the creation time.
            if (TextUtils.isEmpty(mChatList.getLastActivityTime()) || mChatList.getLastActivityTime().equals("0")) {
                chatListModel.setLastActivityTime(mChatList.getCreateTime());
            } else {
                chatListModel.setLastActivityTime(mChatList.getLastActivityTime());
            }
            String placeHolder;

            chatListModel.setConversationBizType(mChatList.getBizType());

            IMMessage message = mChatList.getChatMessage();
            if (null == message) {
                // When the conversation carries no message, the single latest message is requested
                // from the conversation service.
                List<IMMessage> messageList = IMSDK.getService(IMConversationService.class).messagesInConversation(mChatList.getPartnerId(), null, 1);
                if (messageList != null && messageList.size() > 0) {
                    message = messageList.get(0);
                }
            }
            // The thread id is left unset when no message is found, and set to "" when the message
            // has none.
            if (message != null) {
                placeHolder = message.getThreadId();
                chatListModel.setThreadId(placeHolder == null ? "" : placeHolder);
            }
            chatListModel.setThreadSubTitle(mChatList.getMessageThreadInfo() == null ? "" : mChatList.getMessageThreadInfo().getSubject());
            // gotoChatDetail checks this link first, before falling back to the thread id.
            placeHolder = Utils.getThreadUrl(mChatList.getMessageThreadInfo());
            chatListModel.setThreadLinkUrl(placeHolder);

            return chatListModel;
        }
    }


    /**
     * Parameters are joined as given, with no URL encoding, so a partner id containing & or =
     * changes the query.
     */
    public static String getAppendParam(String partnerId, int type, int bizType, int from) {
        return "IMSdk_ConversationId=" + partnerId + "&IMSdk_ConversationType=" + type + "&IMSdk_BizType=" + bizType + "&IMSdk_ChatFrom=" + from;
    }

    /**
     * The from parameter carries threadUrl verbatim, again without encoding.
     */
    public static String getChatSchema(String biztype, String gid, String threadUrl, String targetUser) {
        return "travelapp://wireless/chat_chat?biztype=" + biztype + "&uid=" + gid + "&from="
                + threadUrl + "&targetUser=" + targetUser;
    }

    public static String getGroupChatSchema(String biztype, String gid, String threadUrl, String pageCode, String targetUser) {
        return "travelapp://wireless/chat_groupchat?biztype=" + biztype + "&gid=" + gid + "&from="
                + threadUrl + "&pageCode=" + pageCode + "&targetUser=" + targetUser;
    }

    public static String getOverrideSchema(String biztype, String gid, String threadUrl, String pageCode, String targetUser) {
        return "travelapp://wireless/chat_override?biztype=" + biztype + "&gid=" + gid + "&from="
                + threadUrl + "&pageCode=" + pageCode + "&targetUser=" + targetUser;
    }


    /**
     * 调用后台接口获取重载类型
     */

    private void sendGetOverrideBizType(final View item, final ChatListModel chatlist, final String entrancePageCode) {
        // Starts the chat with jump type 0 and the held Context; the callback then decides whether
        // to retry.
        if (null == chatlist) {
            return;
        }
        IMPlusManager.startChatForCov(mContext, chatlist, 0, entrancePageCode, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorCode, Object returnObject, Exception exception) {
                handleStartChatResult(errorCode, (CustomChatAPI.StartChatResponse) returnObject, exception);
            }

            /**
             * 返回302时重新进入聊天详情，否则清除小红点
             * @param errorCode
             * @param result
             * @param exception
             */
            private void handleStartChatResult(final ErrorCode errorCode, final CustomChatAPI.StartChatResponse result, Exception exception) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a non-success error code together with status code 302 re-enters
                        // gotoChatDetail, with isSkip true so configured jump types are bypassed;
                        // every other outcome just hides the red dot.
                        if (errorCode == ErrorCode.SUCCESS || result == null || result.status == null || result.status.code != 302) {
                            removeRedDot(item, chatlist);
                        } else {
                            gotoChatDetail(item, chatlist, true, entrancePageCode);
                        }
                    }
                });
            }
        });
    }



}
