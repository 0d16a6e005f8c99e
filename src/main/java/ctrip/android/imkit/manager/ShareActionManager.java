/*
 * Shares a web page card into IM conversations and runs the timed hand-off of a parked share
 * message. handleShareBus checks the share model and then either opens the share page or builds a
 * card message. It builds the card with buildCTChatMessage and passes it to shareToConversation.
 * shareToConversation resets the message as a new outgoing one and then either sends it at once or
 * parks it in preShareMessage, with scheduleShare posted on the main looper to send it 1500 ms
 * later. A chat page can claim the parked message through getPreShareMessage, and any mismatch
 * sends it straight away. getLatestConversationOnJson lists recent conversations as JSON.
 */
package ctrip.android.imkit.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.R;
import ctrip.android.imkit.viewmodel.events.ShareMessageEvent;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.dependent.ChatShareModel;
import ctrip.android.imkit.fragment.ShareListFragment;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.utils.URLUtils;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.constant.MessageDirection;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.db.store.CTChatConversationDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.model.IMCardMessage;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.msg.MessageBuilder;
import ctrip.android.imlib.sdk.msg.MessageBuilderException;
import ctrip.android.imlib.sdk.utils.ChatDateUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.business.share.CTShare;
import ctrip.business.share.CTShareModel;
import ctrip.business.share.util.CTShareConfig;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Share Action Manager
 */

public class ShareActionManager {
    /**
     * Holds the message parked by shareToConversation. scheduleShare takes and clears it, and
     * getPreShareMessage reads it. A newer parked share overwrites an older one that has not been
     * sent yet.
     */
    public static ImkitChatMessage preShareMessage = null;

    /**
     * Bound to the main looper, so scheduleShare always runs on the UI thread; postShare and
     * cancelShare recreate the handler if it is null.
     */
    public static Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * 1500毫秒延迟分享
     */
    private static Runnable scheduleShare = new Runnable() {

        @Override
        public void run() {
            // Taken and cleared under the class lock that checkPreShareMessage of the chat page also
            // takes, so the timer and the page never both send a given message.
            ImkitChatMessage message;
            synchronized (ShareActionManager.class) {
                message = preShareMessage;
                preShareMessage = null;
            }
            // The value is null when nothing was parked or the message was already taken; then the
            // run does nothing.
            if (message != null) {
                ChatMessageManager.instance().doShareMessage(message, null,
                        true);
            }

        }
    };


    /**
     * 处理分享
     *
     * @param context
     * @param parameters
     */
    public static void handleShareBus(final Context context, Object... parameters) {
        // Parameters are positional: [0] the share model, [1] the result listener, and an optional
        // [2] conversation id. A wrong type or fewer than two entries throws, ends in the catch,
        // and the listener is never called.
        try {
            final CTShareModel chatShareModel = (CTShareModel) parameters[0];
            CTShareConfig.CTIMShareResultListener resultListener = (CTShareConfig.CTIMShareResultListener) parameters[1];
            String conversationId = "";
            if (parameters.length >= 3) {
                conversationId = (String) parameters[2];
            }
            // Title and web page URL are required, while message and image URL may be empty;
            // without them the listener gets a failure with a text reason.
            if (chatShareModel != null && !TextUtils.isEmpty(chatShareModel.getTitle()) && !TextUtils.isEmpty(chatShareModel.getWebpageUrl())) {
                ChatShareModel shareViewModel = new ChatShareModel(chatShareModel.getTitle(), chatShareModel.getMessage(),
                        chatShareModel.getWebpageUrl(), chatShareModel.getImageUrl());

                // A missing third parameter or an empty id opens the share page with the model
                // instead of sending anything.
                if (TextUtils.isEmpty(conversationId)) {
                    // 跳转主页
                    ChatActivity.startSharePage(context, shareViewModel);
                } else {
                    // 分享到指定Im会话
                    IMConversation imConversation = IMSDK.getService(IMConversationService.class).converstaionInfo(conversationId, true);
                    ImkitChatMessage shareMessage = buildCTChatMessage(ShareListFragment.ShareType.SHARE, imConversation, null, shareViewModel);
                    // Passing jumpToConversationDetail as true parks the message for the delayed
                    // send and opens the chat detail page.
                    shareToConversation(context, imConversation, shareMessage, null, true, false);
                }
                // Success is reported once the send or page start is requested, before the delayed
                // message is actually sent.
                resultListener.onIMShareResultBlock(CTShare.CTShareResult.CTShareResultSuccess, null);
            } else {
                resultListener.onIMShareResultBlock(CTShare.CTShareResult.CTShareResultFail, "title and pageUrl not null");
            }
        } catch (Exception e) {
            // Exceptions are swallowed, and they are logged only when IMSDK.isTest() is true.
            if (IMSDK.isTest())
                LogUtil.e("chat_test", "chatBusObject = " + e.getMessage());
        }
    }

