/*
 * Declares the two sides of a chat detail screen as nested interfaces. IView is what the screen
 * exposes: rendering hooks, session and business identifiers, translation switches and dialogs.
 * IPresenter is the logic side that loads, pulls, sends, resends, translates and marks messages,
 * and it reaches its screen through getView. Several operations are declared on both sides with
 * matching signatures, so either party can answer them; which one delegates to the other is left
 * to the implementations. These include openPageTranslate, closePageTranslate, updateAIToken,
 * checkStayOnQStatus, isRentalCarEBK, specializeMsgSenderNick, isBaseBizChatPage, isIMPlusNew and
 * getSessionId.
 */
package ctrip.android.imkit.contract;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imbridge.model.image.CTIMImageInfo;
import ctrip.android.imkit.manager.ChatTranslateManager;
import ctrip.android.imkit.viewmodel.IMLocationParams;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.mbconfig.SpecialNickConfig;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.constant.IMGlobalDefs;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imbridge.model.voip.VoIPResultType;
import ctrip.android.imlib.sdk.implus.ai.Member;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMThreadInfo;
import ctrip.base.ui.gallery.GalleryView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

/**
 * Serves only as a namespace: it has no members of its own besides the two nested interfaces.
 */
public interface ChatDetailContact {

    /**
     * Implementations must also satisfy whatever BaseView declares, on top of the methods listed
     * here.
     */
    interface IView extends BaseView {

        void callBUOnAIMsg(String content, long time, String source, boolean isManualConvert);

        boolean checkShowHistoryMessage();

        boolean checkStayOnQStatus();

        void increaseOneMsg(IMMessage mIMMessage);

        void showImagesGallery(View view, List<CTIMImageInfo> imageItems, int startIndex);

        void refreshThreadID(String threadID);

        /**
         * The status is a plain int with no annotation here, unlike the typing type the presenter
         * sends, so the range of values is not checked at this boundary.
         */
        void refreshTypingStatus(int status, String sessionId, String content);

        void refreshReadTag(String sessionId, String messageId, long readMessageTimeStamp, boolean isNewPlatform);

        int getBizType();

        String getCustomAIFakeFAQTitle();

        String getEarliestUnreadMesId();

        GalleryView getGalleryView();

        String getSessionId();

        String getSupplierId();

        int getTranslateSwitchStatus();

        void callHotelOnAIMsg(String content, long time);

        boolean needConfirmPhoneCall();

        String getAIToken();

        String getBu();

        String getBusUrl();

        Member getMemberForUid(String uid);

        long getOrderID();

        String getPageId();

        String getTPToken();

        boolean needTransTextMsg();

        void setTranslateStatus(int status);

        void openPageTranslate();

        void closePageTranslate();

        void updateSessionId(String sessionId);

        IMMessage getLastMsgInDB();

        /**
         * Returns the raw Adapter type, so callers get no compile-time check of the view holder
         * type and must cast to reach any adapter-specific API.
         */
        RecyclerView.Adapter getChatListAdapter();

        boolean isGroupChat();

        String getGroupId();

        boolean isLoadingOnTop();

        boolean isNewestMessageShow();

        void internalSendMediaMsgToAI(ImkitChatMessage imkitChatMessage);

        boolean isBaseBizChatPage();

        boolean isIMPlusNew();

        boolean isIMPlusPage();

        SpecialNickConfig.SpecialNickModel specializeMsgSenderNick();

        /**
         * Reports the outcome of a send as a MessageSendStatus, so one callback covers both
         * success and failure of the same message.
         */
        void messageSent(IMMessage chatMessage, MessageSendStatus sendStatus);

        void onMessageFirstLoad(List<IMMessage> chatMessages);

        void onMessageReload();

        void ptrComplete();

        /**
         * The presenter's counterpart is named reSendChatMessages, plural, but takes the same two
         * parameters; keep the two names apart when renaming.
         */
        void reSendChatMessage(IMMessage chatMessage, boolean showWaitingDialog);

