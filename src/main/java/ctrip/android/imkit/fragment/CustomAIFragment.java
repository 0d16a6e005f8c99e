/*
 * Runs an order-centred customer-service chat in which an AI robot and human agents share one
 * group, on top of the shared AI group chat fragment. Order data comes from the launch bundle, the
 * thread's extend JSON or an order-change event, and each source goes through a parseOrder
 * overload. That overload fills the order fields and the title header. The start-up entrance call
 * sets the session id, user level, robot support and robot or agent mode, and setting the mode
 * refreshes the title avatar from stored group members. The rate button, the order header and the
 * two bottom-menu buttons each open dialogs or popups built from these mode, order and level
 * fields.
 */
package ctrip.android.imkit.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.bus.Bus;
import ctrip.android.bus.BusObject;
import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.manager.ChatDetailStartManager;
import ctrip.android.imkit.manager.CustomAIManager;
import ctrip.android.imkit.utils.CustomAIModelUtil;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.InputMethodUtils;
import ctrip.android.imkit.utils.ThreadUtils;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.AIOrderInfo;
import ctrip.android.imkit.viewmodel.RateTagsConfig;
import ctrip.android.imkit.viewmodel.SupportAIBizConfig;
import ctrip.android.imkit.viewmodel.events.ActionOrderChangeEvent;
import ctrip.android.imkit.widget.chat.ChatMessageInputBar;
import ctrip.android.imkit.widget.customai.IMKitPopWindow;
import ctrip.android.imkit.widget.customai.IMKitRateDialog;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.db.store.CTChatGroupMemberDbStore;
import ctrip.android.imlib.sdk.implus.ChatAIQuestion;
import ctrip.android.imlib.sdk.implus.ChatEntranceAPI;
import ctrip.android.imlib.sdk.implus.SendScoreAPI;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMThreadInfo;
import ctrip.android.imlib.sdk.msg.IMChatService;
import ctrip.android.imlib.sdk.msg.MessageBuilder;
import ctrip.android.imlib.sdk.msg.MessageBuilderException;
import ctrip.android.imlib.sdk.ubt.CtripActionLogUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

/**
 * 通用In Plus AI客服
 */
public class CustomAIFragment extends AIGroupChatFragment implements ChatMessageInputBar.OnAIActionClickListener {
    /**
     * Order id sent with AI questions and Bus calls; stays 0 until a numeric id is parsed, and the
     * AIOrderInfo path sets it to -1 when the id is not numeric.
     */
    private long customAI_OrderId;

    private String customAI_OrderTitle;

    private String customAI_OrderDesc;

    /**
     * Business-unit code sent as "bu" in the right-menu params and written into the thread extend;
     * only a non-empty "bu" in parsed order JSON replaces it.
     */
    private String customAI_BU = "FLT";

    /**
     * Header view inflated in initTitleLayout; both parseOrder overloads write to it and to the
     * two text views below, so these must be set before any order is parsed.
     */
    private View order_layout;

    private TextView customAI_desc;

    private TextView customAI_title;

    /**
     * User level taken from the launch bundle or the entrance response, with 0 given as the
     * fallback; the right menu sends it under three keys.
     */
    private int customAI_UserLevel;

    protected ImageView aiAvatarImg;

    protected ImageView aiRateButton;

    /**
     * Arguments for the most recent Bus or popup call; each menu action overwrites it just before
     * use.
     */
    protected Object[] customAI_busCallParam;

    protected String customAI_chooseOtherOrderBus;

    protected String customAI_actionMenuUpdateBus;

    protected String customAI_leftActionClickBus;

    protected String customAI_rightActionClickBus;

