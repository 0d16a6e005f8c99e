/*
 * Holds the data for a multi-question FAQ card: a welcome message, an FAQ block of categories and
 * questions, an order summary, and two token strings, all bound from JSON by fastjson.
 * parseMultiFAQModel binds the incoming object to this class. It then takes every question whose
 * action is "order" or "toman" out of the question list and records it as the orderButton or
 * agentButton flag instead. getFakeData binds the string from FakeDataUtil the same way but skips
 * that button step. setMoreButton creates the FAQ block on demand, so it can run before or without
 * any parse.
 */
package ctrip.android.imkit.viewmodel;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imbridge.model.selfmenu.ActionOrder;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imlib.sdk.implus.ai.AIQModel;
import ctrip.android.imlib.sdk.implus.ai.FakeDataUtil;

import java.util.ArrayList;
import java.util.List;

public class ChatQAMultiModel {
    public static class OrderInfo {
        public String title;
        public String desc;
        public String subStatus;
    }

    public static class Order {
        public List<ActionOrder.Action> orderActionList;
        public List<OrderInfo> orderInfoList;
        public String orderId; // order id
        public String status; // 订单状态
        public String iconUrl;
        public String currency;
        public String price;
    }

    public static class MultiFAQ {
        public List<AIQModel> categoryList;
        public List<AIQModel> questionList;
        public boolean moreButton;
        public boolean orderButton;
        public boolean agentButton;
    }

    public String welcomeMsg;
    public MultiFAQ faq;
    public Order order;
    public String thirdPartyToken;
    public String aiToken;

    /**
     * Creates an empty MultiFAQ when none exists, so the flag is never written to null.
     */
    public void setMoreButton(boolean moreButton) {
        if (faq == null) {
            faq = new MultiFAQ();
        }
        faq.moreButton = moreButton;
    }

    public static ChatQAMultiModel parseMultiFAQModel(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        // Converts the object back to text and binds it to this class, so fastjson fills the
        // public fields by their names.
        ChatQAMultiModel model = JSONObject.parseObject(jsonObject.toString(), ChatQAMultiModel.class);
        if (model != null && model.faq != null) {
            parseExtraButtons(model.faq);
        }
        return model;
    }

    /**
     * Example: questions [A action "order", B action "faq", C action "toman"] set both orderButton
     * and agentButton to true and leave questionList as [B]; null entries are skipped and stay in
     * the list.
     */
    private static void parseExtraButtons(MultiFAQ faq) {
        if (faq == null || Utils.emptyList(faq.questionList)) {
            return;
        }
        // Matches are collected here and removed after the loop, because removing inside the
        // for-each would throw ConcurrentModificationException.
        List<AIQModel> actions = new ArrayList<>();
        for (AIQModel action : faq.questionList) {
            if (action == null) {
                continue;
            }
            if (TextUtils.equals(action.action, "order")) {
                faq.orderButton = true;
                actions.add(action);
            } else if (TextUtils.equals(action.action, "toman")) {
                faq.agentButton = true;
                actions.add(action);
            }
        }

        if (Utils.notEmptyList(actions)) {
            faq.questionList.removeAll(actions);
        }
    }

    public static ChatQAMultiModel getFakeData() {
        String str = FakeDataUtil.makeFakeComFAQV2();
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        // Button extraction does not run here, so any "order" or "toman" entries in the fake data
        // stay in questionList with both flags false.
        return JSONObject.parseObject(JSONObject.parse(str).toString(), ChatQAMultiModel.class);
    }
}
