/*
 * Base fragment for AI-assisted group customer-service chats, which switch between a robot mode
 * and an agent mode. In robot mode, user questions are shown and saved locally, then posted to a
 * robot HTTP API. In agent mode, messages travel over the socket through the parent group chat.
 * Incoming EventBus events feed setChatRobotMode; forward, transfer, rating, question and
 * agent-request events all change the mode or the pending work. setChatRobotMode recomputes
 * isChatRobotMode from supportRobot and isDisallowClose, then updates the close and transfer
 * buttons and the input bar. Closing a chat sends a finish request whose answer may chain a rating
 * dialog, then a gift dialog, then leaving the page.
 */
package ctrip.android.imkit.ai;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imbridge.callback.CTIMRNEventCallback;
import ctrip.android.imbridge.callback.CTIMVoIPCallback;
import ctrip.android.imbridge.model.voip.CTIMVoIPResult;
import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.R;
import ctrip.android.imkit.ai.manager.PollingManager;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.dependent.ChatVoIPManager;
import ctrip.android.imkit.fragment.GroupChatFragment;
import ctrip.android.imkit.manager.IMPlusManager;
import ctrip.android.imkit.manager.SelfCardManager;
import ctrip.android.imkit.mbconfig.RateTagsConfig;
import ctrip.android.imkit.mbconfig.SpecialNickConfig;
import ctrip.android.imkit.utils.CustomAIModelUtil;
import ctrip.android.imkit.utils.IMPlusUtil;
import ctrip.android.imkit.utils.InputMethodUtils;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.utils.PackageManagerUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.IMKitRatingInfoModel;
import ctrip.android.imkit.viewmodel.events.AIChatQuestionEvent;
import ctrip.android.imkit.viewmodel.events.AIRateMessageClickEvent;
import ctrip.android.imkit.viewmodel.events.ActionInvoiceSelectedEvent;
import ctrip.android.imkit.viewmodel.events.ActionRateFinishEvent;
import ctrip.android.imkit.viewmodel.events.ForwardCustomEvent;
import ctrip.android.imkit.viewmodel.events.IMKitToAgentEvent;
import ctrip.android.imkit.viewmodel.events.TransferCustomEvent;
import ctrip.android.imkit.widget.IMKitFontView;
import ctrip.android.imkit.widget.chat.ChatUserQAFakeHolder;
import ctrip.android.imkit.widget.chat.ChatUserQAFakeV2Holder;
import ctrip.android.imkit.widget.chat.ChatUserQAMessageHolder;
import ctrip.android.imkit.widget.chat.ChatWaitingMessageHolder;
import ctrip.android.imkit.widget.customai.IMKitPopWindow;
import ctrip.android.imkit.widget.customai.IMKitRateDialog;
import ctrip.android.imkit.widget.dialog.IMKitRatingDialog;
import ctrip.android.imkit.widget.gift.BaseGiftView;
import ctrip.android.imkit.widget.gift.IMKitGiftDialog;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.config.IMSDKConfig;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.constant.EnvType;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.db.store.CTChatGroupMemberDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.group.IMGroupService;
import ctrip.android.imlib.sdk.implus.AIMsgModel;
import ctrip.android.imlib.sdk.implus.ai.BizOffModel;
import ctrip.android.imlib.sdk.implus.ai.ChatScoreAPI;
import ctrip.android.imlib.sdk.implus.ai.CustomChatAPI;
import ctrip.android.imlib.sdk.implus.ai.EvaluateWatingAPI;
import ctrip.android.imlib.sdk.implus.ai.FakeDataUtil;
import ctrip.android.imlib.sdk.implus.ai.GetGiftAPI;
import ctrip.android.imlib.sdk.implus.ai.GiftInfo;
import ctrip.android.imlib.sdk.implus.ai.Member;
import ctrip.android.imlib.sdk.implus.ai.RobotItem;
import ctrip.android.imlib.sdk.implus.ai.RobotMessageAPI;
import ctrip.android.imlib.sdk.implus.ai.ScoreFlag;
import ctrip.android.imlib.sdk.implus.ai.SendGiftAPI;
import ctrip.android.imlib.sdk.implus.ai.UnusedBizTypeMenuAPI;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.manager.IMChatManager;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMCustomSysMessage;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.imlib.sdk.socket.IMConnectionService;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.APPUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.IMLibUtil;
import ctrip.android.imlib.sdk.utils.LogUtils;
import ctrip.android.imlib.sdk.utils.MessageUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.imlib.sdk.utils.UserRoleV2Util;
import ctrip.android.kit.utils.IMDialogHelper;
import ctrip.android.kit.utils.IconFont;
import ctrip.android.kit.utils.LocaleUtil;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.jivesoftware.smack.packet.id.StanzaIdUtil;
import org.json.JSONException;

/**
 * Implements both gift listeners so that the pop-up gift dialog and the input bar's gift view
 * report presents and closes to the same onPresent and onDialogClose.
 */
