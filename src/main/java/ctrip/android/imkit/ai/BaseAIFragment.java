/*
 * Abstract base for AI-assisted customer-service chat screens, layered on AIGroupChatFragment.
 * onCreate and onActivityCreated read the chat options and then inflate the order title bar, rate
 * entry, related-question list and quick-input guide, start a PollingManager, and request FAQs,
 * quick-input tips and announcements. PollingManager callbacks (onChatStatusCallBack,
 * onRateStatusCallBack) switch between robot and agent mode, show or remove the waiting and
 * change-agent notices, and enable the rate button, while EventBus onEvent handlers react to order
 * changes, self-help card actions, hotel recommendations and agent requests. Shared fields such as
 * customAI_OrderId, the supplier ids and the AI and third-party tokens are read whenever robot,
 * FAQ or order requests are built, and are rewritten by order parsing and token callbacks. Typed
 * text flows through afterTextChanged to AIQuestionSyncManager, whose onRelQBack fills the
 * related-question list above the input bar.
 */
package ctrip.android.imkit.ai;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import ctrip.android.bus.Bus;
import ctrip.android.bus.BusObject;
import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imbridge.callback.CTIMPlusSelfHelpCallback;
import ctrip.android.imbridge.model.selfmenu.ActionFaq;
import ctrip.android.imbridge.model.selfmenu.DataRequestModel;
import ctrip.android.imbridge.model.selfmenu.FAQDataModel;
import ctrip.android.imbridge.model.selfmenu.IActionData;
import ctrip.android.imbridge.model.selfmenu.MenuDescModel;
import ctrip.android.imbridge.model.selfmenu.OrderDataModel;
import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.R;
import ctrip.android.imkit.ai.adaptar.RelativeQAListAdapter;
import ctrip.android.imkit.ai.manager.AIQuestionSyncManager;
import ctrip.android.imkit.ai.manager.PollingManager;
import ctrip.android.imkit.contract.ChatDetailContact;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.dependent.ChatVoIPManager;
import ctrip.android.imkit.extend.ChatExtendViewListener;
import ctrip.android.imkit.fragment.EBKSettingFragment;
import ctrip.android.imkit.manager.ChatDetailStartManager;
import ctrip.android.imkit.manager.CouponAPIManager;
import ctrip.android.imkit.manager.IMPlusManager;
import ctrip.android.imkit.manager.SelfCardManager;
import ctrip.android.imkit.mbconfig.InvoiceEntranceConfig;
import ctrip.android.imkit.mbconfig.QuickInputBizTypeConfig;
import ctrip.android.imkit.mbconfig.RateTagsConfig;
import ctrip.android.imkit.mbconfig.SensitiveWordConfig;
import ctrip.android.imkit.mbconfig.SupportAIBizConfig;
import ctrip.android.imkit.utils.Constants;
import ctrip.android.imkit.utils.CustomAIModelUtil;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMPlusUtil;
import ctrip.android.imkit.utils.InputMethodUtils;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.ChatQAMessageModel;
import ctrip.android.imkit.viewmodel.ChatQAMultiModel;
import ctrip.android.imkit.viewmodel.IMSelfActionState;
import ctrip.android.imkit.viewmodel.IMSelfOrderHelpModel;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.AIChatMoreQEvent;
import ctrip.android.imkit.viewmodel.events.AIChatQuestionEvent;
import ctrip.android.imkit.viewmodel.events.ActionAIRecHotel;
import ctrip.android.imkit.viewmodel.events.ActionCallCtripAgent;
import ctrip.android.imkit.viewmodel.events.ActionChatSelfHelpEvent;
import ctrip.android.imkit.viewmodel.events.ActionEBKSettingEvent;
import ctrip.android.imkit.viewmodel.events.ActionIMChangeAgentEvent;
import ctrip.android.imkit.viewmodel.events.ActionOrderChangeEvent;
import ctrip.android.imkit.viewmodel.events.ActionQAUnlikeEvent;
import ctrip.android.imkit.viewmodel.events.ActionQuitAgentTransfer;
import ctrip.android.imkit.viewmodel.events.ActionRequestRateMode;
import ctrip.android.imkit.viewmodel.events.IMKitTrainOrderVisibleEvent;
import ctrip.android.imkit.widget.FixedLinearLayoutManager;
import ctrip.android.imkit.widget.IMKitFontView;
import ctrip.android.imkit.widget.RecyclerViewDecoration;
import ctrip.android.imkit.widget.chat.ChatEBKHighLightHolder;
import ctrip.android.imkit.widget.chat.ChatMessageInputBar;
import ctrip.android.imkit.widget.chat.ChatUserQAFakeHolder;
import ctrip.android.imkit.widget.chat.ChatUserQAFakeV2Holder;
import ctrip.android.imkit.widget.chat.ChatUserSelfHelpCardHolder;
import ctrip.android.imkit.widget.customai.IMKitNoticeSwitchView;
import ctrip.android.imkit.widget.customai.IMKitPopWindow;
import ctrip.android.imkit.widget.customai.IMKitRateDialog;
import ctrip.android.imkit.widget.quickinput.IMQuickInputView;
import ctrip.android.imkit.widget.quickinput.InputModel;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.constant.EnvType;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;
import ctrip.android.imlib.sdk.implus.AIMsgModel;
import ctrip.android.imlib.sdk.implus.ai.AIAnnouncement;
import ctrip.android.imlib.sdk.implus.ai.AIAnnouncementAPI;
import ctrip.android.imlib.sdk.implus.ai.AIOrderDetailAPI;
import ctrip.android.imlib.sdk.implus.ai.AIOrderInfo;
import ctrip.android.imlib.sdk.implus.ai.AIOrderListAPI;
import ctrip.android.imlib.sdk.implus.ai.AIQuestion;
import ctrip.android.imlib.sdk.implus.ai.AIQuickInput;
import ctrip.android.imlib.sdk.implus.ai.AIQuickInputAPI;
import ctrip.android.imlib.sdk.implus.ai.AIRecHotelAPI;
import ctrip.android.imlib.sdk.implus.ai.BU;
import ctrip.android.imlib.sdk.implus.ai.BindSessionAPI;
import ctrip.android.imlib.sdk.implus.ai.ChatScoreAPI;
import ctrip.android.imlib.sdk.implus.ai.CheckStatusAPI;
import ctrip.android.imlib.sdk.implus.ai.CommonCmdAPI;
import ctrip.android.imlib.sdk.implus.ai.CommonFAQAPI;
import ctrip.android.imlib.sdk.implus.ai.CommonFAQAPIV2;
import ctrip.android.imlib.sdk.implus.ai.CtripAgentAPI;
import ctrip.android.imlib.sdk.implus.ai.CustomChatAPI;
import ctrip.android.imlib.sdk.implus.ai.FakeDataUtil;
import ctrip.android.imlib.sdk.implus.ai.Member;
import ctrip.android.imlib.sdk.implus.ai.Product;
import ctrip.android.imlib.sdk.implus.ai.RobotItem;
import ctrip.android.imlib.sdk.implus.ai.RobotMessageAPI;
import ctrip.android.imlib.sdk.implus.ai.RobotParam;
import ctrip.android.imlib.sdk.implus.ai.ScoreFlag;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMAudioMessage;
import ctrip.android.imlib.sdk.model.IMCardMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMCustomSysMessage;
import ctrip.android.imlib.sdk.model.IMFileMessage;
import ctrip.android.imlib.sdk.model.IMImageMessage;
import ctrip.android.imlib.sdk.model.IMLocationMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMThreadInfo;
import ctrip.android.imlib.sdk.msg.IMChatService;
import ctrip.android.imlib.sdk.msg.MessageBuilder;
import ctrip.android.imlib.sdk.msg.MessageBuilderException;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.APPUtil;
import ctrip.android.imlib.sdk.utils.LogUtils;
import ctrip.android.imlib.sdk.utils.MessageUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.imlib.sdk.utils.UserRoleV2Util;
import ctrip.android.kit.utils.IMChannelUtil;
import ctrip.android.kit.utils.IMDialogHelper;
import ctrip.android.kit.utils.IconFont;
import ctrip.android.kit.utils.LocaleUtil;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Besides the chat-page behaviour, this class is the text watcher for the input bar, the
 * related-question callback target, the polling status listener and the input-bar action-menu
 * listener. Subclasses tune it through small protected hooks such as
 * needStartPollingManagerWhenCreate, needHideHisMsg, needCallAgentEntrance, needWaitingMessage and
 * needChangeAgentMessage, which all default to the behaviour shown here.
 */
public abstract class BaseAIFragment extends AIGroupChatFragment implements TextWatcher, AIQuestionSyncManager.RelQCallBack, PollingManager.PollingStatusListener, ChatMessageInputBar.OnAIActionClickListener {

    /**
     * Default keeps the parent's title bar. Default_Order additionally inflates the order summary
     * stub in initTitleLayout, and parseOrder only shows the order row in this layout.
     */
    public enum TitleLayout { Default, Default_Order }
    /**
     * Subclasses may set this. customTitleLayout() overrides it with Default whenever
     * isIMPlusFAQ_B() is true, so callers should read the method rather than this field.
     */
    protected TitleLayout         customTitleLayout = TitleLayout.Default_Order;

