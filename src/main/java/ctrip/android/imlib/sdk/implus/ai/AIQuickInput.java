/*
 * Models quick-input actions in the AI chat. QuickAction exposes its title and type through
 * IActionData and carries optional jump, timed-service, robot-question, backend-service and alert
 * data. InputClick is the callback for item taps and rate taps.
 */
package ctrip.android.imlib.sdk.implus.ai;

import android.view.View;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imbridge.model.selfmenu.ActionOrder;
import ctrip.android.imbridge.model.selfmenu.IActionData;

public class AIQuickInput {

    public interface InputClick {
        void onClickItem(IActionData actionData);

        void onClickRate(View view);
    }

    public static class QuickAction implements IActionData<QuickAction> {
        public String title;
        public int type;
        // service kind of type 1: "iwant" or "orderAction"
        public String categray;

        public JSONObject subscribeInfo; // 定时服务

        public JumpInfo jumpInfo; // 跳转 info

        // 给机器人的数据
        public AIQ aiInfo;

        // 如果需要 传给后台执行 的 服务数据
        public ServiceInfo serviceInfo;

        // 弹窗数据
        public ActionOrder.AlertInfo alertInfo;

        @Override
        public QuickAction originModel() {
            return this;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public int getType() {
            return type;
        }
    }

    /**
     * Holds a url, a params string and an orderAction code, matching the inputs taken by
     * AICommonRequest, AIQuickInputServiceRequest and ClickRequest.
     */
    public static class ServiceInfo {
        public String url;
        public String params;
        public int orderAction;
    }

    /**
     * The question and relation guid pair, the same two ids AIQuestion carries.
     */
    public static class AIQ {
        public String questionGuid;
        public String relationGuid;
    }

}
