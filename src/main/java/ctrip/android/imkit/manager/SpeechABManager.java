/*
 * Decides whether the speech input button is shown. Three conditions must all hold: an A/B
 * experiment result, cached in private shared preferences after its first read; a
 * voice-recognition switch stored as JSON in client settings; and an OS version cutoff.
 */
package ctrip.android.imkit.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;
import ctrip.android.service.abtest.CtripABTestingManager;
import ctrip.base.component.CtripBaseApplication;

import org.json.JSONObject;

public class SpeechABManager {

    private static final String PREFERENCE_FILE = "IMExpTestResult";
    private static final String PREFERENCE_KEY = "SpeechDisplayFlag";
    // ab key
    private static final String AB_TEST_CODE = "181121_IMC_yytxt";

    /**
     * 是否展示Speech按钮
     */
    public static boolean isDisplaySpeech() {
        SharedPreferences preferences = CtripBaseApplication.getInstance().getApplicationContext().getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        boolean displayFlag;
        // Once an experiment version has been read it is saved, so later calls use the cached flag
        // and ignore changes to the experiment. When no result exists, false is returned without
        // caching, and the experiment is asked again on the next call.
        if (preferences.contains(PREFERENCE_KEY)) {
            displayFlag = preferences.getBoolean(PREFERENCE_KEY, false);
        } else {
            CtripABTestingManager.CtripABTestResultModel resultModel = CtripABTestingManager.getInstance().getABTestResultModelByExpCode(AB_TEST_CODE, null);
            if (resultModel != null && resultModel.expVersion != null) {
                // Only experiment version "B" enables the button; any other version is cached as
                // false.
                if (resultModel.expVersion.equals("B")) {
                    displayFlag = true;
                } else {
                    displayFlag = false;
                }
                preferences.edit().putBoolean(PREFERENCE_KEY, displayFlag).apply();
            } else {
                displayFlag = false;
            }
        }
        // 策略 & 开关 & 版本
        return displayFlag && isVoiceEnable() && isNotAndroidP();
    }

    private static boolean isVoiceEnable() {
        //判断客户端配置是否开启语音识别
        boolean enable = false;
        // The stored value must be JSON with a boolean "enable". A missing key, non-JSON text or a
        // missing field all give false.
        if (SharedPreferencesUtil.contains(BaseContextUtil.getApplicationContext(), "im_plus_voice_recognize")) {
            Object obj = SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), "im_plus_voice_recognize", "");
            String jsonStr = obj.toString();
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                enable = jsonObject.optBoolean("enable", false);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return enable;
    }

    /**
     * android 9.0 禁止Speech功能
     */
    private static boolean isNotAndroidP() {
        // API level 28 and above return false.
        return Build.VERSION.SDK_INT < 28;
    }
}