    /**
     * Builds the fragment with its launch arguments set before it is attached.
     */
    public static CustomAIFragment newInstance(Bundle arguments) {
        CustomAIFragment chatFragment = new CustomAIFragment();
        chatFragment.setArguments(arguments);
        return chatFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requested before the bundle order is parsed, so it carries whatever order id is set now;
        // each later order change requests the menu again.
        asyncUpdateActionMenu();
        syncRateRemarks();
        aiRateButton = $(getView(), R.id.chat_ai_rate);
        if (fragmentBundle != null) {
            // Keeps the current session id when the bundle has no such key.
            customAI_sessionId = fragmentBundle.getString("chatAISessionId", customAI_sessionId);
            // Only in this mode do the order and level come from the bundle; otherwise the thread
            // info is requested at the end of this method.
            if (fromBu) {
                String orderInfo = fragmentBundle.getString("chatAIOrder", "");
                parseOrder(orderInfo);
                customAI_UserLevel = Utils.valueOf(fragmentBundle.getString("chatAIUserLevel", "0"), 0);
            }
        }
        chatMessageInputBar.setOnAIActionClickListener(this);
        aiRateButton.setVisibility(View.VISIBLE);
        // Rates whichever of robot or agent fits the current mode, using the active members stored
        // for this group; with neither member present the click does nothing.
        aiRateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodUtils.hideSoftKeyboard(v);
                logClickAction("c_implus_rate");
                IMKitRateDialog.ServiceUser serviceUser = new IMKitRateDialog.ServiceUser();
                serviceUser.chatId = generateChatId();
                SendScoreAPI.ScoreType scoreType;
                List<IMGroupMember> members = CTChatGroupMemberDbStore.instance().activityMembersForGroupId(chatId, -1);
                IMGroupMember agent = CustomAIModelUtil.getAgent(members);
                IMGroupMember robot = CustomAIModelUtil.getRobot(members);
                if (robot == null && agent == null) {
                    return;
                }
                // When a robot member exists, it is rated whenever robot mode is on, the chat has
                // no agent, or no agent member was found. Otherwise the agent is rated with the
                // WORKSHEET score type.
                if (robot != null && (isRobotMode || !hasAgent || agent == null)) {
                    serviceUser.name = robot.getDisPlayPersonName();
                    serviceUser.avatar = robot.getPortraitUrl();
                    serviceUser.uid = robot.getUserId();
                    serviceUser.isBot = true;
                    scoreType = SendScoreAPI.ScoreType.ROBOT;
                } else {
                    serviceUser.avatar = agent.getPortraitUrl();
                    serviceUser.name = agent.getDisPlayPersonName();
                    serviceUser.uid = agent.getUserId();
                    serviceUser.isBot = false;
                    scoreType = SendScoreAPI.ScoreType.WORKSHEET;
                }
                popRateDialog(null, serviceUser, scoreType, 0, 0);
            }
        });
        if (!fromBu) {
            mPresenter.getThreadInfo(customerThreadID);
        }

    }

    /**
     * Inflates the order header from its stub once. An inflated ViewStub leaves the view
     * hierarchy, so a later lookup returns null and order_layout keeps the view it already has.
     * Clicking the header opens the other-order chooser.
     */
    @Override
    protected void initTitleLayout() {
        super.initTitleLayout();
        ViewStub stub = (ViewStub) $(getView(), R.id.chat_title_order_stub);
        if (stub != null) {
            order_layout = stub.inflate();
        }
        order_layout.findViewById(R.id.chat_title_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseOtherOrder();
            }
        });
        customAI_desc = (TextView) order_layout.findViewById(R.id.chat_order_des);
        // Fills the header from whatever order fields hold now, which may still be null before any
        // order is parsed.
        customAI_desc.setText(customAI_OrderDesc);
        customAI_title = $(order_layout, R.id.chat_order_title);
        customAI_title.setText(customAI_OrderTitle);

        aiAvatarImg = $(getView(), R.id.chat_title_avatar);
        // INVISIBLE keeps the hidden layout's space, so the avatar shown next to it does not shift
        // the title row.
        commonTitleTextDisturbLayout.setVisibility(View.INVISIBLE);
        aiAvatarImg.setVisibility(View.VISIBLE);
    }

    /**
     * Wraps a question in custom-message JSON. For example, with question "refund", key "AI",
     * recommendType 0 and order id 123, it yields
     * {"title":"refund","action":"CBZ06","ext":{"UID":…,"key":"AI","customerType":0,"orderid":123}}.
     * aiParam is shared fragment state: this call overwrites its key, customerType and orderid
     * each time, and creates it with the UID only if it is null. It returns null when
     * MessageBuilder throws.
     */
    @Override
    protected IMMessage buildCustomMessage(ChatAIQuestion aiQuestion, IMMessage replyMessage, int robotType, int recommendType) {
        String message = aiQuestion.questionValue;
        String key = aiQuestion.questionKey;
        IMMessage questionMessage = null;
        try {
            JSONObject info = new JSONObject();
            info.put("title", message);

            if (aiParam == null) {
                aiParam = new JSONObject();
                aiParam.put("UID", IMSDK.getService(IMLoginService.class).currentAccount());
            }

            aiParam.put("key", key);
            aiParam.put("customerType", recommendType);
            aiParam.put("orderid", customAI_OrderId);

            info.put("action", "CBZ06");
            info.put("ext", aiParam);

            questionMessage = MessageBuilder.creatCustomMessage(generateConversationType(), chatId, info.toString());
        } catch (MessageBuilderException e) {
            e.printStackTrace();
        }
        return questionMessage;
    }

    /**
     * Typed text goes out as an AI question keyed "AI". The text is logged off the UI thread
     * before it is sent.
     */
    @Override
    protected void sendTextMessage(String question) {
        ChatAIQuestion aiQuestion = new ChatAIQuestion();
        aiQuestion.questionValue = question;
        aiQuestion.questionKey = "AI";
        logInputQ(question);
        realSendAIText(aiQuestion, null, true);
    }


    /**
     * Prepares the shared aiParam with the UID, key "FAQ" and a profile with coordinates added,
     * then starts the entrance call. It returns true at once, before any response arrives, and the
     * "FAQ" key stays in aiParam until a sent question overwrites it.
     */
    @Override
    protected boolean startChatOnCreate() {
        if (aiParam == null) {
            aiParam = new JSONObject();
        }
        aiParam.put("UID", IMSDK.getService(IMLoginService.class).currentAccount());
        aiParam.put("key", "FAQ");
        String customerPrivateExtentInfo = aiParam.getString("profile");
        customerPrivateExtentInfo = CustomAIManager.addCoordinateToProfile(customerPrivateExtentInfo);
        aiParam.put("profile", customerPrivateExtentInfo);
        CustomAIManager.startChatForCov(getContext(), bizType, aiParam, generateChatId(), customerThreadID, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorCode, Object response, Exception exception) {
                handleChatEntranceResult(errorCode, (ChatEntranceAPI.ChatEntranceResponse) response, exception);
            }

            public void handleChatEntranceResult(ErrorCode errorCode, ChatEntranceAPI.ChatEntranceResponse response, Exception exception) {
                // Any failure, null response or non-zero status code leaves every field unchanged.
                if (errorCode == ErrorCode.SUCCESS && response != null && response.status.code == 0) {
                    if (response.extParams != null) {
                        customAI_UserLevel = Utils.valueOf(response.extParams.userlevel, 0);
                    }
                    updateSessionId(response.sessionId);
                    // Robot support is on only when buNeedRobot is exactly "1"; a missing
                    // extParams turns it off.
                    supportRobot = response.extParams != null && TextUtils.equals("1", response.extParams.buNeedRobot);
                    String currentStatus = response.chatStatus;
                    if (!CustomAIManager.currentRobotCodes.contains(currentStatus)) {
                        //人工模式
                        entranceAIMode = false;
                        // Counts as having an agent only if some non-bot member has a uid that
                        // differs, ignoring case, from the logged-in account.
                        boolean currentHasAgent = false;
                        if (response.members != null && response.members.size() >= 0) {
                            for (int i = 0; i < response.members.size(); i++) {
                                if (response.members.get(i) != null && !response.members.get(i).isBot) {
                                    if (!StringUtil.equalsIgnoreCase(response.members.get(i).uid, IMSDK.getService(IMLoginService.class).currentAccount())) {
                                        currentHasAgent = true;
                                    }
                                }
                            }
                        }
                        setChatRobotMode(false, currentHasAgent, false);
                    } else {
                        // The status is a robot code, so the current flags are re-applied
                        // unchanged; this still runs the avatar refresh, but with no message
                        // refresh.
                        setChatRobotMode(isRobotMode, hasAgent, false);
                    }
                }
            }

        });
        return true;
    }

    @Override
    protected void startCommonChat() {
        // Reruns the whole entrance flow, including the aiParam reset of key and profile.
        startChatOnCreate();
    }

    /**
     * Takes the order from the thread's extend JSON only while no title is set, so an order
     * already loaded from the bundle or an event is not overwritten.
     */
    @Override
    public void refreshCustomAIOrderStatus(IMThreadInfo threadInfo) {
        if (threadInfo != null) {
            if (TextUtils.isEmpty(customAI_OrderTitle)) {
                String orderInfo = threadInfo.getExtend();
                parseOrder(orderInfo);
                asyncUpdateActionMenu();
            }
        }
    }

    @Subscribe
    public void onEvent(ActionOrderChangeEvent actionOrderChangeEvent) {
        // Ignores events for other chats (ids compared ignoring case) and events without order
        // info.
        if (actionOrderChangeEvent != null && StringUtil.equalsIgnoreCase(actionOrderChangeEvent.chatId, generateChatId()) && actionOrderChangeEvent.orderInfo != null) {
            parseOrder(actionOrderChangeEvent.orderInfo);
            asyncUpdateActionMenu();
        }
    }

    @Override
    protected boolean customTitleLayout() {
        return true;
    }

    @Override
    protected String customTitle() {
        // Null or empty until an order with a title has been parsed.
        return customAI_OrderTitle;
    }

    @Override
    protected ChatMessageInputBar.InputState customInputState() {
        return ChatMessageInputBar.InputState.SWITCH_MENU;
    }

    /**
     * After the parent applies the mode, the avatar is refreshed each time; messages are reloaded
     * only when isSendRefreshCMD is true.
     */
    @Override
    protected void setChatRobotMode(boolean isRobotMode, boolean hasAgent, boolean isSendRefreshCMD) {
        super.setChatRobotMode(isRobotMode, hasAgent, isSendRefreshCMD);
        updateAvatar();
        if (isSendRefreshCMD) {
            mPresenter.refreshMessages();
        }
    }

    protected void chooseOtherOrder() {
        // Returns early when Utils.isFastClick(300) reports a repeat click.
        if (Utils.isFastClick(300)) {
            return;
        }
        InputMethodUtils.hideSoftKeyboard(getView());
        logClickAction("c_implus_otherorder");
        customAI_chooseOtherOrderBus = "flight/opChooseOrder";
        customAI_busCallParam = new Object[]{customAI_OrderId};
        Bus.asyncCallData(getContext(), customAI_chooseOtherOrderBus, new BusObject.AsyncCallResultListener() {
            @Override
            public void asyncCallResult(String callName, Object... results) {
                // The Bus reply is read as JSON text and turned into order models together with
                // the current order id. The popup is created on the UI thread, and every other
                // outcome ends in the no-more-orders toast.
                if (results != null && results[0] instanceof String) {
                    final List orderModels = CustomAIModelUtil.json2NetStartOrderModelList((String) results[0], customAI_OrderId);
                    if (orderModels != null && orderModels.size() > 0) {
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The popup is labelled "robot" only when robot mode and robot
                                // support are both on, otherwise "agent"; the two menu handlers
                                // below use the same rule.
                                IMKitPopWindow imKitPopWindow = new IMKitPopWindow(bizType, isRobotMode && supportRobot ? "robot" : "agent", getContext());
                                imKitPopWindow.showOrders(orderModels, chatMessageInputBar, generateChatId());
                            }
                        });
                        return;
                    }
                }
                ChatCommonUtil.showToast("没有更多订单可选择");
            }
        }, new Object[0]);
    }


    /**
     * Asks the Bus for the menu of the current order and passes the returned string to the input
     * bar as is; a non-string reply leaves the menu unchanged.
     */
    protected void asyncUpdateActionMenu() {
        customAI_actionMenuUpdateBus = "flight/showMenu";
        customAI_busCallParam = new Object[]{customAI_OrderId};
        if (!TextUtils.isEmpty(customAI_actionMenuUpdateBus)) {
            Bus.asyncCallData(getContext(), customAI_actionMenuUpdateBus, new BusObject.AsyncCallResultListener() {
                @Override
                public void asyncCallResult(String callName, Object... results) {
                    if (results != null && results[0] instanceof String) {
                        String menusString = (String) results[0];
                        chatMessageInputBar.updateActionMenus(menusString);
                    }
                }
            }, customAI_busCallParam);
        }
    }

    /**
     * Loads the robot and agent rating tags for this bizType on the IO thread, writing them into
     * inherited fields that the rating dialog reads.
     */
    protected void syncRateRemarks() {
        ThreadUtils.runOnIO(new Runnable() {
            @Override
            public void run() {
                customAI_robotRateDetails = RateTagsConfig.getRateData(bizType, true, true);
                customAI_agentRateDetails = RateTagsConfig.getRateData(bizType, false, true);
            }
        });
    }

    @Override
    protected int generateAIMessageType() {
        return 7;
    }

    @Override
    public void onLeftMenuClick(IMKitPopWindow.PopWindowDismissListener dismissListener) {
        InputMethodUtils.hideSoftKeyboard(getView());
        logClickAction("c_implus_bottommenuleft");
        customAI_leftActionClickBus = "flight/getOrderInfo";
        customAI_busCallParam = new Object[]{customAI_OrderId};
        IMKitPopWindow imKitPopWindow = new IMKitPopWindow(bizType, isRobotMode && supportRobot ? "robot" : "agent", getContext());
        imKitPopWindow.setWindowDismissListener(dismissListener);
        imKitPopWindow.showActionMenu(chatMessageInputBar, customAI_leftActionClickBus, true, customAI_busCallParam);
    }

    @Override
    public void onRightMenuClick(IMKitPopWindow.PopWindowDismissListener dismissListener) {
        InputMethodUtils.hideSoftKeyboard(getView());
        logClickAction("c_implus_bottommenuright");
        customAI_rightActionClickBus = "hotel_chat/get_op_question_list";
        // The chat id is parsed as a long; for example, "98765" gives 98765, while a non-numeric
        // id leaves 0.
        long sessionId = 0;
        try {
            sessionId = Long.valueOf(generateChatId());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Parameters go to the popup as a single map argument; the same user level fills the
        // selfValue, selfLevel and uiValue entries.
        Map<String, Object> params = new HashMap<>();
        params.put("orderId", this.customAI_OrderId);
        params.put("sessionId", sessionId);
        params.put("bu", customAI_BU);
        params.put("preSaleInfo", "");
        params.put("selfValue", customAI_UserLevel);
        params.put("selfLevel", customAI_UserLevel);
        params.put("uiValue", customAI_UserLevel);
        customAI_busCallParam = new Object[]{params};
        IMKitPopWindow imKitPopWindow = new IMKitPopWindow(bizType, isRobotMode && supportRobot ? "robot" : "agent", getContext());
        imKitPopWindow.setWindowDismissListener(dismissListener);
        imKitPopWindow.showActionMenu(chatMessageInputBar, customAI_rightActionClickBus, false, customAI_busCallParam);
    }

    @Override
    protected boolean isSupportAIMode() {
        // Whether AI mode is offered depends only on bizType, through SupportAIBizConfig.
        return SupportAIBizConfig.supportAIMode(bizType);
    }

    /**
     * Reads order JSON. For example, {"title":"T","desc":"D","bu":"B1","ctype":"ORD","cid":"42"}
     * sets title T, description D, BU B1 and order id 42, then shows the header. A cid is read
     * only when ctype is "ORD", and a non-numeric cid keeps the previous id. Empty input or an
     * empty title hides the header. Malformed JSON throws from parseObject and is not caught here.
     */
    private void parseOrder(String orderInfoString) {
        if (!TextUtils.isEmpty(orderInfoString)) {
            JSONObject orderObject = JSON.parseObject(orderInfoString);
            if (orderInfoString != null) {
                customAI_OrderDesc = orderObject.getString("desc");
                customAI_OrderTitle = orderObject.getString("title");
                String bu = orderObject.getString("bu");
                if (!TextUtils.isEmpty(bu)) {
                    customAI_BU = bu;
                }
                String ctype = orderObject.getString("ctype");
                if (TextUtils.equals("ORD", ctype)) {
                    String cid = orderObject.getString("cid");
                    if (!TextUtils.isEmpty(cid)) {
                        try {
                            customAI_OrderId = Long.parseLong(cid);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (customTitleLayout() && !TextUtils.isEmpty(customAI_OrderTitle)) {
                    customAI_desc.setText(customAI_OrderDesc);
                    customAI_title.setText(customAI_OrderTitle);
                    order_layout.setVisibility(View.VISIBLE);
                    return;
                }
            }
        }
        // no usable order: hide the order header
        order_layout.setVisibility(View.GONE);
    }


    /**
     * Loads an order object. The description is desp1 and desp2 joined by a space, so "A" and "B"
     * give "A B", and a null part appears as "null". Unlike the string overload, a missing title
     * leaves the header's visibility unchanged. Each non-null order then gets a new thread.
     */
    private void parseOrder(AIOrderInfo orderInfo) {
        if (orderInfo != null) {
            customAI_OrderTitle = orderInfo.title;
            customAI_OrderDesc = orderInfo.desp1 + " " + orderInfo.desp2;
            try {
                customAI_OrderId = Long.valueOf(orderInfo.orderID);
            } catch (NumberFormatException e) {
                customAI_OrderId = -1;
                e.printStackTrace();
            }
            if (customTitleLayout() && !TextUtils.isEmpty(customAI_OrderTitle)) {
                customAI_desc.setText(customAI_OrderDesc);
                customAI_title.setText(customAI_OrderTitle);
                order_layout.setVisibility(View.VISIBLE);
            }
            updateCurrentThread(orderInfo);
        }
    }

    /**
     * Writes the thread's extend JSON with the same keys the string parseOrder reads (title, bu,
     * ctype "ORD", cid, desc), so a later refreshCustomAIOrderStatus from this thread restores the
     * same order. The subject is the BU code.
     */
    private void updateCurrentThread(final AIOrderInfo orderInfo) {
        IMThreadInfo threadInfo = new IMThreadInfo();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("title", orderInfo.title);
        jsonObject.put("bu", customAI_BU);
        jsonObject.put("ctype", "ORD");
        jsonObject.put("cid", orderInfo.orderID);
        jsonObject.put("desc", orderInfo.desp1 + " " + orderInfo.desp2);
        jsonObject.put("amount", orderInfo.price);
        threadInfo.setExtend(jsonObject.toString());
        threadInfo.setSubject(customAI_BU);
        threadInfo.setNativeLink(ChatDetailStartManager.getGroupChatSchema("1325", chatId, ""));
        IMSDK.getService(IMChatService.class).createThread(threadInfo, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorCode, Object response, Exception exception) {
                handleThreadCreated(errorCode, (IMThreadInfo) response, exception);
            }

            public void handleThreadCreated(ErrorCode errorCode, IMThreadInfo threadInfo, Exception exception) {
                // Only a successful creation that returns a thread id switches the chat to that
                // thread. It then sends an FAQ question that sums up the order, for example
                // "订单号：42，T，A，B".
                if (errorCode == ErrorCode.SUCCESS && threadInfo != null && !TextUtils.isEmpty(threadInfo.getThreadId())) {
                    refreshThreadID(threadInfo.getThreadId());
                    ChatAIQuestion chatAIQuestion = new ChatAIQuestion();
                    chatAIQuestion.questionKey = "FAQ";
                    chatAIQuestion.questionValue =
                            String.format("订单号：%s，%s，%s，%s",
                                    orderInfo.orderID,
                                    orderInfo.title,
                                    orderInfo.desp1,
                                    orderInfo.desp2);
                    realSendAIText(chatAIQuestion, null, true);
                }
            }
        });
    }

    /**
     * Chooses the title avatar on a network thread from the stored members. It starts from the
     * conversation avatar, or "" when there is none. The agent's portrait wins when robot support
     * or robot mode is off, and the robot's portrait wins otherwise; an empty portrait keeps the
     * default. The image is set on the UI thread.
     */
    private void updateAvatar() {
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                List<IMGroupMember> members = CTChatGroupMemberDbStore.instance().activityMembersForGroupId(chatId, -1);
                IMGroupMember agent = CustomAIModelUtil.getAgent(members);
                IMGroupMember robot = CustomAIModelUtil.getRobot(members);
                String avatar = conversationInfo != null ? conversationInfo.getAvatarUrl() : "";
                if (!supportRobot || !isRobotMode) {
                    if (agent != null && !TextUtils.isEmpty(agent.getPortraitUrl())) {
                        avatar = agent.getPortraitUrl();
                    }
                } else {
                    if (robot != null && !TextUtils.isEmpty(robot.getPortraitUrl())) {
                        avatar = robot.getPortraitUrl();
                    }
                }
                final String finalAvatar = avatar;
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IMImageLoaderUtil.displayChatAvatar(finalAvatar, aiAvatarImg);
                    }
                });
            }
        });
    }

    /**
     * Logs the typed question on a network thread, together with bizType and the current session
     * id, under the send-AI-message code.
     */
    private void logInputQ(final String question) {
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> tags = new HashMap();
                tags.put("bizType", bizType);
                tags.put("sessionid", customAI_sessionId);
                tags.put("userquestion", question);
                CtripActionLogUtil.logCode("c_implus_sendaimessage", tags);
            }
        });

    }


}
