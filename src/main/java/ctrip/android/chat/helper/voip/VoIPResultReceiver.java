/*
 * Receives call-summary broadcasts and reads callId, duration and callEndReason from a HashMap
 * stored under the value extra. It maps the reason with VoIPCallHelper.parseResultType and posts
 * the resulting CTIMVoIPResult on the UI thread through EventBusManager.
 */
package ctrip.android.chat.helper.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ctrip.android.imbridge.model.voip.CTIMVoIPResult;
import ctrip.android.imbridge.model.voip.VoIPResultType;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imlib.sdk.manager.EventBusManager;

import java.util.HashMap;

public class VoIPResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            Object extra;
            try {
                // If reading the extra throws, the broadcast is dropped without posting anything.
                extra = intent.getSerializableExtra("value");
            } catch (Exception e) {
                return;
            }
            if (extra instanceof HashMap) {
                HashMap<?, ?> value = (HashMap<?, ?>) extra;
                Object callIdObject = value.get("callId");
                Object durationObject = value.get("duration");
                Object reasonObject = value.get("callEndReason");
                // Fields of the wrong type fall back to null, or to 0 for duration, while any
                // Number is accepted; an Integer 42, for example, becomes the long 42.
                String callId = callIdObject instanceof String ? (String) callIdObject : null;
                long duration = durationObject instanceof Number ? ((Number) durationObject).longValue() : 0;
                String reason = reasonObject instanceof String ? (String) reasonObject : null;
                VoIPResultType resultType = VoIPCallHelper.parseResultType(reason);
                EventBusManager.postOnUiThread(new CTIMVoIPResult(resultType, callId, duration, true));

                LogUtil.d("ChatVoIPReceiver", "onReceive callId = " + callId + ", callEndReason = " + reason);
            }
        }
    }

}
