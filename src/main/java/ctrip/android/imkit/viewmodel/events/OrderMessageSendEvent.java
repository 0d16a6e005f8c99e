/*
 * Carries an order JSON body plus a fixed display title, used as an event for sending a custom
 * order message.
 */
package ctrip.android.imkit.viewmodel.events;

import org.json.JSONObject;

/**
 * 消息列表 订单组装 自定义消息 事件
 */
public class OrderMessageSendEvent {

    //消息标题
    public String title = "[订单]";
    //订单消息体JSON
    public JSONObject orderBody;

    public OrderMessageSendEvent(JSONObject orderBody) {
        this.orderBody = orderBody;
    }
}
