/*
 * Holds process-wide chat message helpers behind one lazily created instance: it reorders and
 * timestamps message lists for display, builds and shows the long-press action popup, and turns
 * each chosen action into a clipboard copy, a logged event posted on the UI thread, or a delete
 * confirmation dialog. Copied text goes to the system clipboard. A copied image or file is kept as
 * a detached message in copyMessage, which a clipboard-change listener clears. It also sends
 * messages and shares through IMChatService, records audio playing flags per controller, and keeps
 * send callbacks by id. Because all state lives on the single instance, every chat screen shares
 * the same popup manager, pasted message and audio flags.
 */
package ctrip.android.imkit.manager;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.collection.ArrayMap;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.contract.ChatDetailContact;
import ctrip.android.imkit.contract.IAudioController;
import ctrip.android.imkit.dependent.ChatUserManager;
import ctrip.android.imkit.utils.IMPlusUtil;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.CTChatMessageSendCallBack;
import ctrip.android.imkit.viewmodel.CustomMessageActionCode;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.ActionDeleteMessageEvent;
import ctrip.android.imkit.viewmodel.events.ActionFavoriteMessageEvent;
import ctrip.android.imkit.viewmodel.events.ActionForwardMessageEvent;
import ctrip.android.imkit.viewmodel.events.ActionRecallMessageEvent;
import ctrip.android.imkit.viewmodel.events.ActionTranslateMessageEvent;
import ctrip.android.imkit.widget.IMMsgPopupManager;
import ctrip.android.imkit.widget.chat.ChatImagePreviewDialog;
import ctrip.android.imkit.widget.chat.ChatPreviewDialog;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMSendMessageCallBack;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.constant.MessageDirection;
import ctrip.android.imlib.sdk.constant.MessagePlayStatus;
import ctrip.android.imlib.sdk.constant.MessageReceivedStatus;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.constant.MessageType;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.login.IMLoginInfo;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMCardMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMCustomSysMessage;
import ctrip.android.imlib.sdk.model.IMFileMessage;
import ctrip.android.imlib.sdk.model.IMImageMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMRemindMessage;
import ctrip.android.imlib.sdk.model.IMSystemMessage;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.imlib.sdk.msg.IMChatService;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.APPUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.ChatDateUtil;
import ctrip.android.imlib.sdk.utils.IMLibUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.IMDialogHelper;
import ctrip.android.kit.utils.StringResUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMessageManager {

    /**
     * Recall limit used when actionBack is false; with zero, the check 0 <= elapsed < limit in
     * showOperationWindowNew can never pass, so no RECALL item is added in that case.
     */
    private static final long MIN_TIME_ALLOW_RECALL_MESSAGE = 0L;

    /**
     * Recall limit used when actionBack is true: 120000 ms, so a message sent 90 s ago can still
     * be recalled and one sent 130 s ago cannot.
     */
    private static final long MIN_TIME_ALLOW_RECALL_MESSAGE_OPEN = 2 * 60 * 1000L;//撤回消息2分钟后不能再撤回

    /**
     * Audio playing flags, one inner map per controller keyed by message content; ArrayMap
     * compares keys with equals and hashCode, so a content object finds its flag only if it
     * matches the stored key.
     */
    private ArrayMap<IAudioController, ArrayMap<IMMessageContent, Boolean>> audioPlayStatusMap = new ArrayMap<>();

    /**
     * Items of the message popup; each carries either a string resource id for its label or a
     * negative marker for the two icon items.
     */
    public enum PopActions {
        //特殊图标
        LAST(-2),
        NEXT(-1),
        //文字图标
        COPY(R.string.key_common_button_hotelchat_longpress_paste),
        DELETE(R.string.key_im_servicechat_delete),
        FAVORITE(R.string.key_commons_main_button_favorite_star),
        FORWARD(R.string.key_im_servicechat_forword),
        TRANSLATE(R.string.key_im_servicechat_translate),
        LANGUAGE(R.string.imkit_language),
        RECALL(R.string.key_im_servicechat_recall);

        PopActions(int name) {
            actionName = name;
        }

        /**
         * Resource id of the label, or -2 for LAST and -1 for NEXT, which getActionName maps to
         * fixed icon characters instead of a resource lookup.
         */
        int actionName;

        /**
         * Enum constants are single shared instances, so a label set here applies to every later
         * use of that action anywhere in the process.
         */
        public void setActionName(int name) {
            actionName = name;
        }

        /**
         * Returns the icon glyph for the two negative markers and otherwise resolves the resource
         * id through StringResUtil.
         */
        public String getActionName() {
            String result = "";
            if (actionName == -2)
                result =  "\uef8b";
            else if(actionName == -1)
                result =  "\uef8c";
            else {
                result =  StringResUtil.getString(actionName);
            }
            return result;
        }
    }

    private static ChatMessageManager instance;
    private PopupWindow popupWindow;
    private LinearLayout popupWindowView;
    private ClipboardManager clipboardManager;

    /**
     * Detached image or file message kept for pasting; filled by setPasteChatMessage, cleared by
     * resetCTChatMessage and by the clipboard-change listener.
     */
    private IMMessage copyMessage;
    /**
     * Popup manager from the latest showOperationWindowNew call; dismissOperationWindow closes
     * only this one.
     */
    private IMMsgPopupManager msgPopupManager;

    /**
     * Send callbacks keyed by id, created on the first add.
     */
    private Map<String, CTChatMessageSendCallBack> messageSendCallBackMap;

    private ChatMessageManager() {
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards, so all
     * callers share its popup, clipboard and audio state.
     */
    public static ChatMessageManager instance() {
        if (instance == null)
            instance = new ChatMessageManager();
        return instance;
    }

    /**
     * Returns a new list in the reverse of input order. It drops null entries and client-only
     * messages whose received time is zero or less, marks which messages show a time header, and
     * inserts a system new-message divider next to the message whose id equals newMsgId.
     */
    public List<ImkitChatMessage> machiningMessagesWithTime(Context context, String sessionId, ConversationType type, List<ImkitChatMessage> messages, String newMsgId) {
        // Without a context the input list comes back as is, neither reversed nor stamped.
        if (context == null)
            return messages;
        List<ImkitChatMessage> mNewMessages = new ArrayList<>();
        if (messages != null && messages.size() > 0) {
            // The start value -1 makes the first stamped message show its header for any received
            // time above 59999 ms.
            long lastStamp = -1L;
            for (int i = 0; i < messages.size(); i++) {
                ImkitChatMessage msg = messages.get(i);
                if (msg != null) {
                    if (msg.getReceivedTime() <= 0) {
                        //not formal message(client message)
                        continue;
                    }
                    // The divider goes in at index 0 before the matching message is added, so in
                    // the reversed output it sits right after that message. Example: input [a, b,
                    // c] with b new gives [c, b, divider, a].
                    if (TextUtils.equals(msg.getMessageId(), newMsgId)) {
                        mNewMessages.add(0, ImkitChatMessage.parse(
                                IMMessage.obtain(sessionId,
                                        type,
                                        IMSystemMessage.obtain(
                                                StringResUtil.getString(R.string.key_im_servicechat_newmessage),
                                                MessageType.SYS_CUSTOM))));
                    }
                    // Stamps are decided in input order. With received times 1000000, 1030000 and
                    // 1100000 ms, the first shows a header, the second (30 s later) does not, and
                    // the third (70 s after the second) does. Only messages that need a stamp move
                    // lastStamp.
                    if (msg.isNeedTimeStamp()) {
                        msg.setShouldShowTimeStamp(Math.abs(msg.getReceivedTime() - lastStamp) > 60 * 1000L);
                        lastStamp = msg.getReceivedTime();
                    }
                    mNewMessages.add(0, msg);
                }
            }
            return mNewMessages;
        }
        // A null or empty input yields an empty list.
        return mNewMessages;
    }

    public void updateAudioPlayStatus(IMMessage message) {
        // Marks the message's local play status as PLAY in its conversation, found by partner id;
        // message must be non-null.
        IMSDK.getService(IMConversationService.class).updateMessageLocalExtStatusInConversation(message.getPartnerJId(), message, MessagePlayStatus.PLAY);
    }

    /**
     * Builds the final action list from the caller's actions, adding RECALL or TRANSLATE and
     * removing FORWARD as the rules allow. It then shows a horizontal popup whose click listener
     * runs the chosen action on this message.
     */
    public void showOperationWindowNew(View anchor, final IMMessage message, List<PopActions> actions, final boolean actionBack, boolean showTranslate, String content, ChatDetailContact.IView mView, boolean shouldShowTranslation, boolean showRecall) {
        if (anchor == null || anchor.getContext() == null) {
            return;
        }
        boolean isSend = message != null && message.getMessageDirection() == MessageDirection.SEND;
        if (message == null)
            return;
        // An empty or null action list still shows a popup for a sent message, since recall or
        // translate may be added below; for a received message nothing is shown.
        if (actions == null || actions.size() == 0) {
            if (isSend) {
                actions = new ArrayList<>();
            } else {
                return;
            }
        }
        // Working copy, so the caller's list is never changed by the additions and removals below.
        final List<PopActions> userActions = new ArrayList<>(actions);
        // Recall is offered only when the caller enables it and the message is outgoing with
        // status SENT.
        if (showRecall && isSend && message.getSendStatus() == MessageSendStatus.SENT) {
            long minTime = MIN_TIME_ALLOW_RECALL_MESSAGE;
            if (actionBack) {
                minTime = MIN_TIME_ALLOW_RECALL_MESSAGE_OPEN;
            }
            // Elapsed time since sending; a negative value, as when the device clock is behind the
            // send time, rules recall out.
            long realTime = ChatDateUtil.getCurrentCalendar().getTimeInMillis() - message.getSentTime();
            if (realTime >= 0 && realTime < minTime) {
                // RECALL goes first in the popup.
                userActions.add(0, PopActions.RECALL);
            }
        }
        // FORWARD is dropped whenever actionBack is set, the same flag that selects the two-minute
        // recall limit.
        if (userActions.contains(PopActions.FORWARD) && actionBack) {
            userActions.remove(PopActions.FORWARD);
        }
        // Translation is considered only for text content not already showing a translation, and
        // only when IMPlusUtil allows it; mView must be non-null once this condition holds.
        if (message.getContent() != null
                && message.getContent() instanceof IMTextMessage
                && !shouldShowTranslation
                && IMPlusUtil.isNeedTransAction()) {
            // Switch status 0 adds TRANSLATE if absent. Any other status adds it only when the
            // status is -1, showTranslate is true, the message id is effective and, for an
            // ImkitChatMessage, its holder status is zero or below.
            if (mView.getTranslateSwitchStatus() == 0) {
                if (!userActions.contains(PopActions.TRANSLATE))
                    userActions.add(PopActions.TRANSLATE);
            } else {
                if (!userActions.contains(PopActions.TRANSLATE)) {
                    if (showTranslate && (!(message instanceof ImkitChatMessage) || ((ImkitChatMessage) message).currentHolderStatus <= 0) && IMLibUtil.effectiveID(message.getMessageId())
                            && mView.getTranslateSwitchStatus() == -1) {
                        userActions.add(PopActions.TRANSLATE);
                    }
                }
            }
        }
        // A new manager for each call; the field keeps it for dismissOperationWindow.
        msgPopupManager = new IMMsgPopupManager();
        msgPopupManager.showOperationWindowH(anchor, userActions,
                new IMMsgPopupManager.PopClickListener() {
                    @Override
                    public void onClick(View view, PopActions action) {
                        // Group or private chat selects the log code for the action.
                        boolean isGroupChat = message.getConversationType() == ConversationType.GROUP_CHAT;
                        Context context = anchor.getContext();
                        // Shared log parameters for copy, delete, forward and recall; favorite and
                        // translate are not logged here.
                        Map<String, Object> maps = new HashMap<>();
                        maps.put("ChannelCode", "im");
                        maps.put("partnerId", message.getPartnerJId());
                        if (action == PopActions.COPY) {
                            // A non-empty content string from the caller takes precedence over the
                            // message's own content.
                            handlerCopyMessage(context, message, content);
                            IMActionLogUtil.logCode(isGroupChat ? "im_groupchat_copy" : "im_privatechat_copy", maps);
                        } else if (action == PopActions.DELETE) {
                            // Delete needs confirmation: the left button does nothing, and the
                            // right one posts the delete event and logs it.
                            IMDialogHelper.createDialog(view.getContext(),
                                    StringResUtil.getString(R.string.key_im_servicechat_deleteprompt),
                                    null, StringResUtil.getString(R.string.key_im_servicechat_delete), StringResUtil.getString(R.string.key_common_tip_hotelchat_cancel), new IMDialogHelper.MultiClickCallback() {
                                        @Override
                                        public void onLeftClick2() {

                                        }

                                        @Override
                                        public void onRightClick2() {
                                            handleDeleteMessage(message);
                                            IMActionLogUtil.logCode(isGroupChat ? "im_groupchat_delete" : "im_privatechat_delete", maps);
                                        }
                                    });
                        } else if (action == PopActions.FAVORITE) {
                            handleFavoriteMessage(message);
                        } else if (action == PopActions.FORWARD) {
                            IMActionLogUtil.logCode(isGroupChat ? "im_groupchat_forward" : "im_privatechat_forward", maps);
                            handleForwardMessage(message);
                        } else if (action == PopActions.RECALL) {
                            IMActionLogUtil.logCode(isGroupChat ? "im_groupchat_recall" : "im_privatechat_recall", maps);
                            handleRecallMessage(message);
                        } else {
                            // Any other action, including TRANSLATE, LANGUAGE, LAST and NEXT,
                            // posts a translate event carrying that action.
                            handleTranslateMessage(message, action);
                        }
                    }
                });
    }

    /**
     * 处理删除消息事件
     *
     * @param message
     */
    private void handleDeleteMessage(IMMessage message) {
        // Only posts the event, with the partner id, on the UI thread; the deletion is done by
        // whoever handles it.
        EventBusManager.postOnUiThread(new ActionDeleteMessageEvent(message, message.getPartnerJId()));
    }

    /**
     * 处理收藏消息事件
     *
     * @param message
     */
    private void handleFavoriteMessage(IMMessage message) {
        EventBusManager.postOnUiThread(new ActionFavoriteMessageEvent(message, message.getPartnerJId()));
    }

    /**
     * 处理转发消息事件
     *
     * @param message
     */
    private void handleForwardMessage(IMMessage message) {
        // Only an ImkitChatMessage can be forwarded; any other message type is dropped without
        // notice.
        if (message instanceof ImkitChatMessage) {
            EventBusManager.postOnUiThread(new ActionForwardMessageEvent((ImkitChatMessage) message, message.getPartnerJId()));
        }
    }

    /**
     * 处理撤回消息事件
     *
     * @param message
     */
    private void handleRecallMessage(IMMessage message) {
        // As with forwarding, only an ImkitChatMessage produces a recall event.
        if (message instanceof ImkitChatMessage) {
            EventBusManager.postOnUiThread(new ActionRecallMessageEvent((ImkitChatMessage) message, message.getPartnerJId()));
        }
    }

    /**
     * 翻译消息
     *
     * @param message
     */
    private void handleTranslateMessage(IMMessage message, PopActions type) {
        // The chosen action travels with the event, so its handler can tell which popup item was
        // picked.
        EventBusManager.postOnUiThread(new ActionTranslateMessageEvent(message, type, false));
    }

    /**
     * 处理消息复制显示
     *
     * @param context
     * @param message
     * @param content
     */
    private void handlerCopyMessage(Context context, IMMessage message, String content) {
        if (!TextUtils.isEmpty(content)) {
            handleTextCopy(context, content);
        } else {
            if (message == null || message.getContent() == null || context == null) {
                return;
            }
            // Clears any earlier pasted image or file first, so each copy replaces the last;
            // content types not handled below copy nothing but still clear it.
            resetCTChatMessage();
            if (message.getContent() instanceof IMTextMessage) {
                handleTextCopy(context, ((IMTextMessage) message.getContent()).getText());
            } else if (message.getContent() instanceof IMRemindMessage) {
                handleTextCopy(context, ((IMRemindMessage) message.getContent()).getContent());
            } else if (message.getContent() instanceof IMImageMessage) {
                // Images and files are not placed on the clipboard; a detached copy is kept for
                // pasting instead.
                setPasteChatMessage(message);
            } else if (message.getContent() instanceof IMFileMessage) {
                setPasteChatMessage(message);
            } else if (message.getContent() instanceof IMCustomMessage) {
                handleCustomMsgCopy(context, (IMCustomMessage) message.getContent());
            }
        }
    }

    /**
     * Logs the copied text, then puts it on the clipboard as a plain-text clip with no label; a
     * null context or empty text does nothing.
     */
    private void handleTextCopy(Context context, String text) {
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("copyText", text);
        IMActionLogUtil.logCode("c_im_copy_text", params);
        // On first use, getClipboardManager registers the reset listener, so a later clipboard
        // change clears any pasted image or file.
        ClipboardManager clipboard = getClipboardManager(context);
        ClipData clip = ClipData.newPlainText(null, text);
        clipboard.setPrimaryClip(clip);
    }

    private void handleCustomMsgCopy(Context context, IMCustomMessage msg) {
        try {
            // Copies the JSON title only when the action field is in
            // CustomMessageActionCode.canCopiedAction; malformed JSON is caught and printed, and
            // nothing is copied.
            JSONObject obj = JSONObject.parseObject(msg.getContent());
            if (obj != null) {
                String title = obj.getString("title");
                String action = obj.getString("action");
                if (CustomMessageActionCode.canCopiedAction.contains(action)) {
                    handleTextCopy(context, title);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissOperationWindow() {
        // Posted to the UI thread so it can be called from any thread; it closes only the popup
        // from the latest showOperationWindowNew call.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (msgPopupManager != null)
                    msgPopupManager.dismissCurrent();
            }
        });
    }

    /**
     * Obtains the clipboard service once and attaches a listener that clears the pasted message
     * whenever the primary clip changes; later calls reuse the cached manager.
     */
    private ClipboardManager getClipboardManager(Context context) {
        if (clipboardManager == null) {
            clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.addPrimaryClipChangedListener(
                    new ClipboardManager.OnPrimaryClipChangedListener() {
                        @Override
                        public void onPrimaryClipChanged() {
                            resetCTChatMessage();
                        }
                    }
            );
        }
        return clipboardManager;
    }

    /**
     * Only image and file content is kept; for any other content this does nothing and leaves
     * copyMessage as it was.
     */
    public void setPasteChatMessage(final IMMessage message) {
        if (message.getContent() instanceof IMImageMessage
                || message.getContent() instanceof IMFileMessage) {
            // A new message and a new content object are filled field by field, so the stored copy
            // is a separate object from the one on screen; send status is not carried over.
            copyMessage = new IMMessage();
            IMMessageContent content = null;
            if (message.getContent() instanceof IMImageMessage) {
                content = new IMImageMessage();
                ((IMImageMessage) content).setImagePath(((IMImageMessage) message.getContent()).getImagePath());
                ((IMImageMessage) content).setImageUrl(((IMImageMessage) message.getContent()).getImageUrl());
                ((IMImageMessage) content).setThumbHeight(((IMImageMessage) message.getContent()).getThumbHeight());
                ((IMImageMessage) content).setThumbWidth(((IMImageMessage) message.getContent()).getThumbWidth());
                ((IMImageMessage) content).setThumbPath(((IMImageMessage) message.getContent()).getThumbPath());
                ((IMImageMessage) content).setThumbUrl(((IMImageMessage) message.getContent()).getThumbUrl());
            } else if (message.getContent() instanceof IMFileMessage) {
                content = new IMFileMessage();
                ((IMFileMessage) content).setFileName(((IMFileMessage) message.getContent()).getFileName());
                ((IMFileMessage) content).setExt(((IMFileMessage) message.getContent()).getExt());
                ((IMFileMessage) content).setFilePath(((IMFileMessage) message.getContent()).getFilePath());
                ((IMFileMessage) content).setFileSize(((IMFileMessage) message.getContent()).getFileSize());
                ((IMFileMessage) content).setFileTitle(((IMFileMessage) message.getContent()).getFileTitle());
                ((IMFileMessage) content).setFileUrl(((IMFileMessage) message.getContent()).getFileUrl());
            }
            copyMessage.setMessageId(message.getMessageId());
            copyMessage.setConversationType(message.getConversationType());
            copyMessage.setContent(content);
            copyMessage.setExtend(message.getExtend());
            copyMessage.setLocalId(message.getLocalId());
            copyMessage.setMessageDirection(message.getMessageDirection());
            copyMessage.setId(message.getId());
            copyMessage.setPartnerJId(message.getPartnerJId());
            copyMessage.setReceivedStatus(message.getReceivedStatus());
            copyMessage.setSentTime(message.getSentTime());
            copyMessage.setReceivedTime(message.getReceivedTime());
            copyMessage.setThreadId(message.getThreadId());

            // Clipboard setup runs on the UI thread after the copy is stored.
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initSystemClipboard();
                }
            });
        }
    }

    public void showImagePreviewDialog(Context context, IMMessage msg, View.OnClickListener clickListener) {
        ChatImagePreviewDialog previewDialog = new ChatImagePreviewDialog(context, msg, clickListener);
        previewDialog.show();
    }

    /**
     * 分享预览的弹窗
     *
     * @param context
     */
    public void showSharePreviewDialog(Context context, String from, View.OnClickListener clickListener) {
        new ChatPreviewDialog(context, from, clickListener).show();
    }

    /**
     * The send result is only logged, and any error while building the JSON payload or sending is
     * caught and logged.
     */
    public void sendVOIPInviteMessage(final String partnerId) {
        final IMMessage message = new IMMessage();
        message.setPartnerJId(partnerId);
        message.setMessageId("-1");
        message.setMessageDirection(MessageDirection.SEND);
        message.setConversationType(ConversationType.CHAT);
        message.setSendStatus(MessageSendStatus.SENDING);
        message.setReceivedStatus(MessageReceivedStatus.READ);
        message.setBizType("0");
        try {
            org.json.JSONObject json = new org.json.JSONObject();
            json.put("type", "INIT");
            IMCustomSysMessage content = IMCustomSysMessage.obtain(StringResUtil.getString(R.string.imkit_chat_unsupport_msg), "CBZ02", json.toString(), false);
            message.setContent(content);
            doSendMessage(message, false, new IMSendMessageCallBack() {
                @Override
                public void onSent(IMMessage msg, MessageSendStatus status, String errMsg) {
                    LogUtil.e("----sendVOIPInviteMessage status" + status);
                }
            });
        } catch (Exception ex) {
            LogUtil.e("error when sendVOIPInviteMessage ", ex);
        }
    }

    /**
     * Passes straight through to IMChatService, forwarding waitUtilSuccess unchanged.
     */
    public void doSendMessage(IMMessage message, boolean waitUtilSuccess, IMSendMessageCallBack callBack) {
        IMSDK.getService(IMChatService.class).sendMessage(message, waitUtilSuccess, callBack);
    }

    /**
     * 发送分享消息
     *
     * @param ntfMsg
     * @param callback
     * @param needShareLog
     */
    public void doShareMessage(final ImkitChatMessage ntfMsg, final IMSendMessageCallBack callback, final boolean needShareLog) {
        // Wraps the caller's callback: the caller hears every status first, then a share trace is
        // logged only when needShareLog is set and the status is ERROR or SENT; other statuses are
        // passed on without a log.
        IMSDK.getService(IMChatService.class).sendMessage(ntfMsg, new IMSendMessageCallBack() {
            @Override
            public void onSent(IMMessage msg, MessageSendStatus status, String errMsg) {
                if (callback != null) {
                    callback.onSent(msg, status, errMsg);
                }
                if (needShareLog && (status == MessageSendStatus.ERROR || status == MessageSendStatus.SENT)) {
                    // Group or user destination is read from the message passed in, not the one
                    // handed back by the callback.
                    doShareActionCode(msg, ntfMsg.getConversationType() == ConversationType.GROUP_CHAT, status == MessageSendStatus.SENT ? true : false);
                }
            }
        });
    }

    private void doShareActionCode(IMMessage msg, boolean isGroupChat, boolean isSuc) {
        Map<String, Object> params = new HashMap<>();
        params.put("ChannelCode", "im");
        // The From and To keys get the prefix from APPUtil.getGDPRPrefix.
        params.put(APPUtil.getGDPRPrefix() + "From", msg.getSenderJId());
        params.put(APPUtil.getGDPRPrefix() + "To", msg.getPartnerJId());
        params.put("DestType", isGroupChat ? "Group" : "User");
        // SourceUri is added only for card content.
        if (msg.getContent() != null && msg.getContent() instanceof IMCardMessage) {
            params.put("SourceUri", ((IMCardMessage) msg.getContent()).getClickUrl());
        }
        // Status is logged as the text true or false.
        params.put("Status", String.valueOf(isSuc));
        IMActionLogUtil.logTripTrace("o_chat_share", params);
    }

    public void resetCTChatMessage() {
        copyMessage = null;
    }

    public IMMessage getCTChatMessage() {
        return copyMessage;
    }

    /**
     * Puts an empty plain-text clip on the clipboard only when it holds none, leaving an existing
     * clip alone. It also replaces the cached clipboardManager with the service obtained from the
     * application context; any error is logged and ignored.
     */
    public void initSystemClipboard() {
        try {
            Context context = BaseContextUtil.getApplicationContext();
            clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager != null && !clipboardManager.hasPrimaryClip()) {
                clipboardManager.setPrimaryClip(ClipData.newPlainText(null, ""));
            }
        } catch (Exception ex) {
            LogUtil.e("error when initSystemClipboard", ex);
        }
    }

    public static ChatUserManager.ChatUserInfo getMe() {
        // Assumes a current login; the display name comes from the account and nickname through
        // Utils.getUserName.
        IMLoginInfo loginInfo = IMSDK.getService(IMLoginService.class).currentLoginInfo();
        return new ChatUserManager.ChatUserInfo(Utils.getUserName(loginInfo.getAccount(), loginInfo.getNickName()), loginInfo.getAvatar());
    }


    /**
     * False unless a flag was stored for both this controller and this content.
     */
    public boolean isAudioPlaying(IAudioController controller, IMMessageContent content) {
        boolean result = false;
        if (audioPlayStatusMap.containsKey(controller)) {
            Boolean temp = audioPlayStatusMap.get(controller).get(content);
            if (temp != null) {
                result = temp;
            }
        }
        return result;
    }

    /**
     * Creates the controller's inner map on first use, then records or overwrites the flag for
     * this content.
     */
    public void updateAudioStatus(IAudioController controller, IMMessageContent messageContent, boolean isPlaying) {
        if (!audioPlayStatusMap.containsKey(controller)) {
            audioPlayStatusMap.put(controller, new ArrayMap<IMMessageContent, Boolean>());
        }
        audioPlayStatusMap.get(controller).put(messageContent, isPlaying);
    }

    /**
     * Forgets all flags for the controller, then calls AudioPlayManager.stopAnyway, which takes
     * only the context and not the controller.
     */
    public void stopAndClearAudio(IAudioController controller, Context context) {
        audioPlayStatusMap.remove(controller);
        AudioPlayManager.instance().stopAnyway(context);
    }

    public interface OnPopActionProcessed {
        public void onAction(IMMessage message, PopActions action);
    }

    /**
     * Null callbacks and empty ids are ignored; a second add with the same id replaces the first.
     */
    public void addMessageSendCallBack(CTChatMessageSendCallBack messageSendCallBack, String id) {
        if (messageSendCallBack == null || TextUtils.isEmpty(id))
            return;
        if (messageSendCallBackMap == null)
            messageSendCallBackMap = new HashMap<>();
        messageSendCallBackMap.put(id, messageSendCallBack);
    }

    /**
     * An empty id, or a map never created, leaves everything unchanged.
     */
    public void removeMessageSendCallback(String id) {
        if (TextUtils.isEmpty(id))
            return;
        if (messageSendCallBackMap != null) {
            if (messageSendCallBackMap.containsKey(id)) {
                messageSendCallBackMap.remove(id);
            }
        }
    }

    public boolean isPopWindowShow() {
        // False while popupWindow is null.
        return popupWindow != null && popupWindow.isShowing();
    }
}