    /**
     * 组装物料消息
     *
     * @param shareType
     * @param conversation
     * @param chatMessage
     * @param chatShareModel
     */
    public static ImkitChatMessage buildCTChatMessage(ShareListFragment.ShareType shareType, IMConversation conversation,
                                                      ImkitChatMessage chatMessage,
                                                      ChatShareModel chatShareModel) {

        // Any type string other than "groupchat" gives CHAT, compared case-insensitively:
        // "GroupChat" gives GROUP_CHAT and "foo" gives CHAT.
        ConversationType conversationType = ConversationType.CHAT;
        if ("groupchat".equalsIgnoreCase(conversation.getType())) {
            conversationType = ConversationType.GROUP_CHAT;
        } else if ("chat".equalsIgnoreCase(conversation.getType())) {
            conversationType = ConversationType.CHAT;
        }

        // Only SHARE builds a new card. For any other type the passed chatMessage is reused, and
        // only its thread, biz type and conversation type are updated below.
        if (shareType == ShareListFragment.ShareType.SHARE) {
            if (chatShareModel != null) {
                try {
                    // The card is addressed to the conversation's partner id and carries the
                    // title, message, image URL and web page URL.
                    chatMessage = ImkitChatMessage.parse(MessageBuilder.creatCardMessageWithImageUrl(conversationType, conversation.getPartnerId(), chatShareModel.getTitle()
                                    , chatShareModel.getMessage(), chatShareModel.getImageUrl(),
                            chatShareModel.getWebpageUrl()));

                    // An image value that is not a network URL is also stored on the card content
                    // through setImageBase64.
                    if (!URLUtils.isNetUrl(chatShareModel.getImageUrl())) {
                        ((IMCardMessage) chatMessage.getContent())
                                .setImageBase64(chatShareModel.getImageUrl());
                    }
                } catch (MessageBuilderException e) {
                    // On failure chatMessage keeps its passed value, which is null from
                    // handleShareBus, so null is returned.
                    e.printStackTrace();
                }
            } else {
                // A SHARE without a model returns null before the database lookup.
                return null;
            }

        }


        // The thread id comes from the conversation's latest stored message; with no stored
        // message it stays the empty string.
        IMMessage imMessage = CTChatMessageDbStore.instance()
                .latestMessageForConversation(conversation.getPartnerId());
        String threadId = "";
        if (imMessage != null)
            threadId = imMessage.getThreadId();
        if (chatMessage != null) {
            chatMessage.setThreadId(threadId);
            // The biz type is turned into a string by concatenation.
            chatMessage.setBizType(conversation.getBizType() + "");
            chatMessage.setConversationType(conversationType);
        }

        return chatMessage;
    }

