/*
 * Runs an order-centred AI customer-service chat on top of the AI group chat screen, adding an
 * order header, bus-driven action menus, a rate button and a polling loop. On activity creation it
 * either takes the session, order and user level from the launch bundle or asks the presenter for
 * thread info, then starts a PollingManager whose rate callbacks enable or disable the rate
 * button. Order data flows through parseOrder into the header views and customAI_OrderId, which
 * feeds each menu bus call and the "orderid" of outgoing custom messages. Choosing another order
 * creates a new thread and posts an FAQ question describing that order. Each robot/agent mode
 * change refreshes the title avatar and the user the poller tracks.
 */
package ctrip.android.imkit.ai;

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
import ctrip.android.imkit.utils.LogUtil;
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
import ctrip.android.imlib.sdk.implus.ai.ChatScoreAPI;
import ctrip.android.imlib.sdk.implus.ai.CustomChatAPI;
import ctrip.android.imlib.sdk.implus.ai.Member;
import ctrip.android.imlib.sdk.implus.ai.ScoreFlag;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMThreadInfo;
import ctrip.android.imlib.sdk.msg.IMChatService;
import ctrip.android.imlib.sdk.msg.MessageBuilder;
import ctrip.android.imlib.sdk.msg.MessageBuilderException;
import ctrip.android.imlib.sdk.ubt.CtripActionLogUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.UserRoleUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class CustomAIFragment extends AIGroupChatFragment implements PollingManager.PollingStatusListener,
        ChatMessageInputBar.OnAIActionClickListener {

    private View order_layout;
    /**
     * Order id sent in bus calls and in message ext; stays 0 until an order is parsed and becomes
     * -1 when the parsed id is not numeric.
     */
    private long customAI_OrderId;
    private String customAI_OrderDesc;
    private String customAI_OrderTitle;
    private TextView customAI_desc, customAI_title;
    /**
     * Comes from the bundle string (fallback 0) or from the start-chat group config (1 on any
     * failure); it is sent three times in the right-menu parameters.
     */
    private int customAI_UserLevel;
    /**
     * Business-unit code written into the thread extend, the thread subject and the right-menu
     * parameters; only a non-empty "bu" in a parsed order string replaces it.
     */
    private String customAI_BU = "FLT";
    private View customAI_Order, customAI_Status;
    protected IMKitPopWindow mPopWindow;
    protected PollingManager customAI_PollingManager;

    /**
     * Shared argument array that each bus-calling method overwrites just before its call, so it
     * only holds the latest caller's arguments.
     */
    protected Object[] customAI_busCallParam;
    protected String customAI_actionMenuUpdateBus;
    protected String customAI_chooseOtherOrderBus;
    protected String customAI_leftActionClickBus, customAI_rightActionClickBus;

    protected ImageView aiAvatarImg;
    protected ImageView aiRateButton;

    public static CustomAIFragment newInstance(Bundle extras) {
        CustomAIFragment fragment = new CustomAIFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs before any order from the bundle is parsed, so the menu is requested with the order
        // id held at this moment, 0 on a fresh fragment.
        asyncUpdateActionMenu();
        // Rate tag data is loaded on an IO thread and is not awaited here.
        syncRateRemarks();
        aiRateButton = $(getView(), R.id.chat_ai_rate);
        if(fragmentBundle != null){
            // The polling manager is still null here (it is built further down), so only the base
            // class gets this id; the manager receives the same session id through its
            // constructor.
            updateSessionId(fragmentBundle.getString("chatAISessionId",customAI_sessionId));
            // When launched with order data, order, user level and the started flag are taken from
            // the bundle, and the thread-info fetch further down is skipped.
            if(fromBu){
                parseOrder(fragmentBundle.getString("chatAIOrder",""));
                customAI_UserLevel = Utils.valueOf(fragmentBundle.getString("chatAIUserLevel","0"),0);
                startChatSucceeded = true;
            }
        }
        chatMessageInputBar.setOnAIActionClickListener(this);
        aiRateButton.setVisibility(View.VISIBLE);
        aiRateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodUtils.hideSoftKeyboard(v);
                logClickAction("c_implus_rate");
                IMKitRateDialog.ServiceUser serviceUser = new IMKitRateDialog.ServiceUser();
                serviceUser.chatId = generateChatId();
                // Members are read from the local group-member store for this chat at click time,
                // so the choice reflects the latest stored membership.
                List<IMGroupMember> members = CTChatGroupMemberDbStore.instance().activityMembersForGroupId(chatId,
                        -1);
                IMGroupMember agent = CustomAIModelUtil.getAgent(members);
                IMGroupMember robot = CustomAIModelUtil.getRobot(members);
                // No dialog appears when neither a robot nor an agent is among the members.
                if (robot != null || agent != null) {
                    ChatScoreAPI.ScoreType scoreType;
                    // The agent is rated as a WORKSHEET only outside robot mode with an agent
                    // present; every other case rates the robot, and the click does nothing if
                    // there is no robot.
                    if (!isRobotMode && hasAgent && agent != null) {
                        serviceUser.avatar = agent.getPortraitUrl();
                        serviceUser.name = agent.getDisPlayPersonName();
                        serviceUser.uid = agent.getUserId();
                        serviceUser.isBot = false;
                        scoreType = ChatScoreAPI.ScoreType.WORKSHEET;
                    } else {
                        if (robot == null) {
                            return;
                        }
                        serviceUser.name = robot.getDisPlayPersonName();
                        serviceUser.avatar = robot.getPortraitUrl();
                        if (TextUtils.isEmpty(serviceUser.avatar)) {
                            // Fallback avatar used when the robot has no portrait.
                            serviceUser.avatar = "https://img.example/target/robot_avatar_180_180.jpg";
                        }
                        serviceUser.uid = robot.getUserId();
                        serviceUser.isBot = true;
                        scoreType = ChatScoreAPI.ScoreType.ROBOT;
                    }
                    popRateDialog(null, serviceUser, scoreType, 0, "", new IMKitRateDialog.OnRateListener() {
                        @Override
                        public void onSubmmit() {
                            // Once a rating is submitted the button is disabled again.
                            setAiRateButtonStatus(false);
                        }
                    });
                }
            }
        });
        // The button starts disabled; it is enabled later by onRateStatusCallBack or
        // enableCommentEnterView.
        setAiRateButtonStatus(false);
        if(!fromBu){
            mPresenter.getThreadInfo(customerThreadID);
        }

        mPopWindow = new IMKitPopWindow(bizType, getContext());
        // Polling starts only here and is stopped in onDestroyView; the manager is bound to the
        // chat id and session id held at this point.
        customAI_PollingManager = new PollingManager(chatId, customAI_sessionId, this);
        customAI_PollingManager.startPollingSchedule();
    }

    @Override
    protected void initTitleLayout() {
        super.initTitleLayout();
        // After the first inflate the stub is no longer in the hierarchy, so a later lookup
        // returns null, which the check guards.
        ViewStub viewStub = (ViewStub) $(getView(),R.id.chat_title_order_stub);
        if(viewStub!=null) {
            order_layout = viewStub.inflate();
        }
        // Tapping the order header opens the order chooser.
        order_layout.findViewById(R.id.chat_title_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseOtherOrder();
            }
        });
        customAI_desc=(TextView)order_layout.findViewById(R.id.chat_order_des);
        // The order texts may still be null here; parseOrder fills these views again once an order
        // arrives.
        customAI_desc.setText(customAI_OrderDesc);
        customAI_title=(TextView)$(order_layout,R.id.chat_order_title);
        customAI_title.setText(customAI_OrderTitle);
        aiAvatarImg = $(getView(), R.id.chat_title_avatar);
        customAI_Order=order_layout.findViewById(R.id.chat_order);
        customAI_Status=order_layout.findViewById(R.id.chat_agent_status);
        // INVISIBLE keeps the disturb layout's space in the title while the avatar takes its
        // place.
        commonTitleTextDisturbLayout.setVisibility(View.INVISIBLE);
        aiAvatarImg.setVisibility(View.VISIBLE);
    }

    @Override
    protected IMMessage buildCustomMessage(ChatAIQuestion question, IMMessage repeatMessage, int agentRobotMessageLimit, int agentMessageLimit) {
        // Builds a custom message with action "CBZ06": "title" carries the question text and "ext"
        // carries the shared aiParam, updated in place with key, customerType, order id and rate
        // data.
        String questionValue = question.questionValue;
        IMMessage msg = null;
        try {
            JSONObject json = new JSONObject();
            json.put("title", questionValue);
            if (aiParam == null) {
                aiParam = new JSONObject();
            }
            aiParam.put("key", question.questionKey);
            // agentMessageLimit is sent as customerType; agentRobotMessageLimit and repeatMessage
            // are not used here.
            aiParam.put("customerType", agentMessageLimit);
            aiParam.put("orderid", customAI_OrderId);

            // aiParam is reused for every message, so empty tags must be removed or the previous
            // question's tags would be sent again.
            if (!TextUtils.isEmpty(question.rateTags)) {
                aiParam.put("rateTags", question.rateTags);
            } else {
                aiParam.remove("rateTags");
            }
            aiParam.put("rateSolveCode", question.solvedCode);
            json.put("action", "CBZ06");
            json.put("ext", aiParam);
            msg = MessageBuilder.creatCustomMessage(generateConversationType(), chatId, json.toString());
        } catch (MessageBuilderException e) {
            // On a builder failure the trace is printed and msg stays null, which is still passed
            // to setMessageParams and returned.
            e.printStackTrace();
        }
        setMessageParams(msg);
        return msg;
    }

    @Override
    protected void sendTextMessage(String textTrim) {
        // Typed text is sent as a question with key "AI", logged first on a network thread.
        ChatAIQuestion question = new ChatAIQuestion();
        question.questionValue = textTrim;
        question.questionKey = "AI";
        logInputQ(textTrim);
        realSendAIText(question, null, true);
    }

    @Override
    protected boolean startChatOnCreate() {
        // aiParam is shared with buildCustomMessage, so the "key" and "profile" set here stay in
        // it until overwritten.
        if (aiParam == null) {
            aiParam = new JSONObject();
        }
        aiParam.put("key", "FAQ");
        aiParam.put("profile", CustomAIManager.addCoordinateToProfile(aiParam.getString("profile")));
        // The start request is asynchronous, so the method returns true before any result arrives.
        CustomAIManager.startChatForCov(getContext(), bizType, aiParam, generateChatId(), this.customerThreadID,
                new IMResultCallBack() {
            @Override
            public void onResult(IMResultCallBack.ErrorCode errorCode, Object response, Exception ex) {
                handleStartChatResult(errorCode, (CustomChatAPI.StartChatResponse) response, ex);
            }

            public void handleStartChatResult(IMResultCallBack.ErrorCode errorCode,
                                              CustomChatAPI.StartChatResponse response, Exception ex) {
                if (errorCode == IMResultCallBack.ErrorCode.SUCCESS && response != null) {
                    // Counts as started only with a SUCCESS code, a non-null response, status code
                    // 0 and a group.
                    if (response.status.code == 0 && response.group != null) {
                        startChatSucceeded = true;
                        try {
                            // Any exception here (null config, null ext, missing or non-numeric
                            // userLevel) sets the level to 1.
                            customAI_UserLevel = Integer.valueOf(response.group.configMode.ext.getString("userLevel"));
                        } catch (Exception e) {
                            customAI_UserLevel = 1;
                            e.printStackTrace();
                        }
                        updateSessionId(response.session != null ? response.session.sid : "");
                        // The robot is supported unless agentMode is 2; a null configMode counts
                        // as supported.
                        supportRobot = response.group.configMode == null || response.group.configMode.agentMode != 2;
                        // A missing session is treated as status 2, which keeps the current mode.
                        int status = response.session != null ? response.session.status : 2;
                        // Status above 2 leaves robot mode and recomputes hasAgent from the
                        // returned members' roles; e.g. status 3 with one member whose roles mark
                        // an agent gives setChatRobotMode(false, true, false).
                        if (status > 2) {
                            entranceAIMode = false;
                            boolean hasAgentInGroup = false;
                            if (response.members != null && response.members.size() >= 0) {
                                for (int i = 0; i < response.members.size(); i++) {
                                    if (response.members.get(i) != null && UserRoleUtil.isAgent(response.members.get(i).roles)) {
                                        hasAgentInGroup = true;
                                    }
                                }
                            }
                            setChatRobotMode(false, hasAgentInGroup, false);
                        } else {
                            setChatRobotMode(isRobotMode, hasAgent, false);
                        }
                    }
                }
            }
        });
        return true;
    }

    @Override
    protected void startCommonChat() {
        // Starting a plain chat reuses the same start request, setting the FAQ key and profile
        // again.
        startChatOnCreate();
    }

    @Override
    public void refreshCustomAIOrderStatus(final IMThreadInfo threadInfo) {
        // Only fills the order from the thread's extend when no order title is shown yet, so a
        // chosen order is not overwritten.
        if (threadInfo != null) {
            if(TextUtils.isEmpty(customAI_OrderTitle)){
                // Parsing touches header views, so it is posted to the UI thread.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        parseOrder(threadInfo.getExtend());
                        // 更新操作菜单
                        asyncUpdateActionMenu();
                    }
                });
            }
        }
    }
    @Subscribe
    public void onEvent(ActionOrderChangeEvent event) {
        // Only handles events for this chat, matching the chat id case-insensitively; the
        // AIOrderInfo overload also creates a new thread and sends an FAQ question.
        if (event != null && StringUtil.equalsIgnoreCase(event.chatId, generateChatId())) {
            if (event.orderInfo != null) {
                parseOrder(event.orderInfo);
                // 更新操作菜单
                asyncUpdateActionMenu();
            }
        }
    }
    @Override
    protected boolean customTitleLayout() {
        return true;
    }
    @Override
    protected void updateSessionId(String sessionId) {
        // The poller is null until onActivityCreated builds it, so early calls only reach the base
        // class.
        if (customAI_PollingManager != null) {
            customAI_PollingManager.updateSessionId(sessionId);
        }
        super.updateSessionId(sessionId);
    }

    @Override
    protected String customTitle() {
        return customAI_OrderTitle;
    }
    @Override
    protected ChatMessageInputBar.InputState customInputState(){
        return ChatMessageInputBar.InputState.SWITCH_MENU;
    }
    @Override
    protected void setChatRobotMode(boolean robotMode, boolean hasAgentInGroup, boolean needSendNotice) {
        // The avatar is refreshed on every mode change; messages are reloaded only when a notice
        // is requested.
        super.setChatRobotMode(robotMode, hasAgentInGroup, needSendNotice);
        updateAvatar();
        if (needSendNotice){
            mPresenter.refreshMessages();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (customAI_PollingManager != null) {
            // Stops the loop started in onActivityCreated so polling does not outlive the view.
            customAI_PollingManager.stopPollingSchedule();
        }
    }

    protected void chooseOtherOrder() {
        // Taps within 300 ms of the previous one are ignored.
        if (!Utils.isFastClick(300)) {
            InputMethodUtils.hideSoftKeyboard(getView());
            logClickAction("c_implus_otherorder");
            customAI_chooseOtherOrderBus = "flight/opChooseOrder";
            customAI_busCallParam = new Object[]{customAI_OrderId};
            Bus.asyncCallData(getContext(), customAI_chooseOtherOrderBus, new BusObject.AsyncCallResultListener() {
                @Override
                public void asyncCallResult(String gwBusCode, Object... params) {
                    // Expects the order list as a JSON string in the first parameter; an empty
                    // list, a non-string or missing result falls through to the toast.
                    if(params!=null&&params[0] instanceof String){
                        final List list = CustomAIModelUtil.json2NetStartOrderModelList((String)params[0],customAI_OrderId);
                        if(list!=null&&list.size()>0){
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Status is "robot" only when robot mode is on and the robot
                                    // is supported; every other case reports "agent".
                                    mPopWindow.setChatStatus(
                                            isRobotMode&&supportRobot?"robot":"agent",
                                            "orderChoose");
                                    mPopWindow.showOrders(list, chatMessageInputBar, generateChatId());
                                }
                            });
                            return;
                        }
                    }
                    ChatCommonUtil.showToast("没有更多订单可选择");
                }
            },new Object[0]);
        }
    }

    protected void asyncUpdateActionMenu(){
        // Asks the bus for the menu JSON for the current order id and hands the first string
        // result to the input bar.
        customAI_actionMenuUpdateBus = "flight/showMenu";
        customAI_busCallParam = new Object[]{customAI_OrderId};
        if(!TextUtils.isEmpty(customAI_actionMenuUpdateBus)){
            Bus.asyncCallData(getContext(), customAI_actionMenuUpdateBus, new BusObject.AsyncCallResultListener() {
                @Override
                public void asyncCallResult(String gwBusCode, Object... params) {
                    if(params!=null&&params[0] instanceof String){
                        chatMessageInputBar.updateActionMenus((String)params[0]);
                    }
                }
            }, customAI_busCallParam);
        }
    }
    protected void syncRateRemarks(){
        // The two rate-detail fields are written on an IO thread, so they may be unset when first
        // read elsewhere.
        ThreadUtils.runOnIO(new Runnable() {
            @Override
            public void run() {
                customAI_robotRateDetails = RateTagsConfig.getRateData(bizType, true,true);
                customAI_agentRateDetails = RateTagsConfig.getRateData(bizType, false,true);
            }
        });
    }

    @Override
    protected int generateAIMessageType() {
        return 7;
    }

    @Override
    public void onLeftMenuClick(IMKitPopWindow.PopWindowDismissListener windowHideListener) {
        InputMethodUtils.hideSoftKeyboard(getView());
        // When hidePopWindow reports it closed the window, the click only closes it; otherwise the
        // left menu opens with order info for the current order.
        if(mPopWindow!=null&&!mPopWindow.hidePopWindow("leftMenu")){
            logClickAction("c_implus_bottommenuleft");
            customAI_leftActionClickBus = "flight/getOrderInfo";
            customAI_busCallParam = new Object[]{customAI_OrderId};
            mPopWindow.setChatStatus(
                    isRobotMode&&supportRobot?"robot":"agent",
                    "leftMenu");
            mPopWindow.setWindowDismissListener(windowHideListener);
            mPopWindow.showActionMenu(chatMessageInputBar, customAI_leftActionClickBus, true,customAI_busCallParam);
        }
    }
    @Override
    public void onRightMenuClick(IMKitPopWindow.PopWindowDismissListener windowHideListener) {
        InputMethodUtils.hideSoftKeyboard(getView());
        // Same toggle as the left menu; when it opens, the right menu loads a question list with a
        // parameter map instead of a bare order id.
        if(mPopWindow!=null&&!mPopWindow.hidePopWindow("rightMenu")){
            logClickAction("c_implus_bottommenuright");
            customAI_rightActionClickBus = "hotel_chat/get_op_question_list";
            long sId = 0;
            try {
                // The chat id is sent as a number; a non-numeric id leaves sessionId at 0.
                sId = Long.valueOf(generateChatId());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            Map<String,Object> params = new HashMap<String,Object>();
            params.put("orderId",customAI_OrderId);
            params.put("sessionId",sId);
            params.put("bu",customAI_BU);
            params.put("preSaleInfo","");
            params.put("selfValue",customAI_UserLevel);
            params.put("selfLevel",customAI_UserLevel);
            params.put("uiValue",customAI_UserLevel);
            customAI_busCallParam = new Object[]{params};
            mPopWindow.setChatStatus(
                    isRobotMode&&supportRobot?"robot":"agent",
                    "rightMenu");
            mPopWindow.setWindowDismissListener(windowHideListener);
            mPopWindow.showActionMenu(chatMessageInputBar, customAI_rightActionClickBus, false,customAI_busCallParam);
        }
    }

    @Override
    public boolean back() {
        // An open pop window is closed first and consumes the back press.
        if(mPopWindow != null && mPopWindow.hidePopWindow(null)){
            return true;
        }
        return super.back();
    }

    @Override
    protected boolean isSupportAIMode() {
        return SupportAIBizConfig.supportAIMode(bizType);
    }

    private void parseOrder(AIOrderInfo orderInfo) {
        // A null order is ignored; otherwise title, description and id are taken and a thread is
        // created even when the title is empty.
        if (orderInfo != null) {
            customAI_OrderTitle = orderInfo.title;
            // Description joins both parts with one space, e.g. "A" and "B" give "A B"; a null
            // part appears as "null".
            customAI_OrderDesc = orderInfo.desp1 + " " + orderInfo.desp2;
            try {
                customAI_OrderId = Long.valueOf(orderInfo.orderID);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                customAI_OrderId = -1;
            }
            if (customTitleLayout() && !TextUtils.isEmpty(customAI_OrderTitle)) {
                customAI_desc.setText(customAI_OrderDesc);
                customAI_title.setText(customAI_OrderTitle);
                customAI_Order.setVisibility(View.VISIBLE);
            }
            updateCurrentThread(orderInfo);
        }
    }
    private void parseOrder(String orderInfo) {
        // Reads a JSON string with "desc", "title", "bu", "ctype" and "cid"; the header is hidden
        // for empty input or an empty title.
        if (!TextUtils.isEmpty(orderInfo)) {
            this.orderInfo = JSON.parseObject(orderInfo);
            if (orderInfo != null) {
                customAI_OrderDesc = this.orderInfo.getString("desc");
                customAI_OrderTitle = this.orderInfo.getString("title");
                String bu = this.orderInfo.getString("bu");
                if (!TextUtils.isEmpty(bu)) {
                    customAI_BU = bu;
                }

                // The id is only taken when ctype is "ORD" and cid is non-empty; a non-numeric cid
                // sets it to -1.
                if(TextUtils.equals("ORD",this.orderInfo.getString("ctype"))){
                    String cid = this.orderInfo.getString("cid");
                    if(!TextUtils.isEmpty(cid)){
                        try {
                            customAI_OrderId= Long.parseLong(cid);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            customAI_OrderId = -1;
                        }
                    }
                }
                if (customTitleLayout() && !TextUtils.isEmpty(customAI_OrderTitle)) {
                    customAI_desc.setText(customAI_OrderDesc);
                    customAI_title.setText(customAI_OrderTitle);
                    customAI_Order.setVisibility(View.VISIBLE);
                    return;
                }
            }
        }
        customAI_Order.setVisibility(View.GONE);
    }

    private void updateCurrentThread(final AIOrderInfo orderInfo){

        // The extend uses the same keys parseOrder(String) reads, so a thread's extend can later
        // be parsed back through refreshCustomAIOrderStatus.
        IMThreadInfo threadInfo = new IMThreadInfo();
        JSONObject extend = new JSONObject();
        extend.put("title", orderInfo.title);
        extend.put("bu", customAI_BU);
        extend.put("ctype", "ORD");
        extend.put("cid", orderInfo.orderID);
        extend.put("desc",orderInfo.desp1+" "+orderInfo.desp2);
        extend.put("amount", orderInfo.price);
        threadInfo.setExtend(extend.toString());
        threadInfo.setSubject(customAI_BU);
        threadInfo.setNativeLink(ChatDetailStartManager.getGroupChatSchema(bizType+"",chatId,""));
        IMSDK.getService(IMChatService.class).createThread(threadInfo, new IMResultCallBack() {
            @Override
            public void onResult(IMResultCallBack.ErrorCode errorCode, Object response, Exception ex) {
                handleCreateThreadResult(errorCode, (IMThreadInfo) response, ex);
            }

            public void handleCreateThreadResult(
                    IMResultCallBack.ErrorCode errorCode, IMThreadInfo threadInfo, Exception ex) {
                if (errorCode == IMResultCallBack.ErrorCode.SUCCESS) {
                    // The current thread is switched and the question sent only when creation
                    // succeeds and returns a non-empty thread id.
                    if (threadInfo != null && !TextUtils.isEmpty(threadInfo.getThreadId())) {
                        refreshThreadID(threadInfo.getThreadId());
                        ChatAIQuestion question = new ChatAIQuestion();
                        question.questionKey = "FAQ";
                        // Sends the order as an FAQ question, e.g. order 123 with title T and
                        // parts A and B yields a text holding 123, T, A, B in that order.
                        question.questionValue = String.format("订单号：%s，%s，%s，%s",
                                orderInfo.orderID, orderInfo.title, orderInfo.desp1, orderInfo.desp2);
                        realSendAIText(question, null, true);
                    }
                }
            }
        });
    }

    private void updateAvatar() {
        // Member lookup runs on a network thread; only the image update is posted back to the UI
        // thread.
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                List<IMGroupMember> members = CTChatGroupMemberDbStore.instance().activityMembersForGroupId(chatId,
                        -1);
                IMGroupMember agent = CustomAIModelUtil.getAgent(members);
                IMGroupMember robot = CustomAIModelUtil.getRobot(members);
                String avatar="";
                // The conversation avatar is the fallback when the chosen member is missing or has
                // no portrait (the robot gets a fixed image instead).
                if (conversationInfo != null) {
                    avatar = conversationInfo.getAvatarUrl();
                }
                // In supported robot mode the robot is shown and polled as ROBOT; otherwise the
                // agent is shown and polled as WORKSHEET, and the poller is left unchanged if that
                // member is absent.
                if (supportRobot && isRobotMode) {
                    if (robot != null) {
                        avatar = !TextUtils.isEmpty(robot.getPortraitUrl()) ? robot.getPortraitUrl() : "https://img.example/target/robot_avatar_180_180.jpg";
                        // 更新一下agent的信息
                        if (customAI_PollingManager != null) {
                            customAI_PollingManager.updateAgent(robot.getUserId(), ChatScoreAPI.ScoreType.ROBOT.value);
                        }
                    }
                } else {
                    if (agent != null) {
                        if (!TextUtils.isEmpty(agent.getPortraitUrl())) {
                            avatar = agent.getPortraitUrl();
                        }
                        if (customAI_PollingManager != null) {
                            // 更新一下agent的信息
                            customAI_PollingManager.updateAgent(agent.getUserId(), ChatScoreAPI.ScoreType.WORKSHEET.value);
                        }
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
    private void logInputQ(final String question) {
        // Logs the question with biz type and session id on a network thread so sending is not
        // delayed.
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> extMap = new HashMap<String, Object>();
                extMap.put("bizType", bizType);
                extMap.put("sessionid", customAI_sessionId);
                extMap.put("userquestion", question);
                CtripActionLogUtil.logCode("c_implus_sendaimessage", extMap);
            }
        });
    }

    @Override
    protected boolean needAudioInput() {
        // Audio input is turned off for this chat.
        return false;
    }

    @Override
    public void onRateStatusCallBack(ScoreFlag scoreFlag) {
        LogUtil.d("PollingManager", "onRateStatusCallBack");
        if (scoreFlag != null) {
            // The button is enabled only when a score is needed and not yet given; a null flag
            // leaves it unchanged.
            setAiRateButtonStatus(scoreFlag.needScored && !scoreFlag.hasScored);
        }
    }

    @Override
    public void onAgentStatusCallBack(Member member) {
        LogUtil.d("PollingManager", "onAgentStatusCallBack");
    }

    @Override
    public void preSendMessage(boolean send) {
        // Acts only on a real send while not in robot mode and before any chat has started:
        // switches to robot mode if supported, otherwise starts a chat.
        if (!isRobotMode && send && !startChatSucceeded) {
            if (supportRobot) {
                setChatRobotMode(true, false, false);
            } else {
                startCommonChat();
            }
        }
    }

    @Override
    public void enableCommentEnterView(boolean enable) {
        // Enables or disables the rate button directly, subject to the finished-chat check in
        // setAiRateButtonStatus.
        setAiRateButtonStatus(enable);
    }

    private void setAiRateButtonStatus(boolean enable) {
        //会话结束后不再更新评价按钮
        if (!finshChat) {
            aiRateButton.setClickable(enable);
            aiRateButton.setSelected(enable);
        }
    }

}