        IAudioController getAudioController();

        void refreshUnreadCount(boolean needRefreshAll, int count);

        boolean isRentalCarEBK();

        void refreshCustomAIOrderStatus(IMThreadInfo imThreadInfo);

        void setMessageParams(IMMessage imMessage);

        void scrollToBottom();

        /**
         * Takes UI-level ImkitChatMessage wrappers, whereas onMessageFirstLoad receives raw
         * IMMessage objects, so callers must convert before resetting the list.
         */
        void resetAllMessages(List<ImkitChatMessage> messages, boolean isRefresh, boolean isLatStayedOnQ);

        void showSingleButtonFragmentDialog(String message, String buttonMsg, boolean isHaveClose);

        void markEBKCardMsgShown(String type, String orderId);

        boolean isEBKCardMsgShown(String type, String orderId);

        void showHeadLoading(boolean show);

        /**
         * Returns nothing; the FAQ result arrives later through the IMResultCallBack as a
         * JSONObject.
         */
        void sendGetCommonFAQ(boolean needHistoryAppend, String userText, IMResultCallBack<JSONObject> callBack);

        boolean isEBKChat();

        String currentChatStatus();

        void updateAIToken(String aiToken, String cTicket);

        String generateProfile();
    }

    /**
     * Implementations must also satisfy BasePresenter; getView ties each presenter to one IView.
     */
    interface IPresenter extends BasePresenter {

        String getSessionId();

        String getPartnerId();

        void openPageTranslate();

        void closePageTranslate();

        ChatTranslateManager.ChatTranslatedMessage getTranslatedMessage(ImkitChatMessage message);

        void translateSingleMessage(ImkitChatMessage message);

        ImkitChatMessage buildUICustomMessage(String title, String action, JSONObject content);

        void addUIChangeAgentMessage(String title, String btnText);

        void removeUIChangeAgentMessage();

        void pickHotelRoom();

        void sendVideoRecordMessage(String videoPath, boolean isReSend);

        IView getView();

        /**
         * The final modifiers on interface parameters are not part of the signature, so
         * implementations may omit them.
         */
        void sendMessage(final IMMessage message);

        void reLoadChatMessages();

        void reSendChatMessages(IMMessage message, boolean showWaitingDialog);

        void sendTextMessage(final String text);

        void sendAudioMessage(final float duration, final String audioPath);

        void sendLocationMessage(final IMLocationParams locationParams);

        /**
         * The annotation documents that typingType is expected to be one of the constants grouped
         * under IMGlobalDefs.CTChatInputStatus, not an arbitrary int.
         */
        void sendTypingMessageToUserId(final String threadId, @IMGlobalDefs.CTChatInputStatus final int typingType);

        /**
         * Receives the conversation type and session id as arguments instead of relying on the
         * presenter's own getSessionId, so the caller chooses the target.
         */
        void sendFileMessage(final ConversationType conversationType, final String sessionId, final String filePath,
                             final long fileLength, final String fileName);

        void chooseFile();

        void sendSpeechMessage(int duration, String str, String voicePath);

        void sendOrderMessage(final String type, final JSONObject orderInfo);

        void sendCardMessage(final String type, final String filePath, final String orderInfo, final String uri);

        /**
         * Overload of the four-argument sendCardMessage that adds a SpecialUIMsgType; callers that
         * need no special UI type use the shorter form.
         */
        void sendCardMessage(final String type, final String filePath, final String orderInfo, final String uri, final ImkitChatMessage.SpecialUIMsgType msgType);

        void sendCustomMessage(final String msgType, final String filePath, final JSONObject orderInfo);

        void sendCustomSysMessage(ConversationType type, String messageId, String opt, String messageType, String needUpdateLocal, boolean Server);

        /**
         * The public modifier is implicit for interface methods, so these four declarations have
         * the same access as every other member.
         */
        public void addUIWaitingMessage(String title, String url, boolean insertCard, String gCid, JSONObject body);