    /**
     * 组装获取到的JSON数组返回给前端
     */
    public static JSONArray getLatestConversationOnJson(int conversationCount) {
        // Returns an empty array when the SDK is not initialised, no user is logged in, or no
        // conversations are stored. conversationCount is passed through as the query limit.
        JSONArray latestConversationArray = new JSONArray();
        if (IMSDK.isInited() && IMSDK.getService(IMLoginService.class).isLogined()) {
            List<IMConversation> latestConversations = CTChatConversationDbStore.instance()
                    .getLatestConversationsWithLimit(null, conversationCount, true);
            if (latestConversations != null && latestConversations.size() > 0) {
                for (IMConversation IMConversation : latestConversations) {
                    if (latestConversations != null) {
                        JSONObject latestConversationOnJson = new JSONObject();
                        try {
                            latestConversationOnJson.put("conversationId", IMConversation.getPartnerId());
                            latestConversationOnJson.put("avatarUrl", IMConversation.getAvatarUrl());
                            // An empty display title falls back to the partner id run through
                            // StringUtil.encryptUID.
                            latestConversationOnJson.put("displayTitle", TextUtils.isEmpty(IMConversation.getDisplayTitle()) ?
                                    StringUtil.encryptUID(IMConversation.getPartnerId()) : IMConversation.getDisplayTitle());
                            latestConversationArray.put(latestConversationOnJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return latestConversationArray;
    }

    /**
     * 分享消息到对话
     *
     * @param context
     * @param conversation
     * @param shareMessage
     * @param fragment
     * @param jumpToConversationDetail
     * @param needAsync
     */
    public static void shareToConversation(Context context,
                                           IMConversation conversation, ImkitChatMessage shareMessage,
                                           ShareListFragment fragment, final boolean jumpToConversationDetail, final boolean needAsync) {
        // The message is retargeted at this conversation and reset as a new outgoing one, so ids a
        // reused message carried from before are not sent again.
        shareMessage.setPartnerJId(conversation.getPartnerId());
        shareMessage.setMessageId("-1");
        shareMessage.setLocalId("");
        shareMessage.setId("");
        shareMessage.setConversationType(shareMessage.getConversationType());
        shareMessage.setMessageDirection(MessageDirection.SEND);
        shareMessage.setSenderJId(IMSDK.getService(IMLoginService.class).currentAccount());
        shareMessage.setSendStatus(MessageSendStatus.SENDING);
        shareMessage.setSentTime(ChatDateUtil.getCurrentCalendar()
                .getTimeInMillis());
        shareMessage.setUserInfo(ChatMessageManager.getMe());

        // The message is sent immediately only when there is neither a jump nor an async request.
        // That path also posts a ShareMessageEvent. Otherwise the message is parked and
        // scheduleShare is set to run 1500 ms later, while an opened chat page may claim it first.
        if (!jumpToConversationDetail && !needAsync) {
            // 发送消息
            ChatMessageManager.instance().doShareMessage(shareMessage, null,
                    jumpToConversationDetail);
            // An open chat page of that conversation shows the shared message at once.
            EventBusManager.post(new ShareMessageEvent(conversation.getPartnerId(), shareMessage));
        } else {
            // This overwrites any earlier parked message. postShare also drops the pending run, so
            // the timer sends only this one.
            preShareMessage = shareMessage;
            postShare(true);
        }

        // Opening the conversation takes the place of the success toast; the toast appears even
        // when the send is still pending on the timer.
        if (jumpToConversationDetail) {
            // gotoChatDetailPage
            ChatDetailStartManager.instance(context).gotoChatDetail(conversation);

        } else {
            ChatCommonUtil.showToast(R.string.imkit_send_success);
        }

        // The fragment is null when called from handleShareBus; when present it is closed with
        // back(true) after sending or parking.
        if (fragment != null) {
            fragment.back(true);
        }
    }

    /**
     * 分享待发送的消息，delay为true时延迟1500毫秒
     *
     * @param delay
     */
    public static void postShare(boolean delay) {
        // Removing the callback first keeps at most one scheduled run, so repeated calls restart
        // the 1500 ms wait instead of stacking. Passing delay as false posts the run for the next
        // main-loop turn.
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }

        if (scheduleShare != null) {
            sHandler.removeCallbacks(scheduleShare);
            if (delay)
                sHandler.postDelayed(scheduleShare, 1500);
            else
                sHandler.post(scheduleShare);
        }
    }

    /**
     * 取消延迟分享
     */
    public static void cancelShare() {
        // Only the scheduled run is removed; preShareMessage is left in place.
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }

        if (scheduleShare != null) {
            sHandler.removeCallbacks(scheduleShare);
        }
    }

    /**
     * 取出发给该会话的待分享消息，不匹配时立即分享
     *
     * @param partnerJId
     */
    public static ImkitChatMessage getPreShareMessage(String partnerJId) {
        // The timer is stopped first so it cannot send while the page checks. A message with an
        // empty partner or sender, another partner, or another current account is sent at once
        // through postShare(false), and null is returned. For example, a message parked for
        // partner "a" while the page opens "b" is reposted with no delay. All comparisons ignore
        // case.
        cancelShare();
        ImkitChatMessage preMessage = preShareMessage;
        if (preMessage == null) {
            return null;
        }

        if (TextUtils.isEmpty(preMessage.getPartnerJId()) || TextUtils.isEmpty(preMessage.getSenderJId())) {
            postShare(false);
            return null;
        }

        if (!preMessage.getPartnerJId().equalsIgnoreCase(
                partnerJId)) {
            postShare(false);
            return null;
        }

        if (!preMessage.getSenderJId().equalsIgnoreCase(
                IMSDK.getService(IMLoginService.class).currentAccount())) {
            postShare(false);
            return null;
        }
        // A matching message is returned for the chat page to handle.
        return preMessage;
    }


}
