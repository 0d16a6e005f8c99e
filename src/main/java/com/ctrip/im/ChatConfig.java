/*
 * Stores and reads two string settings, UBTEnv and UBTClientId, in the private SharedPreferences
 * file chat_cfg_v1. Each getter returns the value its setter wrote, or PRD and an empty string
 * respectively when none was written.
 */
package com.ctrip.im;

import android.content.Context;
import android.content.SharedPreferences;

public class ChatConfig {

    /**
     * commit writes to storage before returning, so it blocks the calling thread.
     */
    public static void setUBTEnv(Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences("chat_cfg_v1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("UBTEnv", value);
        editor.commit();
    }

    public static String getUBTEnv(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("chat_cfg_v1", Context.MODE_PRIVATE);

        return prefs.getString("UBTEnv", "PRD");
    }

    public static void setUBTClientId(Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences("chat_cfg_v1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("UBTClientId", value);
        editor.commit();
    }

    public static String getUBTClientId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("chat_cfg_v1", Context.MODE_PRIVATE);

        return prefs.getString("UBTClientId", "");
    }

}
