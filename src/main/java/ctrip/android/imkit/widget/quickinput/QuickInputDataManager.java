/*
 * Collects quick-input menu data and routes taps on menu and quick-input items. The singleton's
 * getMenuData asks up to two services, FAQ and self-help order menu, and appends their entries to
 * one shared list. It reports that list when both services have answered or, if only one has, when
 * an 800 ms timer fires. A request id drops answers from superseded calls, and the counters and
 * flags are shared instance state reset on each call. The static handlers map each item's action
 * code to a page jump, bus call, HTTP service request, AI question event, alert dialog or EBK
 * card, and send UBT click logs.
 */
package ctrip.android.imkit.widget.quickinput;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;

import ctrip.android.bus.Bus;
import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imbridge.callback.CTIMPlusSelfHelpCallback;
import ctrip.android.imbridge.model.selfmenu.ActionFaq;
import ctrip.android.imbridge.model.selfmenu.ActionOrder;
import ctrip.android.imbridge.model.selfmenu.DataRequestModel;
import ctrip.android.imbridge.model.selfmenu.FAQDataModel;
import ctrip.android.imbridge.model.selfmenu.IActionData;
import ctrip.android.imbridge.model.selfmenu.OrderDataModel;
import ctrip.android.imkit.contract.ChatDetailContact;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.events.AIChatQuestionEvent;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.implus.AIMsgModel;
import ctrip.android.imlib.sdk.implus.ai.AIQuickInput;
import ctrip.android.imlib.sdk.implus.ai.AIQuickInputAPI;
import ctrip.android.imlib.sdk.implus.ai.ActionMenuAPI;
import ctrip.android.imlib.sdk.implus.ai.IMUBTAPI;
import ctrip.android.imlib.sdk.implus.ai.RobotMessageAPI;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 快捷输入栏、自助菜单、FAQ数据管理
 */
public class QuickInputDataManager {
    /**
     * Lazily created once through double-checked locking; every getMenuData caller shares its
     * counters.
     */
    private static QuickInputDataManager manager;

    private static final int totalServiceCount = 2;
    /**
     * Services done for the current request; a service with no URL counts as done at once.
     */
    private int serviceFinishCount = 0;

    /**
     * Set when the 800 ms timer fires for the current request; from then on each later answer
     * reports immediately.
     */
    private boolean autoCallBackFinished = false;

    /**
     * Bumped by every getMenuData call that has a URL; callbacks and the timer compare their
     * captured copy and do nothing once a newer call has started.
     */
    private int menuRequestId = 0;

    public static QuickInputDataManager instance() {
        if (manager == null) {
            synchronized (QuickInputDataManager.class) {
                if (manager == null) {
                    manager = new QuickInputDataManager();
                }
            }
        }

        return manager;
    }

