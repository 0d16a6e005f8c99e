/*
 * Fetches server-side translations for chat messages and caches them by message id.
 * requestTranslate filters out messages that need no request, realRequest queues the rest, and
 * sendRequest sends the queue in batches of ten, with at most a few batches in flight, counted by
 * an atomic counter. Each HTTP callback turns the returned beans into translated copies of the
 * source messages, then sends the next batch. getTranslatedMessage lets the UI tell apart a
 * finished translation, a pending request, a request that ended without a translation, and a
 * message never requested. The cache, pending set, queue and in-flight map are shared by these
 * methods and emptied together by clearData.
 */
package ctrip.android.imkit.manager;

import android.util.ArrayMap;

import ctrip.android.imkit.contract.ChatDetailContact;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.db.store.CTChatGroupMemberDbStore;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMRemindMessage;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.imlib.sdk.utils.IMLibUtil;
import ctrip.android.imlib.sdk.utils.MessageUtil;
import ctrip.android.imlib.sdk.utils.UserRoleV2Util;
import ctrip.android.kit.utils.LocaleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ChatTranslateManager {
    /**
     * Messages waiting to be sent; sendRequest takes batches from the end of this list.
     */
    private ArrayList<ImkitChatMessage> mNextTranslateList = new ArrayList<>();
    private ChatTranslateParams mTranslateParams;
    /**
     * Ids of every message ever sent for translation; it outlives the request and is emptied only
     * by clearData.
     */
    private HashSet<String> mAddTranslateMessageSet;

    /**
     * Holds either a translated copy and the provider name from the response, or a placeholder
     * with no message that only reports whether a request is still pending.
     */
    public static final class ChatTranslatedMessage {
        private String from;
        public ImkitChatMessage translatedMessage;
        private boolean isTranslating;

        public static ChatTranslatedMessage newInstance(ImkitChatMessage message, String from) {
            return new ChatTranslatedMessage(message, from);
        }

        public static ChatTranslatedMessage newInstance(boolean isTranslating) {
            return new ChatTranslatedMessage(isTranslating);
        }

        private ChatTranslatedMessage(ImkitChatMessage message, String from) {
            this.from = from;
            translatedMessage = message;
        }

        private ChatTranslatedMessage(boolean isTranslating) {
            this.isTranslating = isTranslating;
        }

        public String getFrom() {
            return from;
        }

        public boolean isTranslating() {
            return isTranslating;
        }
    }

    public static final class ChatTranslateParams {
        public String chatType;
        public int bizType;
        public String appId;
        public String groupId;
        /**
         * Overwritten with the view's session id before each request is built.
         */
        public String sessionId = "79238904823503950";
        public String source = "AUTO";
        public String target = LocaleUtil.getDefaultLocale();
    }

    /**
     * Source messages of requests in flight, keyed by message id; the response handler uses it to
     * match returned beans back to their source messages.
     */
    private HashMap<String, ImkitChatMessage> mTranslatingMap;
    private ChatDetailContact.IView mView;

    /**
     * One translated message as returned in the response; only msgId, msgtype and messageBody are
     * read here.
     */
    public static class TranslatedMessageBean {

        public String bizType;
        public long createTime;
        public String fromJid;
        public boolean isread;
        public String messageBody;
        public int msgtype;
        public String msgId;
        public String partner;
        public String subject;
        public String threadId;
        public String toJid;
        public String type;
        public int status;
    }

    public ChatTranslateManager(ChatTranslateParams params, ChatDetailContact.IView view) {
        mTranslateParams = params;
        mView = view;
        mTranslatingMap = new HashMap<>();
        mAddTranslateMessageSet = new HashSet<>();
    }

    /**
     * A new entry replaces any earlier one for the same message id; a null or empty list does
     * nothing.
     */
    public void addTranslatedMessages(List<ImkitChatMessage> messageList, final String from) {
        if (messageList != null && messageList.size() > 0) {
            for (ImkitChatMessage message : messageList) {
                if (message == null) {
                    continue;
                }
                mTranslatedMessage.put(message.getMessageId(), ChatTranslatedMessage.newInstance(message, from));
            }
        }

    }

    public void addTranslatedMessage(ImkitChatMessage message, final String from) {
        mTranslatedMessage.put(message.getMessageId(), ChatTranslatedMessage.newInstance(message, from));
    }

    private OnTranslateFinishListener mListener;

    public void setOnTranslateFinishListener(OnTranslateFinishListener listener){
        mListener = listener;
    }

    /**
     * Returns the cached translation if there is one; otherwise, for an id that was requested, a
     * placeholder whose isTranslating is true while the request is pending and false once it ended
     * without a translation; otherwise null.
     */
    public ChatTranslatedMessage getTranslatedMessage(ImkitChatMessage message) {
        ChatTranslatedMessage result = mTranslatedMessage.get(message.getMessageId());
        if (result == null && mAddTranslateMessageSet.contains(message.getMessageId())) {
            result = ChatTranslatedMessage.newInstance(mTranslatingMap.containsKey(message.getMessageId()));
        }
        return result;
    }

    public interface OnTranslateFinishListener {
        void onTranslateFinished(boolean finish, boolean isSuccess);
    }

    // 请求翻译
    public void requestTranslate(List<ImkitChatMessage> chatMessages, OnTranslateFinishListener listener) {
        // With the switch off, this returns without calling any listener.
        if (mView.getTranslateSwitchStatus() < 1) {
            return;
        }

        if (chatMessages == null || chatMessages.size() == 0) {
            onTranslateFinish(listener, true, false);
            return;
        }

        // Filters a copy, so the caller's list is never changed.
        List<ImkitChatMessage> realTranslateList = new ArrayList<>();
        realTranslateList.addAll(chatMessages);
        Iterator<ImkitChatMessage> realTranslateListIterator = realTranslateList.iterator();
        while (realTranslateListIterator.hasNext()) {
            ImkitChatMessage message = realTranslateListIterator.next();
            if (!shouldTranslate(message)) {
                realTranslateListIterator.remove();
            }
        }
        if (realTranslateList.size() == 0) {
            onTranslateFinish(listener, true, false);
            return;
        }

        realRequest(realTranslateList, listener);
    }

    // 请求翻译
    private void realRequest(List<ImkitChatMessage> chatMessages, OnTranslateFinishListener listener) {

        if (chatMessages == null || chatMessages.size() == 0) {
            onTranslateFinish(listener, true, false);
            return;
        }

        for (ImkitChatMessage message : chatMessages) {
            mNextTranslateList.add(message);
        }

        // Sends only while no more than MAX_COUNT batches are in flight; otherwise the queued
        // messages wait until a response handler calls sendRequest.
        if (mCount.get() <= MAX_COUNT) {
            sendRequest(listener);
        }
    }

    private final int ONE_PAGE = 10;
    private AtomicInteger mCount = new AtomicInteger(0);
    private final int MAX_COUNT = 3;

    /**
     * Finished translations keyed by message id; shouldTranslate skips any id already here.
     */
    private ArrayMap<String, ChatTranslatedMessage> mTranslatedMessage = new ArrayMap<>();
    /**
     * Sender role per sender JID, filled lazily from the group member store.
     */
    private ArrayMap<String, Integer> mUserRoles = new ArrayMap<>();

    // 判断消息是否应该获取到翻译之后的消息
    private boolean shouldGetTranslatedMessage(ImkitChatMessage message) {
        boolean result = false;
        IMMessageContent content = message.getContent();
        if (content != null) {
            // 是否可翻译字段标识
            if(content.canTranslate()) {
                result = true;
            } else  {
                int userRole = getUserRole(message);
                // -1 means the sender was not found among the group members, so the message is not
                // translated.
                if (userRole != -1) {
                    if (content instanceof IMTextMessage || content instanceof IMCustomMessage || content instanceof IMRemindMessage) {
                        boolean isClientTranslate = UserRoleV2Util.isSupplierAgent(userRole);
                        boolean isServerTranslate = UserRoleV2Util.isAgent(userRole);
                        if (isClientTranslate || isServerTranslate) {
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }


    /**
     * True only for a non-null message with a valid id and no cached translation, whose content is
     * flagged as translatable or whose sender has an agent role and whose content is text, custom
     * or remind.
     */
    private boolean shouldTranslate(ImkitChatMessage imMessage) {
        return imMessage != null && mTranslatedMessage.get(imMessage.getMessageId()) == null && IMLibUtil.effectiveID(imMessage.getMessageId()) && shouldGetTranslatedMessage(imMessage);
    }

    /**
     * Notifies the per-call listener first and then the registered one; either may be null.
     */
    private void onTranslateFinish(OnTranslateFinishListener listener, boolean finish, boolean isSuccess) {
        if (listener != null) {
            listener.onTranslateFinished(finish, isSuccess);
        }

        if (mListener != null) {
            mListener.onTranslateFinished(finish, isSuccess);
        }
    }

    private int getUserRole(IMMessage message) {
        // A store miss is not cached, so the next call for that sender queries the store again.
        Integer userRole = mUserRoles.get(message.getSenderJId());
        if (userRole == null) {
            IMGroupMember member = CTChatGroupMemberDbStore.instance().getGrogupMember(message.getPartnerJId(), message.getSenderJId());
            if (member != null) {
                mUserRoles.put(message.getSenderJId(), member.getUserRole());
                userRole = member.getUserRole();
            } else {
                userRole = -1;
            }
        }
        return userRole;
    }

    // 关闭会话中
    public void closeRequest() {
        clearData();
    }

    private void sendRequest(OnTranslateFinishListener listener) {

        if (mNextTranslateList.size() == 0) {
            return;
        }

        // 每次最多取最后一页的消息，其余留待下次请求
        ArrayList<ImkitChatMessage> chatMessageList = new ArrayList<>();
        // Example: with 25 queued, the entries at indexes 24 down to 15 are sent, newest first,
        // and the 15 older ones stay queued.
        if (mNextTranslateList.size() > ONE_PAGE) {
            int size = mNextTranslateList.size();
            for (int i = 0; i < ONE_PAGE; i++) {
                chatMessageList.add(mNextTranslateList.get(size - i - 1));
            }
            Iterator<ImkitChatMessage> listIterator = mNextTranslateList.iterator();
            while (listIterator.hasNext()) {
                ImkitChatMessage message = listIterator.next();
                // Removal goes by contains, so every queued entry equal to a sent message is
                // dropped, duplicates included.
                if (chatMessageList.contains(message)) {
                    listIterator.remove();
                }
            }
        } else {
            chatMessageList.addAll(mNextTranslateList);
            mNextTranslateList.clear();
        }


        boolean needContinue = true;
        // Counted before sending; the response handler decrements it only for batches sent with
        // needContinue set.
        mCount.incrementAndGet();
        sendRealRequest(chatMessageList, listener, needContinue);
    }

    // 设置翻译源
    private void setTargetLanguage(String lang){
        mTranslateParams.target = lang;
        clearData();
    }

    /**
     * Bypasses the shouldTranslate filter, the queue and the in-flight counter, and reports only
     * to the registered listener.
     */
    public void translateSingleMessage(ImkitChatMessage message) {
        if(message == null) {
            onTranslateFinish(null, true, false);
        } else {
            ArrayList<ImkitChatMessage> single = new ArrayList<>();
            single.add(message);
            sendRealRequest(single, null, false);
        }
    }

    private void sendRealRequest(ArrayList<ImkitChatMessage> chatMessageList, final OnTranslateFinishListener listener, final boolean needContinue) {
        mTranslateParams.sessionId = mView.getSessionId();
        ArrayList<String> messageIds = new ArrayList<>();

        for (ImkitChatMessage message : chatMessageList) {
            messageIds.add(message.getMessageId());
            // Registering ids before the request goes out makes getTranslatedMessage report them
            // as pending.
            mTranslatingMap.put(message.getMessageId(), message);
            mAddTranslateMessageSet.add(message.getMessageId());
        }

        IMKitTranslateAPI.ChatTranslateRequest request = new IMKitTranslateAPI.ChatTranslateRequest(mTranslateParams.chatType,
                mTranslateParams.bizType, mTranslateParams.appId, mTranslateParams.groupId, mTranslateParams.sessionId, messageIds, mTranslateParams.source,
                mTranslateParams.target);

        IMHttpClientManager.instance().sendRequest(request, IMKitTranslateAPI.ChatTranslateResponse.class, new IMResultCallBack<IMKitTranslateAPI.ChatTranslateResponse>() {
            @Override
            public void onResult(ErrorCode code, IMKitTranslateAPI.ChatTranslateResponse response, Exception exception) {
                if (code == ErrorCode.SUCCESS && response != null) {
                    // This must run before removeTranslatingMessage, since the conversion looks up
                    // source messages in mTranslatingMap.
                    addTranslatedMessagesFromJSON(response.translateMessageList, response.supplier);
                    removeTranslatingMessage(messageIds);
                    onTranslateFinish(listener, true, true);
                } else {
                    removeTranslatingMessage(messageIds);
                    onTranslateFinish(listener, false, listener == null);
                }
                // On success or failure, a queued batch is released once the in-flight count drops
                // below MAX_COUNT; later batches report only to the registered listener.
                if (needContinue) {
                    int i = mCount.decrementAndGet();
                    if (i < MAX_COUNT) {
                        sendRequest(null);
                    }
                }
            }
        });
    }

    private void removeTranslatingMessage(List<String> messages) {
        for (String msg : messages) {
            mTranslatingMap.remove(msg);
        }
    }

    /**
     * Beans whose id is no longer in flight are skipped, for example after clearData. An exception
     * stops the loop, but copies built before it are still cached, and a null list caches nothing.
     */
    private void addTranslatedMessagesFromJSON(List<TranslatedMessageBean> imTranslateMessageList, String from) {
        ArrayList<ImkitChatMessage> targetList = new ArrayList<>();
        try {
            for (TranslatedMessageBean messageBean : imTranslateMessageList) {
                ImkitChatMessage srcMessage = mTranslatingMap.get(messageBean.msgId);
                if (srcMessage == null) {
                    continue;
                }
                // Works on a clone, so the source message keeps its original content.
                ImkitChatMessage targetMessage = (ImkitChatMessage) srcMessage.clone();
                IMMessageContent content = srcMessage.getContent();
                // The numeric type is passed as a string, e.g. 1 becomes "1".
                String type = "" + messageBean.msgtype;
                final IMMessageContent messageContent = MessageUtil.getIMMessageContent(messageBean.messageBody, type);
                if(content == null || messageContent == null) {
                    continue;
                }

                // A translation is used only if it parses to the same content class as the source
                // message.
                if(content.getClass() != messageContent.getClass()) {
                    continue;
                }

                targetMessage.setContent(messageContent);
                targetList.add(targetMessage);
            }
        } catch (Exception e) {

        }
        addTranslatedMessages(targetList, from);
    }

    /**
     * Cached user roles are kept; only translation state is reset.
     */
    private void clearData(){
        mTranslatingMap.clear();
        mAddTranslateMessageSet.clear();
        mNextTranslateList.clear();
        mTranslatedMessage.clear();
    }
}
