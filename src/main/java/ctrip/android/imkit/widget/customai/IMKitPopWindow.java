/*
 * Shows bottom-anchored popups over a dimmed, full-width container for a chat screen: self-help
 * action menus, an order picker, announcements and an off-hours business menu. Each instance keeps
 * one PopupWindow and one container and reuses them, so every show call replaces whatever this
 * instance was showing. For action menus, showActionMenuOnSOA binds the menu views, then either
 * draws order data it was given or calls processSOAAction, whose async callback builds the
 * sections and switches the view through setActionLayoutState. Item clicks dismiss the popup and
 * then open a page, show a dialog, send an HTTP click request or post an AI question event. Show
 * and click events are logged on a network thread.
 */
package ctrip.android.imkit.widget.customai;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.bus.Bus;
import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imbridge.callback.CTIMPlusSelfHelpCallback;
import ctrip.android.imbridge.model.ErrorCode;
import ctrip.android.imbridge.model.selfmenu.ActionFaq;
import ctrip.android.imbridge.model.selfmenu.ActionOrder;
import ctrip.android.imbridge.model.selfmenu.DataRequestModel;
import ctrip.android.imbridge.model.selfmenu.FAQDataModel;
import ctrip.android.imbridge.model.selfmenu.OrderDataModel;
import ctrip.android.imkit.R;
import ctrip.android.imkit.adapter.ChatAIAnnouncementAdapter;
import ctrip.android.imkit.adapter.ChatBizOffMenuAdapter;
import ctrip.android.imkit.adapter.ChatOrderAdapter;
import ctrip.android.imkit.ai.adaptar.ActionFAQAdapter;
import ctrip.android.imkit.ai.adaptar.ActionOrderAdapter;
import ctrip.android.imkit.contract.ChatDetailContact;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMViewUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.events.AIChatQuestionEvent;
import ctrip.android.imkit.viewmodel.events.ActionOrderChangeEvent;
import ctrip.android.imkit.widget.FixedLinearLayoutManager;
import ctrip.android.imkit.widget.IMKitFontView;
import ctrip.android.imkit.widget.IMKitGridView;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.implus.AIMsgModel;
import ctrip.android.imlib.sdk.implus.ai.AIAnnouncement;
import ctrip.android.imlib.sdk.implus.ai.AIOrderInfo;
import ctrip.android.imlib.sdk.implus.ai.ActionMenuAPI;
import ctrip.android.imlib.sdk.implus.ai.BizOffModel;
import ctrip.android.imlib.sdk.implus.ai.RobotMessageAPI;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.IMDialogHelper;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.utils.IconFont;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The popup-related fields are set lazily by show(), and the action-menu view fields by
 * showActionMenuOnSOA, so those calls must come before anything that reads them.
 */
public class IMKitPopWindow {

    /**
     * Only written into analytics maps, never used to decide layout or behaviour.
     */
    private int bizType;
    private Context mContext;
    /**
     * Set by showActionMenuOnSOA from the presenter's view and used for analytics and order-item
     * clicks; the menu data request itself takes its session id from presenter.getSessionId().
     */
    private String sessionId;
    /**
     * chatStatus is logged as "status"; tag is compared with the argument of hidePopWindow to
     * decide its return value.
     */
    private String chatStatus, tag;
    /**
     * Created once in show() and reused; the click listeners dismiss it directly, which assumes
     * show() has already run.
     */
    private PopupWindow mPopupWindow;
    /**
     * Created on the first show() and cleared of its old child on every later one.
     */
    private ViewGroup container;
    private PopWindowDismissListener mWindowDismissListener;

    public IMKitPopWindow(int bizType, Context context) {
        this.bizType = bizType;
        this.mContext = context;
    }

    /**
     * Both values are read when events fire, so a change affects later logs and hidePopWindow
     * calls.
     */
    public void setChatStatus(String chatStatus, String tag) {
        this.tag = tag;
        this.chatStatus = chatStatus;
    }