public abstract class AIGroupChatFragment extends GroupChatFragment implements
    BaseGiftView.PresentListener, IMKitGiftDialog.OnGiftListener {
    /**
     * Created lazily by registerListener and reused across later calls.
     */
    protected ScreenReceiver screenReceiver;
    /**
     * Tracks whether screenReceiver is currently registered, so unregisterListener only calls
     * unregisterReceiver for a receiver that registerListener actually registered.
     */
    protected boolean screenReceiverRegistered;
    /**
     * Copied from configChatMode in setupChatOptions. When true, setChatRobotMode keeps the input
     * bar out of robot mode even while the chat itself is in robot mode.
     */
    protected boolean isExclusiveMode = false;
    // 是否在机器人模式
    protected boolean isChatRobotMode = true;
    /**
     * Copied from the chat options. When true, usedBizType returns false, which blocks sending,
     * blocks rating and shows the business-off entry instead.
     */
    protected boolean bizTypeUnused = false;
    // 输入框的模式
    protected boolean isInputRobotMode = true;
    // 是否不成功转接
    protected boolean isDisallowClose = false;
    // 是否成功转接人工
    protected boolean hasAgent = false;
    // 是否是发送转接人工按钮
    protected boolean needAgentWhenSendMsg;
    /**
     * True only when the chat opened in robot mode and robot support is configured. It also
     * decides whether a pre-filled question keeps the page in the entrance queue state, and it is
     * logged as ai or operator on destroy.
     */
    protected boolean entranceAIMode = false;
    // 是否支持AI机器人
    protected boolean supportRobot = true;
    /**
     * Starts true and is not changed in this class. While it holds, setChatRobotMode leaves the
     * input bar's robot mode alone and only tags the input hint outside production.
     */
    protected boolean noAIMode = true;
    /**
     * Cleared whenever a robot or socket message is sent; set true by finishedByAgent.
     */
    protected boolean agentChatFinished = false;
    /**
     * Set by every transfer-to-agent branch of the forward event handler. Reported as Y or N in
     * the metrics logged by onDestroyView.
     */
    protected boolean switchAgent = false;
    protected IMPlusManager.InternalOption aiChatOption = null;
    /**
     * Set when a non-special pre-filled question arrives in robot entrance mode. setChatRobotMode
     * clears it and shows the input bar once robot mode ends and checkStayOnQStatus agrees.
     */
    protected boolean stayInQOnEntranceStatus = false;
    /**
     * Only set to true in this class, by popQuitConfirmDialog.
     */
    protected boolean quitConfirmDialogShown = false;

    /**
     * Set by a non-quit close response to whether the chat is still unfinished; cleared when the
     * agent ends the chat.
     */
    protected boolean startChatSucceeded = false;

    /**
     * Read from the options and used in three places: added to the profile, sent with the session
     * log, and used by callers of logSession.
     */
    protected String fromPageCode;

    // ui 控件部分
    protected IMKitFontView aiRateIcon;
    protected IMKitPopWindow mPopWindow;
    /**
     * Added as abversion only to c_implus_rate click logs.
     */
    protected String aiRateIconVersion;
    /**
     * Holds the most recent quit confirmation dialog built by popQuitConfirmDialog.
     */
    protected Dialog waitingDialog;
    /**
     * Rating configurations that are passed unchanged into every IMKitRatingDialog shown by
     * popRateDialog.
     */
    protected IMKitRatingInfoModel customAI_ratingNew;
    protected IMKitRatingInfoModel customAI_ratingNew822;
    /**
     * When visible, enableInputBar pins this layout to the parent bottom while the input bar is
     * hidden, and unpins it when the bar returns.
     */
    protected View aiRateLayout;

    /**
     * Copied from chat options in onCreate. When true, robot mode shows the transfer button in
     * place of the close button.
     */
    protected boolean needShowAgentTransmitButton;
    /**
     * When set, closeCustomerChat rates and reports this member instead of the master picked from
     * receiverMembers.
     */
    protected Member needRateMember;
    /**
     * When set, it overrides the score flags in the finish response and supplies the score type.
     * After a successful rating for the same agent id, it is marked as scored.
     */
    protected ScoreFlag needRateFlag;
    protected Map<String, RateTagsConfig.BizRateInfo.BizRateTagsInfo.RateDetailInfo> customAI_robotRateDetails;
    protected Map<String, RateTagsConfig.BizRateInfo.BizRateTagsInfo.RateDetailInfo> customAI_agentRateDetails;

    // 参数部分
    protected String customAI_BU;//业务Bu
    /**
     * Only values above zero become the default order id of invoice cards; 0 leaves the id null.
     */
    protected long customAI_OrderId;//订单id
    protected String customAI_OrderDesc;//业务方自定义参数-desc
    protected String customAI_OrderTitle;//业务方自定义参数-title
    /**
     * Only replaced by non-empty ids in updateSessionId. It falls back into rating requests that
     * arrive without their own session id.
     */
    protected String customAI_sessionId;//机器人会话的sessionId

    protected String customAI_AIToken;
    protected String customAI_ProductId;
    /**
     * One of the four inputs that generateProfile merges into the profile sent with robot
     * requests.
     */
    protected String customAI_OrigToken;
    protected String customAI_ThirdPartyToken;

    /**
     * May be null; every use here checks it first. Its waited seconds drive the quit confirmation,
     * and each mode change posts one chat-status poll and one rate-status poll through it.
     */
    protected PollingManager customAI_PollingManager;
    /**
     * originProfile comes from the profile key of aiParam and is later extended with coordinates
     * by generateProfile.
     */
    protected String originProfile, exclusiveAgentId;
    /**
     * aiParam is parsed from options.aiParamStr, with the business-supplied key entry removed.
     */
    protected JSONObject aiParam, orderInfo;

    protected LinearLayout extendsLayout;
    protected IMTextView orderInfoTextView, orderStateTextView, otherOrderTextView;
    protected View orderTipView;
    /**
     * Pending entrance question built in setupChatOptions. It is sent once by onResume and then
     * set back to null.
     */
    protected AIMsgModel aiQuestion;
    /**
     * JSON text holding url, width, height and tip. It is consumed once by onResume and cleared
     * afterwards.
     */
    protected String aiImageInfoStr;

    protected String quickInputFAQUrl;
    /**
     * Keys of card messages already shown, created on first use. The message id is used as the key
     * when it is valid, otherwise the local id.
     */
    protected List<String> shownEBKCardMsgList;

    /**
     * Non-null only between requestGifts opening a dialog and onDialogClose. onPresent uses it to
     * choose between updating the dialog and updating the input bar.
     */
    private IMKitGiftDialog giftDialog;
    protected boolean isEbk = false;
    /**
     * Decided once in onCreate; isIMPlusFAQ_B combines it with isEbk.
     */
    protected boolean isFAQTestB = false;

    /**
     * Unregisters only when the flag says the receiver is registered. If unregisterReceiver
     * throws, the error is logged and the flag stays true.
     */
    public void unregisterListener() {
        if (screenReceiverRegistered && screenReceiver != null) {
            try {
                getContext().unregisterReceiver(screenReceiver);
                screenReceiverRegistered = false;
            } catch (Exception e) {
                LogUtils.e("error at unregisterListener AudioRecordButton", e.getMessage());
            }
        }
    }


    /**
     * Registers for screen-on, screen-off and user-present broadcasts. The flag turns true only
     * after registration succeeds, so a failed attempt can be repeated by the next call.
     */
    protected void registerListener() {
        if (!screenReceiverRegistered || screenReceiver == null) {
            if (screenReceiver == null) {
                screenReceiver = new ScreenReceiver();
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);

            try {
                getContext().registerReceiver(screenReceiver, filter);
                screenReceiverRegistered = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Listens for EVENT_INVOICE_CALLBACK and offers to send the chosen invoice as a card in this
     * chat. clean removes the listener again through unregisterInvoiceEvent.
     */
    protected void registerInvoiceEvent() {
        EventBusManager.registerRNEvent(this, "EVENT_INVOICE_CALLBACK",
            new CTIMRNEventCallback() {
                @Override
                public void invokeResponseCallback(String callbackName, org.json.JSONObject
                    jsonObject) {
                    // Null payloads are ignored without a dialog.
                    if (jsonObject == null) return;
                    // The chat's own order id is the default. A passJson whose source is not input
                    // replaces it with its own orderId. Example: customAI_OrderId 0 with source
                    // input leaves orderId null.
                    String orderId = customAI_OrderId > 0 ? String.valueOf(customAI_OrderId) : null;
                    String title = "", passJson;
                    String msgId = "";
                    try {
                        // org.json getString throws when tle or passJson is missing. The catch
                        // then keeps the values read so far and the dialog is still shown.
                        title = jsonObject.getString("tle");
                        passJson = jsonObject.getString("passJson");
                        if (!TextUtils.isEmpty(passJson)) {
                            com.alibaba.fastjson.JSONObject passObject = com.alibaba
                                .fastjson.JSONObject
                                .parseObject(passJson);
                            if (passObject != null) {
                                String source = passObject.getString("source");
                                msgId = passObject.getString("msgId");
                                if (!"input".equalsIgnoreCase(source)) {
                                    orderId = passObject.getString("orderId");
                                }

                                final String chatId = passObject.getString("chatId");
                                // Callbacks carrying a different chatId return here before any
                                // dialog, so only the page for the matching chat reacts.
                                if (!StringUtil.equalsIgnoreCase(chatId, AIGroupChatFragment.this.chatId)) {
                                    return;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    popInvoiceSendDialog(jsonObject, title, orderId, msgId);
                }
            });
    }

    /**
     * Dialog creation is posted to the UI thread. Cancelling does nothing. Confirming builds a
     * card extension of type 1 with the order id, sends it as a CARD02 custom message and posts
     * ActionInvoiceSelectedEvent with the chat and message ids.
     */
    private void popInvoiceSendDialog(final org.json.JSONObject jsonObject, final String title, final String orderId, final String msgId) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IMDialogHelper.createDialog(getContext(), StringResUtil.getString2(R.string.imkit_invoice_send_confirm),
                    new SpannableString(title), StringResUtil.getString2(R.string.key_common_button_hotelchat_send_msg),
                    StringResUtil.getString2(R.string.key_common_tip_hotelchat_cancel),
                    new IMDialogHelper.MultiClickCallback() {
                        @Override
                        public void onLeftClick2() {
                        }

                        @Override
                        public void onRightClick2() {
                            org.json.JSONObject jsonObject2 = SelfCardManager.getMsgExtFromCallback(
                                jsonObject, null,
                                1, orderId,
                                null, null);
                            mPresenter.sendCustomMessage(SelfCardManager.getCardMsgTitle(1),
                                "CARD02", jsonObject2);

                            EventBusManager.post(new ActionInvoiceSelectedEvent(chatId, msgId));
                        }
                    });
            }
        });
    }

    protected void unregisterInvoiceEvent() {
        EventBusManager.unregisterRNEvent(this, "EVENT_INVOICE_CALLBACK");
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // True in any app where APPUtil.isIBUAPP() holds. Otherwise it is true when the chat FAQ
        // test value is B in any letter case, since the value is upper-cased before comparing.
        isFAQTestB = APPUtil.isIBUAPP() || TextUtils.equals("B", IMPlusUtil.getChatFAQTest().toUpperCase());
        if (chatOptions != null) {
            needShowAgentTransmitButton = chatOptions.needShowAgentTransmitButton;
        }
        // Both registrations made here are undone in clean.
        registerListener();
        registerInvoiceEvent();
    }

    /**
     * Overridden with an empty body; onActivityCreated requests thread info for customerThreadID
     * instead.
     */
    @Override
    protected void getLatestThreadID() {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Thread info and group members are requested first; their callbacks arrive later and may
        // call fetchGroupMember-driven refreshes after setup.
        mPresenter.getThreadInfo(customerThreadID);
        // 获取群成员
        fetchGroupMember(false);
        // 设置是否支持机器人模式
        supportRobot = isSupportAIMode();
        // 设置相关的数据
        setupChatOptions(chatOptions);
        initInputRoomPickEntrance();
        // Runs after setupChatOptions, so the close button stays hidden whatever setChatRobotMode
        // chose, until the next mode change.
        enableCloseCustomBTN(false);
        // 关闭会话按钮
        closeCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 处于未转接状态；但是可以关闭转接的
                final boolean canCloseChat = !isChatRobotMode && !isDisallowClose;
                // Example: agent mode with isDisallowClose false closes the chat. Robot mode, or a
                // close that left isDisallowClose true, logs and goes back instead.
                if (canCloseChat) {
                    if (customAI_PollingManager != null) {
                        long waited = customAI_PollingManager.getWaitingSecs();
                        // checkShowQuitConfirm returns false in this class, so the confirmation
                        // only appears when a subclass overrides it. The waited seconds are
                        // forwarded so the dialog can show the wait.
                        if (checkShowQuitConfirm(waited)) {
                            popQuitConfirmDialog(false, true, waited, true);
                            return;
                        }
                    }
                    // First argument true: the page is left once the close succeeds; false marks
                    // this as a plain close rather than a queue quit.
                    closeCustomerChat(true, false);
                } else {
                    logClickAction("c_implus_endservice");
                    back();
                }
            }
        });

        transAgent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IMActionLogUtil.logCode("c_implus_humAgentSwitcher");
                transAgentByUser();
            }
        });


        // 自动进行连接
        if (!IMSDK.getService(IMConnectionService.class).isConnected()) {
            // When the socket is down, it reconnects and pulls messages as soon as the attempt
            // reports, whatever the error code.
            IMSDK.getService(IMConnectionService.class).connect(false, new IMResultCallBack() {
                @Override
                public void onResult(ErrorCode errorCode, Object o, Exception e) {
                    mPresenter.pullMessages();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pending entrance question and image go out before the NHT09 user-back system
        // message. onPause sends the matching user-left message, so every resume and pause is
        // announced in the chat.
        checkSendMsgWithin();
        // 发送消息进入IM
        mPresenter.sendCustomSysMessage(generateConversationType(), generateChatId(),
            StringResUtil.getString2(R.string.imkit_user_back),
            "NHT09", null, false);
    }

    /**
     * Sends the entrance question and image at most once each, since both fields are cleared after
     * use. A special question with no key goes through realSendAIText, which checks bizType and
     * mode. Any other question goes straight to the robot API without typing state.
     */
    private void checkSendMsgWithin() {
        // 自动发送消息
        if (aiQuestion != null) {
            if (aiQuestion.specialNoneKeyQ) {
                realSendAIText(aiQuestion, null, true);
            } else {
                internalSendAITextMessage(aiQuestion, null, false);
            }
            aiQuestion = null;
        }
        // 发送图片
        if (!TextUtils.isEmpty(aiImageInfoStr)) {
            com.alibaba.fastjson.JSONObject imageObj = com.alibaba.fastjson.JSONObject.parseObject(aiImageInfoStr);
            if (imageObj != null) {
                final String iurl = imageObj.getString("url");
                // With no url, no image is sent; a non-empty tip is shown as a local emptyTip
                // system message instead. The field is cleared here because the early return skips
                // the clear at the end.
                if (TextUtils.isEmpty(iurl)) {
                    String tip = imageObj.getString("tip");
                    if (!TextUtils.isEmpty(tip)) {
                        mPresenter.addUICustomSysMessage(tip, "emptyTip", "", true);
                    }
                    aiImageInfoStr = null;
                    return;
                }

                final String widthStr = imageObj.getString("width");
                final String heightStr = imageObj.getString("height");

                int width = 0;
                int height = 0;
                // Width and height stay 0 when a string is missing or not a number. Parsing stops
                // at the first failure, so a bad width also leaves height at 0.
                try {
                    width = Integer.valueOf(widthStr);
                    height = Integer.valueOf(heightStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                mPresenter.sendImageMessage(iurl, width, height);
            }
            aiImageInfoStr = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mPresenter.sendCustomSysMessage(generateConversationType(), generateChatId(),
            StringResUtil.getString2(R.string.imkit_user_left),
            "NHT09", null, false);
        // The foreground check runs on a worker thread. A background screen action is logged only
        // if the app is no longer in front.
        ThreadUtils.threadWork(new Runnable() {
            @Override
            public void run() {
                if (!PackageManagerUtil.isRunningForeground(BaseContextUtil.getApplicationContext())) {
                    logScreenAction("background");
                }
            }
        });
    }

    /**
     * cleanCacheQAModel runs on every call; everything after the pageCleaned check is meant to run
     * once per page.
     */
    @Override
    protected void clean() {
        cleanCacheQAModel();
        if (pageCleaned) return;

        if (customAI_PollingManager != null) {
            customAI_PollingManager.stopPollingSchedule(chatId);
        }
        unregisterListener();
        unregisterInvoiceEvent();
        logScreenAction("goback");
        super.clean();
    }

    /**
     * Calls the static clearCacheModels of the three QA message holders. Both clean and
     * onDestroyView use it.
     */
    protected void cleanCacheQAModel() {
        ChatUserQAMessageHolder.clearCacheModels();
        ChatUserQAFakeHolder.clearCacheModels();
        ChatUserQAFakeV2Holder.clearCacheModels();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cleanCacheQAModel();
        // Cancels a gift list request that is still running; requestGifts clears giftReqTag as
        // soon as any response arrives.
        if (!StringUtil.isEmpty(giftReqTag)) {
            IMHttpClientManager.instance().cancelRequest(giftReqTag);
        }
        // Metrics are logged only for robot-capable chats. They record gtype, an entrance of ai or
        // operator, and Y or N for a switch to an agent.
        if (supportRobot) {
            // 记录AI聊天的指标
            Map<String, Object> map = new HashMap<>();
            map.put("gtype", "" + bizType);
            map.put("entrance", entranceAIMode ? "ai" : "operator");
            map.put("result", switchAgent ? "Y" : "N");

            IMActionLogUtil.logCode("im_aichat", map);
        }
    }

    /**
     * With appendOnly the message is only marked ERROR and saved. Otherwise a CBZ06 custom message
     * gets a fresh stanza id and is resent over TCP. A non-empty text message is deleted and sent
     * again as new text. Anything else falls through to the parent's resend.
     */
    @Override
    public void reSendChatMessage(IMMessage message, boolean appendOnly) {
        if (appendOnly) {
            updateAIMessage(message, MessageSendStatus.ERROR);
        } else {
            String localId = message.getLocalId();
            String text = "";
            boolean isTextMsg = false;
            boolean forTCP = false;

            if (message != null && message.getContent() != null) {
                if (message.getContent() instanceof IMCustomMessage) {
                    IMCustomMessage customMessage = (IMCustomMessage) message.getContent();
                    String content = customMessage.getContent();
                    if (!TextUtils.isEmpty(content)) {
                        com.alibaba.fastjson.JSONObject object = com.alibaba.fastjson.JSONObject.parseObject(content);
                        if (object != null) {
                            String action = object.getString("action");
                            // Only custom messages whose JSON action is CBZ06 take the TCP resend
                            // path.
                            forTCP = StringUtil.equalsIgnoreCase(action, "CBZ06");
                        }
                    }
                } else if (message.getContent() instanceof IMTextMessage) {
                    IMTextMessage textMessage = (IMTextMessage) message.getContent();
                    isTextMsg = true;
                    text = textMessage.getText();
                }
            }

            // 重发，是使用TCP重发
            if (forTCP) {
                message.setLocalId(StanzaIdUtil.newStanzaId());
                // The stored row is found by the old local id captured before setLocalId, so the
                // database copy receives the new id.
                CTChatMessageDbStore.instance().updateLocalMsgLocalIdAndContentForConversationAndMsgId(chatId, localId, message);
            } else if (isTextMsg && !TextUtils.isEmpty(text)) {
                // The failed text bubble is removed before the same text is sent as a new message,
                // so the text does not show twice.
                mPresenter.actionDeleteMessage(message);
            }

            // 用于tcp重发
            if (forTCP) {
                realSendAIText(null, message, false);
            } else if (isTextMsg && !TextUtils.isEmpty(text)) {
                sendTextMessage(text);
            } else {
                super.reSendChatMessage(message, appendOnly);
            }
        }
    }

    // 真正发送消息和类似操作
    protected void realSendAIText(AIMsgModel question, IMMessage tcpMessage, boolean setNeedRating) {
        // Without a used bizType only a toast appears. Outside robot mode, or for a forceTCP
        // question, the socket path of the parent is used: a resend when tcpMessage is given, else
        // the question text. In robot mode the robot API is used with typing state. In the socket
        // branch, question must be non-null whenever tcpMessage is null.
        if (usedBizType()) {
            agentChatFinished = false;
            // && binds tighter than ||, so this reads: not in robot mode, or a non-null question
            // with forceTCP set.
            if (!isChatRobotMode || question != null && question.forceTCP) {
                preSendMessage(true);
                // 走的tcp, 包括机器人状态和转接失败状态
                if (tcpMessage != null) {
                    super.reSendChatMessage(tcpMessage, false);
                    IMActionLogUtil.logTrace("o_implus_reSendChatMessage", null);
                } else {
                    super.sendTextMessage(question.questionValue);
                    IMActionLogUtil.logTrace("o_implus_sendTextMessage", null);
                }
            } else {
                internalSendAITextMessage(question, tcpMessage, true);
                // setNeedRating here only controls scrolling to the bottom after a robot send.
                if (setNeedRating) {
                    scrollToBottom();
                }
                IMActionLogUtil.logDevTrace("dev_implus_internalSendAITextMessage", null);
            }

        } else {
            ChatCommonUtil.showToast(R.string.imkit_unused_biztype_action_tip);
        }
    }

    /**
     * Built with status 1 and handed to the presenter's normal send path, unlike robot questions,
     * which go to the HTTP API.
     */
    protected void internalSendAgentRateMessage(AIMsgModel question) {
        IMMessage message = buildCustomMessageB(question, null, generateAIMessageType(),
            1, generateProfile());
        if (message != null) {
            setMessageParams(message);
            mPresenter.sendMessage(message);
        }
    }

    protected void internalSendAITextMessage(AIMsgModel question, IMMessage sendingMessage, boolean isTyping) {
        internalSendAITextMessage_B(question, sendingMessage, isTyping);
    }

    /**
     * Shows and saves the message locally first, then posts it to the robot API with its local id
     * and the thread id. The response decides the final send status, the session id and whether an
     * agent has joined.
     */
    private void internalSendAITextMessage_B(AIMsgModel question, IMMessage sendingMessage, boolean isTyping) {
        preSendMessage(isTyping);

        agentChatFinished = false;
        try {
            // Parsing only checks that chatId is numeric. A non-numeric id throws, and the catch
            // below logs the error and sends nothing.
            Long.parseLong(chatId);
            int messageType = generateAIMessageType();
            // A resent message keeps its own XMPP message type when that type parses as an
            // integer; otherwise the subclass type is used.
            if (sendingMessage != null) {
                String type = MessageUtil.getXmppMessageType(sendingMessage);
                if (!TextUtils.isEmpty(type)) {
                    try {
                        messageType = Integer.valueOf(type);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A resent message is reused as it is; a new question is built, shown and saved here.
            final IMMessage message = buildAndSendMessageToUIAndDBB(question, sendingMessage, messageType, 0, generateProfile());
            String textMsgBody = MessageUtil.getXmppMessageBody(message, true);
            LogUtil.d("markMessageTime", "receiveTime = "
                + message.getReceivedTime() + ", messageId = " + message.getLocalId());
            // Starts a socket reconnect without a callback; the HTTP request below does not wait
            // for it.
            if (!IMSDK.getService(IMConnectionService.class).isConnected()) {
                IMSDK.getService(IMConnectionService.class).connect(false, null);
            }

            RobotItem robotItem = buildRobotItem(textMsgBody, question);
            final RobotMessageAPI.RobotMessageRequest request = new RobotMessageAPI.RobotMessageRequest(robotItem, message.getLocalId(), customerThreadID);

            IMHttpClientManager.instance().sendRequest(request, RobotMessageAPI.RobotMessageResponse.class, new IMResultCallBack<RobotMessageAPI.RobotMessageResponse>() {
                @Override
                public void onResult(ErrorCode errorCode, RobotMessageAPI.RobotMessageResponse robotMessageResponse, Exception e) {
                    if (errorCode == ErrorCode.SUCCESS) {
                        // Codes 0 and 3 count as accepted. With a msgId, the message takes that id
                        // and, when positive, the server create time as both sent and received
                        // time. Without a msgId, code 3 marks it SENT and code 0 marks it ERROR.
                        if (robotMessageResponse != null
                            && robotMessageResponse.status != null
                            && (robotMessageResponse.status.code == 0
                            || robotMessageResponse.status.code == 3)) {
                            if (!TextUtils.isEmpty(robotMessageResponse.msgId)) {
                                message.setMessageId(robotMessageResponse.msgId);
                                if (robotMessageResponse.msgCreateTime > 0) {
                                    message.setSentTime(robotMessageResponse.msgCreateTime);
                                    message.setReceivedTime(robotMessageResponse.msgCreateTime);
                                }

                                updateAIMessage(message, MessageSendStatus.SENT);
                            } else if (robotMessageResponse.status.code == 3) {
                                updateAIMessage(message, MessageSendStatus.SENT);
                            } else {
                                updateAIMessage(message, MessageSendStatus.ERROR);
                            }

                            // For codes 0 and 3 the session and agent state are updated whether or
                            // not a msgId came back.
                            updateSessionId(robotMessageResponse.sessionId);

                            IMPlusManager.logSession(customAI_sessionId, fromPageCode);

                            // When the response says an agent has joined, members are reloaded
                            // without a message refresh; otherwise the chat is put back into robot
                            // mode.
                            if (robotMessageResponse.hasAgent) {
                                fetchGroupMember(false);
                            } else {
                                setChatRobotMode(true, false, "sendAIQuestion");
                            }
                        } else {
                            updateAIMessage(message, MessageSendStatus.ERROR);
                        }
                    } else {
                        updateAIMessage(message, MessageSendStatus.ERROR);
                    }
                }
            });
        } catch (Exception e) {
            LogUtils.e("sendTextMessage failed:", e.getMessage());
        }
    }

    public abstract void preSendMessage(boolean isTyping);

    /**
     * Called with false after the agent ends the chat and after the gift dialog closes.
     */
    protected abstract void enableCommentEnterView(boolean enabled);

    /**
     * Convenience overload that stores the returned session id when the call succeeds.
     */
    protected void callAgentBySendAIMsg(String source) {
        callAgentBySendAIMsg(source, new IMResultCallBack<String>() {
            @Override
            public void onResult(ErrorCode errorCode, String sessionId, Exception e) {
                if (errorCode == ErrorCode.SUCCESS) {
                    updateSessionId(sessionId);
                }
            }
        });
    }

    /**
     * Narrows the robot response to its session id, passing null when the response itself is null.
     */
    protected void callAgentBySendAIMsg(String source, final IMResultCallBack<String> result) {
        callAgentBySendAIMsg_B(source, new IMResultCallBack<RobotMessageAPI.RobotMessageResponse>() {
            @Override
            public void onResult(ErrorCode errorCode, RobotMessageAPI.RobotMessageResponse robotMessageResponse, Exception e) {
                if (result != null) {
                    result.onResult(errorCode, robotMessageResponse == null ? null : robotMessageResponse.sessionId, e);
                }
            }
        });
    }

    /**
     * Posts an agent-scene question to the robot API without showing or saving it. The message is
     * built only to produce the body and a request id, and aiCmd is derived from questionKey. Any
     * exception, including a non-numeric chatId, is logged; in that case this method does not
     * invoke the callback.
     */
    protected void callAgentBySendAI(String questionVal, String questionKey, String from, final IMResultCallBack<RobotMessageAPI.RobotMessageResponse> result) {
        try {
            Long.parseLong(chatId);
            int messageType = generateAIMessageType();
            AIMsgModel question = new AIMsgModel();
            question.questionValue = questionVal;

            question.questionKey = questionKey;
            question.aiCmd = RobotMessageAPI.AICMD.getCmdFromKey(question.questionKey);
            question.entrance = from;
            question.msgScene = AIMsgModel.MsgScene.AGENT.getScene();

            IMMessage message = buildCustomMessageB(question, null, messageType, 0, generateProfile());
            // Gives this unsent message its own stanza id, which the request carries as its
            // message id.
            message.setLocalId(StanzaIdUtil.newStanzaId());
            String textMsgBody = MessageUtil.getXmppMessageBody(message, true);
            LogUtil.d("markMessageTime", "receiveTime = "
                + message.getReceivedTime() + ", messageId = " + message.getLocalId());

            RobotItem robotItem = buildRobotItem(textMsgBody, question);
            final RobotMessageAPI.RobotMessageRequest request = new RobotMessageAPI.RobotMessageRequest(robotItem, message.getLocalId(), customerThreadID);

            IMHttpClientManager.instance().sendRequest(request, RobotMessageAPI.RobotMessageResponse.class, result);
        } catch (Exception e) {
            LogUtils.e("sendTextMessage failed:", e.getMessage());
        }
    }

    /**
     * Uses the fixed agent-service text with the DirectAgent key, so every agent request built
     * here maps to the aiCmd for that key.
     */
    private void callAgentBySendAIMsg_B(String source, final IMResultCallBack<RobotMessageAPI.RobotMessageResponse> result) {
        callAgentBySendAI(StringResUtil.getString2(R.string.key_im_servicechat_txtagentservice), "DirectAgent", source, result);
    }

    protected abstract RobotItem buildRobotItem(String msgBody, AIMsgModel question);

    protected abstract int generateAIMessageType();

    @Override
    protected boolean isSendTypingMessage() {
        return true;
    }

    /**
     * Sets the status, saves the message locally, lets the chat manager insert any cached
     * receipts, then hands the presenter a one-item received list to refresh the row.
     */
    protected void updateAIMessage(final IMMessage message, final MessageSendStatus updateStatus) {
        message.setSendStatus(updateStatus);
        final List<IMMessage> messages = new ArrayList<>();
        messages.add(message);
        IMSDK.getService(IMConversationService.class).saveMessageToLocal(message, null, false);
        IMChatManager.instance().checkAndInsertCachedReceiptMsg();
        mPresenter.appendReceiveMessage(messages);
    }

    /**
     * Hook that returns false in this class, which stops the close button from showing the quit
     * confirmation.
     */
    protected boolean checkShowQuitConfirm(long secs) {
        return false;
    }

    /**
     * Builds the exit-queue confirmation. With needInterval, the description shows the waited
     * minutes, with the number coloured. Confirming closes the chat as a quit. Cancelling goes
     * back only when backWhenCancel is set.
     */
    protected void popQuitConfirmDialog(final boolean backWhenCancel,
                                        final boolean backAfterClose,
                                        final long interval, final boolean needInterval) {
        quitConfirmDialogShown = true;
        Spannable description = null;
        if (needInterval) {
            long minute = 0;
            String des = "";
            // Waits that PollingManager judges long show a fixed 15 instead of the computed
            // minutes.
            if (PollingManager.isLongTimeWait(interval)) {
                minute = 15L;
                des = String.format(StringResUtil.getString2(R.string.imkit_ai_agent_waiting_over_time), Long.valueOf(15L));
            } else {
                // Rounds seconds up to whole minutes. Example: 125 s gives 125 / 60 = 2, plus 1
                // for the 5 s remainder, so 3. 120 s gives exactly 2.
                long left = interval % 60;
                minute = interval / 60 + (left > 0 ? 1 : 0);
                // 设置入Q格式
                des = String.format(StringResUtil.getString2(R.string.imkit_ai_agent_waiting_time), Long.valueOf(minute));
            }


            // Finds the first place the minute number appears in the formatted text and colours
            // exactly its digits.
            int index = des.indexOf(String.valueOf(minute));
            description = new SpannableString(des);
            description.setSpan(new ForegroundColorSpan(0xFF287DFA), index, index + String.valueOf(minute).length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }


        // The dialog is kept in waitingDialog; confirm and cancel map to onRightClick2 and
        // onLeftClick2 below.
        waitingDialog = IMDialogHelper.createDialog(getContext(),
            StringResUtil.getString2(R.string.key_im_servicechat_exitqueue),
            description,
            StringResUtil.getString2(R.string.key_im_servicechat_confirm),
            StringResUtil.getString2(R.string.key_common_tip_hotelchat_cancel), new IMDialogHelper.MultiClickCallback() {

                @Override
                public void onLeftClick2() {
                    if (backWhenCancel) {
                        directBack();
                    }
                }

                @Override
                public void onRightClick2() {
                    closeCustomerChat(backAfterClose, true);
                }
            });
    }

    /**
     * Works only with a used bizType. It hides the keyboard and fills the submit model, with an
     * empty sessionId falling back to the current session. It adjusts the agent's display name and
     * shows the rating dialog from the bottom. Exceptions while building the dialog are printed
     * and swallowed.
     */
    protected void popRateDialog(final IMMessage imMessage,
                                 final IMKitRateDialog.ServiceUser serviceUser,
                                 ChatScoreAPI.ScoreType scoreType,
                                 final int needScoreType,
                                 final String workSheetID,
                                 final String sessionId,
                                 final String triggerSource,
                                 final IMKitRateDialog.OnRateListener onRateListener) {

        if (usedBizType()) {
            // 隐藏键盘
            InputMethodUtils.hideSoftKeyboard(getView());

            IMKitRateDialog.SubmitRateModel submitRateModel = new IMKitRateDialog.SubmitRateModel();
            submitRateModel.scoreType = scoreType;
            submitRateModel.workSheetId = workSheetID;
            if (imMessage != null) {
                submitRateModel.messageId = imMessage.getMessageId();
            }
            submitRateModel.groupId = generateChatId();
            submitRateModel.sessionId = TextUtils.isEmpty(sessionId) ? customAI_sessionId : sessionId;
            submitRateModel.triggerSource = triggerSource;
            submitRateModel.bizType = bizType;

            final SpecialNickConfig.SpecialNickModel specialNickModel = specializeMsgSenderNick();
            // For non-robot users with a special-nick config, the name gets the supplier prefix or
            // the default agent label. Example: prefix P and name N give P：N. A name already
            // starting with P is left unchanged, so repeated calls do not stack prefixes.
            if (specialNickModel != null && !serviceUser.isBot) {
                //非机器人且存在特殊处理配置, 可分别特殊处理前缀
                String afterNick = "";
                if (serviceUser.isSupplier) {
                    afterNick = specialNickModel.agentPrefix;
                } else {
                    afterNick = specialNickModel.defaultAgent;
                }
                if (!TextUtils.isEmpty(afterNick) && (TextUtils.isEmpty(serviceUser.name)
                    || !serviceUser.name.startsWith(afterNick))) {
                    serviceUser.name = afterNick + "：" + serviceUser.name;
                }
            }

            Context context = getContext();
            // Skipped when the fragment has no context, for example after it is detached.
            if (context != null) {
                try {
                    new IMKitRatingDialog(context, serviceUser, imMessage, needScoreType,
                        customAI_ratingNew, customAI_ratingNew822, submitRateModel, onRateListener, isEbk).showAtBottom();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            ChatCommonUtil.showToast(R.string.imkit_unused_biztype_action_tip);
        }
    }

    /**
     * Acts only when sendingMessage is null. It builds the message, sets params, shows it through
     * the presenter, whose returned message replaces the built one, and saves it. A failed save
     * marks the saved data ERROR. A message passed in is returned untouched.
     */
    protected IMMessage buildAndSendMessageToUIAndDBB(AIMsgModel question, IMMessage sendingMessage, int messageType, int messageStatus, String profile) {
        if (sendingMessage == null) {
            sendingMessage = buildCustomMessageB(question, sendingMessage, messageType, messageStatus, profile);
            setMessageParams(sendingMessage);
            sendingMessage = mPresenter.sendMessageOnUI(sendingMessage, true, false);

            IMSDK.getService(IMConversationService.class).saveMessageToLocal(sendingMessage, new IMResultCallBack() {
                @Override
                public void onResult(ErrorCode errorCode, Object data, Exception e) {
                    if (errorCode != ErrorCode.SUCCESS) {
                        updateAIMessage((IMMessage) data, MessageSendStatus.ERROR);
                    }
                }
            }, true);
        }
        return sendingMessage;
    }


    // 用于IMPlusNew生成消息体
    protected abstract IMMessage buildCustomMessageB(AIMsgModel question, IMMessage sendingMessage, int messageType, int messageStatus, String profile);

    /**
     * Empty ids are ignored, so a response without a session keeps the current one. A new id is
     * also pushed to the input bar.
     */
    @Override
    public void updateSessionId(String sessionId) {
        if (!TextUtils.isEmpty(sessionId)) {
            customAI_sessionId = sessionId;
            chatMessageInputBar.setSessionId(sessionId);
        }
    }

    /**
     * Follows up a finished rating in this chat by sending its question. Bot ratings go to the
     * robot API; agent ratings go through the normal send path. Events without question text do
     * nothing.
     */
    @Subscribe
    public void onEvent(final ActionRateFinishEvent event) {
        if (event != null) {
            if (StringUtil.equalsIgnoreCase(event.chatId, generateChatId())) {
                if (event.qa != null && !TextUtils.isEmpty(event.qa.questionValue)) {
                    if (event.isBot) {
                        internalSendAITextMessage(event.qa, null, false);
                    } else {
                        internalSendAgentRateMessage(event.qa);
                    }
                }
            }
        }
    }

    /**
     * Not filtered by chat id. A question that asks for an agent is only sent in robot mode;
     * otherwise a toast says an agent was already requested. Related-FAQ questions pass through
     * realSendAIText and its checks; others go straight to the robot API.
     */
    @Subscribe
    public void onEvent(AIChatQuestionEvent event) {
        if (event != null) {
            if (event.question != null && !TextUtils.isEmpty(event.question.questionValue)) {
                if (!event.isTransAgent || isChatRobotMode) {
                    if (event.source == AIChatQuestionEvent.QSource.REL_FAQ) {
                        realSendAIText(event.question, null, true);
                    } else {
                        internalSendAITextMessage(event.question, null, true);
                    }
                } else {
                    ChatCommonUtil.showToast(R.string.key_im_servicechat_toast_hascallagent);
                    return;
                }
            }
        }
    }

    /**
     * Not filtered by chat id. It shows loading and asks the robot API for an agent using the
     * event's reason.
     */
    @Subscribe
    public void onEvent(final IMKitToAgentEvent event) {
        if (event != null) {
            refreshLoadingDialog(true);
            callAgentBySendAIMsg(event.getReason(), new IMResultCallBack<String>() {
                @Override
                public void onResult(ErrorCode errorCode, String sessionId, Exception e) {
                    refreshLoadingDialog(false);
                    // The origin message's holder status goes back to 0 on every result. It is
                    // deleted only when the request succeeded.
                    event.getOriginMsg().currentHolderStatus = 0;
                    if (errorCode == ErrorCode.SUCCESS) {
                        updateSessionId(sessionId);
                        mPresenter.actionDeleteMessage(event.getOriginMsg());
                    }
                }
            });
        }
    }

    /**
     * Handles forward actions for this chat only. NBZ12 calls finishedByAgent. NBZ17 returns to
     * robot mode. CBZ19 switches to agent mode with hasAgent true, reloads members and messages,
     * and drops the local waiting message. NBZ10 reads a code from the system message ext. NBZ11
     * switches to agent mode without hasAgent. Each mode change polls chat and rate status once.
     */
    @Subscribe
    public void onEvent(final ForwardCustomEvent event) {
        if (event == null || event.mMessage == null) return;
        if (!StringUtil.equalsIgnoreCase(event.mMessage.getPartnerJId(), generateChatId())) return;

        LogUtil.d("ForwardCustomEvent", "action = " + event.action);
        if (TextUtils.equals("NBZ12", event.action)) {
            finishedByAgent();
        } else if (TextUtils.equals("NBZ17", event.action)) {
            // 转接人工失败, 转机器人接待
            setChatRobotMode(true, false, "CUSTOMER_SYS_CUS_FAILED_CODE");
            if (customAI_PollingManager != null) {
                customAI_PollingManager.postGetChatStatusOnce();
                customAI_PollingManager.postGetRateStatusOnce();
            }
        } else if (TextUtils.equals("CBZ19", event.action)) {
            // 转人工
            switchAgent = true;
            setChatRobotMode(false, true, "CUSTOMER_CUS_START_CODE");
            fetchGroupMember(true);
            // 删除等待消息体
            mPresenter.removeUIMessage("android_waiting_message_local_id");
            if (customAI_PollingManager != null) {
                customAI_PollingManager.postGetChatStatusOnce();
                customAI_PollingManager.postGetRateStatusOnce();
            }
        } else {
            IMMessageContent content = event.mMessage.getContent();
            if (content == null) {
                return;
            }
            if (TextUtils.equals("NBZ10", event.action)) {
                // 转人工
                IMCustomSysMessage customMsg = (IMCustomSysMessage) content;
                String extStr = customMsg.getExt();
                JSONObject tmpObj = JSONObject.parseObject(extStr);
                if (tmpObj == null) {
                    return;
                }

                String code = tmpObj.getString("code");
                // Code 200 switches to agent mode with hasAgent true and removes the waiting
                // message. Code 201 switches without hasAgent. Other codes, or an ext that parses
                // to null, change nothing.
                if (TextUtils.equals(code, "200")
                    || TextUtils.equals(code, "201")) {
                    // 转人工
                    switchAgent = true;
                    boolean success = "200".equals(code);
                    setChatRobotMode(false, success, "AI_CHAT_FORWARD_NOTICE");
                    if (customAI_PollingManager != null) {
                        customAI_PollingManager.postGetChatStatusOnce();
                        customAI_PollingManager.postGetRateStatusOnce();
                    }

                    if (success) {
                        // 删除等待消息体
                        mPresenter.removeUIMessage("android_waiting_message_local_id");
                    }
                }
            } else if (TextUtils.equals("NBZ11", event.action)) {
                switchAgent = true;
                setChatRobotMode(false, false, "CUSTOMER_SYS_CUS_START_CODE");
                if (customAI_PollingManager != null) {
                    customAI_PollingManager.postGetChatStatusOnce();
                    customAI_PollingManager.postGetRateStatusOnce();
                }
            }
        }
    }

    /**
     * Opens the rating dialog for a rate invitation in this chat with trigger source invite. A
     * successful submit opens the gift dialog when gifts are enabled.
     */
    @Subscribe
    public void onEvent(final AIRateMessageClickEvent event) {
        if (event != null && !TextUtils.isEmpty(event.chatID) && TextUtils.equals(this.chatId, event.chatID)) {
            IMKitRateDialog.ServiceUser serviceUser = new IMKitRateDialog.ServiceUser();
            serviceUser.chatId = generateChatId();
            Member agent = null;

            // 群聊
            if (event.message.getConversationType() == ConversationType.GROUP_CHAT) {
                // When the sender is not in the local member store, only uid is set and agent
                // stays null, so invokeGiftDialog later does nothing.
                IMGroupMember groupMember = CTChatGroupMemberDbStore.instance().getGrogupMember(event.message.getPartnerJId(),
                    event.message.getSenderJId());
                serviceUser.uid = event.message.getSenderJId();
                LogUtil.d("refreshTitle", "reload nick");
                if (groupMember != null) {
                    serviceUser.avatar = groupMember.getPortraitUrl();
                    serviceUser.uid = groupMember.getUserId();
                    serviceUser.name = groupMember.getDisPlayPersonName();
                    serviceUser.isBot = false;
                    serviceUser.isSupplier = UserRoleV2Util.isSupplierAgent(groupMember.getUserRole());
                    agent = convertIMGroupMember(groupMember);
                }
            }

            ChatScoreAPI.ScoreType scoreType = ChatScoreAPI.ScoreType.getType(event.scoreType);
            // An unknown score type falls back to VENDOR for supplier agents and OP otherwise; a
            // sender found as no group member counts as non-supplier.
            if (scoreType == ChatScoreAPI.ScoreType.UNKNOWN) {
                scoreType = serviceUser.isSupplier ? ChatScoreAPI.ScoreType.VENDOR : ChatScoreAPI.ScoreType.OP;
            }

            final Member finalAgent = agent;
            popRateDialog(event.message, serviceUser, scoreType, event.score, String.valueOf(event.worksheetId),
                event.sessionId, "invite", new IMKitRateDialog.OnRateListener() {
                    @Override
                    public void onSubmit(IMResultCallBack.ErrorCode errorCode, boolean submitSuc) {
                        if (errorCode == IMResultCallBack.ErrorCode.SUCCESS && submitSuc && inputOptions.needGift) {
                            invokeGiftDialog(finalAgent, false);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
        }
    }

    /**
     * Maps transfer system actions for this chat to typing statuses. NBZ25 gives 5, NBZ26 gives 6,
     * and NBZ64 to NBZ67 give 7. NBZ66 also reloads members.
     */
    @Subscribe
    public void onEvent(TransferCustomEvent transferCustomEvent) {
        if (transferCustomEvent == null || transferCustomEvent.mMessage == null) return;
        if (!StringUtil.equalsIgnoreCase(transferCustomEvent.mMessage.getPartnerJId(), generateChatId())) return;

        if (!TextUtils.isEmpty(transferCustomEvent.action) && transferCustomEvent.mMessage != null
            && transferCustomEvent.mMessage.getContent() instanceof IMCustomSysMessage) {
            String conversationAction = ((IMCustomSysMessage) transferCustomEvent.mMessage.getContent()).getAction();
            LogUtil.d("customerTransfer", "action = " + conversationAction);
            if (TextUtils.equals(conversationAction, "NBZ25")) {
                refreshTypingStatus(5, chatId, transferCustomEvent.mMessage.getSenderJId());
            } else if (TextUtils.equals(conversationAction, "NBZ26")) {
                refreshTypingStatus(6, chatId, transferCustomEvent.mMessage.getSenderJId());
            } else if (TextUtils.equals(conversationAction, "NBZ65")) {

                // 转接代码
                refreshTypingStatus(7, chatId, transferCustomEvent.mMessage.getSenderJId());

                try {
                    // NBZ65 reads targetGid from the ext. The same chat only reloads members.
                    // Another chat opens that chat and finishes this activity. An empty gid is
                    // only logged.
                    org.json.JSONObject jsonObject = new org.json.JSONObject(((IMCustomSysMessage) transferCustomEvent.mMessage.getContent()).getExt());
                    String gid = jsonObject.optString("targetGid");
                    if (TextUtils.isEmpty(gid)) {
                        LogUtil.d("customerTransfer", "gid is null");
                    } else {
                        if (TextUtils.equals(gid, chatId)) {
                            fetchGroupMember(false);
                            LogUtil.d("customerTransfer", "gid is same as current chatId, gid = " + gid);
                        } else {
                            String bu = jsonObject.optString("targetBizType");
                            // targetBizType becomes the group type, with 1110 as the fallback that
                            // StringUtil.toInt returns when it cannot convert the text.
                            int gtype = StringUtil.toInt(bu, 1110);
                            LogUtil.d("customerTransfer", "buType = " + bu + ", gType = " + gtype);
                            if (getActivity() != null) {
                                ChatActivity.startChatDetailFromAIPage(getActivity(), gid, gtype, isIMPlusNew());
                                getActivity().finish();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (TextUtils.equals(conversationAction, "NBZ64")) {
                refreshTypingStatus(7, chatId, transferCustomEvent.mMessage.getSenderJId());
            } else if (TextUtils.equals(conversationAction, "NBZ67")) {
                refreshTypingStatus(7, chatId, transferCustomEvent.mMessage.getSenderJId());
            } else if (TextUtils.equals(conversationAction, "NBZ66")) {
                refreshTypingStatus(7, chatId, transferCustomEvent.mMessage.getSenderJId());
                fetchGroupMember(false);
            }
        }
    }

    // 坐席结束会话
    protected void finishedByAgent() {
        // isDisallowClose is cleared first so setChatRobotMode can turn robot mode back on. The
        // method then disables the comment entry, marks the chat finished, resets
        // needAgentWhenSendMsg from the current mode, polls once and tells the input bar the chat
        // ended.
        isDisallowClose = false;
        setChatRobotMode(true, false, "finishedByAgent");
        enableCommentEnterView(false);
        agentChatFinished = true;
        startChatSucceeded = false;
        needAgentWhenSendMsg = chatOptions.currentMode == 6;
        if (customAI_PollingManager != null) {
            customAI_PollingManager.postGetChatStatusOnce();
            customAI_PollingManager.postGetRateStatusOnce();
        }
        chatMessageInputBar.onChatFinished();
    }

    /**
     * 获取群内活跃成员，最多100个
     */
    protected void fetchGroupMember(final boolean needRefresh) {
        // Fetches up to 100 active members. receiverMembers is filled only while it is empty, so
        // later fetches keep the first list. onGroupMemberRefresh still runs on every successful
        // fetch.
        IMSDK.getService(IMGroupService.class).fetchGroupActiveMembers(chatId, 100, new IMResultCallBack<ArrayList<IMGroupMember>>() {
            @Override
            public void onResult(ErrorCode errorCode, ArrayList<IMGroupMember> imGroupMembers, Exception e) {
                if (errorCode == ErrorCode.SUCCESS && imGroupMembers != null) {
                    if (receiverMembers != null && receiverMembers.size() == 0) {
                        receiverMembers = convertIMGroupMember(imGroupMembers);
                    }
                    onGroupMemberRefresh(needRefresh);
                }
            }
        });
    }

    /**
     * The message refresh is posted to the UI thread only when asked for; in this class only the
     * CBZ19 branch asks.
     */
    protected void onGroupMemberRefresh(boolean needRefresh) {
        // 判断开启刷新
        if (needRefresh) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPresenter.refreshMessages();
                }
            });
        }
    }

    protected abstract boolean isSupportAIMode();

    protected abstract void setupSubClassChatOptions(ChatActivity.Options options);


    // 设置chatOptions的数据，子类可以重写之
    protected void setupChatOptions(ChatActivity.Options options) {
        // Copies options into fields, builds the pending entrance question, parses aiParam, lets
        // the subclass read its own options, shows the business-off entry if needed and finally
        // applies the initial mode. With null options, aiMode stays true and every field keeps its
        // current value.
        boolean aiMode = true;
        if (options != null) {
            bizTypeUnused = options.bizTypeUnused;
            // currentMode of 2 or below starts robot mode and mode 6 sets needAgentWhenSendMsg;
            // exclusive mode follows configChatMode 2 and robot support follows configAgentMode 1.
            aiMode = options.currentMode <= 2;
            needAgentWhenSendMsg = options.currentMode == 6;
            isExclusiveMode = options.configChatMode == 2;
            supportRobot = options.configAgentMode == 1;
            entranceAIMode = aiMode && supportRobot;
            fromPageCode = options.fromPageCode;
            if (usedBizType()) {
                String msg = options.aiQAValue;
                String key = options.aiQAKey;
                boolean special = options.aiQASpecial;
                if (!TextUtils.isEmpty(msg)) {
                    aiQuestion = new AIMsgModel();
                    aiQuestion.questionValue = msg;
                    aiQuestion.specialNoneKeyQ = special;
                    // A special question uses key AI with no passthrough. Otherwise the given key
                    // is used with faq passthrough. Example: aiQAValue set, aiQASpecial false,
                    // entering in robot mode with robot support gives stayInQOnEntranceStatus
                    // true.
                    if (special) {
                        aiQuestion.questionKey = "AI";
                    } else {
                        aiQuestion.passthrough = "faq";
                        aiQuestion.questionKey = key;
                    }
                    aiQuestion.aiCmd = RobotMessageAPI.AICMD.getCmdFromKey(aiQuestion.questionKey);
                    if (entranceAIMode && !special) {
                        stayInQOnEntranceStatus = true;
                    }
                    aiQuestion.msgScene = AIMsgModel.MsgScene.ENTRANCE.getScene();
                }
                aiImageInfoStr = options.aiImgInfoStr;
            }

            String ai_param = options.aiParamStr;
            if (!TextUtils.isEmpty(ai_param)) {
                // A null parse result is replaced by an empty object, so the key removal and
                // profile read below have an object to work on.
                aiParam = com.alibaba.fastjson.JSONObject.parseObject(ai_param);
                if (aiParam == null) {
                    aiParam = new com.alibaba.fastjson.JSONObject();
                }
                // 移除业务侧传递的key
                aiParam.remove("key");
                originProfile = aiParam.getString("profile");
            }
        }

        setupSubClassChatOptions(options);

        // 如果未使用bizType，则展示业务下线入口
        if (!usedBizType()) {
            initBizTypeOffView();
        }

        // hasAgent is still false at this point unless setupSubClassChatOptions set it.
        setChatRobotMode(aiMode, hasAgent, "setupChatOptions");
    }

    /**
     * Central mode switch. It resets waiting counters in robot mode and re-shows the input bar
     * when leaving the entrance queue state. It swaps the close and transfer buttons, updates the
     * input bar, and logs a trace tagged with source.
     */
    protected void setChatRobotMode(boolean aiMode, boolean agent, String source) {
        // 机器人模式下的接待
        hasAgent = agent;
        // Robot mode holds only when it is requested, supported and not blocked. Example: aiMode
        // true with isDisallowClose true still gives agent mode.
        isChatRobotMode = aiMode && supportRobot && !isDisallowClose;

        //页面翻译逻辑
        changeTranslateStatusWithMode();

        // 清除等待聊天时间
        if (isChatRobotMode) {
            if (customAI_PollingManager != null) {
                customAI_PollingManager.setWaitingSecs(0);
                // 设置阻塞聊天的系统时间
                customAI_PollingManager.setWaitingQC(0);
            }
        }

        // Runs after isChatRobotMode is recomputed, so only a switch into agent mode releases the
        // entrance queue state.
        if (checkStayOnQStatus() && !isChatRobotMode) {
            enableInputBar(true);
            stayInQOnEntranceStatus = false;
        }

        // Example: needShowAgentTransmitButton true in robot mode shows transfer and hides close,
        // while agent mode shows close and hides transfer. With it false, close is shown in both
        // modes.
        boolean showCloseBTN = !needShowAgentTransmitButton || !isChatRobotMode;
        // 显示关闭会话按钮
        enableCloseCustomBTN(showCloseBTN);

        //转接人工按钮。和关闭会话按钮逻辑相反
        enableTransAgentBTN(!showCloseBTN);

        // isIMPlusNew returns true in this class. So while noAIMode holds, the input bar's robot
        // mode is not set, and outside production the hint only gains an -R or -A suffix.
        if (isIMPlusNew() && noAIMode) {
            // 非生产环境展示tag
            if (IMSDK.getSDKOptions().envType != EnvType.PRD) {
                chatMessageInputBar.setInputTip(StringResUtil.getString2(R.string.key_im_servicechat_inputprompt) + (isChatRobotMode ? "-R" : "-A"));
            }
        } else {
            // Exclusive chats keep the input bar out of robot mode even when the chat is in robot
            // mode.
            isInputRobotMode = isChatRobotMode && !isExclusiveMode;
            chatMessageInputBar.setRobotMode(isInputRobotMode);
            LogUtil.d("ChatMode_Set", "supportRobot = " + supportRobot + ", isExclusiveMode = "
                + isExclusiveMode + ", isDisallowClose = " + isDisallowClose + ", robotMode = " + aiMode + ", hasAgent = " + agent);
        }

        Map<String, Object> map = new HashMap<>();
        map.put("step", source);
        map.put("robotMode", aiMode);
        map.put("hasAgent", agent);
        map.put("supportRobot", supportRobot);
        map.put("isDisallowClose", isDisallowClose);
        map.put("isChatRobotMode", isChatRobotMode);

        IMActionLogUtil.logDevTrace("dev_implus_setChatRobotMode", map);
    }

    protected void enableCloseCustomBTN(boolean show) {
        // needCloseBTN can force the button hidden whatever the mode asks for.
        if (!needCloseBTN()) {
            closeCustomer.setVisibility(View.GONE);
        } else {
            closeCustomer.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    protected void enableTransAgentBTN(boolean show) {
        if (!needTransAgentBTN()) {
            transAgent.setVisibility(View.GONE);
        } else {
            if (show) {
                //只在转人工按钮显示时进行曝光日志监控
                IMActionLogUtil.logTrace("o_implus_humAgentSwither", null);
            }
            transAgent.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns true only when the visibility actually changed. On a change, the visible rate and
     * guide layouts are pinned to the parent bottom when the bar hides and unpinned when it shows.
     * Showing the bar also shows a toast asking for a question.
     */
    protected boolean enableInputBar(boolean show) {
        boolean refresh = false;
        if (chatMessageInputBar != null) {
            if (show && chatMessageInputBar.getVisibility() != View.VISIBLE) {
                chatMessageInputBar.setVisibility(View.VISIBLE);
                refresh = true;
            } else if (!show && chatMessageInputBar.getVisibility() == View.VISIBLE) {
                chatMessageInputBar.setVisibility(View.GONE);
                refresh = true;
            }

            if (refresh) {
                if (aiRateLayout != null) {
                    if (aiRateLayout.getVisibility() == View.VISIBLE) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) aiRateLayout.getLayoutParams();
                        if (params != null) {
                            if (show) {
                                params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            } else {
                                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            }
                            aiRateLayout.setLayoutParams(params);
                        }
                    }
                }

                if (chat_extend_guide != null) {
                    if (chat_extend_guide.getVisibility() == View.VISIBLE) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) chat_extend_guide.getLayoutParams();
                        if (params != null) {
                            if (show) {
                                params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            } else {
                                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            }
                            chat_extend_guide.setLayoutParams(params);
                        }
                    }
                }

                if (show) {
                    ChatCommonUtil.showToast(R.string.key_im_servicechat_tips_inputquestion);
                }
            }
        }

        return refresh;
    }

    // 主动转接人工服务
    protected void transAgentByUser() {
        // Asks the waiting-estimate API before transferring. On success with isWorking, it
        // confirms and shows the queue size and wait. Outside working time it shows the server
        // message or a default notice. Any failure still shows the confirmation, without numbers.
        refreshLoadingDialog(true);
        IMHttpClientManager.instance().sendRequest(new EvaluateWatingAPI.EvaluateWatingRequest(bizType, customAI_sessionId, generateProfile()),
            EvaluateWatingAPI.EvaluateWatingResponse.class, new IMResultCallBack<EvaluateWatingAPI.EvaluateWatingResponse>() {
                @Override
                public void onResult(final ErrorCode errorCode, final EvaluateWatingAPI.EvaluateWatingResponse evaluateWatingResponse, Exception e) {
                    // The answer comes on the network thread; the dialogs below are built on the UI thread.
                    ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    // When FakeDataUtil.canGoTestCode() is true, fake waiting data is written into
                    // the response before it is read.
                    if (FakeDataUtil.canGoTestCode()) {
                        FakeDataUtil.makeFakeWaiting(evaluateWatingResponse);
                    }
                    refreshLoadingDialog(false);

                    if (errorCode == ErrorCode.SUCCESS && evaluateWatingResponse != null
                        && evaluateWatingResponse.status != null && evaluateWatingResponse.status.code == 0) {
                        // Passes the current AI token together with the response's third-party
                        // token to updateAIToken.
                        updateAIToken(customAI_AIToken, evaluateWatingResponse.thirdPartyToken);
                        if (evaluateWatingResponse.isWorking) {
                            popTransAgentConfirmDialog(evaluateWatingResponse.message, evaluateWatingResponse.waitingHumanNumber, evaluateWatingResponse.waitingTime);
                        } else {
                            // 不在人工服务时间
                            String tip = !TextUtils.isEmpty(evaluateWatingResponse.message) ? evaluateWatingResponse.message
                                : StringResUtil.getString2(R.string.imkit_ai_offline_time);
                            IMDialogHelper.showNotify(getContext(), tip, null);
                        }
                    } else {
                        popTransAgentConfirmDialog(null, 0, 0);
                    }
                    }
                    });
                }
            });
    }

    /**
     * Confirming logs the click and requests an agent with source clientEntrance; cancelling does
     * nothing.
     */
    protected void popTransAgentConfirmDialog(String msg, int queueSize, int waitingTime) {
        SpannableString tip = ChatWaitingMessageHolder.getWaitingTip(msg, queueSize, waitingTime);
        IMDialogHelper.createDialog(getContext(),
            StringResUtil.getString2(R.string.key_im_servicechat_changeagentconfirm),
            tip,
            StringResUtil.getString2(R.string.key_im_servicechat_confirm),
            StringResUtil.getString2(R.string.key_common_tip_hotelchat_cancel),
            new IMDialogHelper.MultiClickCallback() {

                @Override
                public void onLeftClick2() {
                }

                @Override
                public void onRightClick2() {
                    IMActionLogUtil.logCode("c_implus_humAgentSwitcher_alert");
                    callAgentBySendAIMsg("clientEntrance");
                }
            });
    }

    /**
     * Hooks that return true here; subclasses can return false to hide the close or transfer
     * button in every mode.
     */
    protected boolean needCloseBTN() {
        return true;
    }

    protected boolean needTransAgentBTN() {
        return true;
    }

    /**
     * 关闭用户与AI助手的会话
     */
    protected void closeCustomerChat(final boolean backAfterClose, final boolean isQuit) {
        closeCustomerChat(backAfterClose, null, isQuit);
    }

    /**
     * Ends the chat on the server unless a group VoIP call is active. The agent whose uid goes in
     * the request is needRateMember or the master found in receiverMembers. A caller-supplied
     * callback replaces all the default handling below.
     */
    protected void closeCustomerChat(final boolean backAfterClose, IMResultCallBack back, final boolean isQuit) {
        logClickAction("c_implus_endservice");
        if (ChatVoIPManager.isGroupCalling(getContext(), chatId)) {
            ChatCommonUtil.showToast(Utils.getStringRes(getContext(), R.string.imkit_voip_on_calling_with_agent));
        } else {
            String code = "";
            Member agent = needRateMember == null ? CustomAIModelUtil.getMasterFromMembers(receiverMembers, !isExclusiveMode) : needRateMember;
            if (agent != null) {
                code = agent.uid;
            }

            // Blocks repeated taps. Only the default callback makes the button clickable again, so
            // a custom callback must do that itself.
            closeCustomer.setClickable(false);

            Map<String, Object> map = new HashMap<>();
            map.put("gtype", bizType);
            IMActionLogUtil.logCode("im_implus_endservice", map);

            final Member finalAgent = agent;

            if (back == null) {
                back = new IMResultCallBack<CustomChatAPI.FinishChatResponse>() {
                    @Override
                    public void onResult(ErrorCode errorCode, CustomChatAPI.FinishChatResponse finishChatResponse, Exception e) {
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeCustomer.setClickable(true);
                            }
                        });
                        if (errorCode == ErrorCode.SUCCESS && finishChatResponse != null
                            && finishChatResponse.status != null
                            && finishChatResponse.status.code == 0) {
                            // For a quit, cancelResultCode 0 leaves the page when asked, 100 shows
                            // the quit-queue-failed toast, and any other value shows the common
                            // error.
                            if (isQuit) {
                                if (finishChatResponse.cancelResultCode == 0) {
                                    if (backAfterClose) {
                                        directBack();
                                    }
                                } else if (finishChatResponse.cancelResultCode == 100) {
                                    ChatCommonUtil.showToast(R.string.key_im_servicechat_quitqueuefailed);
                                } else {
                                    ChatCommonUtil.showCommonErrorToast();
                                }
                            } else {
                                // For a plain close, an unfinished chat sets isDisallowClose. That
                                // keeps robot mode off, and the close button then leads back
                                // instead of closing again.
                                startChatSucceeded = !finishChatResponse.chatFinished;

                                ThreadUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 更新是否是(可关闭)不成功转接
                                        isDisallowClose = !finishChatResponse.chatFinished;
                                        LogUtil.d("ChatMode_Close", "robotMode = true, isDisallowClose = " + isDisallowClose);
                                        setChatRobotMode(true, isDisallowClose, "closeCustomerChat");
                                    }
                                });

                                // 会话打分记录
                                ScoreFlag needRate = null;
                                // needRateFlag wins. Otherwise the last score flag whose agentId
                                // matches the agent is used, compared without case.
                                if (needRateFlag != null) {
                                    needRate = needRateFlag;
                                } else if (finalAgent != null && finishChatResponse.scoreFlags != null) {
                                    for (ScoreFlag scoreFlag : finishChatResponse.scoreFlags) {
                                        if (scoreFlag != null) {
                                            if (StringUtil.equalsIgnoreCase(scoreFlag.agentId, finalAgent.uid)) {
                                                needRate = scoreFlag;
                                            }
                                        }
                                    }
                                }


                                // Rating is skipped when there is no flag, when no rating is
                                // needed or it is already done, or when there is no agent; each of
                                // these leaves the page only if asked.
                                if (needRate == null) {
                                    if (backAfterClose) {
                                        directBack();
                                    }
                                } else if (!needRate.needScored || needRate.hasScored) {
                                    if (!finishChatResponse.chatFinished) {
                                        ChatCommonUtil.showToast(R.string.key_im_servicechat_endservice_byyou);
                                    }
                                    if (backAfterClose) {
                                        directBack();
                                    }
                                } else if (finalAgent == null) {
                                    if (backAfterClose) {
                                        directBack();
                                    }
                                } else {
                                    // The rating dialog is built on the UI thread from the agent's
                                    // details with trigger source end.
                                    final String workSheetID = needRate.workSheetId;
                                    ThreadUtils.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            final IMKitRateDialog.ServiceUser serviceUser = new IMKitRateDialog.ServiceUser();
                                            serviceUser.chatId = generateChatId();
                                            serviceUser.uid = finalAgent.uid;
                                            serviceUser.avatar = finalAgent.avatar;
                                            serviceUser.name = finalAgent.nick;
                                            serviceUser.isBot = false;
                                            serviceUser.isSupplier = UserRoleV2Util.isSupplierAgent(finalAgent.rolesv2);
                                            popRateDialog(null, serviceUser, getCurrentScoreType(serviceUser.isBot,
                                                serviceUser.isSupplier), 0, workSheetID,
                                                customAI_sessionId, "end", new IMKitRateDialog.OnRateListener() {
                                                    @Override
                                                    public void onSubmit(ErrorCode errorCode, boolean submitSuc) {
                                                        // After success, needRateFlag is marked as scored
                                                        // when it belongs to this agent, so a later close
                                                        // skips the rating.
                                                        if (errorCode == ErrorCode.SUCCESS && serviceUser != null
                                                            && needRateFlag != null
                                                            && StringUtil.equalsIgnoreCase(serviceUser.uid, needRateFlag.agentId)) {
                                                            needRateFlag.hasScored = true;
                                                        }
                                                        // A successful submit opens the gift dialog when
                                                        // gifts are enabled, passing backAfterClose on.
                                                        // Otherwise, and after a failed submit or cancel,
                                                        // the page goes back if asked.
                                                        if (errorCode == ErrorCode.SUCCESS && submitSuc) {
                                                            if (inputOptions.needGift) {
                                                                invokeGiftDialog(finalAgent, backAfterClose);
                                                            } else {
                                                                if (backAfterClose) {
                                                                    directBack();
                                                                }
                                                            }
                                                        } else {
                                                            if (backAfterClose) {
                                                                directBack();
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onCancel() {
                                                        if (backAfterClose) {
                                                            directBack();
                                                        }
                                                    }
                                                });
                                        }
                                    });
                                }
                            }
                        } else {
                            ChatCommonUtil.showCommonErrorToast();
                        }
                    }
                };
            }
            // The request carries the chat id, agent uid, session id, false, and 1 for a quit or
            // -1 for a plain close.
            IMHttpClientManager.instance().sendRequest(new CustomChatAPI.FinishChatRequest(chatId,
                    code, customAI_sessionId, false, isQuit ? 1 : -1),
                CustomChatAPI.FinishChatResponse.class, back);

            LogUtil.d("closeWorkingSheet", (finalAgent != null ? finalAgent.uid : "") + "/" + chatId);
        }
    }

    @Override
    public void markEBKCardMsgShown(String messageId, String localId) {
        // A valid message id replaces the local id as the key. Invalid keys are ignored and a key
        // already in the list is not added again.
        if (IMLibUtil.effectiveID(messageId)) {
            localId = messageId;
        }

        if (IMLibUtil.effectiveID(localId)) {
            if (shownEBKCardMsgList == null) {
                shownEBKCardMsgList = new ArrayList<>();
            }
            if (!shownEBKCardMsgList.contains(localId)) {
                shownEBKCardMsgList.add(localId);
            }
        }
    }

    @Override
    public void openPageTranslate() {
        super.openPageTranslate();
        // Enables translation in the parent first, then in the presenter.
        mPresenter.openPageTranslate();
    }

    @Override
    public void closePageTranslate() {
        super.closePageTranslate();
        mPresenter.closePageTranslate();
        // Re-binds every row after translation is turned off.
        chatRecyclerAdapter.notifyDataSetChanged();
    }


    /**
     * Only screen-off produces a log entry, as lockscreen. Screen-on and user-present are stored
     * in lastAction but otherwise ignored.
     */
    private class ScreenReceiver extends BroadcastReceiver {

        private String lastAction = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            lastAction = intent.getAction();
            LogUtil.d("AIGroupChatFragment", "receive Screen Action = " + lastAction);
            if (Intent.ACTION_SCREEN_ON.equals(lastAction)) {

            } else if (Intent.ACTION_SCREEN_OFF.equals(lastAction)) {
                logScreenAction("lockscreen");
            } else if (Intent.ACTION_USER_PRESENT.equals(lastAction)) {
            }
        }
    }


    /**
     * Outside robot mode, an unset translate status of -1 becomes 0 when page translation or its
     * tips apply. Robot mode leaves the status unchanged.
     */
    protected void changeTranslateStatusWithMode() {
        if (!isChatRobotMode) {
            if (translateStatus == -1) {
                if (isSupportPageTranslate() || needShowTranslateTips()) {
                    setTranslateStatus(0);
                }
            }
        }

    }


    @Override
    public String getSessionId() {
        return customAI_sessionId;
    }

    @Override
    public boolean isIMPlusNew() {
        return true;
    }


    @Override
    public boolean isBaseBizChatPage() {
        return true;
    }

    @Override
    public boolean isEBKChat() {
        return isEbk;
    }


    /**
     * Merges the original profile with the original token, page code and BU through IMPlusUtil;
     * generateCoordinate passes null for all four.
     */
    @Override
    public String generateProfile() {
        return IMPlusUtil.addCoordinateToProfile(originProfile, customAI_OrigToken, fromPageCode, customAI_BU);
    }

    public String generateCoordinate() {
        return IMPlusUtil.addCoordinateToProfile(null, null, null, null);
    }


    @Override
    protected boolean needReadTag() {
        return true;
    }

    /**
     * Picks the agent from every stored active member of this group, with -1 passed as the limit,
     * and starts a group VoIP call. VoIP results go to onVoIPStatusEvent.
     */
    @Override
    protected void callOnGroupChat() {
        IMGroupMember agent = CustomAIModelUtil.getAgent(CTChatGroupMemberDbStore.instance().activityMembersForGroupId(chatId, -1));
        ChatVoIPManager.callOnGroupChat(getActivity(), conversationInfo, agent, new CTIMVoIPCallback() {
            @Override
            public void onVoIPBack(CTIMVoIPResult ctimVoIPResult) {
                onVoIPStatusEvent(ctimVoIPResult);
            }
        });
    }

    /**
     * The map is built on the network thread, so status and session are read when the runnable
     * runs, not when the call is made.
     */
    protected void logClickAction(final String action) {
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<>();
                map.put("bizType", bizType);
                map.put("status", currentChatStatus());
                map.put("session", customAI_sessionId);

                if (TextUtils.equals("c_implus_rate", action)) {
                    map.put("abversion", aiRateIconVersion);
                }
                IMActionLogUtil.logCode(action, map);
            }
        });
    }

    /**
     * Logs c_implus_leavechat with the group and session as they are when the runnable runs on the
     * network thread.
     */
    protected void logScreenAction(final String action) {
        LogUtil.d("AIGroupChatFragment", "screen Action = " + action);
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> props = new HashMap<>();
                props.put("bizType", bizType);
                props.put("groupId", chatId);
                props.put("sessionId", customAI_sessionId);
                props.put("action", action);

                IMActionLogUtil.logCode("c_implus_leavechat", props);
            }
        });
    }


    // 礼物请求的tag，用于取消请求
    private String giftReqTag;

    /**
     * Recipients shown in the input bar's gift view: the agent list, or the robot member when
     * there is no agent.
     */
    private List<Member> memberList;
    /**
     * Filled once by fetchGroupMember. getMemberForUid locks on this list while scanning it.
     */
    protected List<Member> receiverMembers = new ArrayList<>();

    /**
     * Fetches the gift list for bizType. With invokeDialog, an empty list only goes back if asked;
     * otherwise a dialog opens for the one agent passed in. Without invokeDialog, the input bar's
     * gift view is filled with the agent list, or the robot member when there are no agents.
     */
    protected void requestGifts(final boolean invokeDialog,
                                final Member agent,
                                final boolean backWhenDone) {

        giftReqTag = IMHttpClientManager.instance().sendRequest(new GetGiftAPI.GetGiftRequest(bizType + ""),
            GetGiftAPI.GetGiftResponse.class, new IMResultCallBack<GetGiftAPI.GetGiftResponse>() {
                @Override
                public void onResult(ErrorCode errorCode, GetGiftAPI.GetGiftResponse getGiftResponse, Exception e) {
                    giftReqTag = null;
                    // Cleared on any response, so onDestroyView only cancels requests that are
                    // still pending.
                    if (errorCode == ErrorCode.SUCCESS && getGiftResponse != null
                        && getGiftResponse.status != null
                        && getGiftResponse.status.code == 0) {
                        if (invokeDialog) {
                            if (Utils.emptyList(getGiftResponse.gifts)) {
                                if (backWhenDone) {
                                    directBack();
                                }
                                return;
                            }
                            List<Member> members = new ArrayList<>();
                            members.add(agent);
                            giftDialog = new IMKitGiftDialog(getContext(), backWhenDone, members,
                                getGiftResponse.customerScore, getGiftResponse.gifts, AIGroupChatFragment.this, AIGroupChatFragment.this);
                            giftDialog.show();
                        } else {
                            memberList = getAgentList();
                            if (memberList == null || memberList.size() == 0) {
                                Member member = getRobotMember();
                                if (member != null) {
                                    memberList = new ArrayList<>();
                                    memberList.add(member);
                                }
                            }
                            chatMessageInputBar.initGiftView(memberList, getGiftResponse.customerScore, getGiftResponse.gifts, AIGroupChatFragment.this);
                        }
                    }
                }
            });
    }

    /**
     * Returns the first receiver member that UserRoleV2Util.isMaybeBot accepts, or null.
     */
    private Member getRobotMember() {
        if (receiverMembers != null) {
            for (Member member : receiverMembers) {
                if (UserRoleV2Util.isMaybeBot(member.uid, member.rolesv2)) return member;
            }
        }
        return null;
    }

    /**
     * Works on a copy of receiverMembers and returns null when there are fewer than two. With
     * exactly two, it only drops the current account. With more, it drops the current account and
     * non-agents and moves the first master agent to the front. Example: [me, agentA, master, bot]
     * gives [master, agentA] when bot is not an agent role.
     */
    protected List<Member> getAgentList() {
        List<Member> list = receiverMembers;
        List<Member> members = null;
        if (list != null && list.size() >= 2) {
            members = new ArrayList<>();
            for (Member m : list) {
                members.add(m);
            }
            String uid = IMSDK.getService(IMLoginService.class).currentAccount();

            if (members.size() == 2) {
                for (Member member : members) {
                    if (StringUtil.equalsIgnoreCase(member.uid, uid)) {
                        // The break right after removal keeps the for-each from advancing on the
                        // changed list.
                        members.remove(member);
                        break;
                    }
                }
            } else {
                boolean masterRemoved = false;
                Member master = null;
                Iterator<Member> iter = members.iterator();
                while (iter.hasNext()) {
                    Member member = iter.next();
                    if (StringUtil.equalsIgnoreCase(member.uid, uid)) {
                        iter.remove();
                        continue;
                    }
                    // Only the first master is moved; it is removed here before the agent-role
                    // check, so it is kept whatever isAgent returns.
                    if (!masterRemoved && UserRoleV2Util.isMasterAgent(member.rolesv2)) {
                        master = member;
                        masterRemoved = true;
                        iter.remove();
                        continue;
                    }
                    if (!UserRoleV2Util.isAgent(member.rolesv2)) {
                        iter.remove();
                    }
                }
                if (masterRemoved) {
                    members.add(0, master);
                }
            }
        }
        return members;
    }


    /**
     * A null member falls back to the robot member; with none, a toast appears. A gift counts as
     * sent only with status 0 and third-party code 200. Then the score grows by gift score times
     * count, and the gift script is sent as a CHT01 message with the gift image. Example: score 5
     * and count 3 add 15.
     */
    @Override
    public void onPresent(Member member, GiftInfo gift, int giftNum, boolean closeDialog) {
        if (member == null) {
            member = getRobotMember();
        }
        if (member == null) {
            ChatCommonUtil.showToast(R.string.key_im_servicechat_gift_cannotsend);
            return;
        }
        try {
            IMHttpClientManager.instance().sendRequest(new SendGiftAPI.SendGiftRequest(member.uid, gift.giftId, giftNum, StanzaIdUtil.newStanzaId()),
                SendGiftAPI.SendGiftResponse.class, new IMResultCallBack<SendGiftAPI.SendGiftResponse>() {
                    @Override
                    public void onResult(ErrorCode errorCode, SendGiftAPI.SendGiftResponse sendGiftResponse, Exception e) {
                        if (errorCode == ErrorCode.SUCCESS && sendGiftResponse != null &&
                            sendGiftResponse.status != null
                            && sendGiftResponse.status.code == 0 &&
                            "200".equals(sendGiftResponse.thirdPartyResultCode)) {
                            // An open dialog receives the score; otherwise the input bar's gift
                            // view does.
                            if (giftDialog != null && giftDialog.isShowing()) {
                                giftDialog.updateGiftObtainScore(gift.giftScore * giftNum);
                                giftDialog.afterPresent(true);
                                // Closing here may also leave the page, depending on closeDialog
                                // and onDialogClose.
                                onDialogClose(closeDialog);
                            } else {
                                chatMessageInputBar.updateGiftObtainScore(gift.giftScore * giftNum);
                                chatMessageInputBar.afterPresent(true);
                            }
                            String scrip = gift.giftScript;
                            org.json.JSONObject imageObj = new org.json.JSONObject();
                            try {
                                imageObj.put("image", gift.giftUrl);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            mPresenter.sendCustomMessage(scrip, "CHT01", imageObj);
                        } else {
                            ChatCommonUtil.showToast(R.string.imkit_ai_gift_present_failed);
                            // On failure, the dialog is told whenever the field is non-null, even
                            // if it is no longer showing; otherwise the input bar is told.
                            if (giftDialog != null) {
                                giftDialog.afterPresent(false);
                            } else {
                                chatMessageInputBar.afterPresent(false);
                            }
                        }
                    }
                });
        } catch (Exception e) {
            LogUtil.e("SendGiftAPI", e.getMessage());
        }
    }

    /**
     * Does nothing for a null member. Otherwise it requests gifts for a dialog and logs the pop-up
     * on the network thread.
     */
    protected void invokeGiftDialog(Member groupMember, boolean backWhenDone) {
        if (groupMember != null) {
            requestGifts(true, groupMember, backWhenDone);
            // 记录发起动作
            ThreadUtils.runOnNetwork(new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> map = new HashMap<>();
                    map.put("bizType", bizType);
                    IMActionLogUtil.logCode("o_implus_giftpopup", map);
                }
            });
        }
    }

    /**
     * needRateFlag's type wins when it maps to a known type. Otherwise bots get ROBOT, suppliers
     * VENDOR and others OP.
     */
    protected ChatScoreAPI.ScoreType getCurrentScoreType(boolean isBot, boolean isSuppiler) {
        ChatScoreAPI.ScoreType scoreType = ChatScoreAPI.ScoreType.UNKNOWN;
        if (needRateFlag != null) {
            scoreType = ChatScoreAPI.ScoreType.getType(needRateFlag.type);
        }
        if (scoreType == ChatScoreAPI.ScoreType.UNKNOWN) {
            if (isBot) {
                scoreType = ChatScoreAPI.ScoreType.ROBOT;
            } else {
                if (isSuppiler) {
                    scoreType = ChatScoreAPI.ScoreType.VENDOR;
                } else {
                    scoreType = ChatScoreAPI.ScoreType.OP;
                }
            }
        }
        return scoreType;
    }


    /**
     * Dismisses and drops the dialog, so onPresent routes to the input bar again. It then disables
     * the comment entry and leaves the page when backWhenDone is set.
     */
    @Override
    public void onDialogClose(boolean backWhenDone) {
        //重置礼物view状态
        if (giftDialog != null) {
            giftDialog.dismiss();
        }
        giftDialog = null;
        enableCommentEnterView(false);
        if (backWhenDone) {
            directBack();
        }
    }

    protected IMPlusManager.InternalOption getCustomAIChatOption() {
        return null;
    }


    /**
     * Returns a new empty list for null or empty input and skips null entries.
     */
    protected List<Member> convertIMGroupMember(List<IMGroupMember> members) {
        if (members != null && members.size() != 0) {
            List<Member> members_new = new ArrayList<>();
            for (IMGroupMember member : members) {
                if (member != null) {
                    members_new.add(convertIMGroupMember(member));
                }
            }
            return members_new;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Copies id, avatar and nick and converts the role into rolesv2; member must not be null.
     */
    protected Member convertIMGroupMember(IMGroupMember member) {
        Member member_new = new Member();
        member_new.uid = member.getUserId();
        member_new.avatar = member.getPortraitUrl();
        member_new.nick = member.getNick();
        member_new.rolesv2 = UserRoleV2Util.getRolesFromRole(member.getUserRole());
        return member_new;
    }

    protected Member getExclusiveInReceiver() {
        return CustomAIModelUtil.getExclusiveFromMembers(receiverMembers);
    }

    @Override
    protected String customTitle() {
        return inputTitle;
    }


    /**
     * Example: currentMode 7 gives stop in any mode. Otherwise robot mode gives robot, then
     * hasAgent gives agent, else wait.
     */
    @Override
    public String currentChatStatus() {
        return chatOptions != null && chatOptions.currentMode == 7 ? "stop" :
            (isChatRobotMode ? "robot" : hasAgent ? "agent" : "wait");
    }

    /**
     * Uses the same key rule as markEBKCardMsgShown. Invalid keys report false before the list is
     * created.
     */
    @Override
    public boolean isEBKCardMsgShown(String messageId, String localId) {
        if (IMLibUtil.effectiveID(messageId)) {
            localId = messageId;
        }
        if (!IMLibUtil.effectiveID(localId)) return false;
        if (shownEBKCardMsgList == null) {
            shownEBKCardMsgList = new ArrayList<>();
        }
        return shownEBKCardMsgList.contains(localId);
    }

    @Override
    public String getBu() {
        return customAI_BU;
    }

    @Override
    public Member getMemberForUid(String uid) {
        if (receiverMembers != null && receiverMembers.size() > 0) {
            // Scans under the list's own lock; the size check just before it runs outside the
            // lock.
            synchronized (receiverMembers) {
                for (Member member : receiverMembers) {
                    if (member != null && StringUtil.equalsIgnoreCase(member.uid, uid)) return member;
                }
            }
        }
        return null;
    }

    @Override
    protected boolean isIMPlusFAQ_B() {
        // The B variant of the FAQ applies only outside EBK chats.
        return isFAQTestB && !isEbk;
    }

    @Override
    protected void updateBlockStatus() {
        if (ivRing != null) {
            ivRing.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isIMPlusPage() {
        return true;
    }

    @Override
    protected boolean needOrderEntrance() {
        return IMSDKConfig.isMainApp();
    }

    @Override
    protected boolean needChooseAction() {
        return false;
    }

    @Override
    protected boolean showUnreadMsgCount() {
        return false;
    }

    protected boolean needCommentEntrance() {
        return true;
    }

    @Override
    protected boolean needSettingView() {
        return false;
    }

    protected abstract boolean startChatOnCreate();

    protected abstract void startCommonChat();

    /**
     * Robot mode resets any status chosen by the parent back to -1; changeTranslateStatusWithMode
     * sets it again once agent mode starts.
     */
    @Override
    protected void initTranslateStatus() {
        super.initTranslateStatus();
        if (translateStatus > -1 && isChatRobotMode) {
            translateStatus = -1;
        }
    }

    @Override
    protected void showTranslateSwitch() {
        super.showTranslateSwitch();
        chatRecyclerAdapter.showTranslateSwitch();
    }

    @Override
    public long getOrderID() {
        return customAI_OrderId;
    }

    @Override
    public String getTPToken() {
        return customAI_ThirdPartyToken;
    }

    @Override
    public String getAIToken() {
        return customAI_AIToken;
    }

    public boolean usedBizType() {
        return !bizTypeUnused;
    }

    /**
     * Inflates the business-off stub. After inflation the stub leaves the view tree, so a repeat
     * call finds nothing. Tapping the guide fetches a menu and shows it in mPopWindow on the UI
     * thread; a missing menu or a failed call shows the common error.
     */
    protected void initBizTypeOffView() {
        ViewStub viewStub = mPageRootView.findViewById(R.id.biz_off_stub);
        if (viewStub != null) {
            final View guideView = viewStub.inflate();

            IMKitFontView iconView = (IMKitFontView) guideView.findViewById(R.id.guide_icon);
            iconView.setText(IconFont.iconGlyph33);
            guideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IMHttpClientManager.instance().sendRequest(new UnusedBizTypeMenuAPI.UnusedBizTypeMenuRequest(bizType,
                            chatId, String.valueOf(customAI_OrderId), LocaleUtil.getPlaceholder()),
                        UnusedBizTypeMenuAPI.UnusedBizTypeMenuResponse.class, new IMResultCallBack<UnusedBizTypeMenuAPI.UnusedBizTypeMenuResponse>() {
                            @Override
                            public void onResult(ErrorCode errorCode, UnusedBizTypeMenuAPI.UnusedBizTypeMenuResponse unusedBizTypeMenuResponse, Exception e) {
                                // When FakeDataUtil.canGoTestCode() is true, a fake menu is shown
                                // in place of the response.
                                if (FakeDataUtil.canGoTestCode()) {
                                    mPopWindow.showBizOffMenu(FakeDataUtil.makeFakeBizOffModel(), guideView);
                                } else {
                                    if (errorCode == ErrorCode.SUCCESS && unusedBizTypeMenuResponse != null) {
                                        final BizOffModel offModel = unusedBizTypeMenuResponse.getOffModel();
                                        if (offModel != null) {
                                            ThreadUtils.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (mPopWindow != null) {
                                                        mPopWindow.showBizOffMenu(offModel, guideView);
                                                    }
                                                }
                                            });
                                            // Returning here skips the error toast below.
                                            return;
                                        }
                                    }
                                    ChatCommonUtil.showCommonErrorToast();
                                }
                            }
                        });
                }
            });
        }
    }
}
