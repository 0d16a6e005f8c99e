/*
 * Configures the AI chat fragment for train chats. After the base parses an order, the fragment
 * either hides the order view (when isIMPlusFAQ_B is true) or requests order details for a
 * positive order id. It turns on automatic order display once base creation is done, and for
 * bizType 1302 it switches the input view directly and shows a toast. The train QA cache is
 * cleared together with the view.
 */
package ctrip.android.imkit.ai;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.widget.chat.ChatMessageInputBar;
import ctrip.android.imkit.widget.chat.ChatTrainQaIndexHolder;
import ctrip.android.imlib.sdk.utils.ThreadUtils;

public class TrainAIFragment extends BaseAIFragment {

    public static TrainAIFragment newInstance(ChatActivity.Options options) {
        TrainAIFragment f = new TrainAIFragment();
        f.setArguments(options);
        return f;
    }

    @Override
    protected void parseOrder(JSONObject jsonObj) {
        super.parseOrder(jsonObj);

        if (isIMPlusFAQ_B()) {

            // Posted through ThreadUtils so the visibility change happens on the UI thread,
            // whatever thread parseOrder runs on.
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (customAI_Order != null) {
                        customAI_Order.setVisibility(View.GONE);
                    }
                }
            });

        } else {

            // An order id of 0 or below sends no detail request.
            if (customAI_OrderId > 0) {
                sendGetOrderDetail(orderDetailUrl); // 查订单详情接口
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set only after super.onCreate returns.
        checkAutoShowOrderAction = true; // 自动显示订单行为
    }

    @Override
    protected void generateInputOptions() {
        super.generateInputOptions();
        if (inputOptions != null) inputOptions.inputState = ChatMessageInputBar.InputState.MENU_AND_INPUT;
    }

    @Override
    protected String generatePageCode() {
        return "implus_service_" + (TextUtils.isEmpty(customAI_BU) ? "train" : customAI_BU) + "_" + bizType;
    }

    /**
     * The field initializer runs at construction, so the path is set before any parseOrder call
     * even though it is declared further down.
     */
    private String orderDetailUrl = "16042/json/orderInfo";

    /**
     * 业务类型为1302时直接切换输入框,开启成功时弹出提示
     * @param enabled 期望显示的输入按钮状态
     * @return 输入框是否显示成功
     */
    @Override
    protected boolean enableInputBar(boolean enabled) {
        boolean result;
        if (bizType == 1302) {
            // For 1302 the base logic is bypassed, and the result is whatever enableInputView
            // reports.
            result = chatMessageInputBar.enableInputView(enabled);
            if (enabled && result) {//设置为显示时需要弹toast提示
                ChatCommonUtil.showToast(R.string.key_im_servicechat_tips_inputquestion);
            }
        } else {
            result = super.enableInputBar(enabled);
        }
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Runs after the base teardown, which ties the QA index cache to this view's lifetime.
        ChatTrainQaIndexHolder.clearCache();
    }
}
