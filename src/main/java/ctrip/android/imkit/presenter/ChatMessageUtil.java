package ctrip.android.imkit.presenter;

import android.text.TextUtils;

import ctrip.android.imlib.sdk.model.IMMessage;

import org.json.JSONObject;

public class ChatMessageUtil {

    public static void setExtend(IMMessage imMessage, boolean isAudio2Text) {
        String extend = imMessage.getExtend();
        JSONObject extendObj = null;
        try {
            // A null or unparseable extend falls through to a new empty object, so any other keys
            // it held are lost on write-back.
            extendObj = new JSONObject(extend);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (extendObj == null) {
                extendObj = new JSONObject();
            }
            extendObj.put("isAudioText", isAudio2Text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The extend is always written back, even when only the new flag is present.
        imMessage.setExtend(extendObj.toString());
    }

    public static boolean isAudio2Text(IMMessage imMessage) {
        if (imMessage == null) {
            return false;
        }
        String extend = imMessage.getExtend();
        if (TextUtils.isEmpty(extend)) {
            return false;
        } else {
            JSONObject extendObj = null;
            try {
                extendObj = new JSONObject(extend);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // Returns false for a missing message, an empty or unparseable extend, or a missing
            // key.
            return extendObj.optBoolean("isAudioText", false);
        }
    }

}