        public void addUITypingMessage(String threadId, String nick, boolean needUpdateLocal, String opt, JSONObject extInfo);

        public void addUICustomSysMessage(String title, String url, String gCid, boolean needUpdateLocal);

        public void addUICustomMessage(String threadId, String nick, JSONObject body);

        /**
         * Overloads the three-argument addUICustomMessage; the two are told apart only by
         * parameter count and types.
         */
        public void addUICustomMessage(String threadId, String nick, boolean needFlag, String title, String opt,
                                       JSONObject att, boolean gCid);

        /**
         * Returns the UI wrapper built for the given raw message, letting the caller keep a handle
         * to the entry shown in the list.
         */
        ImkitChatMessage sendMessageOnUI(IMMessage iMessage, boolean scrollTo, boolean showDialog);

        /**
         * Overloaded by sendImageMessage(List<CTIMImageInfo>), which takes a batch of image
         * descriptors instead of an option string with dimensions.
         */
        void sendImageMessage(String opt, int width, int height);

        void setPageOnShow(boolean show);

        /**
         * Overloaded by pullMessages(boolean toLast).
         */
        void pullMessages();

        void checkNewMessages();

        void actionDeleteMessage(IMMessage message);

        void browseImages(View view, List<String> urls, int pos);

        void shareChatMessage(IMMessage message);

        void updateAIToken(String aiToken, String cTicket);

        void refreshMessages();

        /**
         * One of three overloads; the others add a count and, optionally, a loadMessageFormer
         * flag.
         */
        void loadChatMessages();

        void loadMoreChatMessages();

        void loadGroupChatInfo();

        void getMembersInfo();

        void initChatInfo(int bizType, String userId, ConversationType conversationType);

        void checkPreShareMessage();

        void loadUserInfo();

        SpecialNickConfig.SpecialNickModel specializeMsgSenderNick();

        void registerEvent();

        void unregisterEvent();

        boolean hasSharedMessage();

        void updateConversationBlockStatus(boolean isConversationBlocked);
        void loadConversationInfo(boolean realTime);
        /**
         * The shorter overload; the three-argument form adds needHistoryAppend and matches the
         * signature IView declares.
         */
        void sendGetCommonFAQ(String keyId, IMResultCallBack<JSONObject> callBack);

        void sendGetCommonFAQ(boolean needHistoryAppend, String keyId, IMResultCallBack<JSONObject> callBack);

        boolean checkStayOnQStatus();

        boolean isRentalCarEBK();

        void getThreadInfo(String threadId);

        /**
         * Both this and getOriginMessages return ImkitChatMessage lists, so a caller must pick the
         * one matching the list it means.
         */
        List<ImkitChatMessage> getUIMessages();

        void clean();

        boolean isBaseBizChatPage();

        void sendAtMessage(String draftMsg, Collection<String> atList);

        void sendPasteImageMessage(IMMessage iMessage);

        void addExtendMessages(List<IMMessage> messages);

        void appendReceiveMessage(List<IMMessage> receiveMessages);

        void pullMessages(boolean toLast);

        void loadChatMessages(int count);

        void loadChatMessages(int loadCount, boolean loadMessageFormer);

        /**
         * Paired by name with markAsReadLocal, which takes an isLocalMessage flag; the two are
         * separate calls.
         */
        void markAsReadToServer();

        void markAsReadLocal(boolean isLocalMessage);

        void sendImageMessage(List<CTIMImageInfo> imageList);

        boolean isIMPlusNew();

        void sendP2PAudioMessage(String targetIMId, String message, VoIPResultType voIPResultType);

        void clearUserInfoMap();

        void removeUIMessage(String messageId);

        /**
         * Sends an already wrapped UI message; retryProcess tells the implementation whether this
         * send is a retry.
         */
        void sendMessageToServer(ImkitChatMessage mMessage, boolean retryProcess);

        List<ImkitChatMessage> getOriginMessages();
    }

}
