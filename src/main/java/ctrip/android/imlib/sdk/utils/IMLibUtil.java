package ctrip.android.imlib.sdk.utils;

import android.text.TextUtils;

import ctrip.android.imlib.sdk.model.IMMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of the SDK core.
 */
public class IMLibUtil {

    /**
     * Business types whose conversations are neither stored nor listed (from mobile config).
     */
    private static volatile List<String> noInsertBizTypes = new ArrayList<>();

    /**
     * An id set by the server or the client: not empty, not "0" and not the "-1" of an unsent
     * message.
     */
    public static boolean effectiveID(String id) {
        return !TextUtils.isEmpty(id) && !"-1".equals(id) && !"0".equals(id);
    }

    /**
     * The time the message counts at: received time, else sent time.
     */
    public static long messageTimeStamp(IMMessage message) {
        if (message == null) {
            return 0;
        }
        return message.getReceivedTime() > 0 ? message.getReceivedTime() : message.getSentTime();
    }

    /**
     * True when a SOA answer carries ResponseStatus.Ack "Success".
     */
    public static boolean isSoaAckSuccess(String response) {
        try {
            JSONObject status = new JSONObject(response).optJSONObject("ResponseStatus");
            return status != null && "Success".equalsIgnoreCase(status.optString("Ack"));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean noNeedInsertCov(String bizType) {
        return !TextUtils.isEmpty(bizType) && noInsertBizTypes.contains(bizType);
    }

    /**
     * Takes the excluded business types from config: a JSON array, or an object with a "bizTypes"
     * array.
     */
    public static void parseCFBizType(String jsonData) throws JSONException {
        String text = jsonData.trim();
        JSONArray array = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text).getJSONArray("bizTypes");
        List<String> types = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            types.add(array.getString(i));
        }
        noInsertBizTypes = types;
    }
}
