/*
 * Implements CTIMVoIPHelper by forwarding call queries and call starts to other modules through
 * Bus, using string routes such as call/isCalling. Call outcomes come back along two paths.
 * makeCallOnChat maps the immediate async reply to a VoIPResultType and hands it to the caller's
 * CTIMVoIPCallback. The VoIPResultReceiver registered by the constructor picks up later summary
 * broadcasts. Both paths use parseResultType to turn end-reason strings into result types.
 */
package ctrip.android.chat.helper.voip;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.bus.Bus;
import ctrip.android.bus.BusObject;
import ctrip.android.imbridge.callback.CTIMVoIPCallback;
import ctrip.android.imbridge.helper.CTIMVoIPHelper;
import ctrip.android.imbridge.model.voip.CTIMVoIPResult;
import ctrip.android.imbridge.model.voip.VoIPResultType;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.utils.LogUtil;

public class VoIPCallHelper extends CTIMVoIPHelper {

    private VoIPResultReceiver receiver;
    /**
     * Becomes true only after registerReceiver returns without throwing, and blocks any further
     * registration of a new receiver for this instance.
     */
    private boolean registered;

    /**
     * The receiver is registered on the application context, so it is not tied to the lifetime of
     * a passed Activity; a null context skips registration entirely.
     */
    public VoIPCallHelper(Context context) {
        if (context != null) {
            registerResultReceiver(context.getApplicationContext());
        }
    }

    private void registerResultReceiver(Context context) {
        if (!registered && context != null) {
            receiver = new VoIPResultReceiver();
            IntentFilter filter = new IntentFilter();
            // Only the VOIP_SUMMARY_NOTIFICATION action reaches VoIPResultReceiver.
            filter.addAction("VOIP_SUMMARY_NOTIFICATION");
            try {
                // On API 33 and later the flagged overload is used, and RECEIVER_NOT_EXPORTED
                // keeps broadcasts from other apps out; older versions use the two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(receiver, filter);
                }
                registered = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isSupportVoIP(Context context) {
        // The bus result counts as true only when it is non-null and unboxes to true.
        Object object = Bus.callData(context, "call/isVOIPEnable");
        if (object != null && (boolean) object) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isP2PCalling(Context context) {
        boolean isCalling = false;
        try {
            // A null or non-Boolean result makes the cast throw, and the empty catch turns that
            // into false.
            Object object = Bus.callData(context, "call/isCalling");
            isCalling = (boolean) object;
        } catch (Exception e) {
        }
        return isCalling;
    }

    @Override
    public boolean isGroupCalling(Context context, String groupId) {
        // The group id is passed as an extra bus argument, and a null result means no call is in
        // progress.
        Object object  = Bus.callData(context,"call/checkCallingByGroupId",groupId);
        return object != null && (boolean) object;
    }

    @Override
    public void makeCallOnChat(Activity activity, String callerNumber, String callerName, String phoneSwitch, String bizType, final CTIMVoIPCallback callback) {
        // The invite message goes out before the bus call starts, so it is sent even if the call
        // route never answers.
        ChatMessageManager.instance().sendVOIPInviteMessage(callerNumber);
        // 调用VoIP
        Bus.asyncCallData(activity, "call/toCtripCustomerCall", new BusObject.AsyncCallResultListener() {
            @Override
            public void asyncCallResult(String callbackId, Object... params) {
                // Only a String first parameter is handled, parsed as JSON with fastjson; any
                // other shape, or a parse error, leaves the callback uncalled.
                if (params != null && params.length > 0) {
                    Object resultObject = params[0];
                    if (resultObject != null && resultObject instanceof String) {
                        LogUtil.d("ChatVoIPCaller", resultObject.toString());
                        try {
                            JSONObject json = JSON.parseObject((String) resultObject);
                            if (json != null) {
                                // errorMessage is used as the end reason, so a reply without it
                                // maps to UNKNOWN and CALL_SUCCESS maps to SUCCESS. The duration
                                // on this path is always 0.
                                String callId = json.getString("callId");
                                String reason = json.getString("errorMessage");
                                deliverResult(callId, reason, 0, callback);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, callerNumber, callerName, phoneSwitch, "baseIM", bizType);
    }

    @Override
    public void makePhoneCall(Activity activity, String phoneNumber) {
        // Nothing is sent without an activity and a non-empty number; otherwise the number is the
        // only argument to the call/consultwidget route.
        if (activity != null && !TextUtils.isEmpty(phoneNumber)) {

            // make asyncCall for phone call
            Bus.asyncCallData(activity, "call/consultwidget", new BusObject.AsyncCallResultListener() {
                @Override
                public void asyncCallResult(String callbackId, Object... params) {

                    StringBuilder sb = new StringBuilder();
                    sb.append("result:" + callbackId);

                    for (Object object : params) {
                        sb.append(object);
                        sb.append(",");
                    }
                }
            }, phoneNumber);
        }
    }

    @Override
    public void makeCallOnGroupChat(Activity activity, String phoneSwitch, String extraParams, String callName, final CTIMVoIPCallback callback) {
    }

    /**
     * Builds a CTIMVoIPResult with false as its last argument, where VoIPResultReceiver passes
     * true; with a null callback the parsed result is dropped.
     */
    private void deliverResult(String callId, String status, long duration, CTIMVoIPCallback callback) {
        VoIPResultType resultType = parseResultType(status);
        if (callback != null) {
            CTIMVoIPResult result = new CTIMVoIPResult(resultType, callId, duration, false);
            callback.onVoIPBack(result);
        }
    }

    /**
     * Null and empty reasons give UNKNOWN, and this check must come first because switching on a
     * null String throws NullPointerException. USER_HANGUP and THERE_HANGUP both give FINISH, each
     * other listed reason has its own type, and any unlisted non-empty reason such as TIMEOUT
     * gives CANCEL.
     */
    public static VoIPResultType parseResultType(String reason) {
        VoIPResultType resultType;
        if (TextUtils.isEmpty(reason)) {
            resultType = VoIPResultType.UNKNOWN;
        } else {
            switch (reason) {
                case "CALL_SUCCESS":
                    resultType = VoIPResultType.SUCCESS;
                    break;
                case "CALLEE_REJECT":
                    resultType = VoIPResultType.RECEIVER_REJECT;
                    break;
                case "CALLEE_BUSY":
                    resultType = VoIPResultType.RECEIVER_BUSY;
                    break;
                case "CALLEE_NO_ANSWER":
                    resultType = VoIPResultType.RECEIVER_NO_ECHO;
                    break;
                case "USER_CANCEL":
                    resultType = VoIPResultType.CANCEL;
                    break;
                case "USER_HANGUP":
                case "THERE_HANGUP":
                    resultType = VoIPResultType.FINISH;
                    break;
                case "CANCEL_WHEN_NET_ERROR":
                    resultType = VoIPResultType.INTERRUPT;
                    break;
                case "INTERRUPT":
                    resultType = VoIPResultType.INTERRUPT_BY_OTHER_APP;
                    break;
                case "CALLEE_OFF_LINE":
                    resultType = VoIPResultType.RECEIVER_LOGOUT;
                    break;
                default:
                    resultType = VoIPResultType.CANCEL;
            }
        }
        return resultType;
    }
}