    /**
     * Root of the inflated order title stub. It stays null in the Default layout, and
     * setupSubClassChatOptions hides it for telesales sessions that carry a real order id.
     */
    protected View                order_layout;
    private IMTextView           customAI_title;
    private IMTextView           customAI_desc;
    protected IMTextView           chooseOrder;
    protected IMTextView           orderTag;
    /**
     * customAI_Order is the row that parseOrder shows or hides depending on whether a titled order
     * exists. customAI_Status is only looked up here.
     */
    protected View                customAI_Order, customAI_Status;
    /**
     * Filled by parseOrder from the order JSON, then copied into robot params, FAQ request ext
     * data, thread extend data and quick-input models.
     */
    protected String              customAI_SupplierId, customAI_SupplierName, customAI_SupplierPid;
    /**
     * Comes from the chat options. Its channel takes priority in getChannelDesc, and it is passed
     * unchanged in CommonCmdRequest.
     */
    protected BU                  respBU;
    /**
     * Opaque VoIP call parameters from the chat options. A non-empty value is one of the two
     * conditions that make the phone entrance visible.
     */
    protected String              callAgentParams;
    protected int                 customAI_UserLevel;
    /**
     * A preSale value of "1" is treated as a telesales session. It hides the order entry and
     * action menu and suppresses the phone entrance.
     */
    protected String              sceneCode, preSale;
    /**
     * Card data from the chat options. checkFakeCardMsg consumes it once and then nulls it.
     */
    protected JSONObject preCardInfo;
    /**
     * chooseOtherOrder takes the order-list URL from actionModel first and falls back to
     * defaultModel. actionModel is replaced by every asyncUpdateActionMenu result, including a
     * null one.
     */
    protected MenuDescModel         defaultModel;
    protected MenuDescModel         actionModel;
    /**
     * The previous polling response. onChatStatusCallBack compares it with the new one to decide
     * whether the robot/agent mode really changed.
     */
    protected CheckStatusAPI.CheckChatStatusResponse lastChatStatus;
    /**
     * checkAutoShowOrderAction is forwarded to updateActionMenus. needUpdateRelQList is set on
     * each text edit and cleared by any touch on the list or input bar, so a late onRelQBack
     * result cannot reopen a list the user dismissed.
     */
    protected boolean             checkAutoShowOrderAction, needUpdateRelQList;
    /**
     * Set as a side effect of needInputTip(). sendGetQuickInputTip relies on that call having
     * filled it before it reads the soaUrl.
     */
    protected QuickInputBizTypeConfig.QuickConfig iWantConfig;
    /**
     * Both are resolved in onCreate from the database and handed to the parent through
     * getLastMsgInDB and getEarliestUnreadMesId.
     */
    protected IMMessage           lastMsgInDB;
    protected String              earliestUnreadHistoryMsgId;
    /**
     * Bus target used by callHotelOnAIMsg, passed to the pop-window action menus, and returned by
     * getBusUrl.
     */
    protected String              orderActionBusUrl;
    protected RelativeQAListAdapter relateQAAdapter;
    protected RecyclerView        relateQAList;
    protected AIQuestionSyncManager qaSyncManager;
    protected IMQuickInputView quickInputView;
    /**
     * Shared-preference flag. Once hideTransGuid stores true under this key,
     * checkShowTranslateGuide never inflates the guide again.
     */
    protected static final String translateGuidKey = "IMPlusTransGuidShow";
    protected View translateGuidView;
    /**
     * Ensures the queue-waiting placeholder is added only once per waiting phase and removed only
     * if it was added.
     */
    protected boolean waitingMessageShown = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // This runs before super.onCreate so that the history-related fields are ready when the
        // parent starts loading messages. It does nothing when chatOptions is still null.
        if (chatOptions != null) {
            lastMsgInDB = CTChatMessageDbStore.instance().messageForId(chatOptions.lastMsgIdInDB);
            // The earliest unread message is searched only before a last message that really
            // exists in the database. Without one, there is no unread anchor.
            IMMessage eluMsg = lastMsgInDB == null ? null : CTChatMessageDbStore.instance().eauliestUnreadMsgBeforeIDInConversation(lastMsgInDB.getMessageId(), chatOptions.chatId);
            if (eluMsg != null) {
                earliestUnreadHistoryMsgId = eluMsg.getMessageId();
            }
            // For modes up to 2 with hidden history, a conversation with configAgentMode 1 and no
            // earlier unread message sets needPtLoadData. checkShowHistoryMessage later reads that
            // flag to suppress the history list in robot mode.
            if (chatOptions.currentMode <= 2 && needHideHisMsg()) {

                if (chatOptions.configAgentMode == 1 && eluMsg == null) {
                    needPtLoadData = true;
                }

            }
        }
        // The parent's onCreate runs only after the fields above are set. Moving it earlier would
        // let the parent read a null lastMsgInDB.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This must come before getEntranceFakeFAQ, because shouldGetCommonProblems and
        // isShowHistoryFromChatOptions both check selfOrderHelpModel.
        selfOrderHelpModel = findSelfOrderHelpModel();
        // For IBU push entries the chat is restarted here, and the entrance requests further down
        // are skipped for the same case.
        if (APPUtil.isIBUAPP() && fromPush) {
            //外籍重新startChat
            startChatOnCreate();
        }
        // Loads the self-help menu asynchronously. The result decides the choose-order button, the
        // input action menus or the FAQ quick-input URL.
        asyncUpdateActionMenu();
        syncRateRemarks();
        if (!needShowAgentTransmitButton) {
            enableCloseCustomBTN(true);
        }
        // The standalone rate icon exists only outside FAQ B mode. In FAQ B,
        // enableCommentEnterView toggles rating through quickInputView instead, and aiRateLayout
        // is never looked up.
        if (!isIMPlusFAQ_B()) {
            aiRateIcon = (IMKitFontView) $(getView(), R.id.chat_ai_rate_icon);
            aiRateIcon.setCode(IconFont.rateIcon);
            aiRateLayout = $(getView(), R.id.chat_ai_rate_layout);
            if (needCommentEntrance()) {
                aiRateLayout.setVisibility(View.VISIBLE);
                aiRateLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rateCurrentService(false, v);
                    }
                });
            }
        }
        chatMessageInputBar.setOnAIActionClickListener(this);
        // The rate entry starts disabled. onRateStatusCallBack enables it once polling reports
        // that a score is needed.
        enableCommentEnterView(false);

        // While the page stays on the question entrance state, typing is blocked. The
        // AIChatMoreQEvent "more questions" action re-enables it.
        if (checkStayOnQStatus()) {
            enableInputBar(false);
        }

        // Inflates the related-question list before any text listener can fire.
        initRelateQView();
        // The pop window must exist before the menu clicks, order choosing and announcement taps
        // that call it.
        mPopWindow = new IMKitPopWindow(bizType, getContext());
        String profile = generateProfile();
        // The profile string is computed once here and bound to this chat and session. The
        // fragment registers itself as the listener for rate and chat-status callbacks.
        customAI_PollingManager = PollingManager.instance(chatId, bizType, customAI_sessionId, profile, this);
        if (needStartPollingManagerWhenCreate()) {
            customAI_PollingManager.startPollingSchedule(true, needCommentEntrance());
        }
        // The text listener is attached before qaSyncManager is created. afterTextChanged checks
        // for null, so edits made in between are ignored.
        chatMessageInputBar.addTextChangeListener(this);
        // Created with the current BU and preSale, so values changed later by order parsing are
        // not seen by this instance.
        qaSyncManager = new AIQuestionSyncManager(bizType, fromPageCode, chatId, customAI_BU, preSale, AIQuestionSyncManager.DEFAULT_QA_SIZE, this);
        chatMessageInputBar.setGiftClickListener(new ChatMessageInputBar.OnGiftClickListener() {
            @Override
            public void onIGiftClick() {
                requestGifts(false, null, false);
            }
        });
        // Only when test code is allowed, the back icon triggers functionTest instead of its
        // normal handling.
        if (FakeDataUtil.canGoTestCode()) {
            ivBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    functionTest();
                }
            });

        }
        initCallEntrance();

        // The IBU push path restarts the chat above and skips the entrance requests. Otherwise
        // they run only for business types accepted by usedBizType().
        if (APPUtil.isIBUAPP() && fromPush) {
            // 外籍push不走以下流程
        } else if (usedBizType()) {

            // These requests run in parallel. checkSameOrderAndSendMsg compares the current order
            // with the id that clean() saved in an earlier visit.
            sendGetQuickInputTip();
            getEntranceFakeFAQ();
            sendGetAnnouncement();
            checkFakeCardMsg();
            checkSameOrderAndSendMsg();
            checkShowTranslateGuide();
        }
    }

    // 进线时触发一次获取FAQ
    private void getEntranceFakeFAQ () {
        // FAQs are fetched on entry only in robot mode with no pending question, image info or
        // shared message. shouldGetCommonProblems is evaluated last and may itself send the
        // self-help card instead, so that card is only sent when all the earlier conditions
        // already passed.
        if (isChatRobotMode
                && aiQuestion == null
                && TextUtils.isEmpty(aiImageInfoStr)
                && !mPresenter.hasSharedMessage()
                && shouldGetCommonProblems()) {
            // Consumer pages request the non-order FAQ. Supplier (EBK) pages request the order FAQ
            // unless a hotel chat application is in progress.
            if (!isEbk) {
                // 普通C端只拉取非订单FAQ
                sendGetCommonFAQ(false, null, null);
            } else {
                // 供应商端在未申请酒店会话时拉取订单FAQ列表
                if (!isApplyingChatFromEBKHotel) {
                    sendGetCommonFAQ(true, null, null);
                }
            }
        }
    }

    // 是否该获取常见问题列表，默认获取
    protected boolean shouldGetCommonProblems () {

        // 私聊模式获取常见问题展示订单自助取消信息
        if (selfOrderHelpModel != null
            && TextUtils.equals(IMChannelUtil.getMessageListTag(), chatOptions.fromPageCode)
            && chatOptions.sessionMode == 1
            && isChatOptionsHasOrder()) {

            // A private chat opened from the message list with an ORD order and a matching
            // self-help model gets the self-help card. Returning false then stops the regular FAQ
            // request, so the two never appear together.
            sendOrderSelfHelper();

            return false;
        }

        return true;
    }

    // 发送自助取消卡片
    private void sendOrderSelfHelper() {

        // Any JSON or missing-field failure while building the card is swallowed, and no card is
        // added.
        try {

            // The card header title comes from the configured self-help model, not from the order.
            String actionTitle = selfOrderHelpModel.getTitle();

            // 构建卡片
            org.json.JSONObject headerData = new org.json.JSONObject();
            headerData.put("title", actionTitle);

            // 构建卡片信息
            JSONArray cardInfoArray = new JSONArray();
            // orderInfo is non-null here because the only caller checks isChatOptionsHasOrder
            // first.
            String title = orderInfo.getString("title");
            String desc = orderInfo.getString("desc");
            // When both title and desc are empty, a single row with the formatted cid is shown,
            // for example the order id format filled with "123". Otherwise there is one row for
            // each non-empty field, at most two.
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(desc)) {

                String defaultOrderDesc = String.format(
                        getString(R.string.imkit_order_id_format),
                        orderInfo.getString("cid"));
                org.json.JSONObject info1 = new org.json.JSONObject();
                info1.put("title", "");
                info1.put("text", defaultOrderDesc);
                cardInfoArray.put(info1);

            } else {

                if (!TextUtils.isEmpty(title)) {

                    org.json.JSONObject info1 = new org.json.JSONObject();
                    info1.put("title", "");
                    info1.put("text", title);
                    cardInfoArray.put(info1);
                }

                if (!TextUtils.isEmpty(desc)) {

                    org.json.JSONObject info2 = new org.json.JSONObject();
                    info2.put("title", "");
                    info2.put("text", desc);
                    cardInfoArray.put(info2);
                }
            }
            headerData.put("dataList", cardInfoArray);

            // 构建action
            JSONArray cardActionArray = new JSONArray();
            // The two client actions carry action_code 1 and 2, the same values the
            // ActionChatSelfHelpEvent handler switches on. uiType 1 and 2 select their button
            // styles.
            org.json.JSONObject action1 = new org.json.JSONObject();
            action1.put("type", 1);
            action1.put("uiType", 1);
            action1.put("actionTitle", getString(R.string.key_im_servicechat_confirm));
            action1.put("action_code", 1);
            org.json.JSONObject action2 = new org.json.JSONObject();
            action2.put("type", 1);
            action2.put("uiType", 2);
            action2.put("actionTitle", getString(R.string.key_im_servicechat_otherorder));
            action2.put("action_code", 2);
            cardActionArray.put(action1);
            cardActionArray.put(action2);
            headerData.put("clientActions", cardActionArray);

            // The card is shown as coming from the member chosen by getUidForFakeFAQ for this chat
            // and mode.
            String receiverId = CustomAIModelUtil.getUidForFakeFAQ(
                    chatId, isExclusiveMode, receiverMembers);
            // The fixed local id is what updateSelfHelpCard searches for later to enable or
            // disable the card's actions.
            mPresenter.addUICustomMessage("自助卡片",
                    "CARD04",
                    false,
                    receiverId,
                    "android_fake_common_self_local_message_local_id",
                    headerData,
                    true);

        } catch (Exception exception) {

        }
    }

    // 进线、机器人回复消息发送订单状态变更
    protected void checkSameOrderAndSendMsg () {

        // Sends the tip only for a positive order id that differs from the id saved for this chat.
        // For example, saved 100 and current 200 sends it, while current 0 or -1 never does.
        if (customAI_OrderId > 0
                && !IMPlusUtil.checkSameOrderID(chatId, customAI_OrderId)) {
            sendOrderChangeTipMsg(customAI_OrderTitle, String.valueOf(customAI_OrderId));
        }
    }

    // 识别chatoptions里是否携带订单信息
    protected boolean isChatOptionsHasOrder() {

        // An order counts only when ctype is exactly "ORD" and cid is non-empty. A "PRD" product
        // entry returns false.
        if (orderInfo != null) {
            String ctype = orderInfo.getString("ctype");
            String cid = orderInfo.getString("cid");
            String title = orderInfo.getString("title");
            if (TextUtils.equals("ORD", ctype) && !TextUtils.isEmpty(cid)) {
                return true;
            }
        }
        return false;
    }

    // 展示跳转翻译引导
    protected void checkShowTranslateGuide() {

        // The guide appears only outside the IBU app, when text translation is needed and the
        // preference flag has not been set.
        if (!APPUtil.isIBUAPP()
                && needTransTextMsg()
                && IMPlusUtil.isNeedTransAction()
                && !SharedPreferencesUtil.getCPBoolean(translateGuidKey, false)) {

            // A ViewStub can be inflated only once, and afterwards it is no longer in the view
            // tree. A second call therefore finds null and adds nothing.
            ViewStub vsGuide = (ViewStub)getView().findViewById(R.id.chat_translate_guide_stub);
            if (vsGuide != null) {

                translateGuidView = vsGuide.inflate();
                if (translateGuidView != null) {
                    translateGuidView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideTransGuid();
                        }
                    });
                }
            }
        }
    }

    // 隐藏翻译引导
    protected boolean hideTransGuid() {

        // Returns true only if it actually hid a visible guide. back() uses that result to consume
        // the back press, and hiding also persists the flag so the guide never returns.
        if (translateGuidView != null
                && translateGuidView.getVisibility() == View.VISIBLE) {

            translateGuidView.setVisibility(View.GONE);
            // 关闭引导后本地存入字段
            SharedPreferencesUtil.putCPBoolean(translateGuidKey, true);
            return true;
        }
        return false;
    }

    // 发送订单变更提示
    protected void sendOrderChangeTipMsg(String title, String orderId) {
        //双方自定义系统消息：您正在进行${需要展示的业务语义文本}, ${需要展示的业务语义ID}
        JSONObject content = new JSONObject();
        // The raw id and title travel in the message content, while showValue is the text shown in
        // the conversation.
        content.put("orderId", orderId);
        content.put("orderTitle", title);
        // Example: title "Hotel A" and id "123" produce prefix1 + "Hotel A" + "，" + order-id label
        // + "123". An empty title with id "123" produces prefix2 + "123". When both are empty,
        // nothing is sent.
        String showValue = "";
        if (!TextUtils.isEmpty(title)) {
            showValue = String.format("%s%s，%s%s", StringResUtil.getString(R.string.key_im_servicechat_order_beingseviced1), title, StringResUtil.getString(R.string.key_common_chat_label_send_choose_order_id), orderId == null ? "" : orderId);
        } else if (!TextUtils.isEmpty(orderId)) {
            showValue = String.format("%s%s", StringResUtil.getString(R.string.key_im_servicechat_order_beingseviced2), orderId);
        }
        if (!TextUtils.isEmpty(showValue)) {
            // Sent as a custom system message with action NBZ38 for the current conversation type.
            mPresenter.sendCustomSysMessage(generateConversationType(), chatId, showValue, "NBZ38", content.toString(), true);
            //发送消息
        }
    }

    @Override
    protected void initInputBar() {
        super.initInputBar();
        // The invoice button is added only for business types listed in InvoiceEntranceConfig.
        if (InvoiceEntranceConfig.needInvoice(bizType)) {
            // 添加发票入口
            addExtendButton(new ChatExtendViewListener() {
                @Override
                public void onClick(View v) {
                    //添加发票日志
                    IMActionLogUtil.logCode(generateConversationType() == ConversationType.GROUP_CHAT
                            ? "im_groupchat_invoice"
                            : "im_privatechat_invoice");
                    // Opens the invoice list for the current chat and order id. An id of 0 or -1
                    // is passed as its string form.
                    SelfCardManager.popInvoiceList(getContext(), null, chatId,
                            String.valueOf(customAI_OrderId), null);
                }
            }, BitmapFactory.decodeResource(getResources(), R.drawable.chat_icon_invoice), StringResUtil.getString(R.string.key_im_servicechat_invoice));
        }
    }

    /**
     * With no member to rate, the rate entry is just disabled, and finishOnDone leaves the page.
     * Otherwise it builds the rated user, pops the rate dialog, and on a successful submit
     * disables the entry, marks the flag as scored, and then either offers the gift dialog or
     * leaves.
     */
    private void rateCurrentService(final boolean finishOnDone, View v) {
        InputMethodUtils.hideSoftKeyboard(v);
        chatMessageInputBar.resetPosition();
        logClickAction("c_implus_rate");
        // needRateMember and needRateFlag are set only by onRateStatusCallBack. A null member
        // means polling has not asked for a rating.
        if (needRateMember == null) {
            enableCommentEnterView(false);
            if (finishOnDone) {
                super.back();
            }
        } else {
            Member agent = CustomAIModelUtil.getMasterFromMembers(receiverMembers, false);
            // Whether the member may be a bot, and whether it is a supplier agent, together choose
            // the score type sent with the rating.
            boolean isBot = UserRoleV2Util.isMaybeBot(needRateMember.uid, needRateMember.rolesv2);
            IMKitRateDialog.ServiceUser user = new IMKitRateDialog.ServiceUser();
            user.chatId = generateChatId();
            user.isExclusive = isExclusiveMode;
            user.avatar = needRateMember.avatar;
            user.name = needRateMember.nick;
            user.uid = needRateMember.uid;
            user.isBot = isBot;
            user.isSupplier = UserRoleV2Util.isSupplierAgent(needRateMember.rolesv2);
            ChatScoreAPI.ScoreType scoreType = getCurrentScoreType(user.isBot, user.isSupplier);
            //user 评价提示人
            if (isExclusiveMode && agent != null) {
                user.avatar = agent.avatar;
                user.name = agent.nick;
            }
            // The source tag is "over6" when rating is part of leaving the page and "button" when
            // tapped. The work sheet id is empty when there is no flag.
            popRateDialog(null, user, scoreType, 0, needRateFlag != null ? needRateFlag.workSheetId : "",
                    customAI_sessionId, finishOnDone ? "over6" : "button",
                    new IMKitRateDialog.OnRateListener() {
                        @Override
                        public void onSubmit(IMResultCallBack.ErrorCode errorCode, boolean continueToSentGift) {

                            if (errorCode == IMResultCallBack.ErrorCode.SUCCESS) {
                                enableCommentEnterView(false);
                                if (errorCode == IMResultCallBack.ErrorCode.SUCCESS && user != null && needRateFlag != null) {
                                    // hasScored is set only when the rated uid matches the flag's
                                    // agentId, case-insensitively. A rating for a different member
                                    // leaves the polling flag as it was.
                                    if (StringUtil.equalsIgnoreCase(user.uid, needRateFlag.agentId)) {
                                        needRateFlag.hasScored = true;
                                    }
                                }
                                //赠送积分
                                if (continueToSentGift && inputOptions.needGift) {
                                    invokeGiftDialog(needRateMember, finishOnDone);
                                } else if (finishOnDone) {
                                    // Calls the parent's back directly, skipping this class's
                                    // override, so the pop-window and quit-confirm checks do not
                                    // run again after rating.
                                    BaseAIFragment.super.back();
                                }
                            }

                        }

                        @Override
                        public void onCancel() {
                            if (finishOnDone) {
                                BaseAIFragment.super.back();
                            }
                        }
                    });
        }


    }

    /**
     * The phone entrance is shown, and its exposure logged, only for used business types where
     * needCallAgentEntrance holds.
     */
    private void initCallEntrance() {
        if (usedBizType()) {
            if (needCallAgentEntrance()) {
                callAgent.setVisibility(View.VISIBLE);
                // status处理
                Map<String, Object> logParams = new HashMap<>();
                logParams.put("biztype", String.valueOf(bizType));
                logParams.put("pageid", fromPageCode);
                logParams.put("status", currentChatStatus());
                IMActionLogUtil.logTrace("o_implus_phone", logParams);
                callAgent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap starts a VoIP call with appendSessionToCallParam(), so
                        // subclasses can add session data at call time.
                        ChatVoIPManager.callAgentByVoIP(getActivity(), appendSessionToCallParam());
                        Map<String, Object> logParams = new HashMap<>();
                        logParams.put("biztype", String.valueOf(bizType));
                        logParams.put("pageid", fromPageCode);
                        logParams.put("status", currentChatStatus());
                        IMActionLogUtil.logCode("c_implus_phone", logParams);
                    }
                });
            }
        }
    }

    /**
     * Overridable hook. Here it returns the raw params from the chat options.
     */
    protected String appendSessionToCallParam() {
        return callAgentParams;
    }

    private void initRelateQView() {
        ViewStub relativeQStub = (ViewStub) $(getView(), R.id.relative_qa_stub);
        // Any touch on an input-bar sub view hides the list and clears the update flag, so results
        // that arrive later stay hidden until the next edit.
        chatMessageInputBar.setOnSubViewTouched(new ChatMessageInputBar.OnSubViewTouched() {
            @Override
            public void onTouched(int onTappedView) {
                if (relateQAList != null) {
                    relateQAList.setVisibility(View.GONE);
                }
                needUpdateRelQList = false;
            }
        });
        // Without the stub in the layout, relateQAList stays null, and every later use checks for
        // that.
        if (relativeQStub != null) {
            FixedLinearLayoutManager linearLayoutManager = new FixedLinearLayoutManager(getContext());
            // Reverse layout puts the first question at the bottom, next to the input bar.
            linearLayoutManager.setReverseLayout(true);
            RecyclerViewDecoration decoration = new RecyclerViewDecoration();
            decoration.setSize(1);
            decoration.setColor(0xffececec);
            relateQAAdapter = new RelativeQAListAdapter(getContext());
            relateQAAdapter.setItemClickListener(new RelativeQAListAdapter.ItemClickListener() {
                @Override
                public void onClick(int position, AIQuestion question) {
                    // A tapped question is sent as a related-question message and logged on a
                    // background thread.
                    sendRelativeQA(question);
                    logRelaQClick(question);
                }
            });
            relateQAList = (RecyclerView) relativeQStub.inflate();
            relateQAList.addItemDecoration(decoration);
            relateQAList.setLayoutManager(linearLayoutManager);
            relateQAList.setAdapter(relateQAAdapter);
            // Touching the list itself also hides it. Returning false leaves the touch unconsumed.
            relateQAList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (relateQAList != null) {
                        relateQAList.setVisibility(View.GONE);
                    }
                    needUpdateRelQList = false;
                    return false;
                }
            });
            // When the outer action menu is shown above the input, a negative bottom margin equal
            // to the menu height moves the list down over that menu.
            if (inputOptions.inputState == ChatMessageInputBar.InputState.MENU_AND_INPUT &&
                    chatMessageInputBar.checkOuterActionMenuShown()) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) relateQAList.getLayoutParams();
                params.bottomMargin = -getResources().getDimensionPixelSize(R.dimen.imkit_message_input_action_height);
                relateQAList.setLayoutParams(params);
            }
        }
    }

    private void logRelaQClick(final AIQuestion relativeQ) {
        if (relativeQ != null) {
            // Logging runs on the network thread. The status is read there, when the task runs,
            // not at click time.
            ThreadUtils.runOnNetwork(new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> logParams = new HashMap<>();
                    logParams.put("biztype", bizType);
                    logParams.put("sessionid", customAI_sessionId);
                    logParams.put("status", currentChatStatus());
                    logParams.put("aiToken", customAI_AIToken);
                    logParams.put("relationguid", relativeQ.relationGuid);
                    IMActionLogUtil.logCode("c_implus_aiguess", logParams);
                }
            });
        }
    }

    /**
     * The question is posted on the EventBus as a REL_FAQ question event rather than sent
     * directly, and the input text is cleared.
     */
    private void sendRelativeQA(AIQuestion relativeQ) {
        relateQAList.setVisibility(View.GONE);
        chatMessageInputBar.setInputText("");
        AIMsgModel aiMsgModel = new AIMsgModel();
        aiMsgModel.questionKey = relativeQ.relationGuid;
        aiMsgModel.questionValue = relativeQ.question;
        // The robot command is derived from the relation guid through getCmdFromKey.
        aiMsgModel.aiCmd = RobotMessageAPI.AICMD.getCmdFromKey(aiMsgModel.questionKey);
        aiMsgModel.msgScene = AIMsgModel.MsgScene.REL_Q.getScene();
        EventBusManager.post(new AIChatQuestionEvent(aiMsgModel, AIChatQuestionEvent.QSource.REL_FAQ));
    }

    /**
     * Converts the fastjson card into org.json by a string round trip and adds it as a local card
     * only if it has a title. The field is nulled afterwards, so the card is added at most once.
     */
    protected void checkFakeCardMsg() {
        if (preCardInfo != null) {
            //fake 房型信息
            try {
                org.json.JSONObject cardInfo = new org.json.JSONObject(preCardInfo.toString());
                //检查数据完整性
                if (!TextUtils.isEmpty(cardInfo.optString("title"))) {
                    mPresenter.addUICustomMessage("房型信息", "CBZ0002", cardInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            preCardInfo = null;
        }
    }

    /**
     * Subclasses returning false also stop onPause and onResume from being forwarded to the
     * polling manager.
     */
    protected boolean needStartPollingManagerWhenCreate() {
        return true;
    }

    @Override
    protected void setupSubClassChatOptions(ChatActivity.Options chatOptions) {
        // Copies the chat-options values into fields before the parent builds the page. Later
        // order and session calls read these values.
        if (chatOptions != null) {
            respBU = chatOptions.respBU;
            preSale = chatOptions.preSale;
            callAgentParams = chatOptions.callAgentParams;
            //receiverMember
            if (chatOptions.members != null) {
                // A non-null member list replaces receiverMembers, and hasAgent is recomputed from
                // it.
                receiverMembers = chatOptions.members;
                updateGroupAgentFlag();
            }
            if (!TextUtils.isEmpty(chatOptions.aiOrderStr)) {
                // The order JSON is parsed into order id, BU, supplier and product fields, and the
                // title row is updated.
                orderInfo = JSON.parseObject(chatOptions.aiOrderStr);
                parseOrder(orderInfo);

            }
            // Options supplied from outside mean the chat is already started, so preSendMessage
            // will not start it again.
            startChatSucceeded = true;
            updateSessionId(chatOptions.aiSessionId);
            if (!TextUtils.isEmpty(chatOptions.bu)) {
                customAI_BU = chatOptions.bu;
            }
            customAI_UserLevel = chatOptions.aiUserLevel;
            //检查自己和agent
            if (chatOptions.members != null && chatOptions.members.size() >= 0) {
                for (int i = 0; i < chatOptions.members.size(); i++) {
                    Member member = chatOptions.members.get(i);
                    if (member != null) {
                        if (isExclusiveMode && UserRoleV2Util.isExclusiveAgent(member.rolesv2)) {
                            exclusiveAgentId = member.uid;
                        }
                        if (UserRoleV2Util.isMasterAgent(member.rolesv2)) {
                            hasAgent = true;
                        }
                    }
                }
            }
            preCardInfo = chatOptions.preCardInfo;

            // Consumer side only. When not fromBu, telesales (preSale "1") hides the order entry,
            // and the title order row too if a real order id is set. When fromBu, the entry is
            // hidden whenever the order id is 0 or -1.
            if (!isEbk) {
                final boolean isTelesales = TextUtils.equals(preSale, "1");
                boolean hideOrderEntry = false;
                if (!fromBu) {
                    if (isTelesales) {
                        hideOrderEntry = true;
                        if (customAI_OrderId != 0 && customAI_OrderId != -1 && order_layout != null) {
                            //隐藏订单信息
                            order_layout.setVisibility(View.GONE);
                        }
                    }
                } else {
                    hideOrderEntry = customAI_OrderId == 0 || customAI_OrderId == -1;
                }
                if (hideOrderEntry) {
                    if (chatMessageInputBar != null) {
                        chatMessageInputBar.hideActionMenu();
                    }
                    if (chooseOrder != null) {
                        chooseOrder.setVisibility(View.GONE);
                    }
                }
            }
            customAI_ThirdPartyToken = chatOptions.thirdPartyToken;
            customAI_OrigToken = chatOptions.originToken;
        }
        // buType is the decimal string of bizType, for example 1105 becomes "1105".
        buType = String.valueOf(bizType);
    }

    /**
     * In Default_Order the title stub must exist, since order_layout is used without a null check.
     * The order row shows whatever title and desc were parsed earlier from the options.
     */
    @Override
    protected void initTitleLayout() {
        super.initTitleLayout();
        TitleLayout layoutControl = customTitleLayout();
        if (layoutControl == TitleLayout.Default) {
            //use default
        } else if (layoutControl == TitleLayout.Default_Order) {

            ViewStub ctripTitleStub = (ViewStub) $(getView(), R.id.chat_title_order_stub);
            if (ctripTitleStub != null) {
                order_layout = ctripTitleStub.inflate();
            }
            chooseOrder = (IMTextView) order_layout.findViewById(R.id.chat_title_order);
            // The choose-order button is wired here but stays hidden until
            // updateChooseOrderVisible finds a choose-order URL.
            chooseOrder.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    chooseOtherOrder();
                }
            });
            orderTag = (IMTextView) order_layout.findViewById(R.id.chat_order_tag);
            customAI_desc = (IMTextView) order_layout.findViewById(R.id.chat_order_des);
            customAI_desc.setText(customAI_OrderDesc);
            customAI_title = (IMTextView) $(order_layout, R.id.chat_order_title);
            customAI_title.setText(customAI_OrderTitle);
            customAI_Order = order_layout.findViewById(R.id.chat_order);
            customAI_Status = order_layout.findViewById(R.id.chat_agent_status);
        }
    }

    @Override
    public void internalSendMediaMsgToAI(ImkitChatMessage chatMessage) {
        // Media messages are forwarded to the AI only in robot mode with noAIMode set. In other
        // cases the call does nothing.
        if (chatMessage == null) {
            return;
        }
        if (isChatRobotMode && noAIMode) {
            internalSendMediaMsgToAI_B(chatMessage);
        }

    }

    private void internalSendMediaMsgToAI_B(ImkitChatMessage chatMessage) {
        try {
            // Content types without a mapping produce a null request, and nothing is sent.
            RobotMessageAPI.RobotMessageRequest request = buildMultiMediaMsgReq_B(chatMessage);
            if (request == null) {
                return;
            }
            IMHttpClientManager.instance().sendRequest(request, RobotMessageAPI.RobotMessageResponse.class, new IMResultCallBack<RobotMessageAPI.RobotMessageResponse>() {
                @Override
                public void onResult(IMResultCallBack.ErrorCode errorCode, RobotMessageAPI.RobotMessageResponse response, Exception exception) {
                    // On success the session id returned by the robot replaces the current one,
                    // including in the polling manager.
                    if (errorCode == IMResultCallBack.ErrorCode.SUCCESS) {
                        //更新sessionId
                        updateSessionId(response.sessionId);
                    }
                }
            });


        } catch (Exception e) {
            LogUtils.e("sendTextMessage failed:", e.getMessage());
        }
    }

    /**
     * Maps image, audio, file, location and card content to a title, robot command and message
     * scene. A message whose content is none of these is still handled if its msgType is SPEECH.
     * The original message's XMPP body goes into the ext of a CBZ06 custom message, whose own XMPP
     * body becomes the robot's user message.
     */
    private RobotMessageAPI.RobotMessageRequest buildMultiMediaMsgReq_B(ImkitChatMessage chatMessage) throws Exception {
        RobotMessageAPI.RobotMessageRequest request = null;
        String title = "";
        RobotMessageAPI.AICMD aiCmd = null;
        AIMsgModel.MsgScene msgScene = null;
        JSONObject bizCommonJson = new JSONObject();
        IMMessageContent msgContent = chatMessage.getContent();
        if (msgContent != null) {

            if (msgContent instanceof IMImageMessage) {
                //imgMessage
                title = "图片消息";
                aiCmd = RobotMessageAPI.AICMD.PICTURE;
                msgScene = AIMsgModel.MsgScene.PICTURE;
            } else if (msgContent instanceof IMAudioMessage) {
                title = "语音消息";
                aiCmd = RobotMessageAPI.AICMD.VOICE;
                msgScene = AIMsgModel.MsgScene.VOICE;
            } else if (msgContent instanceof IMFileMessage) {
                title = "文件消息";
                aiCmd = RobotMessageAPI.AICMD.FILE;
                msgScene = AIMsgModel.MsgScene.FILE;
            } else if (msgContent instanceof IMLocationMessage) {
                title = "位置消息";
                aiCmd = RobotMessageAPI.AICMD.LOCATION;
                msgScene = AIMsgModel.MsgScene.LOCATION;
            } else if (msgContent instanceof IMCardMessage) {
                title = "卡片消息";
                aiCmd = RobotMessageAPI.AICMD.CARD;
                if (chatMessage.msgType == ImkitChatMessage.SpecialUIMsgType.EBK_CARD) {

                }
                msgScene = AIMsgModel.MsgScene.CARD;
            } else if (chatMessage.msgType == ImkitChatMessage.SpecialUIMsgType.SPEECH) {
                title = "语音转写消息";
                aiCmd = RobotMessageAPI.AICMD.SPEECH;
                msgScene = AIMsgModel.MsgScene.SPEECH;
            } else {
                // Any other content returns null, and the caller then sends nothing.
                return request;
            }

            AIMsgModel aiMsgModel = new AIMsgModel();
            aiMsgModel.aiCmd = aiCmd;
            aiMsgModel.msgScene = msgScene.getScene();

            //XMPP 消息体
            JSONObject userBody = new JSONObject();
            userBody.put("userbody", MessageUtil.getXmppMessageBody(chatMessage, true));
            //bizCommon.extend
            bizCommonJson.put("ext", userBody);
            // This refreshes the tokens on the shared aiParam object, not on bizCommonJson, so
            // later text messages pick up the current tokens.
            setAIParamCommonKeyB(aiParam, customAI_AIToken, customAI_ThirdPartyToken);
            bizCommonJson.put("title", title);
            bizCommonJson.put("action", "CBZ06");
            // xmppMessage bizCommon
            IMMessage customMessage = MessageBuilder.creatCustomMessage(generateConversationType(), chatId, bizCommonJson.toString());
            customMessage.setBizType(String.valueOf(bizType));
            if (!TextUtils.isEmpty(customerThreadID)) {
                customMessage.setThreadId(customerThreadID);
            }
            //AI sdk messageContent
            RobotItem item = buildRobotItem(MessageUtil.getXmppMessageBody(customMessage, true), aiMsgModel);
            // The original message's local id is passed with the request.
            request = new RobotMessageAPI.RobotMessageRequest(item, chatMessage.getLocalId(), customerThreadID);
            return request;
        }
        return null;
    }

    /**
     * Uses the per-question token when present and falls back to the session token. For example,
     * an empty currentQAIToken with customAI_AIToken "t1" stores "t1".
     */
    protected void setAIParamCommonKeyB(JSONObject aiParam, String currentQAIToken, String currentQTPToken) {
        aiParam.put("aitoken", TextUtils.isEmpty(currentQAIToken) ? customAI_AIToken : currentQAIToken);
        aiParam.put("thirdPartytoken", TextUtils.isEmpty(currentQTPToken) ? customAI_ThirdPartyToken : currentQTPToken);
    }

    /**
     * Builds a CBZ06 custom message whose title is the question and whose ext is the shared
     * aiParam.
     */
    @Override
    protected IMMessage buildCustomMessageB(AIMsgModel aiMsgModel, IMMessage customMessage, int msgType, int customerType, String profile) {
        //正常消息
        if (aiMsgModel == null) {
            aiMsgModel = new AIMsgModel();
        }
        String question = aiMsgModel.questionValue;
        IMMessage messageForSend = null;
        try {
            JSONObject bizCommon = new JSONObject();
            bizCommon.put("title", question);
            // aiParam is shared across sends and is created here on first use.
            if (aiParam == null) {
                aiParam = new JSONObject();
            }
            aiParam.put("profile", profile);
            aiParam.put("orderid", Long.valueOf(customAI_OrderId));
            aiParam.put("aiMsgType", Integer.valueOf(aiMsgModel.qType));
            aiParam.put("customerType", Integer.valueOf(customerType));
            aiParam.put("rateSolveCode", Integer.valueOf(aiMsgModel.solvedCode));
            // Optional keys are removed when empty, so values left in the shared aiParam by an
            // earlier question do not carry into this one.
            if (!TextUtils.isEmpty(aiMsgModel.rateTags)) {
                aiParam.put("rateTags", aiMsgModel.rateTags);
            } else {
                aiParam.remove("rateTags");
            }
            //msgScene
            if (!TextUtils.isEmpty(aiMsgModel.msgScene)) {
                aiParam.put("msgScene", aiMsgModel.msgScene);
            } else {
                aiParam.remove("msgScene");
            }
            if (!TextUtils.isEmpty(aiMsgModel.passthrough)) {
                aiParam.put("passthrough", aiMsgModel.passthrough);
            } else {
                aiParam.remove("passthrough");
            }
            setAIParamCommonKeyB(aiParam, aiMsgModel.currentQAIToken, aiMsgModel.currentQTPToken);
            bizCommon.put("action", "CBZ06");
            bizCommon.put("ext", aiParam);
            // A MessageBuilderException is printed, and null is returned to the caller.
            messageForSend = MessageBuilder.creatCustomMessage(generateConversationType(), chatId, bizCommon.toString());
        } catch (MessageBuilderException e) {
            e.printStackTrace();
        }
        return messageForSend;
    }

    @Override
    protected RobotItem buildRobotItem(String question, AIMsgModel model) {
        // Blank tokens on the model are filled from the session tokens, which changes the caller's
        // model. A missing command defaults to MATCH.
        if (model == null) {
            model = new AIMsgModel();
        }
        if (TextUtils.isEmpty(model.currentQAIToken)) {
            model.currentQAIToken = customAI_AIToken;
        }
        if (TextUtils.isEmpty(model.currentQTPToken)) {
            model.currentQTPToken = customAI_ThirdPartyToken;
        }
        RobotMessageAPI.AICMD aiCmd = model.aiCmd;
        if (aiCmd == null) {
            aiCmd = RobotMessageAPI.AICMD.MATCH;
        }
        RobotItem robotItem = new RobotItem();
        robotItem.robotCommand = aiCmd.getCmd();
        robotItem.userMessage = question;
        RobotParam robotParam = new RobotParam();
        robotParam.relationGuid = model.questionKey;
        robotParam.questionId = model.questionId;
        robotParam.category = model.category;
        robotParam.bizType = bizType;
        robotParam.groupId = chatId;
        // The order id is sent as its string form, so no order is sent as "0" or "-1".
        robotParam.orderId = String.valueOf(customAI_OrderId);
        robotParam.productId = customAI_ProductId;
        robotParam.pageFrom = fromPageCode;
        robotParam.channel = customAI_BU;
        robotParam.locale = LocaleUtil.getLocale();
        robotParam.supplierId = customAI_SupplierId;
        robotParam.supplierPid = customAI_SupplierPid;
        robotParam.entrance = model.entrance;
        robotParam.aiToken = model.currentQAIToken;
        robotParam.imToken = model.currentQTPToken;
        robotParam.passThrough = model.passthrough;
        // The profile is regenerated on each call, and the user's coordinate is attached.
        robotParam.ext = generateProfile();
        robotParam.coordinate = IMPlusUtil.getCooForRobotParam();
        robotItem.robotParam = robotParam;
        return robotItem;
    }

    @Override
    protected void sendTextMessage(String question) {
        // When the text matches a configured sensitive word for this business type, only a notice
        // is shown and nothing is sent. The configured tip is preferred over the default string.
        SensitiveWordConfig.Model invalidateModel = SensitiveWordConfig.getInValidateModel(bizType, question);
        if (invalidateModel != null) {
            String tipContent = StringUtil.getFirstNonNullString(invalidateModel.tip,
                            StringResUtil.getStringWithContext(getContext(), R.string.imkit_sensitive_word_tip));
            IMDialogHelper.showNotify(getContext(), tipContent, (IMDialogHelper.NotifyCallback) null);

        } else {
            AIMsgModel aiMsgModel = new AIMsgModel();
            aiMsgModel.questionValue = question;
            // Free text uses the question key "AI", and the robot command is derived from that
            // key.
            aiMsgModel.questionKey = "AI";
            aiMsgModel.aiCmd = RobotMessageAPI.AICMD.getCmdFromKey(aiMsgModel.questionKey);
            aiMsgModel.msgScene = AIMsgModel.MsgScene.TEXT.getScene();
            logInputQ(question);
            realSendAIText(aiMsgModel, null, true);
        }
    }

    /**
     * Marks aiParam as an FAQ start with the current order, profile and tokens, then restarts the
     * chat. On success with a group, the returned options are applied, and if shouldCallAgent is
     * set, needAgentWhenSendMsg is set for mode 6 and an agent is requested unless the mode is 4.
     */
    private boolean startChatOnCreate(final boolean shouldCallAgent) {
        if (aiParam == null) {
            aiParam = new JSONObject();
        }
        aiParam.put("key", "FAQ");
        aiParam.put("orderid", Long.valueOf(customAI_OrderId));
        String profile = generateProfile();
        aiParam.put("profile", profile);
        aiParam.put("aitoken", customAI_AIToken);
        aiParam.put("thirdPartytoken", customAI_ThirdPartyToken);
        // aiChatOption captures the aiParam just updated, so the restart request carries the FAQ
        // key.
        aiChatOption = getCustomAIChatOption();
        IMPlusManager.startChatForRestartChat(getContext(), aiChatOption, new IMResultCallBack<CustomChatAPI.StartChatResponse>() {
            @Override
            public void onResult(IMResultCallBack.ErrorCode errorCode, CustomChatAPI.StartChatResponse response, Exception exception) {
                // Only a successful call with status code 0 and a group is applied. Any other
                // result changes nothing.
                if (errorCode == IMResultCallBack.ErrorCode.SUCCESS &&
                        response != null &&
                        response.status.code == 0) {
                    if (response.group != null) {
                        startChatSucceeded = true;
                        ChatActivity.Options options = IMPlusManager.parseChatOptionsFromStartChat(chatId, bizType, null, response);
                        setupChatOptions(options);
                        // handle result
                        if (shouldCallAgent && options != null) {
                            if (options.currentMode == 6) {
                                needAgentWhenSendMsg = true;
                            } else {
                                needAgentWhenSendMsg = false;
                            }
                            if (options.currentMode != 4) {
                                callAgentBySendAIMsg("channelEntrance");
                            }
                        }
                    }
                }
            }
        });
        // Always returns true, because the restart result arrives asynchronously.
        return true;
    }

    @Override
    protected boolean startChatOnCreate() {
        return startChatOnCreate(false);
    }

    @Override
    protected void startCommonChat() {
        startChatOnCreate();
    }

    /**
     * Mirrors the last typing msgType handled. 3 is both the initial value and the value after a
     * reset.
     */
    protected int typingState = 3;

    @Override
    public void refreshTypingStatus(int msgType, String sendId, String senderUid) {
        // Both TitleLayout values delegate to the parent here.
        TitleLayout layoutControl = customTitleLayout();
        if (layoutControl == TitleLayout.Default || layoutControl == TitleLayout.Default_Order) {
            super.refreshTypingStatus(msgType, sendId, senderUid);
            return;
        }
        LogUtil.d("ChatTitle", "refreshTitle + status : " + msgType);
        // Typing events for another conversation are ignored.
        if (!StringUtil.equalsIgnoreCase(sendId, chatId)) {
            return;
        }
        if (msgType == 2) {
            if (chatHandler == null) {
                chatHandler = new Handler(Looper.getMainLooper());
            }

            // Each msgType 2 event restarts the 5000 ms timer for resetTitle, so the typing state
            // clears 5 s after the last such event.
            chatHandler.removeCallbacks(resetTitle);
            chatHandler.postDelayed(resetTitle, 5000);

            // The typing placeholder is added only when not already in state 2, so repeated events
            // do not add duplicates.
            if (typingState != 2) {
                typingState = msgType;

                // 添加正在输入消息
                mPresenter.addUITypingMessage(Constants.typingPrompt, "CBZ0003", false, senderUid, null);
            }
        } else if (msgType == 5) {

        } else if (msgType == 3) {
            resetTypingStatus();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwarded only when this subclass started polling at creation, matching
        // needStartPollingManagerWhenCreate.
        if (needStartPollingManagerWhenCreate() && customAI_PollingManager != null) {
            customAI_PollingManager.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needStartPollingManagerWhenCreate() && customAI_PollingManager != null) {
            customAI_PollingManager.onResume();
        }
    }

    @Override
    protected void resetTypingStatus() {
        TitleLayout layoutControl = customTitleLayout();
        if (layoutControl == TitleLayout.Default || layoutControl == TitleLayout.Default_Order) {
            super.resetTypingStatus();
            return;
        }
        // Removes the placeholder by its fixed local id and returns to state 3.
        mPresenter.removeUIMessage("android_typing_message_local_id");
        typingState = 3;
    }

    @Subscribe
    public void onEvent(final ActionOrderChangeEvent event) {
        // Events for other chats are ignored. An order with an app jump URL opens that link
        // instead of switching the current order.
        if (event == null || !StringUtil.equalsIgnoreCase(event.chatId, generateChatId())) {
            return;
        }
        if (event.orderInfo != null) {
            // The position is logged as index + 1 by logOrderPop.
            logOrderPop(false, 0, event.orderInfo.status, event.index);
            if (event.orderInfo.jumpUrl != null && !TextUtils.isEmpty(event.orderInfo.jumpUrl.app)) {
                final String app = event.orderInfo.jumpUrl.app;
                ChatH5Util.openUrl(getContext(), app, null);
            } else {
                processOrderChange(event, event.orderInfo);
            }
        }

    }

    /**
     * The order is parsed first, so the menu refresh and the tip message use the new id and title.
     */
    private void processOrderChange(ActionOrderChangeEvent event, AIOrderInfo orderInfo) {
        parseOrder(event, orderInfo);
        asyncUpdateActionMenu();
        //发送订单变更消息
        sendOrderChangeTipMsg(orderInfo.title, orderInfo.orderID);
    }

    /**
     * 处理点击更多问题事件
     *
     * @param event
     */
    @Subscribe
    public void onEvent(AIChatMoreQEvent event) {
        // actionType 0 re-enables the input. The stay-on-question status is cleared only if the
        // more-questions list actually showed. actionType 1 opens the order chooser, which is what
        // the train order tip view posts.
        if (event == null || !StringUtil.equalsIgnoreCase(event.chatId, generateChatId())) {
            return;
        }
        if (event.actionType == 0) {
            //更多问题
            boolean moreListShown = enableInputBar(true);
            if (moreListShown) {
                stayInQOnEntranceStatus = false;
            }
        } else if (event.actionType == 1) {
            //选择其他订单
            chooseOtherOrder();
        }
    }

    @Subscribe
    public void onEvent(ActionRequestRateMode event) {
        //请求评论状态
        if (event != null && customAI_PollingManager != null) {
            // Asks the polling manager for one immediate chat-status check and one rate-status
            // check, outside its regular schedule.
            customAI_PollingManager.postGetChatStatusOnce();
            customAI_PollingManager.postGetRateStatusOnce();
        }

    }

    @Subscribe
    public void onEvent(ActionCallCtripAgent event) {
        // Forwards the event's agentUid and passJson to sendCallCtripAgent, but only for this
        // chat.
        if (event != null && StringUtil.equalsIgnoreCase(event.chatId, generateChatId())) {
            sendCallCtripAgent(event.agentUid, event.passJson);
        }
    }

    @Subscribe
    public void onEvent(final ActionQuitAgentTransfer event) {
        // Runs only for a non-null event that matches this chat. The dialog is given the polling
        // manager's current waiting seconds.
        if (!(event == null || !StringUtil.equalsIgnoreCase(event.chatId, generateChatId()))) {
            if (customAI_PollingManager != null) {
                long timeWait = customAI_PollingManager.getWaitingSecs();
                popQuitConfirmDialog(false, false, timeWait, false);
            }

        }
    }

    @Subscribe
    public void onEvent(final ActionQAUnlikeEvent event) {
        // The robot-useless trace is logged when the dialog opens, and each button logs its own
        // code. Only the right button requests an agent, passing the event's robotReason.
        if (event == null || !StringUtil.equalsIgnoreCase(event.chatId, generateChatId())) {
            return;
        }
        Map<String, Object> logParams = new HashMap<>();
        logParams.put("sessionid", customAI_sessionId);
        logParams.put("biztype", bizType);
        IMActionLogUtil.logTrace("o_implus_robotuseless", logParams);
        IMDialogHelper.createDialog(getContext(), StringResUtil.getString(R.string.imkit_ai_robot_bad_confirm_to_agent), null
                , StringResUtil.getString(R.string.imkit_ai_agent_call), StringResUtil.getString(R.string.imkit_ai_agent_quit),
                new IMDialogHelper.MultiClickCallback() {
                    @Override
                    public void onLeftClick2() {
                        //do nothing
                        Map<String, Object> logParams = new HashMap<>();
                        logParams.put("sessionid", customAI_sessionId);
                        logParams.put("biztype", bizType);
                        IMActionLogUtil.logCode("c_implus_robotuseless_noagent", logParams);
                    }

                    @Override
                    public void onRightClick2() {
                        callAgentBySendAIMsg(event.robotReason);
                        Map<String, Object> logParams = new HashMap<>();
                        logParams.put("sessionid", customAI_sessionId);
                        logParams.put("biztype", bizType);
                        IMActionLogUtil.logCode("c_implus_robotuseless_agent", logParams);
                    }
                });

    }

    /////////////////////ebk start/////////////////////////

    @Subscribe
    public void onEvent(final ActionAIRecHotel event) {
        // Runs only on EBK pages and only for this chat. From responseJsonBody.outputs it keeps
        // entries whose outputData type is 3 and parses as a Product, up to three, and collects
        // type 12 outputData as comments. It then adds a recommendation card and/or a highlight
        // comment card. The loading dialog is shown and hidden only when the load is not silent.
        if (!isEbk) {
            return;
        }
        if (event == null || !StringUtil.equalsIgnoreCase(event.chatId, generateChatId())) {
            return;
        }
        //请求推荐
        if (!event.silenceLoad) {
            refreshLoadingDialog(true);
        }
        AIRecHotelAPI.sendGetRec(event.recUrl, event.params, new IMResultCallBack<org.json.JSONObject>() {
            @Override
            public void onResult(IMResultCallBack.ErrorCode errorCode, org.json.JSONObject response, Exception e) {
                if (!event.silenceLoad) {
                    refreshLoadingDialog(false);
                }
                if (FakeDataUtil.canGoTestCode()) {
                    FakeDataUtil.makeFakeRecData(response);
                }
                if (errorCode == IMResultCallBack.ErrorCode.SUCCESS && response != null) {
                    boolean needRecProduct = false, needRecHighLight = false;
                    // responseJsonBody is a JSON string inside the response and is parsed
                    // separately.
                    JSONObject res = JSONObject.parseObject(response.optString("responseJsonBody"));
                    if (res != null && !res.isEmpty()) {
                        String title = res.getString("outputTitle");
                        com.alibaba.fastjson.JSONArray outputs = JSONObject.parseArray(res.getString("outputs"));
                        if (outputs != null && !outputs.isEmpty()) {
                            com.alibaba.fastjson.JSONArray products = new com.alibaba.fastjson.JSONArray();
                            com.alibaba.fastjson.JSONArray cmt = new com.alibaba.fastjson.JSONArray();
                            //3条以上有效数据才进行展示
                            try {
                                for (int i = 0; i < outputs.size(); i++) {
                                    JSONObject aiProduct = outputs.getJSONObject(i);
                                    if (aiProduct != null && !aiProduct.isEmpty()) {
                                        String outputData = aiProduct.getString("outputData");
                                        if (outputData != null) {
                                            JSONObject outputDataObj = JSONObject.parseObject(outputData);
                                            if (outputDataObj != null) {
                                                // getInteger returns a boxed Integer. A missing type
                                                // throws on unboxing, lands in the catch below, and
                                                // is treated as no data.
                                                int type = outputDataObj.getInteger("type");
                                                if (type == 3) {
                                                    Product prod = JSONObject.parseObject(outputDataObj.getString("product"),
                                                            new TypeReference<Product>() {
                                                            }, new Feature[0]);
                                                    // Example: five valid type-3 products keep only the
                                                    // first three. Type 12 entries have no limit.
                                                    if (prod != null && products.size() < 3) {
                                                        products.add(aiProduct);
                                                        needRecProduct = true;
                                                    }
                                                } else if (type == 12) {
                                                    cmt.add(outputDataObj);
                                                    needRecHighLight = true;
                                                }
                                            }
                                        }
                                    }
                                }
                                //推荐数据 少于3 条
                                if (event.isFirstLoader && products.size() < 3) {
                                    noRecDataToast(event.silenceLoad);
                                    LogUtil.e("BaseAIFragment", "Hotel recommend effective data size < 3!!!");
                                    needRecProduct = false;
                                    res.put("outputs", products);
                                    response.put("responseJsonBody", res);
                                }

                                // With neither products nor comments there is nothing to add.
                                if (!needRecHighLight && !needRecProduct) {
                                    return;
                                }
                            } catch (Exception e1) {
                                if (event.isFirstLoader) {
                                    noRecDataToast(event.silenceLoad);
                                }
                                return;
                            }
                            // Both fake cards need a sender. An empty receiver id stops before
                            // anything is added.
                            String receiverId = CustomAIModelUtil.getUidForFakeFAQ(chatId, isExclusiveMode, receiverMembers);
                            if (TextUtils.isEmpty(receiverId)) {
                                return;
                            }

                            if (needRecProduct) {
                                // isFirstLoader is passed as needScroll, so only the first load
                                // scrolls the list.
                                addFakeRecommendHotel(title, event.recUrl, receiverId, response, event.isFirstLoader, event.silenceLoad);
                            }

                            if (needRecHighLight) {
                                try {
                                    JSONObject res1 = new JSONObject();
                                    res1.put("comments", cmt);
                                    res1.put("commentTitle", title);
                                    // Comments go in a CBZ0008 card of type 12, with the output
                                    // title as commentTitle.
                                    addFakeEBKHighLight("CBZ0008", receiverId, 12, true, res1.toString(), true);
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }

                            }

                        } else {
                            if (event.isFirstLoader) {
                                noRecDataToast(event.silenceLoad);
                                LogUtil.e("BaseAIFragment", "Hotel recommend data is empty!!!");
                            }
                        }

                    } else {
                        if (event.isFirstLoader) {
                            noRecDataToast(event.silenceLoad);
                            LogUtil.e("BaseAIFragment", "Hotel recommend result is empty!!!");
                        }
                    }
                } else {
                    // The error toast is skipped for silent loads, but the failure is logged
                    // either way.
                    if (!event.silenceLoad) {
                        ChatCommonUtil.showCommonErrorToast();
                    }
                    LogUtil.e("AIRecHotelAPI is fail reason=" + e.getMessage());
                }
            }
        });
    }

    @Subscribe
    public void onEvent(final ActionEBKSettingEvent event) {
        // Handles only this chat. PAGE_OPEN calls the openEBKSettingPage hook. Any other action
        // sets the push state, on when the action is SWITCH_OPEN and off otherwise.
        if (!(event == null || !StringUtil.equalsIgnoreCase(event.chatId, generateChatId()))) {
            if (event.action == ActionEBKSettingEvent.Action.PAGE_OPEN) {
                // 打开推荐设置页面
                openEBKSettingPage();
            } else {
                EBKSettingFragment.setPushState(bizType, chatId, customAI_SupplierId,
                        event.action == ActionEBKSettingEvent.Action.SWITCH_OPEN, true,
                        new IMResultCallBack<CouponAPIManager.SetCouponPushResponse>() {
                    @Override
                    public void onResult(IMResultCallBack.ErrorCode errorCode, CouponAPIManager.SetCouponPushResponse response, Exception exception) {
                        // Success changes no UI. Only a failed request shows the common error
                        // toast.
                        if (errorCode == IMResultCallBack.ErrorCode.SUCCESS) {
                            if (response != null &&
                                    response.status != null
                                    && response.status.code == 0) {

                            }
                        } else {
                            ChatCommonUtil.showCommonErrorToast();
                        }
                    }
                });
            }
        }

    }

    /**
     * Overridable hook. The base class leaves the settings page unopened.
     */
    protected void openEBKSettingPage() {
        //do nothing
    }

    @Subscribe
    public void onEvent(IMKitTrainOrderVisibleEvent eventData) {
        // isShow true creates the tip view if needed and then hides it. isShow false shows it with
        // the order status and the first order's title and desc, so this branch needs the view
        // already created and a non-empty orderInfoList.
        if (eventData == null) {
            return;
        }
        if (eventData.isShow()) {
            createOrderTipView(eventData.getQaFakeModel());
            orderTipView.setVisibility(View.GONE);
        } else {
            orderTipView.setVisibility(View.VISIBLE);

            ChatQAMultiModel.Order order = eventData.getQaFakeModel().order;
            orderStateTextView.setText(order.status);
            //订单信息只展示第一个
            ChatQAMultiModel.OrderInfo orderInfo = order.orderInfoList.get(0);
            // Example: title "G123" and desc "Beijing" give "G123 Beijing".
            String orderDesc = orderInfo.title + " " + orderInfo.desc;
            orderInfoTextView.setText(orderDesc);
        }


    }

    private void createOrderTipView(ChatQAMultiModel qaMultiModel) {
        // Built only once. Because attachToRoot is true, inflate returns extendsLayout itself, so
        // orderTipView and its visibility calls refer to the whole chat_float_view container.
        if (orderTipView == null) {

            extendsLayout = (LinearLayout) getView().findViewById(R.id.chat_float_view);
            orderTipView = LayoutInflater.from(getActivity()).inflate(R.layout.chat_item_train_order_info, extendsLayout, true);
            orderInfoTextView = (IMTextView) orderTipView.findViewById(R.id.tv_order_info);
            orderStateTextView = (IMTextView) orderTipView.findViewById(R.id.tv_state);
            otherOrderTextView = (IMTextView) orderTipView.findViewById(R.id.tv_other_order);
            otherOrderTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The other-order link posts action type 1, which the AIChatMoreQEvent handler
                    // turns into chooseOtherOrder.
                    EventBusManager.post(new AIChatMoreQEvent(1, chatId));
                }
            });

        }
    }

    private void noRecDataToast(boolean isSilence) {
        // Silent loads stay quiet, even when no recommendation is available.
        if (!isSilence) {
            ChatCommonUtil.showToast(R.string.imkit_ai_ebk_no_service_avaliable);
        }
    }

    /**
     * Falls back to the default similar-hotels title, records the request URL in the response as
     * realReqUrl, and adds the card under a fixed local id. The keyboard is hidden only if the
     * user has not typed anything, and the list scrolls only for a non-silent first load.
     */
    private void addFakeRecommendHotel(String title, String recUrl, String receiverId,
                                       org.json.JSONObject response, boolean needScroll, boolean silenceLoad) {
        try {
            if (StringUtil.isEmpty(title)) {
                title = StringResUtil.getString(R.string.imkit_ai_similar_hotel_around);
            }
            response.put("realReqUrl", recUrl);
            mPresenter.addUICustomMessage(title, "CBZ0007", false, receiverId, "android_fake_hotel_recommend_message_local_id", response, needScroll);
            if (TextUtils.isEmpty(chatMessageInputBar.getInputText())) {
                InputMethodUtils.hideSoftKeyboard(chatMessageInputBar);
            }
            if (!silenceLoad) {
                if (needScroll) {
                    scrollToBottom();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void addFakeEBKHighLight(String customType, String receiverId,
                                       int aiContentType, boolean needScroll, String json,
                                       boolean fromLocalInfo) throws JSONException {
        // The exposure code depends on the content type: 10 and 11 each have their own, and the
        // rest use the comment code, split by whether the data came from the recommendation call
        // or the FAQ response.
        ChatEBKHighLightHolder.logCard(true, aiContentType == 10 ? "o_implus_bookinghotelreason"
                : aiContentType == 11 ? "o_implus_hotelarticle"
                : (fromLocalInfo ? "o_implus_aicustomercomment" : "o_implus_customercomment")
                , customAI_sessionId, customAI_SupplierId, chatId);
        // The local id gets the content type appended, so cards of different types are kept apart.
        mPresenter.addUICustomMessage("酒店亮点", customType, false, receiverId, "android_fake_high_light_hotel_message_local_id" + aiContentType, new org.json.JSONObject(json), true);
    }
    /////////////////////ebk end/////////////////////////

    @Override
    public void updateSessionId(String aiSessionId) {
        // The polling manager is updated first, so its next poll uses the new session, and then
        // the parent stores the id.
        if (customAI_PollingManager != null) {
            customAI_PollingManager.updateSessionId(aiSessionId);
        }
        super.updateSessionId(aiSessionId);
    }

    /**
     * Returns true when a request was sent or the click was absorbed, and false when no order-list
     * URL exists. In each case the self-help card's action 1 is re-enabled, undoing the disable
     * done by the ActionChatSelfHelpEvent handler.
     */
    protected boolean chooseOtherOrder() {
        if (FakeDataUtil.canGoTestCode()) {
            functionTest();
            return true;
        }
        // Clicks within 300 ms of the previous one are dropped, but the card action is still
        // restored.
        if (Utils.isFastClick(300)) {
            // 无效点击
            updateSelfHelpCard(1, true, true);
            return true;
        }
        InputMethodUtils.hideSoftKeyboard(getView());
        logClickAction("c_implus_otherorder");
        // actionModel's URL is preferred. defaultModel is used only when that URL is empty.
        String actionUrl = actionModel != null ? actionModel.chooseOrder : "";
        if (TextUtils.isEmpty(actionUrl)) {
            logger.e("action model choose other order url is empty");
            actionUrl = defaultModel != null ? defaultModel.chooseOrder : "";
        }
        if (TextUtils.isEmpty(actionUrl)) {
            logger.e("choose other order url is empty");
            updateSelfHelpCard(1, true, true);
            return false;
        }
        refreshLoadingDialog(true);
        IMHttpClientManager.instance().sendRequest(new AIOrderListAPI.OrderListRequest(actionUrl, customAI_BU, String.valueOf(customAI_OrderId), customAI_sessionId, customAI_ThirdPartyToken), AIOrderListAPI.OrderListResponse.class, new IMResultCallBack<AIOrderListAPI.OrderListResponse>() {
            @Override
            public void onResult(final IMResultCallBack.ErrorCode errorCode, final AIOrderListAPI.OrderListResponse response, Exception exception) {
                // The response callback is moved to the UI thread before any view changes.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateSelfHelpCard(1, true, true);

                        refreshLoadingDialog(false);
                        if (errorCode == IMResultCallBack.ErrorCode.SUCCESS &&
                                response != null) {
                            // The list is filtered against the current order id, so the order
                            // already in use is not offered again. An empty result shows the
                            // no-more-orders toast.
                            List<AIOrderInfo> orders = response.getOrderListWithFilter(String.valueOf(customAI_OrderId));
                            logOrderPop(true, orders != null ? orders.size() : 0, null, -1);
                            if (orders != null && orders.size() > 0) {
                                mPopWindow.setChatStatus(currentChatStatus(), "orderChoose");
                                mPopWindow.showOrders(orders, chatMessageInputBar, generateChatId());
                            } else {
                                ChatCommonUtil.showToast(R.string.key_common_popup_tip_no_more_order);
                            }
                        } else {
                            //error
                            ChatCommonUtil.showToast(R.string.key_common_popup_tip_no_more_order);
                        }

                    }
                });
            }
        });
        return true;
    }

    protected void functionTest() {
        // Test-only action, reached only through functionTest callers that are gated by
        // canGoTestCode.
        mPresenter.sendVideoRecordMessage("/sdcard/test.mp4", false);
    }

    protected void asyncUpdateActionMenu() {
        getActionMenuDesc(new CTIMPlusSelfHelpCallback<MenuDescModel>() {
            @Override
            public void onResult(ctrip.android.imbridge.model.ErrorCode errorCode, MenuDescModel menuDescModel) {
                // The result replaces actionModel even when it is null.
                actionModel = menuDescModel;

                // In FAQ B mode the menu only supplies the FAQ quick-input URL. In other modes an
                // order id other than 0 or -1 shows the menu unless the session is telesales, and
                // no order hides it.
                if (isIMPlusFAQ_B()) {
                    if (actionModel != null
                            && actionModel.menuInfo != null
                            && actionModel.menuInfo.faqInfo != null) {

                        quickInputFAQUrl = actionModel.menuInfo.faqInfo.soaUrl;
                    }
                } else {
                    if (customAI_OrderId != 0 && customAI_OrderId != -1) {
                        if (TextUtils.equals(preSale, "1")) {
                            if (chatMessageInputBar != null) {
                                chatMessageInputBar.hideActionMenu();
                            }
                        } else {
                            updateChooseOrderVisible(actionModel);
                            updateInputActionMenus();
                        }
                    } else {
                        if (chatMessageInputBar != null) {
                            chatMessageInputBar.hideActionMenu();
                        }
                    }
                }
            }
        });
    }

    protected void getActionMenuDesc(CTIMPlusSelfHelpCallback<MenuDescModel> cb) {
        // Overridable source of the menu description, keyed only by bizType.
        CTIMHelperHolder.getSelfHelpMenuHelper()
                .getMenuModel(bizType, cb);
    }

    protected void updateInputActionMenus() {
        // Sends the current menu model, the auto-show flag and the BU to the input bar.
        chatMessageInputBar.updateActionMenus(actionModel, checkAutoShowOrderAction, customAI_BU, mPresenter);
    }

    protected void updateChooseOrderVisible(MenuDescModel menuDescModel) {
        // FAQ B never shows the choose-order button. Otherwise it is shown once a choose-order URL
        // exists and is never hidden here.
        if (isIMPlusFAQ_B()) {
            return;
        }
        if (menuDescModel != null && !TextUtils.isEmpty(menuDescModel.chooseOrder) && chooseOrder != null) {
            chooseOrder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onLeftMenuClick(OrderDataModel model, IMKitPopWindow.PopWindowDismissListener popWindowDismissListener) {
        if (mPopWindow != null) {
            // The order action menu opens only when hidePopWindow("leftMenu") returns false, and
            // only if the menu model has an order-action SOA URL. The click is reported as handled
            // in every case.
            if (!mPopWindow.hidePopWindow("leftMenu")) {
                logClickAction("c_implus_bottommenuleft");
                mPopWindow.setChatStatus(currentChatStatus(), "leftMenu");
                mPopWindow.setWindowDismissListener(popWindowDismissListener);
                if (actionModel != null && actionModel.menuInfo != null && actionModel.menuInfo.orderAction != null) {
                    String soa = actionModel.menuInfo.orderAction.soaUrl;
                    mPopWindow.showActionMenuOnSOA(model, chatMessageInputBar, soa, orderActionBusUrl, true, customAI_BU, String.valueOf(customAI_UserLevel), mPresenter);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onRightMenuClick(FAQDataModel model, IMKitPopWindow.PopWindowDismissListener popWindowDismissListener) {
        if (mPopWindow != null) {
            // Same flow as the left menu, but with the FAQ SOA URL and no order model.
            if (!mPopWindow.hidePopWindow("rightMenu")) {
                logClickAction("c_implus_bottommenuright");
                mPopWindow.setChatStatus(currentChatStatus(), "rightMenu");
                mPopWindow.setWindowDismissListener(popWindowDismissListener);
                if (actionModel != null && actionModel.menuInfo != null && actionModel.menuInfo.faqInfo != null) {
                    String soa = actionModel.menuInfo.faqInfo.soaUrl;
                    mPopWindow.showActionMenuOnSOA(null, chatMessageInputBar, soa, orderActionBusUrl, false, customAI_BU, String.valueOf(customAI_UserLevel), mPresenter);
                }
            }
        }
        return true;
    }

    protected void syncRateRemarks() {
        // The four rate configurations are loaded on the network thread, and the fields change
        // when that task runs.
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                customAI_robotRateDetails = RateTagsConfig.getRateData(bizType, true, true);
                customAI_ratingNew = RateTagsConfig.getRateDataNew(bizType);
                customAI_ratingNew822 = RateTagsConfig.getRateData822(bizType);
                customAI_agentRateDetails = RateTagsConfig.getRateData(bizType, false, true);
            }
        });
    }

    @Override
    protected boolean checkShowQuitConfirm(long waitSecs) {
        // Asks only once per page (quitConfirmDialogShown), needs a polling manager, and requires
        // a waiting time that PollingManager counts as worth confirming.
        return !quitConfirmDialogShown && customAI_PollingManager != null && PollingManager.isConfirmTimeWait(waitSecs);
    }

    @Override
    public boolean back() {
        // Back presses are handled in order: close the gallery, then the translate guide, then the
        // pop window, then the quit confirmation for a waiting non-robot chat without an agent,
        // and finally the parent's back.
        if (galleryView.isViewPagerVisiable()) {
            galleryView.finishPageView();
        } else if (hideTransGuid()) {
            // 隐藏跳转翻译引导
        } else {
            boolean hideOk = false;
            if (mPopWindow != null) {
                hideOk = mPopWindow.hidePopWindow(null);
            }
            if (!hideOk) {
                if (!isChatRobotMode && !hasAgent) {
                    // Waiting seconds come from the polling manager, and the confirm dialog then
                    // consumes the back press.
                    long waitSecs = customAI_PollingManager.getWaitingSecs();
                    if (checkShowQuitConfirm(waitSecs)) {
                        popQuitConfirmDialog(true, true, waitSecs, true);
                        return true;
                    }
                }
                return super.back();
            }
            return hideOk;
        }
        return true;
    }

    @Override
    protected void clean() {
        // pageCleaned guards against repeated cleanup. The related-question sync stops, and the
        // current order id is saved, which checkSameOrderAndSendMsg compares on the next entry.
        if (!pageCleaned) {
            if (qaSyncManager != null) {
                qaSyncManager.stop();
            }
            IMPlusUtil.saveCurrentOrderID(chatId, customAI_OrderId);
            super.clean();
        }
    }

    @Override
    protected int generateAIMessageType() {
        // This subclass family always reports message type 7 to the parent.
        return 7;
    }

    protected TitleLayout customTitleLayout() {
        // FAQ B mode always uses the plain title, whatever the field says.
        return isIMPlusFAQ_B() ? TitleLayout.Default : customTitleLayout;
    }

    @Override
    protected boolean isSupportAIMode() {
        return SupportAIBizConfig.supportAIMode(bizType);
    }

    @Override
    public boolean checkStayOnQStatus() {
        // Reflects stayInQOnEntranceStatus, which the more-questions action clears.
        return stayInQOnEntranceStatus;
    }

    /**
     * Reads desc and title, and the BU from "bu" or else "biz". For ctype "ORD" it parses cid as
     * the order id, and for "PRD" it stores cid as the product id. Example:
     * {"ctype":"ORD","cid":"123","bu":"hotel"} sets the order id to 123 and the BU to "hotel". The
     * title row is then shown or hidden on the UI thread.
     */
    protected void parseOrder(JSONObject orderInfo) {
        if (orderInfo != null) {
            customAI_OrderDesc = orderInfo.getString("desc");
            customAI_OrderTitle = orderInfo.getString("title");
            String bu = orderInfo.getString("bu");
            String biz = orderInfo.getString("biz");
            if (!TextUtils.isEmpty(bu)) {
                customAI_BU = bu;
            } else if (!TextUtils.isEmpty(biz)) {
                customAI_BU = biz;
            }
            customAI_SupplierId = orderInfo.getString("supplierId");
            customAI_SupplierName = orderInfo.getString("supplierName");
            String ctype = orderInfo.getString("ctype");
            String cid = orderInfo.getString("cid");
            if (TextUtils.equals("ORD", ctype)) {
                if (!TextUtils.isEmpty(cid)) {
                    try {
                        // A cid that is not numeric leaves the previous order id in place.
                        customAI_OrderId = Long.parseLong(cid);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } else if (TextUtils.equals("PRD", ctype)) {
                customAI_ProductId = cid;
            }
            // The "supplierPid" key is read first, and "supllierPid" is read only when the first
            // key is absent.
            if (orderInfo.containsKey("supplierPid")) {
                customAI_SupplierPid = orderInfo.getString("supplierPid");
            } else {
                customAI_SupplierPid = orderInfo.getString("supllierPid");
            }

            TitleLayout layoutControl = customTitleLayout();
            //需要展示订单信息

            if (!(customAI_OrderId <= 0 || layoutControl != TitleLayout.Default_Order)) {
                if (!TextUtils.isEmpty(customAI_OrderTitle)) {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            customAI_desc.setText(customAI_OrderDesc);
                            customAI_title.setText(customAI_OrderTitle);
                            customAI_Order.setVisibility(View.VISIBLE);
                        }
                    });
                    return;
                }
            }
        }
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (customAI_Order != null) {
                    customAI_Order.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Applies an order picked from the order list. In FAQ B mode the title is blanked while the
     * fields, UI and thread ext are built, then restored before the FAQ list is refreshed for the
     * new order.
     */
    protected void parseOrder(ActionOrderChangeEvent event, AIOrderInfo orderInfo) {
        if (orderInfo != null) {
            String oldOrderTitle = orderInfo.title;
            if (isIMPlusFAQ_B()) { //FAQ B 模式下不展示订单title
                orderInfo.title = "";
            }
            customAI_OrderTitle = orderInfo.title;
            // Example: desp1 "2 nights" and desp2 null give "2 nights " with a trailing space,
            // because the space is always added.
            customAI_OrderDesc = (orderInfo.desp1 == null ? "" : orderInfo.desp1) + " " + (orderInfo.desp2 == null ? "" : orderInfo.desp2);
            try {
                // An order id that does not parse becomes -1, which other checks treat as no
                // order.
                customAI_OrderId = Long.valueOf(orderInfo.orderID);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                customAI_OrderId = -1;
            }
            if (!TextUtils.isEmpty(customAI_OrderTitle)) {
                if (customTitleLayout() == TitleLayout.Default_Order) {
                    customAI_desc.setText(customAI_OrderDesc);
                    customAI_title.setText(customAI_OrderTitle);
                    customAI_Order.setVisibility(View.VISIBLE);
                }
            }
            // Creates the order thread, rebinds the session and then sends the order-change
            // message.
            updateCurrentThread(event, orderInfo);
            if (isIMPlusFAQ_B()) {
                orderInfo.title = oldOrderTitle;
                sendGetCommonFAQ(false, null, null);
            }
        }
    }

    /**
     * Creates an IM thread whose extend JSON describes the order. On success the thread id is
     * refreshed and the session rebound. A historical order then sends a FAQ text built from its
     * fields, while a new order sends the custom message carried by the event.
     */
    private void updateCurrentThread(final ActionOrderChangeEvent event, final AIOrderInfo orderInfo) {
        IMThreadInfo threadInfo = new IMThreadInfo();
        JSONObject ext = new JSONObject();

        ext.put("title", orderInfo.title);
        ext.put("bu", customAI_BU);
        // desc is "desp1 desp2" when desp1 is set, and an empty desp1 makes the whole value empty
        // even if desp2 is set.
        ext.put("desc", TextUtils.isEmpty(orderInfo.desp1) ? "" : (orderInfo.desp1 + " " + (TextUtils.isEmpty(orderInfo.desp2) ? "" : orderInfo.desp2)));
        ext.put("amount", orderInfo.price);
        ext.put("ctype", "ORD");
        ext.put("cid", orderInfo.orderID);
        ext.put("supplierId", !TextUtils.isEmpty(customAI_SupplierId) ? customAI_SupplierId : "");
        ext.put("supplierPid", !TextUtils.isEmpty(customAI_SupplierPid) ? customAI_SupplierPid : "");
        ext.put("supplierName", !TextUtils.isEmpty(customAI_SupplierName) ? customAI_SupplierName : "");
        threadInfo.setExtend(ext.toString());
        threadInfo.setSubject(customAI_BU);
        threadInfo.setNativeLink(ChatDetailStartManager.getGroupChatSchema(bizType + "", chatId, "", "", ""));
        IMSDK.getService(IMChatService.class).createThread(threadInfo, new IMResultCallBack<IMThreadInfo>() {
            @Override
            public void onResult(IMResultCallBack.ErrorCode errorCode, IMThreadInfo result, Exception exception) {
                if (errorCode == IMResultCallBack.ErrorCode.SUCCESS && result != null) {
                    //创建成功
                    if (!TextUtils.isEmpty(result.getThreadId())) {
                        refreshThreadID(result.getThreadId());
                        reBindSession(result.getThreadId(), orderInfo.orderID);
                    }
                    if (!orderInfo.newOrder) {
                        //历史订单，直接切换
                        AIMsgModel msgModel = new AIMsgModel();
                        msgModel = customOrderChangeMsgKey(msgModel);

                        if (msgModel != null) {
                            // Example: id "123", title "T", desp1 "A" and an empty desp2 give the
                            // order-id label + "：123，T，A".
                            msgModel.questionValue = (TextUtils.isEmpty(orderInfo.orderID) ? "" : (StringResUtil.getString(R.string.key_common_chat_label_send_choose_order_id) + "：" + orderInfo.orderID))
                                    + (TextUtils.isEmpty(orderInfo.title) ? "" : "，" + orderInfo.title)
                                    + (TextUtils.isEmpty(orderInfo.desp1) ? "" : "，" + orderInfo.desp1)
                                    + (TextUtils.isEmpty(orderInfo.desp2) ? "" : "，" + orderInfo.desp2);
                            msgModel.msgScene = AIMsgModel.MsgScene.ORDER_CHANGE.getScene();
                            realSendAIText(msgModel, null, true);
                        }
                    } else {
                        //新订单换单
                        if (event != null) {
                            // A new order without an event sends nothing.
                            mPresenter.sendCustomMessage(event.newOrderMsgTitle, event.newOrderMsgAction, event.newOrderMsgExt);
                        }
                    }
                }
            }
        });
    }

    private void reBindSession(String threadId, String orderId) {
        IMHttpClientManager.instance().sendRequest(
                new BindSessionAPI.ReBindSessionRequest(chatId,
                        customAI_sessionId,
                        bizType,
                        threadId,
                        orderId
                ),
                BindSessionAPI.ReBindSessionResponse.class,
                new IMResultCallBack<BindSessionAPI.ReBindSessionResponse>() {
                    @Override
                    public void onResult(IMResultCallBack.ErrorCode errorCode, BindSessionAPI.ReBindSessionResponse result, Exception exception) {
                        // Only a result carrying a session updates the session id. The error code
                        // is not checked here.
                        if (result != null && result.session != null) {
                            updateSessionId(result.session.sid);
                        }
                    }
                }
        );
    }

    protected void updateGroupAgentFlag() {
        // hasAgent is true exactly when the members include a master agent.
        hasAgent = CustomAIModelUtil.getMasterFromMembers(receiverMembers, false) != null;
    }

    @Override
    public void setMessageParams(IMMessage msg) {
        super.setMessageParams(msg);
        // While an agent is needed on send, any message that is not a custom system message
        // triggers callAgentBySendAIMsg, except a CBZ06 message whose ext aiMsgType is "1" and a
        // CHT01 message.
        if ((msg == null || msg.getContent() == null || !(msg.getContent() instanceof IMCustomSysMessage)) && needAgentWhenSendMsg) {
            if (msg.getContent() instanceof IMCustomMessage) {
                IMCustomMessage customMessage = (IMCustomMessage) msg.getContent();
                if (customMessage != null) {
                    JSONObject customObj = JSONObject.parseObject(customMessage.getContent());
                    if (customObj != null) {
                        String action = customObj.getString("action");
                        if (TextUtils.equals(action, "CBZ06")) {
                            JSONObject ext = customObj.getJSONObject("ext");
                            if (ext != null &&
                                    TextUtils.equals(ext.getString("aiMsgType"), "1")) {
                                return;
                            }
                        } else if (TextUtils.equals(action, "CHT01")) {
                            return;
                        }
                    }
                }
            }
            callAgentBySendAIMsg("channelEntrance");
        }
    }

    @Override
    public void increaseOneMsg(IMMessage msg) {
        if (isChatRobotMode) {
        }
    }

    private void logInputQ(final String question) {
        // The question text is logged on the network thread, with the session id as it is when the
        // task runs.
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> logParams = new HashMap<>();
                logParams.put("bizType", bizType);
                logParams.put("sessionid", customAI_sessionId);
                logParams.put("userquestion", question);
                IMActionLogUtil.logCode("c_implus_sendaimessage", logParams);
            }
        });
    }

    @Override
    protected void generateInputOptions() {
        super.generateInputOptions();
        if (inputOptions != null) {
            // AI chats never show voice input and start in input-only state. Gifts are offered
            // only in the main app.
            inputOptions.needAudioInput = false;
            inputOptions.inputState = ChatMessageInputBar.InputState.INPUT_ONLY;
            inputOptions.needGift = APPUtil.isMainAPP();
        }
    }

    @Override
    protected boolean needOrderEntrance() {
        // The parent's order entrance is always off here, and the title bar and menus handle
        // orders instead.
        return false;
    }

    @Override
    public void onRateStatusCallBack(ScoreFlag flag, Member member) {
        //评论状态返回
        LogUtil.d("PollingManager", "onRateStatusCallBack");
        // Both values are stored for rateCurrentService. The entry is enabled only when the flag
        // says a score is needed, none was given yet, and a member exists.
        needRateMember = member;
        needRateFlag = flag;
        boolean scoreViewEnable = needRateFlag != null && needRateFlag.needScored && !needRateFlag.hasScored;
        scoreViewEnable = scoreViewEnable && needRateMember != null;
        enableCommentEnterView(scoreViewEnable);

    }

    @Override
    public void onChatStatusCallBack(CheckStatusAPI.CheckChatStatusResponse response) {
        LogUtil.d("PollingManager", "onChatStatusCallBack");
        if (response == null) {
            return;
        }
        //会话轮询过程中展示长时间无人接待的工单入口
        if (needChangeAgentMessage()) {
            // The change-agent notice appears only when eta is 0, a title exists and the mode is
            // 0. It is added once and removed when those conditions stop holding.
            boolean showChangeAgentMessage = response.eta == 0
                    && !TextUtils.isEmpty(response.notReplyCommentTitle)
                    && response.mode == 0;
            if (showChangeAgentMessage) {
                if (!changeAgentMessageShown) {
                    mPresenter.addUIChangeAgentMessage(response.notReplyCommentTitle, response.notReplyCommentBtn);
                    changeAgentMessageShown = true;
                }
            } else if (changeAgentMessageShown) {
                mPresenter.removeUIChangeAgentMessage();
                changeAgentMessageShown = false;
            }
        }

        // The first response always counts as a change. The value is also forced true in robot
        // mode with response mode 0, and outside robot mode when response mode is 1 with robot
        // support and closing allowed. Otherwise it is true only if the mode differs, or if mode
        // stays 0 while eta crosses zero: last eta 30 and new eta 0 gives true.
        boolean currentMode = lastChatStatus == null ? true :
                ((isChatRobotMode && response.mode == 0) ||
                        (!isChatRobotMode && response.mode == 1 && supportRobot && !isDisallowClose) ?
                        true : lastChatStatus.mode != response.mode || (lastChatStatus.mode == 0 && (lastChatStatus.eta > 0) != (response.eta > 0)));
        LogUtil.d("ChatMode_StatusBack", "res mode = " + response.mode + ", res eta = " + response.eta + ", isChatRobotMode" + isChatRobotMode);
        lastChatStatus = response;
        // Mode 1 is passed as the robot flag, and mode 0 with eta of 0 or less is passed as the
        // second flag.
        if (currentMode) {
            //会话模式变更，切换机器人/人工模式
            setChatRobotMode(lastChatStatus.mode == 1,
                    (lastChatStatus.mode == 0 && lastChatStatus.eta <= 0),
                    "onChatStatusCallBack");

        }
        // This calls the parent's updateSessionId directly, so the session id from the polling
        // response is not pushed back into the polling manager.
        if (lastChatStatus.session != null) {
            //更新 sessionId
            super.updateSessionId(lastChatStatus.session.sid);
        }

        if (response.members != null && response.members.size() > 0) {
            LogUtil.d("PollingManager", "onAgentStatusCallBack");
            boolean agentEquals = true;
            if (!currentMode) {
                // Without a mode change, members count as unchanged only if the sizes match and
                // every current member is contained in the new list.
                if (receiverMembers == null || receiverMembers.size() != response.members.size()) {
                    agentEquals = false;
                } else {
                    for (int i = 0; i < receiverMembers.size(); i++) {
                        if (!response.members.contains(receiverMembers.get(i))) {
                            agentEquals = false;
                            break;
                        }
                    }

                }
            }
            // Unchanged members with no mode change return here, which also skips the
            // waiting-message handling below.
            if (agentEquals && !currentMode) {
                LogUtil.d("ChatMode_StatusBack", "noNeed updateAvatar");
                return;
            }
            // update agent
            receiverMembers = response.members;
            updateGroupAgentFlag();

        }
        if (needWaitingMessage()) {
            // While eta is above 0 in mode 0 with a waiting comment, one waiting placeholder is
            // added, and FAQs are requested when the response asks for them. Otherwise an existing
            // placeholder is removed and any open waiting dialog is dismissed.
            if (response.eta > 0 && !TextUtils.isEmpty(response.waitingComment) && response.mode == 0) {
                LogUtil.d("ChatMode_StatusBack", "pre showWaiting Msg");
                if (!waitingMessageShown) {
                    mPresenter.addUIWaitingMessage(StringResUtil.getString(R.string.imkit_ai_waiting_in_queue), "CBZ0004_2", false, "", null);
                    LogUtil.d("ChatMode_StatusBack", "showWaiting Msg");
                    if (response.isFaq) {
                        sendGetCommonFAQ(isEbk, null, null);
                    }
                    waitingMessageShown = true;
                }
            } else {
                if (waitingMessageShown) {
                    mPresenter.removeUIMessage("android_waiting_message_local_id");
                    if (waitingDialog != null && waitingDialog.isShowing()) {
                        waitingDialog.dismiss();
                    }
                    waitingMessageShown = false;
                }
            }
        }

    }

    protected boolean needChangeAgentMessage() {
        return true;
    }

    /**
     * Tracks whether the change-agent placeholder is currently shown, so it is added and removed
     * only once.
     */
    private boolean changeAgentMessageShown = false;

    /**
     * Set by the ActionIMChangeAgentEvent handler when the visible CBZ46 message is sent first.
     * messageSent clears it and then asks the robot.
     */
    private boolean isSendChangeAgentMessage = false;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void messageSent(IMMessage message, MessageSendStatus result) {
        super.messageSent(message, result);
        // After the CBZ46 message is confirmed as SENT, the flag is cleared first so a second
        // delivery report cannot repeat the request, and then the robot change-agent request
        // follows.
        if (result == MessageSendStatus.SENT && isSendChangeAgentMessage) {
            IMMessageContent msgContent = message.getContent();
            if(msgContent != null && msgContent instanceof IMCustomMessage) {
                try {
                    String contentStr = ((IMCustomMessage) msgContent).getContent();
                    JSONObject contentJson = JSON.parseObject(contentStr);
                    String action = contentJson.getString("action");
                    if (StringUtil.equalsIgnoreCase(action, "CBZ46")) {
                        isSendChangeAgentMessage = false;
                        sendChangeAgentMessage(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows loading and sends the CHANGEAGENT command to the robot, with the event's failure
     * reason or the default entrance name. The holder status is reset whatever the result, and a
     * success also updates the session id and deletes the event's message.
     */
    protected void sendChangeAgentMessage(final ActionIMChangeAgentEvent event) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshLoadingDialog(true);
                callAgentBySendAI("更换客服", "CHANGEAGENT",
                        event == null ? "changeAgentEntrance" : event.failedReason,
                        new IMResultCallBack<RobotMessageAPI.RobotMessageResponse>() {
                            @Override
                            public void onResult(IMResultCallBack.ErrorCode errorCode, RobotMessageAPI.RobotMessageResponse result, Exception exception) {
                                refreshLoadingDialog(false);
                                if (event != null) {
                                    event.imkitChatMessage.currentHolderStatus = 0;
                                }
                                if (errorCode == IMResultCallBack.ErrorCode.SUCCESS) {
                                    updateSessionId(result.sessionId);
                                    if (event != null) {
                                        mPresenter.actionDeleteMessage(event.imkitChatMessage);
                                    }
                                }
                            }
                        });
            }
        });
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit marks the list as wanted and asks for related questions for the full current
        // text, the session, the tokens and the order.
        if (qaSyncManager != null) {
            needUpdateRelQList = true;
            qaSyncManager.syncQA(s.toString(), customAI_sessionId, customAI_ThirdPartyToken, customAI_AIToken, orderInfo);
        }
    }

    @Override
    public void onRelQBack(IMResultCallBack.ErrorCode errorCode, List<AIQuestion> questions, String aiToken, String thirdPartyToken) {
        if (errorCode == IMResultCallBack.ErrorCode.SUCCESS) {
            // Tokens from the response are kept even when the list is hidden or was dismissed
            // meanwhile.
            updateAIToken(aiToken, thirdPartyToken);
            // Results are shown only while needUpdateRelQList is still true. An empty result hides
            // the list.
            if (relateQAList != null && needUpdateRelQList) {
                if (questions != null && questions.size() > 0) {
                    //show
                    relateQAAdapter.setData(bizType, customAI_sessionId, customAI_AIToken, currentChatStatus(), questions);
                    relateQAList.setVisibility(View.VISIBLE);
                } else {
                    relateQAList.setVisibility(View.GONE);
                }
            }

        }
    }

    protected boolean needWaitingMessage() {
        return true;
    }

    @Override
    protected boolean needFileSendEntrance() {
        return true;
    }

    @Override
    public boolean checkShowHistoryMessage() {
        // History is hidden only when needPtLoadData is set, the chat is in robot mode, the
        // business type is used, and the page was not opened from the message list with a
        // self-help model.
        return !needPtLoadData || !isChatRobotMode || !usedBizType() || isShowHistoryFromChatOptions();
    }

    protected boolean isShowHistoryFromChatOptions() {
        // Uses chatOptions directly, so it expects options to be present.
        return TextUtils.equals(IMChannelUtil.getMessageListTag(), chatOptions.fromPageCode)
                && selfOrderHelpModel != null;
    }

    @Override
    public IMMessage getLastMsgInDB() {
        return lastMsgInDB;
    }

    @Override
    public String getEarliestUnreadMesId() {
        return earliestUnreadHistoryMsgId;
    }

    protected AIMsgModel customOrderChangeMsgKey(AIMsgModel msgModel) {
        // In FAQ B mode a null model means no order-change text is sent. Otherwise the message
        // uses the "FAQ" key and its command.
        if (isIMPlusFAQ_B()) {
            msgModel = null;
        } else if (msgModel != null) {
            msgModel.questionKey = "FAQ";
            msgModel.aiCmd = RobotMessageAPI.AICMD.getCmdFromKey(msgModel.questionKey);
        }
        return msgModel;
    }

    @Override
    public String getSupplierId() {
        return customAI_SupplierId;
    }

    @Override
    public String getCustomAIFakeFAQTitle() {
        // Only bizType 1105 gets the default FAQ answer title. Every other type gets null.
        if (bizType == 1105) {
            return StringResUtil.getString(R.string.imkit_ai_faq_default_answer);
        } else {
            return null;
        }
    }

    @Override
    public void preSendMessage(boolean aiMsg) {
        // Before an AI message in agent mode, a chat that was never started is started with
        // shouldCallAgent, unless the robot is supported.
        if (!isChatRobotMode && aiMsg && !startChatSucceeded &&
                !supportRobot) {
            startChatOnCreate(true);
        }
    }

    @Override
    public void enableCommentEnterView(final boolean enable) {
        // Enabling requires a used business type. Disabling is always allowed, but nothing changes
        // once the agent chat is finished.
        if (enable) {
            if (!usedBizType()) {
                return;
            }
        }
        if (agentChatFinished) {
            return;
        }
        if (isIMPlusFAQ_B()) {

            if (quickInputView != null) {
                quickInputView.enableRate(enable, currentChatStatus(), customAI_sessionId);
            }

        } else {
            if (!needCommentEntrance()) {
                if (aiRateLayout.getVisibility() == View.VISIBLE) {
                    aiRateLayout.setVisibility(View.GONE);
                }
            } else {
                // The exposure trace is logged only when the entry goes from disabled to enabled.
                if (!aiRateLayout.isEnabled() && enable) {
                    Map<String, Object> logParams = new HashMap<>();
                    logParams.put("sessionid", customAI_sessionId);
                    logParams.put("status", currentChatStatus());
                    IMActionLogUtil.logTrace("o_implus_rate", logParams);
                }

                // Polling callbacks may come from other threads, so view changes are moved to the
                // main thread when needed.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    aiRateIcon.setEnabled(enable);
                    aiRateLayout.setEnabled(enable);
                } else {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            aiRateIcon.setEnabled(enable);
                            aiRateLayout.setEnabled(enable);
                        }
                    });
                }
            }
        }

    }

    @Override
    protected void sendCallCtripAgent(String busUrl, String passJson) {
        // An empty passJson is replaced by a freshly generated profile. Only a failure shows the
        // error toast.
        if (TextUtils.isEmpty(passJson)) {
            passJson = generateProfile();
        }
        IMHttpClientManager.instance().sendRequest(new CtripAgentAPI.CtripAgentRequest(chatId,
                bizType, customerThreadID, customAI_sessionId, busUrl, passJson), CtripAgentAPI.CtripAgentResponse.class,
                new IMResultCallBack<CtripAgentAPI.CtripAgentResponse>() {
                    @Override
                    public void onResult(IMResultCallBack.ErrorCode errorCode, CtripAgentAPI.CtripAgentResponse response, Exception exception) {
                        if (errorCode == IMResultCallBack.ErrorCode.SUCCESS) {
                            //成功不做处理
                        } else {
                            ChatCommonUtil.showCommonErrorToast();
                        }
                    }
                });
    }

    protected void sendGetQuickInputTip() {
        // The rate button goes in the quick-input area only in FAQ B mode with the comment
        // entrance enabled.
        final boolean needRateButton = isIMPlusFAQ_B() && needCommentEntrance();
        // needInputTip also loads iWantConfig. Without a quick-input config, the bar is built only
        // for the rate button, from FAQ menu data or from nothing when no FAQ URL is known. With a
        // config, the EBK quick-input actions are requested instead.
        if (!needInputTip()) {
            if (needRateButton) {
                // With no FAQ URL yet, the bar is built with only the rate button.
                if (TextUtils.isEmpty(quickInputFAQUrl)) {
                    initQuickInputFAQ(null, needRateButton);
                } else {
                    DataRequestModel model = new DataRequestModel();
                    model.bu = customAI_BU;
                    model.orderId = String.valueOf(getOrderID());
                    model.sessionId = getSessionId();
                    model.soaUrl = quickInputFAQUrl;
                    model.vtoken = getTPToken();
                    model.userValue = String.valueOf(customAI_UserLevel);
                    CTIMHelperHolder.getSelfHelpMenuHelper().getFAQMenuData(model,
                            new CTIMPlusSelfHelpCallback<FAQDataModel>() {
                        @Override
                        public void onResult(ctrip.android.imbridge.model.ErrorCode errorCode, FAQDataModel faqDataModel) {
                            initQuickInputFAQ(faqDataModel, needRateButton);
                        }
                    });
                }

            }
        } else if (iWantConfig != null) {
            IMHttpClientManager.instance().sendRequest(new AIQuickInputAPI.AIQuickInputRequest(iWantConfig.soaUrl,
                    customAI_BU, customAI_sessionId, chatId, customAI_ThirdPartyToken, null),
                    AIQuickInputAPI.AIQuickInputResponse.class, new IMResultCallBack<AIQuickInputAPI.AIQuickInputResponse>() {
                        @Override
                        public void onResult(ErrorCode errorCode, final AIQuickInputAPI.AIQuickInputResponse aiQuickInputResponse, Exception e) {
                            // Only a successful response builds the bar, and it is built on the UI
                            // thread.
                            if (errorCode == ErrorCode.SUCCESS) {
                                ThreadUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        initQuickInputEBK(aiQuickInputResponse, needRateButton);
                                    }
                                });
                            }
                        }
                    });
        }

    }

    protected void initQuickInputEBK(AIQuickInputAPI.AIQuickInputResponse aiQuickInputResponse, boolean needRateButton) {
        // A null response gives an empty list. The bar is built only when there are actions or a
        // rate button is needed, along with a context and the guide container.
        List<IActionData> products;
        if (aiQuickInputResponse == null) {
            products = new ArrayList<>();
        } else {
            products = aiQuickInputResponse.getActions();
        }
        // 没有数据的时候不展示引导
        if (!Utils.emptyList(products) || needRateButton) {
            Context cxt = getContext();
            if (cxt != null && chat_extend_guide != null) {
                InputModel model = new InputModel();
                model.needGuideTitle = true;
                model.needRateButton = needRateButton;
                model.guideText = aiQuickInputResponse != null ? aiQuickInputResponse.moduleName : null;
                model.resultList = products;
                model.chatId = chatId;
                model.sessionId = customAI_sessionId;
                model.suppilerId = customAI_SupplierId;
                initQuickInput(cxt, model, needRateButton);
            }
        }

    }

    protected void initQuickInputFAQ(FAQDataModel dataModel,
                                     boolean needRateButton) {
        // Flattens the question lists of every section into one action list, skipping null or
        // empty sections.
        Context cxt = getContext();
        if (cxt != null && chat_extend_guide != null) {
            List<IActionData> actions = new ArrayList<>();
            if (dataModel != null) {
                if (dataModel.questionSection != null && dataModel.questionSection.size() > 0) {
                    for (ActionFaq faq : dataModel.questionSection) {
                        if (faq != null && !Utils.emptyList(faq.questionList)) {
                            actions.addAll(faq.questionList);
                        }
                    }
                }
            }

            if (!Utils.emptyList(actions) || needRateButton) {
                InputModel model = new InputModel();
                model.needGuideTitle = false;
                model.needRateButton = needRateButton;
                model.resultList = actions;
                model.chatId = chatId;
                model.sessionId = customAI_sessionId;
                model.suppilerId = customAI_SupplierId;
                initQuickInput(cxt, model, needRateButton);
            }
        }
    }

    protected void initQuickInput(final Context cxt, final InputModel model, final boolean needRateButton) {
        // Creates a new view on each call. It is attached only if initData returns true.
        quickInputView = new IMQuickInputView(cxt);
        if (quickInputView.initData(model, new AIQuickInput.InputClick() {
            @Override
            public void onClickItem(IActionData response) {
                if (response != null) {
                    // A QuickAction is handed to processQuickInputTip with the current BU, order
                    // and session and logged. A FAQ item is sent as a MENU-scene AI message
                    // through the pop window.
                    if (response instanceof AIQuickInput.QuickAction) {
                        AIQuickInput.QuickAction responsitem = ((AIQuickInput.QuickAction) response);
                        IMPlusUtil.processQuickInputTip(getContext(), mPresenter, responsitem.originModel(), customAI_BU, customAI_OrderId, customAI_sessionId);
                        IMQuickInputView.logQuickInput(false,
                                "c_implus_marketingmenu",
                                chatId,
                                customAI_sessionId,
                                customAI_SupplierId,
                                responsitem.type);
                    } else if (response instanceof ActionFaq.Faq) {
                        // faq item click
                        ActionFaq.Faq item = (ActionFaq.Faq) response;
                        AIMsgModel aiMsgModel = new AIMsgModel();
                        aiMsgModel.questionKey = item.relationGuid;
                        aiMsgModel.questionValue = item.content;
                        aiMsgModel.aiCmd = RobotMessageAPI.AICMD.getCmdFromKey(aiMsgModel.questionKey);
                        aiMsgModel.msgScene = AIMsgModel.MsgScene.MENU.getScene();

                        IMKitPopWindow.sendAIMsg(
                                aiMsgModel);

                    }
                }
            }

            @Override
            public void onClickRate(View root) {

                rateCurrentService(false, root);
            }
        })) {
            chat_extend_guide.addView(quickInputView);
            chat_extend_guide.setVisibility(View.VISIBLE);
            // In the stay-on-question state, the guide is pinned to the parent bottom.
            if (checkStayOnQStatus()) {
                RelativeLayout.LayoutParams quickInputLayoutParams = (RelativeLayout.LayoutParams) chat_extend_guide.getLayoutParams();
                if (quickInputLayoutParams != null) {
                    quickInputLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    chat_extend_guide.setLayoutParams(quickInputLayoutParams);
                }
            }

            if (rvChats != null) {
                // Adds 65 dp bottom padding so the last message is not covered by the quick-input
                // bar.
                rvChats.setPadding(rvChats.getPaddingLeft(), rvChats.getPaddingTop(), rvChats.getPaddingRight(), DensityUtils.dp2px(getContext(), 65));
            }
            if (aiRateLayout != null) {
                RelativeLayout.LayoutParams rateLayoutParams = (RelativeLayout.LayoutParams) aiRateLayout.getLayoutParams();
                if (rateLayoutParams != null) {
                    rateLayoutParams.bottomMargin = 0;
                    aiRateLayout.setLayoutParams(rateLayoutParams);
                }

            }
        }
    }

    @Override
    public void callBUOnAIMsg(final String entance, final long orderId, final String backUrl, final boolean needCheck) {
        // An empty entrance or back URL, or a checked order id of 0 or less, is rejected. Outside
        // production a toast reports it. A checked id different from the current order is refused
        // with its own toast.
        if (TextUtils.isEmpty(entance) || (needCheck && orderId <= 0) || TextUtils.isEmpty(backUrl)) {
            if (IMSDK.getSDKOptions().envType != EnvType.PRD) {
                ChatCommonUtil.showToast(R.string.imkit_illegal_action_param);
            }
            return;
        } else if (needCheck && orderId != customAI_OrderId) {
            ChatCommonUtil.showToast(R.string.key_im_servicechat_cannotopreate);
            return;
        }
        IMHttpClientManager.instance().sendRequest(
                new CommonCmdAPI.CommonCmdRequest(
                        backUrl,
                        respBU,
                        chatId,
                        customAI_sessionId,
                        entance,
                        orderId
                ), CommonCmdAPI.CommonCmdResponse.class,
                new IMResultCallBack<CommonCmdAPI.CommonCmdResponse>() {
                    @Override
                    public void onResult(IMResultCallBack.ErrorCode errorCode, CommonCmdAPI.CommonCmdResponse result, Exception exception) {
                        if (errorCode == IMResultCallBack.ErrorCode.SUCCESS) {
                            if (result != null) {
                                // Status codes 0 and 501 to 504 count as handled only if the
                                // callback prompt exists and doAIAction accepts it. Every other
                                // outcome shows the common error toast.
                                if (result.status != null &&
                                        (result.status.code == 0 ||
                                                result.status.code == 501 ||
                                                result.status.code == 502 ||
                                                result.status.code == 503 ||
                                                result.status.code == 504) &&
                                        result.callback != null &&
                                        result.callback.prompt != null &&
                                        ChatQAMessageModel.doAIAction(getContext(), result.callback.prompt.type, result.callback.prompt.message,
                                                result.callback.prompt.okbtn, result.callback.prompt.cancelbtn, null)) {
                                    //已处理
                                } else {
                                    //不支持（但请求通）
                                    ChatCommonUtil.showCommonErrorToast();
                                }
                            } else {
                                //请求通但解析失败（也要提示失败或网络问题）
                                ChatCommonUtil.showCommonErrorToast();
                            }
                        } else {
                            //请求失败（提示失败或网络问题）
                            ChatCommonUtil.showCommonErrorToast();
                        }
                    }
                }
        );
    }

    @Override
    public void callHotelOnAIMsg(final String entance, final long orderId) {
        // An empty entrance or an order id of 0 or less is ignored without any message. An id that
        // differs from the current order shows the cannot-operate toast.
        if (TextUtils.isEmpty(entance) || orderId <= 0) {
            return;
        }  else if (orderId != customAI_OrderId) {
            ChatCommonUtil.showToast(R.string.key_im_servicechat_cannotopreate);
            return;
        }
        // Calls the bus target with the order id and "action/" + entrance. Only a result title of
        // "1" counts as success.
        Bus.asyncCallData(getContext(), orderActionBusUrl, new BusObject.AsyncCallResultListener() {
            @Override
            public void asyncCallResult(String newActionTitle, Object... args) {
                if (TextUtils.equals(newActionTitle, "1")) {
                    ChatCommonUtil.showToast(R.string.key_im_servicechat_orderaction_success);
                } else {
                    ChatCommonUtil.showToast(R.string.key_im_servicechat_orderaction_failed);
                }
            }
        }, new Object[]{orderId, "action/" + entance});
    }

    @Override
    public void sendGetCommonFAQ(final boolean isEBK, String jsonStr, IMResultCallBack<org.json.JSONObject> callBack) {
        // The cached FAQ models of the matching holder are cleared first, so the new response is
        // not mixed with old cached data.
        if (isEBK) {
            ChatUserQAFakeHolder.clearCacheModels();
        } else {
            ChatUserQAFakeV2Holder.clearCacheModels();
        }
        JSONObject ext = new JSONObject();
        // Supplier ids go in as an extend JSON string.
        ext.put("supplierid", customAI_SupplierId);
        ext.put("supplierpid", customAI_SupplierPid);
        String extendJson = ext.toJSONString();
        final String language = LocaleUtil.getLocale();

        // Outside FAQ B the v1 API is used, and the default callback adds the common FAQ card. In
        // FAQ B the v2 API is used, and it adds the order and FAQ card. In both, success disables
        // self-help action 0 and failure re-enables it. A callback passed in replaces all of this,
        // including dismissing the loading dialog.
        if (!isIMPlusFAQ_B()) {
            if (callBack == null) {
                callBack = new IMResultCallBack<org.json.JSONObject>() {
                    @Override
                    public void onResult(ErrorCode errorCode, org.json.JSONObject response, Exception e) {
                        refreshLoadingDialog(false);
                        if (errorCode == ErrorCode.SUCCESS &&
                                response != null) {

                            updateSelfHelpCard(0, false, false);

                            String receiverId = CustomAIModelUtil.getUidForFakeFAQ(chatId, isExclusiveMode, receiverMembers);
                            if (TextUtils.isEmpty(receiverId)) {
                                return;
                            }
                            addFakeFAQToUI(isEBK, receiverId, response);
                        } else {
                            updateSelfHelpCard(0, true, true);
                        }
                    }
                };
            }

            CommonFAQAPI.sendGetCommonFAQ(new CommonFAQAPI.GetCommonProblemsRequest(bizType, fromPageCode, chatId,
                    String.valueOf(customAI_OrderId), customAI_sessionId,
                    generateCoordinate(),
                    jsonStr, customAI_AIToken,
                    customAI_ThirdPartyToken,
                    extendJson, language, customAI_BU,
                    needEntranceFAQ()
            ), callBack);

        } else {
            if (callBack == null) {
                callBack = new IMResultCallBack<org.json.JSONObject>() {
                    @Override
                    public void onResult(ErrorCode errorCode, org.json.JSONObject response, Exception e) {
                        refreshLoadingDialog(false);
                        if (errorCode == ErrorCode.SUCCESS &&
                                response != null) {

                            updateSelfHelpCard(0, false, false);

                            String receiverId = CustomAIModelUtil.getUidForFakeFAQ(chatId, isExclusiveMode, receiverMembers);
                            if (TextUtils.isEmpty(receiverId)) {
                                return;
                            }
                            addFakeFAQToUI_B(isEBK, receiverId, response);
                        } else {
                            updateSelfHelpCard(0, true, true);
                        }
                    }
                };
            }

            CommonFAQAPIV2.sendGetCommonFAQV2(new CommonFAQAPIV2.GetCommonProblemsRequest(bizType, fromPageCode, chatId,
                    String.valueOf(customAI_OrderId), customAI_sessionId,
                    generateCoordinate(),
                    jsonStr, customAI_AIToken,
                    customAI_ThirdPartyToken,
                    extendJson, language, customAI_BU
            ), callBack);

        }
    }

    /**
     * EBK highlight cards are added first, even when the response has no questions. The FAQ card
     * is added only when questionList is non-empty, under a fixed local id that depends on EBK.
     */
    protected void addFakeFAQToUI(boolean isEBK, String receiverId, org.json.JSONObject response) {
        try {
            parseEBKHighLightFromFAQ(receiverId, response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response == null) {
            return;
        }
        JSONArray qArray = response.optJSONArray("questionList");
        if (qArray == null || qArray.length() <= 0) {
            return;
        }
        mPresenter.addUICustomMessage("常见问题", isEBK ? "CBZ0001" : "CBZ0005", false,
                receiverId, isEBK ? "android_fake_EBKQA_message_local_id" : "android_fake_common_QA_message_local_id", response, true);
    }

    /**
     * Returns without adding anything when both the FAQ question list and the order info list are
     * empty. An optional welcome message is added before the card.
     */
    protected void addFakeFAQToUI_B(boolean isEbk, String receiverId, org.json.JSONObject response) {
        if (response != null) {
            try {
                org.json.JSONObject faqObj = response.optJSONObject("faq");
                JSONArray qArray = null;
                if (faqObj != null) {
                    qArray = faqObj.optJSONArray("questionList");
                }

                org.json.JSONObject orderObj = response.optJSONObject("order");
                JSONArray orderArray = null;
                if (orderObj != null) {
                    orderArray = orderObj.optJSONArray("orderInfoList");
                }

                if ((qArray == null || qArray.length() <= 0)
                        && (orderArray == null || orderArray.length() <= 0)) {
                    return;
                }

                String welcomeMsg = response.optString("welcomeMsg");
                if (!TextUtils.isEmpty(welcomeMsg)) {

                    //第一条系统消息
                    try {

                        org.json.JSONObject customMsg = new org.json.JSONObject();
                        mPresenter.addUICustomMessage(welcomeMsg, "CBZ0010", false,
                                receiverId, "android_fake_common_QA_train_order_welcome_message_local_id", customMsg, true);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                // The local id ends with the current time, so each call adds a new card rather
                // than reusing an earlier one.
                mPresenter.addUICustomMessage("常见问题", "CBZ0009", false,
                        receiverId, "android_fake_common_QA_train_order_message_local_id" + System.currentTimeMillis(), response, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            scrollToBottom();
        }
    }

    /**
     * EBK only. Follows outPutMap[0].outputData[0].type and returns at the first missing or empty
     * step. Types 10 and 11 add a CBZ0006 card with that data item, and type 12 adds a CBZ0008
     * card whose comments are the whole outputData array.
     */
    protected void parseEBKHighLightFromFAQ(String receiverId, org.json.JSONObject response) throws Exception {
        if (!isEbk) {
            return;
        }
        if (FakeDataUtil.canGoTestCode()) {
            FakeDataUtil.makeFakeHighLight(response);
        }
        if (response == null) {
            return;
        }
        boolean hasHighLightCard = response.optBoolean("hasHighLightCard");
        if (!hasHighLightCard) {
            return;
        }
        String outPutMap = response.optString("outPutMap");
        if (TextUtils.isEmpty(outPutMap)) {
            return;
        }

        com.alibaba.fastjson.JSONArray arr = com.alibaba.fastjson.JSONArray.parseArray(outPutMap);
        if (arr == null || arr.size() <= 0) {
            return;
        }
        JSONObject item = arr.getJSONObject(0);
        if (item == null) {
            return;
        }
        String outputData = item.getString("outputData");
        if (TextUtils.isEmpty(outputData)) {
            return;
        }

        com.alibaba.fastjson.JSONArray dataArray = com.alibaba.fastjson.JSONArray.parseArray(outputData);
        if (dataArray == null || dataArray.size() <= 0) {
            return;
        }
        JSONObject dataItem = dataArray.getJSONObject(0);
        if (dataItem == null) {
            return;
        }

        int type = dataItem.getIntValue("type");
        if (type == 10 ||
                type == 11 ||
                type == 12) {
            boolean isCommt = type == 12;
            JSONObject jsonObject = new JSONObject();
            if (isCommt) {
                jsonObject.put("comments", dataArray);
            }
            addFakeEBKHighLight(isCommt ? "CBZ0008" : "CBZ0006",
                    receiverId,
                    type,
                    isCommt,
                    isCommt ? jsonObject.toString() : dataItem.toString(),
                    false);
        }

    }

    @Override
    public void updateAIToken(String aiToken, String iToken) {
        // Empty values never overwrite stored tokens, so a response without tokens keeps the
        // current ones.
        if (!TextUtils.isEmpty(aiToken)) {
            customAI_AIToken = aiToken;
        }
        if (!TextUtils.isEmpty(iToken)) {
            customAI_ThirdPartyToken = iToken;
        }
    }

    /**
     * 更换客服事件处理
     * @param event
     */
    @Subscribe
    public void onEvent(final ActionIMChangeAgentEvent event) {
        // With sendAIDirect, the robot is asked right away. Otherwise a visible CBZ46 message is
        // sent first, and messageSent asks the robot once it is delivered.
        if (event.sendAIDirect) {
            sendChangeAgentMessage(event);
        } else {
            mPresenter.sendCustomMessage("更换客服", "CBZ46", null);
            isSendChangeAgentMessage = true;
        }

    }

    @Override
    protected IMPlusManager.InternalOption getCustomAIChatOption() {
        // Bundles the current scene, business type, aiParam, group, thread, order and BU for
        // starting the chat. The page code is always the message-list tag.
        IMPlusManager.InternalOption aiChatOption = new IMPlusManager.InternalOption();
        aiChatOption.sceneCode = sceneCode;
        aiChatOption.bizType = bizType;
        aiChatOption.aiParam = aiParam;
        aiChatOption.groupId = chatId;
        aiChatOption.threadId = customerThreadID;
        aiChatOption.orderInfo = orderInfo;
        aiChatOption.bu = customAI_BU;
        aiChatOption.fromBU = fromBu;
        aiChatOption.pageCode = IMChannelUtil.getMessageListTag();
        return aiChatOption;
    }

    protected void redirectToProfile(String exclusiveAgent) {
        // A blank agent id opens nothing. The chat option is built lazily and tagged with the
        // exclusive agent before it is passed to the profile page.
        if (!StringUtil.isEmptyInNull(exclusiveAgent)) {
            Intent intent = new Intent(getContext(), AgentProfileActivity.class);
            intent.putExtra("agentId", exclusiveAgent);
            if (aiChatOption == null) {
                aiChatOption = getCustomAIChatOption();
            }
            aiChatOption.exclusiveAgentUid = exclusiveAgent;
            intent.putExtra("agent_chatOption", aiChatOption);
            intent.putExtra("from_chat_page", true);
            startActivity(intent);
        }

    }

    public void sendGetOrderDetail(String orderDetailUrl) {
        // Sent only for a URL and a positive order id.
        if (!TextUtils.isEmpty(orderDetailUrl) && customAI_OrderId > 0)
            IMHttpClientManager.instance()
                    .sendRequest(new AIOrderDetailAPI.AIOrderDetaiRequest(orderDetailUrl, customAI_BU,
                            String.valueOf(customAI_OrderId), customAI_sessionId),
                            AIOrderDetailAPI.AIOrderDetaiResponse.class, new IMResultCallBack<AIOrderDetailAPI.AIOrderDetaiResponse>() {
                                @Override
                                public void onResult(ErrorCode errorCode, AIOrderDetailAPI.AIOrderDetaiResponse response, Exception e) {
                                    if (errorCode == ErrorCode.SUCCESS
                                            && response != null
                                            && response.orderDetail != null) {
                                        // The tag is updated only if the response is for the order
                                        // still current, so an answer for an old order after a
                                        // switch is ignored.
                                        if (TextUtils.equals(String.valueOf(customAI_OrderId), response.orderDetail.orderID)) {
                                            if (orderTag != null) {
                                                if (!TextUtils.isEmpty(response.orderDetail.subStatus)) {
                                                    orderTag.setVisibility(View.VISIBLE);
                                                    orderTag.setText(response.orderDetail.subStatus);
                                                } else {
                                                    orderTag.setVisibility(View.GONE);
                                                }
                                            }
                                        }

                                    }
                                }
                            });
    }

    protected void sendGetAnnouncement() {
        IMHttpClientManager.instance().sendRequest(new AIAnnouncementAPI.GetServiceBulletinRequest(bizType),
                AIAnnouncementAPI.GetServiceBulletinResponse.class,
                new IMResultCallBack<AIAnnouncementAPI.GetServiceBulletinResponse>() {
                    @Override
                    public void onResult(ErrorCode errorCode, AIAnnouncementAPI.GetServiceBulletinResponse response, Exception e) {

                        // Only status code 0 with a non-empty list builds the banner.
                        if (errorCode == ErrorCode.SUCCESS) {
                            if (response != null &&
                                    response.status != null &&
                                    response.status.code == 0) {
                                List<AIAnnouncement> announcements = response.serviceBulletinList;
                                if (Utils.notEmptyList(announcements)) {
                                    initAIAnnouncementView(announcements);
                                }
                            }
                        }
                    }
                });

    }

    protected void initAIAnnouncementView(final List<AIAnnouncement> datas) {
        if (datas != null && datas.size() > 0) {
            ViewStub stub = (ViewStub) getView().findViewById(R.id.chat_ai_notice);
            if (stub != null) {
                // The stub is inflated on the first call only, and later calls find no stub.
                final View annouceLayout = stub.inflate();
                if (annouceLayout != null) {
                    final IMKitNoticeSwitchView aiSwitchView = (IMKitNoticeSwitchView) annouceLayout.findViewById(R.id.ai_announcements);
                    final View closeAnnounce = annouceLayout.findViewById(R.id.ai_announcement_close);
                    ImageView iconImage = annouceLayout.findViewById(R.id.ai_announcement_image);
                    iconImage.setColorFilter(getResources().getColor(R.color.imkit_new_msg_main_blue));
                    if (aiSwitchView != null) {
                        closeAnnounce.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                aiSwitchView.stopViewAnimator();
                                annouceLayout.setVisibility(View.GONE);
                            }
                        });
                        aiSwitchView.setDatas(datas);
                        aiSwitchView.setItemOnClickListener(new IMKitNoticeSwitchView.ITextBannerItemClickListener() {
                            @Override
                            public void onItemClick(final List<AIAnnouncement> strings, int position) {
                                // When the keyboard had to be hidden, the announcement window
                                // opens 500 ms later. Otherwise it opens immediately.
                                boolean hasKeyboard = InputMethodUtils.hideSoftKeyboard(getView(), true);
                                ThreadUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mPopWindow.showAnnouncements(datas, chatMessageInputBar);
                                    }
                                }, hasKeyboard ? 500L : 0L);

                            }
                        });
                    }
                }
            }
        }
    }

    protected void logOrderPop(final boolean popShown, final int num, final String status, final int index) {
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> logParams = new HashMap<>();
                logParams.put("sessionid", customAI_sessionId);
                if (popShown) {
                    logParams.put("num", num);
                    IMActionLogUtil.logTrace("o_implus_orderpopup", logParams);
                } else {
                    // A chosen order is logged with a 1-based position, so index 0 is logged as 1.
                    logParams.put("num", index + 1);
                    logParams.put("status", status);
                    IMActionLogUtil.logCode("c_implus_chooseotherorder", logParams);
                }
            }
        });
    }

    protected boolean needHideHisMsg() {
        return true;
    }

    @Override
    public String getBusUrl() {
        return orderActionBusUrl;
    }

    protected boolean needAIAnnouncement() {
        return true;
    }


    protected boolean needCallAgentEntrance() {
        // The phone entrance needs a non-telesales session and non-empty call parameters.
        return !TextUtils.equals("1", preSale) && !TextUtils.isEmpty(callAgentParams);
    }

    protected boolean needInputTip() {
        // Side effect: caches the quick-input config for sendGetQuickInputTip. Test builds return
        // true even without a config.
        iWantConfig = QuickInputBizTypeConfig.getActionModel(bizType);
        return iWantConfig != null || FakeDataUtil.canGoTestCode();
    }

    protected boolean needEntranceFAQ() {
        return true;
    }

    @Override
    protected int getMsgListBottomPadding() {
        return DensityUtils.dp2px(getContext(), 45);
    }


    protected String getChannelDesc() {
        // Uses the response BU channel when present, otherwise customAI_BU.
        String channel = respBU != null ? respBU.channel : null;
        return TextUtils.isEmpty(channel) ? customAI_BU : channel;
    }

    @Override
    protected boolean isSingleTranslateSupport() {
        // The configured map works as a blacklist. When the session channel is listed for this
        // business type, single-message translation is turned off. For example, bizType 1105
        // mapped to ["hotel"] with channel "hotel" returns false.
        boolean isSingleSupported = super.isSingleTranslateSupport();
        if (isSingleSupported) {
            if (supportSingleTranslateBizTypes != null) {
                ArrayList<String> channels = supportSingleTranslateBizTypes.get(bizType + "");
                String sessionChannel = getChannelDesc();
                if (!TextUtils.isEmpty(sessionChannel) && channels != null &&
                        channels.size() > 0) {
                    if (channels.contains(sessionChannel)) {

                        return false;
                    }

                }

            }

        }
        return isSingleSupported;
    }

    @Override
    protected boolean isSupportPageTranslate() {
        // Same blacklist check as single translation, applied to page translation, with no client
        // config leaving the parent's result as it is.
        boolean isPageSupported = super.isSupportPageTranslate();
        if (isPageSupported) {
            //黑名单模式,所以如果客户端没配置则默认翻译
            if (supportTranslateBizTypes != null) {
                ArrayList<String> channels = supportTranslateBizTypes.get(bizType + "");
                String sessionChannel = getChannelDesc();
                if (!TextUtils.isEmpty(sessionChannel) && channels != null &&
                        channels.size() > 0) {
                    if (channels.contains(sessionChannel)) {

                        return false;
                    }

                }

            }

        }
        return isPageSupported;
    }

    // variables for self order action
    private CTChatLogger logger = CTChatLogger.getLogger(BaseAIFragment.class);
    /**
     * Set once in onActivityCreated from the configured self-help models for this business type.
     * It stays null when none matches.
     */
    private IMSelfOrderHelpModel selfOrderHelpModel;

    /**
     * Card action 1 disables action 0 without allowing clicks and requests the FAQ, which
     * re-enables it on failure. Action 2 disables action 1 and opens the order chooser, which
     * restores it.
     */
    @Subscribe
    public void onEvent(ActionChatSelfHelpEvent event) {
        ViewGroup parent = event.parentLayout;
        switch (event.code) {
            case 1:
                refreshLoadingDialog(true);
                updateSelfHelpCard(0, true, false);
                if (!isEbk) {
                    sendGetCommonFAQ(false, null, null);
                } else {
                    if (!isApplyingChatFromEBKHotel) {
                        sendGetCommonFAQ(true, null, null);
                    }
                }
                break;

            case 2:
                updateSelfHelpCard(1, true, false);
                chooseOtherOrder();
                break;

            default:
                // 默认无动作，做防御处理
                break;
        }
    }

    // 是否正在从EBK酒店申请会话
    protected boolean isApplyingChatFromEBKHotel = false;

    /**
     * Returns the first configured model whose business-type list contains this bizType, or null
     * when there is no list or no match.
     */
    private IMSelfOrderHelpModel findSelfOrderHelpModel() {
        List<IMSelfOrderHelpModel> models = IMPlusUtil.getSelfOrderHelpModes();
        if (models == null) {
            return null;
        }
        for (IMSelfOrderHelpModel model : models) {
            if (model.getBizType() != null
                    && model.getBizType().contains(bizType)) {
                return model;
            }
        }
        return null;
    }

    private void updateSelfHelpCard(final int code, final boolean enable, final boolean clickable) {

        // The state is stored in the card message's cache so a rebind shows it, and any visible
        // holder bound to the card is updated right away.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ImkitChatMessage msg = chatRecyclerAdapter.findSepecialLocalIdMessage(
                        "android_fake_common_self_local_message_local_id");
                if (msg != null) {

                    if (msg.currentHolderStatusCache == null) {

                        msg.currentHolderStatusCache = new SparseArray<>();
                    }

                    // An existing IMSelfActionState for this code is updated in place. Otherwise a
                    // new one is stored.
                    Object obj = msg.currentHolderStatusCache.get(code);
                    if (obj != null && obj instanceof IMSelfActionState) {

                        IMSelfActionState action = (IMSelfActionState)obj;
                        action.setEnable(enable);
                        action.setClickable(clickable);
                    } else {

                        IMSelfActionState action = new IMSelfActionState(code, enable, clickable);
                        msg.currentHolderStatusCache.put(code, action);
                    }
                }

                // Only the first visible self-help holder bound to the card's local id is updated,
                // searching from the last child.
                for (int i = rvChats.getChildCount() - 1; i >= 0; i--) {

                    View child = rvChats.getChildAt(i);
                    RecyclerView.ViewHolder tmpHolder = rvChats.getChildViewHolder(child);
                    if (tmpHolder != null && tmpHolder instanceof ChatUserSelfHelpCardHolder) {

                        ChatUserSelfHelpCardHolder holder = (ChatUserSelfHelpCardHolder) tmpHolder;
                        ImkitChatMessage tempMsg = holder.getBindMessage();
                        if (tempMsg != null && TextUtils.equals(tempMsg.getLocalId(), "android_fake_common_self_local_message_local_id")) {

                            holder.updateActionItem(code, enable, clickable);
                            break;
                        }
                    }
                }
            }
        });
    }
}