    /**
     * 获取FAQ和自助菜单数据，两个服务都返回或超时后回调
     *
     * @param faqSoaUrl
     * @param selfMenuSoaUrl
     * @param callBack
     */
    public void getMenuData(DataRequestModel model, String faqSoaUrl, String selfMenuSoaUrl, final IMResultCallBack<List<IActionData>> callBack) {
        final List<IActionData> actionDatas = new ArrayList<>();
        // With neither URL there is nothing to wait for, so the empty list is reported at once and
        // no request id is used.
        if (TextUtils.isEmpty(faqSoaUrl) && TextUtils.isEmpty(selfMenuSoaUrl)) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, actionDatas, null);
            }
            return;
        }

        final int currentRequestId = ++menuRequestId;

        // Timer for partial results, posted before the counters are reset below; that order is
        // harmless because it can only run 800 ms later. It reports only when exactly one service
        // has finished. With none finished it waits, and the first answer then reports through
        // autoCallBackFinished. With two finished, processCallBack has already reported.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentRequestId != menuRequestId) {
                    return;
                }
                LogUtil.d("inputDataManager", "autoCallBack " + serviceFinishCount);
                autoCallBackFinished = true;
                if (serviceFinishCount < totalServiceCount && serviceFinishCount != 0 && callBack != null) {
                    callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, actionDatas, null);
                }
            }
        }, 800L);

        // Reset shared state for this request; older requests still in flight are kept out by the
        // id check, not by this reset.
        serviceFinishCount = 0;
        autoCallBackFinished = false;

        if (!TextUtils.isEmpty(faqSoaUrl)) {
            // The same model object is sent to both services, with soaUrl set just before each
            // call.
            model.soaUrl = faqSoaUrl;
            CTIMHelperHolder.getSelfHelpMenuHelper().getFAQMenuData(model, new CTIMPlusSelfHelpCallback() {
                @Override
                public void onResult(ctrip.android.imbridge.model.ErrorCode errorCode, Object o) {
                    FAQDataModel faqDataModel = (FAQDataModel) o;
                    handleFaqResult(errorCode, faqDataModel);
                }

                public void handleFaqResult(ctrip.android.imbridge.model.ErrorCode errorCode, FAQDataModel dataModel) {
                    if (currentRequestId != menuRequestId) {
                        return;
                    }
                    // An error or empty answer still counts as finished, so it can complete the
                    // pair while adding no items.
                    serviceFinishCount++;

                    if (dataModel != null && dataModel.questionSection != null && dataModel.questionSection.size() > 0) {
                        // Flattens every section's question list into the shared result, skipping
                        // null sections and empty lists.
                        for (ActionFaq actionMenu : dataModel.questionSection) {
                            if (actionMenu != null && !Utils.emptyList(actionMenu.questionList)) {
                                actionDatas.addAll(actionMenu.questionList);
                            }
                        }
                    }

                    // actionDatas is one list shared by both answers and the timer, so each report
                    // hands over the same instance as it grows.
                    processCallBack(callBack, actionDatas);
                }
            });
        } else {
            // Counting the skipped service as finished lets a single configured service complete
            // the pair on its own.
            serviceFinishCount++;
        }

        if (!TextUtils.isEmpty(selfMenuSoaUrl)) {
            model.soaUrl = selfMenuSoaUrl;
            CTIMHelperHolder.getSelfHelpMenuHelper().getOrderMenuData(model, new CTIMPlusSelfHelpCallback() {
                @Override
                public void onResult(ctrip.android.imbridge.model.ErrorCode errorCode, Object o) {
                    OrderDataModel orderDataModel = (OrderDataModel) o;
                    handleOrderResult(errorCode, orderDataModel);
                }

                public void handleOrderResult(ctrip.android.imbridge.model.ErrorCode errorCode, OrderDataModel dataModel) {
                    if (currentRequestId != menuRequestId) {
                        return;
                    }
                    serviceFinishCount++;

                    if (dataModel != null && !Utils.emptyList(dataModel.orderInfo)) {
                        actionDatas.addAll(dataModel.orderInfo);
                    }

                    processCallBack(callBack, actionDatas);
                }
            });
        } else {
            serviceFinishCount++;
        }
    }

    /**
     * Reports when both services are done or the timer has already fired. Example: FAQ answers at
     * 300 ms (count 1, no report), the timer at 800 ms reports the FAQ items, and the order menu
     * at 1200 ms reports again with both sets, so the callback can run twice for one request.
     */
    private synchronized void processCallBack(IMResultCallBack<List<IActionData>> callBack, List<IActionData> actionDatas) {
        LogUtil.d("inputDataManager", "processCallBack " + serviceFinishCount + " autoCallBack: " + autoCallBackFinished);
        if ((serviceFinishCount >= totalServiceCount || autoCallBackFinished) && callBack != null) {
            callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, actionDatas, null);
        }
    }

    /**
     * 自助菜单点击事件
     *
     * @param context
     * @param orderAction
     * @param busService
     * @param orderId
     * @param iPresenter
     */
    public static void processOrderItemClick(final Context context, final ActionOrder.Action orderAction, final String busService, final String orderId, final ChatDetailContact.IPresenter iPresenter) {
        // clickAction 0 jumps. If args holds a value it is opened as a page (jump type 0); if args
        // is empty, action goes to the bus service instead (jump type 1). For example, empty args
        // with action set gives urlEmpty 1, so jumpPage takes the bus branch.
        if (orderAction.clickAction == 0) {//跳转
            int urlEmpty = TextUtils.isEmpty(orderAction.args) ? 1 : 0;
            jumpPage(context, iPresenter, busService, urlEmpty == 0 ? orderAction.args : orderAction.action, urlEmpty);
        } else if (orderAction.clickAction == 1) {//触发服务
            // Here args serves as the service URL for callBUSOA.
            actionOrderService(context, orderAction.alertInfo, orderAction.args, orderAction.orderAction, orderId, iPresenter);
        } else if (orderAction.clickAction == 2) {//AI
            sendMenuAIMsg(orderAction.title, orderAction.relationGuid, AIChatQuestionEvent.QSource.MENU_FAQ);
        } else if (orderAction.clickAction == 3) {//提示文案
            if (!TextUtils.isEmpty(orderAction.args)) {
                popNotifyAlert(context, orderAction.args);
            }
        }
    }

    /**
     * 快捷输入栏点击事件
     *
     * @param context
     * @param quickAction
     * @param busService
     * @param orderId
     * @param iPresenter
     */
    public static void processQuickInputTip(Context context, ChatDetailContact.IPresenter iPresenter, AIQuickInput.QuickAction quickAction, String busService, String orderId) {
        // type 0 passes jumpInfo.type through as the jump type, so any value other than 0 calls
        // the bus service. Types 1 and 4 always send a UBT click log named after the action; type
        // 3 logs only when an alert is shown.
        if (quickAction.type == 0) {//跳转
            if (quickAction.jumpInfo != null) {
                jumpPage(context, iPresenter, busService, quickAction.jumpInfo.app, quickAction.jumpInfo.type);
            }
        } else if (quickAction.type == 1) {//服务
            actionQuickService(context, quickAction, iPresenter, orderId);

            postClickLog(iPresenter, "requestService");
        } else if (quickAction.type == 2) {//智能问题
            sendMenuAIMsg(quickAction.title, quickAction.aiInfo.relationGuid, AIChatQuestionEvent.QSource.QUICK_FAQ);
        } else if (quickAction.type == 3) {//提示文案
            if (quickAction.alertInfo != null && !TextUtils.isEmpty(quickAction.alertInfo.content)) {
                popNotifyAlert(context, quickAction.alertInfo.content);

                postClickLog(iPresenter, "alert");
            }
        } else if (quickAction.type == 4) {//EBK-营销设置
            sendEBKSetCard(iPresenter, quickAction);

            postClickLog(iPresenter, "ebkSetting");
        }
    }

    /**
     * 跳转页面、触发bus服务
     *
     * @param context
     * @param iPresenter
     * @param busService
     * @param uri
     * @param jumpType 0为页面跳转，其他为触发bus服务
     */
    private static void jumpPage(Context context, ChatDetailContact.IPresenter iPresenter, String busService, String uri, int jumpType) {
        // An empty uri does nothing and logs nothing.
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        if (jumpType == 0) {//页面跳转
            ChatH5Util.openUrl(context, uri);

            postClickLog(iPresenter, "jumpPage");
        } else {//触发bus服务
            // Without a bus service name the bus branch does nothing. The bus call receives the
            // view's order id, converted to a string and parsed with StringUtil.toLong, followed
            // by the uri.
            if (!TextUtils.isEmpty(busService)) {
                Bus.asyncCallData(context, busService, null, new Object[]{StringUtil.toLong(String.valueOf(iPresenter.getView().getOrderID())), uri});
                postClickLog(iPresenter, "callBus");
            }
        }
    }

    /**
     * 自助菜单、FAQ发送reposity消息
     *
     * @param question
     * @param relationId
     */
    public static void sendMenuAIMsg(String question, String relationId, AIChatQuestionEvent.QSource qSource) {
        // The relation id is both the question key and the source of aiCmd, and the scene is
        // always MENU whatever qSource is; the model goes out on the event bus inside an
        // AIChatQuestionEvent.
        AIMsgModel aiMsgModel = new AIMsgModel();
        aiMsgModel.questionKey = relationId;
        aiMsgModel.questionValue = question;
        aiMsgModel.aiCmd = RobotMessageAPI.AICMD.getCmdFromKey(aiMsgModel.questionKey);
        aiMsgModel.msgScene = AIMsgModel.MsgScene.MENU.getScene();
        EventBusManager.post(new AIChatQuestionEvent(aiMsgModel, qSource));
    }

    /**
     * 快捷输入条触发服务
     */
    private static void actionQuickService(Context context, AIQuickInput.QuickAction quickAction, ChatDetailContact.IPresenter iPresenter, String orderId) {
        if (quickAction == null || TextUtils.isEmpty(quickAction.categray)) {
            return;
        }
        // Only the "iwant" and "orderAction" categories act; any other value is ignored.
        switch (quickAction.categray) {
            case "iwant":
                actionIWantService(quickAction);
                break;
            case "orderAction":
                actionOrderService(context, quickAction.alertInfo, quickAction.serviceInfo.url, quickAction.serviceInfo.orderAction, orderId, iPresenter);
                break;
        }
    }

    /**
     * IWant服务
     *
     * @param quickAction
     */
    private static void actionIWantService(AIQuickInput.QuickAction quickAction) {
        // Needs serviceInfo with a non-empty URL; the URL and params go out as an
        // AIQuickInputServiceRequest.
        if (quickAction != null && quickAction.serviceInfo != null && !TextUtils.isEmpty(quickAction.serviceInfo.url)) {
            AIQuickInputAPI.AIQuickInputServiceRequest request = new AIQuickInputAPI.AIQuickInputServiceRequest(quickAction.serviceInfo.url, quickAction.serviceInfo.params);
            IMHttpClientManager.instance().sendRequest(request, IMHttpResponse.class, new IMResultCallBack<IMHttpResponse>() {
                @Override
                public void onResult(ErrorCode errorCode, IMHttpResponse imHttpResponse, Exception e) {
                    handleResponse(errorCode, imHttpResponse, e);
                }

                public void handleResponse(ErrorCode errorCode, IMHttpResponse imHttpResponse, final Exception e) {

                }
            });
        }
    }

    /**
     * 自助菜单触发服务、快捷输入栏触发订单服务
     *
     * @param context
     * @param alertInfo
     * @param url
     * @param orderAction
     * @param orderId
     * @param iPresenter
     */
    private static void actionOrderService(final Context context, ActionOrder.AlertInfo alertInfo, final String url, final int orderAction, final String orderId, final ChatDetailContact.IPresenter iPresenter) {
        // With alert text and at least one button the user confirms first; otherwise the request
        // goes out directly. A null button aborts with no dialog and no request.
        if (alertInfo != null && !TextUtils.isEmpty(alertInfo.content) && alertInfo.btnList != null && alertInfo.btnList.size() > 0) {
            final List<ActionOrder.BTN> btnList = alertInfo.btnList;
            // One button: the request runs only if that button's action is 1.
            if (btnList.size() == 1) {
                final ActionOrder.BTN btn = btnList.get(0);
                if (btn == null) {
                    return;
                }
                DialogUtils.showDialog(context, alertInfo.content, new DialogUtils.OnButtonClickListener() {
                    @Override
                    public void onClick() {
                        if (btn.action == 1) {
                            callBUSOA(context, url, orderAction, orderId, iPresenter);
                        }
                    }
                }, btn.title);
            } else {
                // Two or more buttons: only the first two are used. btn1 drives the positive
                // callback and btn2 the negative one, and each runs the request only when its
                // action is 1.
                final ActionOrder.BTN btn1 = btnList.get(0), btn2 = btnList.get(1);
                if (btn1 == null || btn2 == null) {
                    return;
                }
                DialogUtils.showDialog(context, alertInfo.content, null, btn2.title, btn1.title, new DialogUtils.OnTwoButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        if (btn1.action == 1) {
                            callBUSOA(context, url, orderAction, orderId, iPresenter);
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        if (btn2.action == 1) {
                            callBUSOA(context, url, orderAction, orderId, iPresenter);
                        }
                    }
                });
            }
        } else {
            callBUSOA(context, url, orderAction, orderId, iPresenter);
        }
    }

    private static void callBUSOA(final Context context, String url, int orderAction, String orderId, final ChatDetailContact.IPresenter iPresenter) {
        // Needs a URL and a presenter; the request carries both the passed orderId and the view's
        // order id as a string, plus the session, token and biz type taken from the presenter.
        if (TextUtils.isEmpty(url) || iPresenter == null) {
            return;
        }
        ActionMenuAPI.ClickRequest clickRequest = new ActionMenuAPI.ClickRequest(
                url,
                orderId,
                String.valueOf(iPresenter.getView().getOrderID()),
                orderAction,
                iPresenter.getSessionId(),
                iPresenter.getView().getTPToken(),
                iPresenter.getView().getBizType()
        );

        IMHttpClientManager.instance().sendRequest(clickRequest, ActionMenuAPI.ClickResponse.class, new IMResultCallBack<ActionMenuAPI.ClickResponse>() {
            @Override
            public void onResult(ErrorCode errorCode, ActionMenuAPI.ClickResponse clickResponse, Exception e) {
                handleResponse(errorCode, clickResponse, e);
            }

            public void handleResponse(ErrorCode errorCode, final ActionMenuAPI.ClickResponse response, Exception e) {
                // needAlert 1 shows the message in a dialog and 0 in a toast; other values, an
                // empty message or a null response show nothing.
                if (response != null && !TextUtils.isEmpty(response.resultMsg)) {
                    if (response.needAlert == 1) {
                        DialogUtils.showDialog(context, response.resultMsg, null);
                    } else if (response.needAlert == 0) {
                        ChatCommonUtil.showToast(response.resultMsg);
                    }
                }
            }
        });
    }

    /**
     * 快捷输入栏提示弹窗
     *
     * @param content
     */
    private static void popNotifyAlert(Context context, String content) {
        if (context != null && !TextUtils.isEmpty(content)) {
            // Any exception from showing the start-aligned dialog is printed and swallowed, so a
            // tap never crashes here.
            try {
                DialogUtils.showDialog(context, content, null, Gravity.START);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void sendEBKSetCard(ChatDetailContact.IPresenter iPresenter, AIQuickInput.QuickAction quickAction) {
        if (iPresenter == null || quickAction == null || quickAction.subscribeInfo == null) {
            return;
        }

        try {
            // subscribeInfo's toString must be valid JSON; a parse failure is printed and no card
            // is added. Otherwise a local custom UI message with fixed labels is added through the
            // presenter.
            JSONObject jsonObject = new JSONObject(quickAction.subscribeInfo.toString());
            iPresenter.addUICustomMessage("营销设置卡片", "CBZ120", false, "_imbot123456789", "android_fake_ebk_switch_setting_card", jsonObject, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void logSectionClick(final String code, final ChatDetailContact.IPresenter iPresenter, final String sectionIndex, final String content, final String relationId) {
        // The map is built and logged inside a runnable handed to the network runner, so the
        // presenter and its view are read there rather than on the caller's thread.
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> ubt = new HashMap<>();
                ubt.put("bizType", iPresenter.getView().getBizType());
                ubt.put("status", iPresenter.getView().currentChatStatus());
                ubt.put("sequence", sectionIndex);
                ubt.put("content", content);
                ubt.put("sessionid", iPresenter.getSessionId());
                ubt.put("relationguid", relationId);

                IMActionLogUtil.logCode(code, ubt);
            }
        });
    }

    private static void postClickLog(final ChatDetailContact.IPresenter iPresenter, final String ubtName) {
        // Sends {"session": {"sid", "gid", "ubt"}}, built with fastjson, as a UBT request string;
        // a null presenter or empty name sends nothing.
        if (iPresenter == null || TextUtils.isEmpty(ubtName)) {
            return;
        }

        com.alibaba.fastjson.JSONObject param = new com.alibaba.fastjson.JSONObject();
        com.alibaba.fastjson.JSONObject subParam = new com.alibaba.fastjson.JSONObject();
        subParam.put("sid", iPresenter.getSessionId());
        subParam.put("gid", iPresenter.getPartnerId());
        subParam.put("ubt", ubtName);

        param.put("session", subParam);

        IMUBTAPI.UBTRequest ubtRequest = new IMUBTAPI.UBTRequest(param.toString());
        IMHttpClientManager.instance().sendRequest(ubtRequest, IMUBTAPI.UBTResponse.class, new IMResultCallBack<IMUBTAPI.UBTResponse>() {
            @Override
            public void onResult(ErrorCode errorCode, IMUBTAPI.UBTResponse ubtResponse, Exception e) {
                handleResponse(errorCode, ubtResponse, e);
            }

            public void handleResponse(ErrorCode errorCode, IMUBTAPI.UBTResponse ubtResponse, final Exception e) {

            }
        });
    }
}
