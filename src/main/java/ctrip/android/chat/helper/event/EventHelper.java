/*
 * Routes the IM bridge's event calls to two host channels. Object events between native
 * subscribers go through CtripEventBus, and typed JSON messages exchanged with React Native go
 * through CtripEventCenter. Each method logs under one shared tag and then delegates, and no state
 * is kept here. A subscriber should later be released with the same object, and for RN events with
 * the same type as well, through the matching unregister method.
 */
package ctrip.android.chat.helper.event;

import ctrip.android.basebusiness.eventbus.CtripEventBus;
import ctrip.android.basebusiness.eventbus.CtripEventCenter;
import ctrip.android.imbridge.callback.CTIMRNEventCallback;
import ctrip.android.imbridge.helper.CTIMEventHelper;
import ctrip.android.imkit.utils.LogUtil;

import org.json.JSONObject;

/**
 * 注册 / 解注册 / 发送 IM 数据相关操作，内部可以根据项目内事件总线的类型进行自定义
 */
public class EventHelper extends CTIMEventHelper {

    /**
     * 注册监听事件对象
     *
     * @param subscriber 订阅对象
     */
    @Override
    public void register(Object subscriber) {
        LogUtil.d("ChatHelperEventManager","register");
        // Pair with unregister on the same object, or the bus keeps delivering events to it.
        CtripEventBus.register(subscriber);
    }

    /**
     * 去掉监听事件对象
     *
     * @param subscriber 订阅对象
     */
    @Override
    public void unregister(Object subscriber) {
        LogUtil.d("ChatHelperEventManager","unRegister");
        CtripEventBus.unregister(subscriber);
    }

    /**
     * 发通知（主线程发送）
     *
     * @param event 要发的通知实体
     */
    @Override
    public void postOnUiThread(Object event) {
        LogUtil.d("ChatHelperEventManager","postOnUiThread");
        // Delivery goes through the bus's UI-thread path, unlike post below, which leaves
        // threading to the bus.
        CtripEventBus.postOnUiThread(event);
    }

    /**
     * 发通知
     *
     * @param event 要发的通知实体
     */
    @Override
    public void post(Object event) {
        LogUtil.d("ChatHelperEventManager","post");
        CtripEventBus.post(event);
    }

    /**
     * 增加监听类型RN 对应的Event 事件
     */
    @Override
    public boolean registerRNEvent(Object subscriber, String type, final CTIMRNEventCallback callback) {
        LogUtil.d("ChatHelperEventManager","registerRNEvent");
        // Returns the event center's own registration result. The wrapper lets a null callback
        // register without failing; responses are then ignored.
        return CtripEventCenter.getInstance().register(subscriber, type, new CtripEventCenter.OnInvokeResponseCallback() {
            @Override
            public void invokeResponseCallback(String type, JSONObject dataToJS) {
                if (callback!=null){
                    callback.invokeResponseCallback(type,dataToJS);
                }
            }
        });
    }

    /**
     * 注销监听的RN 事件
     */
    @Override
    public void unregisterRNEvent(Object subscriber, String type) {
        LogUtil.d("ChatHelperEventManager","unregisterRNEvent");
        // Removes only the registration for this subscriber and type pair.
        CtripEventCenter.getInstance().unregister(subscriber, type);
    }

    /**
     *  发送RN 事件
     * @param type  事件类型
     * @param msgData  数据
     */
    @Override
    public void sendRNEventMsg(String type, JSONObject msgData) {
        LogUtil.d("ChatHelperEventManager","sendRNEventMsg");
        // Delivery is by type only; no subscriber is named, so any registration for that type can
        // receive it.
        CtripEventCenter.getInstance().sendMessage(type,msgData);
    }


}