    public void setWindowDismissListener(PopWindowDismissListener windowDismissListener) {
        this.mWindowDismissListener = windowDismissListener;
    }

    /**
     * Inflates a fresh menu view on each call and rebinds the view fields to it. With isOrderMenu
     * true and preloaded order data, the data is drawn without any request, and only when
     * isAutoShow is non-zero; otherwise the popup is shown first and the data is fetched from
     * soaUrl through processSOAAction.
     */
    public void showActionMenuOnSOA(final OrderDataModel orderDataModel, final View view, final String soaUrl, final String busName, final boolean isOrderMenu, final String bu, final String userValue, final ChatDetailContact.IPresenter presenter) {
        // Inflated with a null root, so the view has no layout params and show() supplies
        // MATCH_PARENT width, WRAP_CONTENT height.
        final View actionMenu = LayoutInflater.from(mContext).inflate(R.layout.imkit_pop_ai_action_menus, null);
        sessionId = presenter.getView().getSessionId();
        actionMenuScroller = actionMenu.findViewById(R.id.action_menu_scroller);
        actionMenuLayout = actionMenu.findViewById(R.id.action_menu_layout);
        actionLoadingLayout = actionMenu.findViewById(R.id.action_loading_layout);
        actionLoadingFail = actionMenu.findViewById(R.id.action_loading_fail);
        actionLoading = actionMenu.findViewById(R.id.action_loading);
        actionLoadingText = actionMenu.findViewById(R.id.action_loading_text);
        actionLoadingRetry = actionMenu.findViewById(R.id.action_loading_retry);
        // Retry repeats the whole fetch with the arguments captured here, clearing any sections
        // drawn before.
        actionLoadingRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processSOAAction(soaUrl, busName, isOrderMenu, bu, userValue, presenter);
            }
        });
        if (isOrderMenu && orderDataModel != null) {
            // an order menu that is not auto-shown is not displayed at all
            if (0 != orderDataModel.isAutoShow) {
                show(actionMenu, view, false);
                // Passing the model's own isAutoShow lets a value of 1 filter out the actions
                // marked as not auto-shown.
                addOrderSections(orderDataModel.isAutoShow, orderDataModel.displayTitle, orderDataModel.orderInfo, actionMenuLayout, busName, bu, presenter);
                setActionLayoutState(1, isOrderMenu);
            }
        } else {
            // The popup appears before the request, so the loading state set by processSOAAction
            // is what the user sees until the callback arrives.
            show(actionMenu, view, false);
            processSOAAction(soaUrl, busName, isOrderMenu, bu, userValue, presenter);
        }
    }

    /**
     * Puts the menu in the loading state, clears old sections so a retry does not stack them, and
     * sends one request built from the presenter's order id (as a string), session id and token.
     * The callback ends in state 2 on any non-success code, 3 when the data or its list is null or
     * empty or nothing was added, and 1 once sections are drawn.
     */
    private void processSOAAction(String soaUrl, final String busName, final boolean isOrderMenu, final String bu, final String userValue, final ChatDetailContact.IPresenter presenter) {
        setActionLayoutState(0, isOrderMenu);
        actionMenuLayout.removeAllViews();
        DataRequestModel model = new DataRequestModel();
        model.bu = bu;
        model.orderId = String.valueOf(presenter.getView().getOrderID());
        model.sessionId = presenter.getSessionId();
        model.soaUrl = soaUrl;
        model.vtoken = presenter.getView().getTPToken();
        model.userValue = userValue;
        if (isOrderMenu) {
            CTIMHelperHolder.getSelfHelpMenuHelper().getOrderMenuData(model, new CTIMPlusSelfHelpCallback<OrderDataModel>() {
                @Override
                public void onResult(ErrorCode t, OrderDataModel orderDataModel) {
                    if (t != ErrorCode.SUCCESS) {
                        setActionLayoutState(2, isOrderMenu);
                    } else {
                        if (null != orderDataModel
                                && null != orderDataModel.orderInfo && orderDataModel.orderInfo.size() > 0) {
                            // isAutoShow 0 here means no action is filtered out of fetched order
                            // data.
                            boolean orderEnable = addOrderSections(0, orderDataModel.displayTitle, orderDataModel.orderInfo, actionMenuLayout, busName, bu, presenter);
                            if (orderEnable) {
                                logSectionShow("o_implus_bottommenuleft");
                                setActionLayoutState(1, isOrderMenu);
                            } else {
                                setActionLayoutState(3, isOrderMenu);
                            }
                        } else {
                            setActionLayoutState(3, isOrderMenu);
                        }
                    }
                }
            });
        } else {
            // The FAQ branch mirrors the order branch but builds one section per question group.
            CTIMHelperHolder.getSelfHelpMenuHelper().getFAQMenuData(model, new CTIMPlusSelfHelpCallback<FAQDataModel>() {
                @Override
                public void onResult(ErrorCode t, FAQDataModel faqDataModel) {
                    if (t != ErrorCode.SUCCESS) {
                        setActionLayoutState(2, isOrderMenu);
                    } else {
                        if (null != faqDataModel && null != faqDataModel.questionSection && faqDataModel.questionSection.size() > 0) {
                            boolean faqEnable = addFAQSections(faqDataModel.questionSection, actionMenuLayout);
                            if (faqEnable) {
                                logSectionShow("o_implus_bottommenuright");
                                setActionLayoutState(1, isOrderMenu);
                            } else {
                                setActionLayoutState(3, isOrderMenu);
                            }
                        } else {
                            setActionLayoutState(3, isOrderMenu);
                        }
                    }
                }
            });
        }
    }

    /**
     * Bound by showActionMenuOnSOA; actionMenuLayout holds the drawn sections, the others form the
     * loading, failure and empty panel.
     */
    private LinearLayout actionMenuLayout;
    private View actionMenuScroller, actionLoadingLayout;
    private ImageView actionLoadingFail;
    private ProgressBar actionLoading;
    private IMTextView actionLoadingText, actionLoadingRetry;

    // state: 1 = show menu, 2 = load failed, 3 = empty, otherwise loading
    private void setActionLayoutState(final int state, final boolean isOrderMenu) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state == 1) {
                    actionMenuScroller.setVisibility(View.VISIBLE);
                    actionLoadingLayout.setVisibility(View.GONE);
                } else if (state == 2) {
                    actionMenuScroller.setVisibility(View.GONE);
                    actionLoadingLayout.setVisibility(View.VISIBLE);
                    actionLoadingFail.setVisibility(View.VISIBLE);
                    actionLoading.setVisibility(View.GONE);
                    actionLoadingText.setText(StringResUtil.getString(mContext, R.string.key_common_text_load_fail_please_try_later));
                    actionLoadingRetry.setVisibility(View.VISIBLE);
                } else if (state == 3) {
                    actionMenuScroller.setVisibility(View.GONE);
                    actionLoadingLayout.setVisibility(View.VISIBLE);
                    actionLoadingFail.setVisibility(View.GONE);
                    actionLoading.setVisibility(View.GONE);
                    actionLoadingText.setText(isOrderMenu ? StringResUtil.getString(R.string.imkit_ai_menu_no_order_actions) : StringResUtil.getString(R.string.imkit_ai_menu_no_order_infos));
                    actionLoadingRetry.setVisibility(View.VISIBLE);
                } else {
                    actionLoadingFail.setVisibility(View.GONE);
                    actionLoading.setVisibility(View.VISIBLE);
                    actionLoadingText.setText(StringResUtil.getString(R.string.key_rn_myctrip_list_pullUp_loading));
                    actionLoadingRetry.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Builds a single grid section for the order actions, adds it to actionLayout and fixes the
     * layout height to the adapter's height. Returns false for a null or empty list or a null
     * layout, leaving the layout untouched; otherwise true.
     */
    private boolean addOrderSections(int isAutoShow, String displayTitle, List<ActionOrder.Action> actionList, LinearLayout actionLayout, final String busName, final String bu, final ChatDetailContact.IPresenter presenter) {
        if (null != actionList && actionList.size() > 0 && actionLayout != null) {
            int actionHeight = 0;
            final View sectionRoot = LayoutInflater.from(mContext).inflate(R.layout.imkit_pop_ai_action_menus_section, null);
            final IMTextView sectionTitle = sectionRoot.findViewById(R.id.action_contact_title);
            if (TextUtils.isEmpty(displayTitle)) {
                sectionTitle.setVisibility(View.GONE);
            } else {
                sectionTitle.setVisibility(View.VISIBLE);
                sectionTitle.setText(displayTitle);
            }
            IMKitGridView sectionContent = sectionRoot.findViewById(R.id.action_contact_content);
            if (null != actionList && actionList.size() > 0) {
                // when auto-shown, drop the actions that are not meant to be auto-shown
                if (1 == isAutoShow) {
                    // Matches are collected first and removed afterwards, because removing inside
                    // the for-each loop would throw ConcurrentModificationException. The removal
                    // changes the caller's list in place.
                    List<ActionOrder.Action> deleteList = new ArrayList<>();
                    for (ActionOrder.Action action : actionList) {
                        if (null != action && 0 == action.isAutoShow) {
                            deleteList.add(action);
                        }
                    }
                    actionList.removeAll(deleteList);
                }
                ActionOrderAdapter orderAdapter = new ActionOrderAdapter(mContext);
                orderAdapter.setData(actionList);
                orderAdapter.setMenuClickListener(new ActionOrderAdapter.MenuClickListener() {
                    @Override
                    public void onClick(int p, final ActionOrder.Action action) {
                        // Dismissing first means any page, dialog or message started by the click
                        // appears without the menu over it.
                        mPopupWindow.dismiss();
                        processOrderItemClick(mContext, action, busName, bu, presenter.getView().getOrderID(), sessionId);
                        // The sequence is always section 1 here; a click on the third item (p = 2)
                        // logs "1-3".
                        logSectionClick("c_implus_bottommenuleft_detail", String.format("%d-%d", 1, p + 1), action.title);
                    }
                });
                // Only the adapter height is counted, so the fixed layout height excludes the
                // section title.
                actionHeight += orderAdapter.height;
                sectionContent.setAdapter(orderAdapter);
            } else {
                return false;
            }
            actionLayout.addView(sectionRoot);
            ViewGroup.LayoutParams layoutParams = actionLayout.getLayoutParams();
            layoutParams.height = actionHeight;
            actionLayout.setLayoutParams(layoutParams);
            return true;
        } else {
            return false;
        }
    }

    /**
     * clickAction chooses the handler: 0 opens a page, 1 runs the order action, 2 sends the item
     * as an AI question, 3 shows args as a notice; any other value does nothing.
     */
    public static void processOrderItemClick(Context mContext, ActionOrder.Action action, String busName, String bu, long orderId, String sessionId) {
        if (action.clickAction == 0) {
            jumpPage(mContext, action, busName, orderId);
        } else if (action.clickAction == 1) {
            actionOrder(mContext, action, bu, orderId, sessionId);
        } else if (action.clickAction == 2) {
            // relationGuid becomes the question key, and the AI command is derived from that key.
            AIMsgModel aiMsgModel = new AIMsgModel();
            aiMsgModel.questionKey = action.relationGuid;
            aiMsgModel.questionValue = action.title;
            aiMsgModel.aiCmd = RobotMessageAPI.AICMD.getCmdFromKey(aiMsgModel.questionKey);
            aiMsgModel.msgScene = AIMsgModel.MsgScene.MENU.getScene();
            sendAIMsg(aiMsgModel);
        } else if (action.clickAction == 3) {
            popAlert(mContext, action);
        }
    }

    /**
     * Adds one section per non-null question group and sets the layout height to the sum of the
     * adapters' heights. Returns true if at least one group was non-null, even if none had
     * questions, so a title-only menu still counts as shown.
     */
    private boolean addFAQSections(List<ActionFaq> questionSection, LinearLayout actionLayout) {
        if (null != questionSection && questionSection.size() > 0 && actionLayout != null) {
            boolean enable = false;
            int actionHeight = 0;
            for (int i = 0; i < questionSection.size(); i++) {
                ActionFaq actionFaq = questionSection.get(i);
                if (null != actionFaq) {
                    final int sectionPos = i;
                    final View sectionRoot = LayoutInflater.from(mContext).inflate(R.layout.imkit_pop_ai_action_menus_section, null);
                    final IMTextView sectionTitle = sectionRoot.findViewById(R.id.action_contact_title);
                    IMKitGridView sectionContent = sectionRoot.findViewById(R.id.action_contact_content);
                    if (!TextUtils.isEmpty(actionFaq.title)) {
                        sectionTitle.setText(actionFaq.title);
                    } else {
                        sectionTitle.setVisibility(View.GONE);
                    }
                    // A group without questions still gets its section view with only its title,
                    // adding nothing to the height.
                    if (null != actionFaq.questionList && actionFaq.questionList.size() > 0) {
                        ActionFAQAdapter faqAdapter = new ActionFAQAdapter(mContext);
                        faqAdapter.setData(actionFaq.questionList);
                        faqAdapter.setMenuClickListener(new ActionFAQAdapter.MenuClickListener() {
                            @Override
                            public void onClick(int p, final ActionFaq.Faq faq) {
                                mPopupWindow.dismiss();
                                AIMsgModel aiMsgModel = new AIMsgModel();
                                aiMsgModel.questionKey = faq.relationGuid;
                                aiMsgModel.questionValue = faq.content;
                                aiMsgModel.aiCmd = RobotMessageAPI.AICMD.getCmdFromKey(aiMsgModel.questionKey);
                                aiMsgModel.msgScene = AIMsgModel.MsgScene.MENU.getScene();
                                sendAIMsg(aiMsgModel);
                                // The sequence is group then item, both from 1: the first question
                                // of the second group logs "2-1".
                                logSectionClick("c_implus_bottommenuright_detail", String.format("%d-%d", sectionPos + 1, p + 1), faq.content);
                            }
                        });
                        actionHeight += faqAdapter.height;
                        sectionContent.setAdapter(faqAdapter);
                    }
                    actionLayout.addView(sectionRoot);
                    enable = true;
                }
            }
            // As in addOrderSections, titles are not counted in the fixed height.
            ViewGroup.LayoutParams layoutParams = actionLayout.getLayoutParams();
            layoutParams.height = actionHeight;
            actionLayout.setLayoutParams(layoutParams);
            return enable;
        } else {
            return false;
        }
    }

    /**
     * A non-empty args is opened as an H5 URL; otherwise the Bus call named busName gets the order
     * id and action.action. With both empty nothing happens.
     */
    private static void jumpPage(Context mContext, ActionOrder.Action action, String busName, long orderId) {
        if (!TextUtils.isEmpty(action.args)) {
            ChatH5Util.openUrl(mContext, action.args, null);
        } else if (!TextUtils.isEmpty(busName)) {
            Bus.asyncCallData(mContext, busName, null, new Object[]{orderId, action.action});
        }
    }

    /**
     * Posts the question as a MENU_FAQ event on the event bus; the chat screen's subscriber is
     * what sends it.
     */
    public static void sendAIMsg(AIMsgModel AIMsgModel) {
        EventBusManager.post(new AIChatQuestionEvent(AIMsgModel, AIChatQuestionEvent.QSource.MENU_FAQ));
    }

    /**
     * With alert content and at least one button, the request is sent only if the user taps a
     * button whose action is 1. Without content or buttons, the request goes out at once.
     */
    private static void actionOrder(final Context mContext, final ActionOrder.Action action, final String bu, final long orderId, final String sessionid) {
        if (null != action.alertInfo && !TextUtils.isEmpty(action.alertInfo.content)
                && null != action.alertInfo.btnList && action.alertInfo.btnList.size() > 0) {
            List<ActionOrder.BTN> btnList = action.alertInfo.btnList;
            // One button gives a single-button notice; a null button means no dialog and no
            // request.
            if (btnList.size() == 1) {
                final ActionOrder.BTN one = btnList.get(0);
                if (null != one) {
                    IMDialogHelper.showNotify(mContext, action.alertInfo.content, new IMDialogHelper.NotifyCallback() {
                        @Override
                        public void onClick2() {
                            if (one.action == 1) {//请求接口
                                callBUSOA(mContext, action, bu, orderId, sessionid);
                            }
                        }
                    }, one.title);
                }
            } else {
                // From two buttons upward only the first two are used; the second button's title
                // is passed before the first, while the left callback checks the first and the
                // right the second.
                final ActionOrder.BTN one = btnList.get(0);
                final ActionOrder.BTN two = btnList.get(1);
                if (null != one && null != two) {
                    IMDialogHelper.createDialog(mContext, action.alertInfo.content, null, two.title, one.title, new IMDialogHelper.MultiClickCallback() {
                        @Override
                        public void onLeftClick2() {
                            if (one.action == 1) {//请求接口
                                callBUSOA(mContext, action, bu, orderId, sessionid);
                            }
                        }

                        @Override
                        public void onRightClick2() {
                            if (two.action == 1) {//请求接口
                                callBUSOA(mContext, action, bu, orderId, sessionid);
                            }
                        }
                    });
                }
            }
        } else {
            callBUSOA(mContext, action, bu, orderId, sessionid);
        }
    }

    /**
     * Shows args as a start-aligned notice; empty args shows nothing, and any exception while
     * showing is printed, not rethrown.
     */
    private static void popAlert(Context mContext, final ActionOrder.Action action) {
        try {
            if (null != action && !TextUtils.isEmpty(action.args)) {
                IMDialogHelper.showNotify(mContext, action.args, null, Gravity.START);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the click request only when args is non-empty, since args is the request's first
     * argument.
     */
    private static void callBUSOA(final Context mContext, final ActionOrder.Action action, String bu, long orderId, String sessionid) {
        if (null != action && !TextUtils.isEmpty(action.args)) {
            IMHttpClientManager.instance().sendRequest(new ActionMenuAPI.ClickRequest(action.args, bu, String.valueOf(orderId), action.orderAction, sessionid), ActionMenuAPI.ClickResponse.class, new IMResultCallBack() {

                @Override
                public void onResult(IMResultCallBack.ErrorCode errorCode, Object o, Exception e) {
                    // The error code is not checked; a null response or empty resultMsg shows
                    // nothing, needAlert 1 shows a dialog, 0 a toast, and any other value nothing.
                    ActionMenuAPI.ClickResponse clickResponse = (ActionMenuAPI.ClickResponse) o;
                    if (null != clickResponse && !TextUtils.isEmpty(clickResponse.resultMsg)) {
                        if (clickResponse.needAlert == 1) {
                            IMDialogHelper.showNotify(mContext, clickResponse.resultMsg, null);
                        } else if (clickResponse.needAlert == 0) {
                            ChatCommonUtil.showToast(clickResponse.resultMsg);
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds the map on a network thread, so chatStatus and sessionId are read when the task runs,
     * not when the click happens.
     */
    protected void logSectionClick(final String code, final String seq, final String content) {
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<>();
                map.put("bizType", bizType);
                map.put("status", chatStatus);
                map.put("sequence", seq);
                map.put("content", content);
                map.put("sessionid", sessionId);
                IMActionLogUtil.logCode(code, map);
            }
        });
    }

    /**
     * Logs only bizType and chatStatus, without sequence, content or session.
     */
    protected void logSectionShow(final String code) {
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<>();
                map.put("bizType", bizType);
                map.put("status", chatStatus);
                IMActionLogUtil.logCode(code, map);
            }
        });
    }

    /**
     * Shows nothing for a null or empty list. The sessionId parameter shadows the field and is
     * what the order-change event carries.
     */
    public void showOrders(List<AIOrderInfo> list, View targetView, final String sessionId) {
        if (null != list && list.size() > 0) {
            View contentView = LayoutInflater.from(mContext).inflate(R.layout.imkit_pop_orders, null);
            RecyclerView orderList = contentView.findViewById(R.id.order_list);
            contentView.findViewById(R.id.order_pop_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopupWindow.dismiss();
                }
            });
            ChatOrderAdapter orderAdapter = new ChatOrderAdapter(mContext);
            orderAdapter.setOrderClickListener(new ChatOrderAdapter.OrderClickListener() {

                @Override
                public void onClick(AIOrderInfo order, final int position) {
                    mPopupWindow.dismiss();
                    // The chosen order and its adapter position reach the chat screen only through
                    // this event.
                    EventBusManager.post(new ActionOrderChangeEvent(order, sessionId, position));
                }
            });
            orderList.setAdapter(orderAdapter);
            orderList.setLayoutManager(new FixedLinearLayoutManager(mContext));
            orderAdapter.setData(list);
            // Height is 80dp per order plus 44dp, capped at two thirds of the screen. If 80dp is
            // 240px, 44dp is 132px and the screen is 1920px, five orders give 1332px, capped to
            // 1280px.
            int height = DensityUtils.dp2px(mContext, 80) * list.size() + DensityUtils.dp2px(mContext, 44);
            ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.height = Math.min(height, DensityUtils.getScreenHeight() * 2 / 3);
            contentView.setLayoutParams(layoutParams);
            show(contentView, targetView, true);
        }
    }

    /**
     * Shows nothing for a null or empty list; the list is placed below a top margin of a quarter
     * of the screen height.
     */
    public void showAnnouncements(List<AIAnnouncement> list, View targetView) {
        if (null != list && list.size() > 0) {
            View contentView = LayoutInflater.from(mContext).inflate(R.layout.imkit_pop_announcements, null);
            RecyclerView announcementList = contentView.findViewById(R.id.announcement_list);
            contentView.findViewById(R.id.announcement_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopupWindow.dismiss();
                }
            });
            ChatAIAnnouncementAdapter announcementAdapter = new ChatAIAnnouncementAdapter(mContext);
            announcementAdapter.setOrderClickListener(new ChatAIAnnouncementAdapter.OrderClickListener() {

                @Override
                public void onClick(AIAnnouncement announcement) {
                }
            });
            announcementList.setAdapter(announcementAdapter);
            announcementList.setLayoutManager(new FixedLinearLayoutManager(mContext));
            announcementAdapter.setData(list);
            ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = DensityUtils.getScreenHeight() / 4;
            contentView.setLayoutParams(layoutParams);
            show(contentView, targetView, true);
        }
    }

    /**
     * Needs a non-null model with a non-empty menu list; laid out like the announcements popup.
     */
    public void showBizOffMenu(BizOffModel model, View targetView) {
        if (null != model && !Utils.emptyList(model.menuList)) {
            View contentView = LayoutInflater.from(mContext).inflate(R.layout.imkit_pop_biz_off_menu, null);
            IMViewUtil.setText((IMTextView) contentView.findViewById(R.id.menu_title), model.menuTitle, true);
            IMKitFontView iconfont = contentView.findViewById(R.id.menu_close);
            iconfont.setCode(IconFont.iconGlyph32);
            iconfont.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopupWindow.dismiss();
                }
            });
            ChatBizOffMenuAdapter menuAdapter = new ChatBizOffMenuAdapter(mContext);
            menuAdapter.setMenuClickListener(new ChatBizOffMenuAdapter.MenuClickListener() {
                @Override
                public void onClick(BizOffModel.OffMenu offMenu) {
                    if (null != offMenu) {
                        ChatH5Util.openUrl(mContext, offMenu.url);
                        // Passing null dismisses without any chatStatus match; the result is not
                        // used.
                        hidePopWindow(null);
                    }
                }
            });
            RecyclerView menuListView = contentView.findViewById(R.id.menu_list);
            menuListView.setAdapter(menuAdapter);
            menuListView.setLayoutManager(new FixedLinearLayoutManager(mContext));
            menuAdapter.setData(model.menuList);
            ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = DensityUtils.getScreenHeight() / 4;
            contentView.setLayoutParams(layoutParams);
            show(contentView, targetView, true);
        }
    }

    /**
     * Does nothing when targetView is null. monopoly true gives a full-screen-height popup; false
     * ends it just below the top of targetView.
     */
    private void show(View contentView, View targetView, boolean monopoly) {
        if (null != targetView) {
            int[] location = new int[2];
            targetView.getLocationOnScreen(location);
            int top = 0;
            // If targetView is not shown, top stays 0 and the popup is full height either way.
            // Otherwise, with a 2000px screen, a target at y = 1700 and 1dp = 3px, top is 297, so
            // the popup is 1703px tall and ends 3px below the target's top edge.
            if (targetView.isShown()) {
                if (monopoly) {
                    top = 0;
                } else {
                    top = DensityUtils.getScreenHeight() - location[1] - DensityUtils.dp2px(mContext, 1);
                }
            }
            if (null == container) {
                container = new FrameLayout(mContext);
                container.setBackgroundResource(R.color.chat_color_90000000);
                // Tapping the dimmed area outside the content dismisses the popup.
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPopupWindow.dismiss();
                    }
                });
            } else {
                container.removeAllViews();
            }

            ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
            if (null == layoutParams) {
                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            }
            ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.BOTTOM;
            container.addView(contentView, layoutParams);

            if (null == mPopupWindow) {
                // Height 0 is a placeholder; setHeight below sets it before each showing. Not
                // focusable, so touches outside reach the window below.
                mPopupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                mPopupWindow.setOutsideTouchable(true);
                mPopupWindow.setFocusable(false);
                mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Every dismissal, by any path, reaches the listener.
                        if (null != mWindowDismissListener) {
                            mWindowDismissListener.onWindowDismiss();
                        }
                    }
                });
            }

            mPopupWindow.setContentView(container);
            mPopupWindow.setClippingEnabled(false);
            mPopupWindow.setHeight(DensityUtils.getScreenHeight() - top);
            mPopupWindow.setAnimationStyle(R.style.imkit_popwindow_anim_style);
            // Any exception from showAtLocation is printed and swallowed, so the popup just does
            // not appear.
            try {
                mPopupWindow.showAtLocation(targetView, Gravity.BOTTOM, 0, top);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dismisses whenever the popup is showing. Returns true only then, and only if chatStatus is
     * empty or equals the tag from setChatStatus; a mismatch still dismisses but returns false.
     */
    public boolean hidePopWindow(String chatStatus) {
        if (null != mPopupWindow && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            if (TextUtils.isEmpty(chatStatus) || TextUtils.equals(chatStatus, tag)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Called from the PopupWindow's dismiss listener after any dismissal.
     */
    public interface PopWindowDismissListener {
        void onWindowDismiss();
    }
}
