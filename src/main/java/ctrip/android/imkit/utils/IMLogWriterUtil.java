package ctrip.android.imkit.utils;

import android.text.TextUtils;

import ctrip.android.imkit.contract.ChatDetailContact;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Click logs of the customer-service chat's cards and dialogs. Each log carries the chat's group
 * id, session id and biz type, and is written off the UI thread.
 */
public class IMLogWriterUtil {

    public static void logOrderClick(ChatDetailContact.IPresenter presenter, String action, int index, String messageId) {
        Map<String, Object> params = chatParams(presenter);
        params.put("action", action);
        params.put("index", index);
        params.put("msgId", messageId);
        log("c_implus_order_card", params);
    }

    /**
     * direction is the way the action row was swiped ("left" or "right"); name and position (from
     * 1) tell which action was tapped. Absent values are left out.
     */
    public static void logWaitingActions(ChatDetailContact.IPresenter presenter, String code, String direction, String name, Integer position) {
        Map<String, Object> params = chatParams(presenter);
        if (!TextUtils.isEmpty(direction)) {
            params.put("direction", direction);
        }
        if (!TextUtils.isEmpty(name)) {
            params.put("actionName", name);
        }
        if (position != null) {
            params.put("position", position);
        }
        log(code, params);
    }

    /**
     * type is what the user turned to: "push", "bind" or "attention"; null when the dialog was
     * cancelled.
     */
    public static void logWaitingPushDialog(ChatDetailContact.IPresenter presenter, String code, String type) {
        Map<String, Object> params = chatParams(presenter);
        if (!TextUtils.isEmpty(type)) {
            params.put("type", type);
        }
        log(code, params);
    }

    private static Map<String, Object> chatParams(ChatDetailContact.IPresenter presenter) {
        Map<String, Object> params = new HashMap<>();
        if (presenter != null) {
            params.put("groupid", presenter.getPartnerId());
            params.put("sessionid", presenter.getSessionId());
            if (presenter.getView() != null) {
                params.put("biztype", presenter.getView().getBizType());
            }
        }
        return params;
    }

    private static void log(final String code, final Map<String, Object> params) {
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                IMActionLogUtil.logCode(code, params);
            }
        });
    }
}
