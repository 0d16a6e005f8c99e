/*
 * Registers a callback with the AB testing manager that runs once results arrive. The callback
 * copies the assigned versions of two experiments into the private SharedPreferences file
 * "IMExpTestResult", so chat code can later read them without querying the manager. Each
 * experiment is written only when the manager returns a result model for its code. Each write is
 * committed synchronously on the thread that delivers the callback.
 */
package ctrip.android.chat;

import android.content.Context;

import ctrip.android.service.abtest.CtripABTestingManager;
import ctrip.base.component.CtripBaseApplication;

public class ChatAbTestRecorder {

    public static void registerAbTestCallback() {
        // 注册AB回调方法，AB分组结束后把结果写入SharedPreference
        CtripABTestingManager.getInstance().addABTestResultCallback(new CtripABTestingManager.OnABResultCallback() {
            @Override
            public void onResult() {
                // Called on every result notification, so later notifications overwrite the stored
                // versions with the newest ones.
                saveAbTestResults();
            }
        });
    }

    private static void saveAbTestResults() {
        //读取AB测试的结果，把实验版本写入SP 200605_BBZ_FAQ ,200302_BBZ_dpyh
        CtripABTestingManager.CtripABTestResultModel faqTestResult = CtripABTestingManager.getInstance()
                .getABTestResultModelByExpCode("200605_BBZ_FAQ", null);
        // A null model means no result for that experiment, so any value stored under
        // "IMChatFAQTest" earlier is left as it was.
        if (faqTestResult != null) {
            CtripBaseApplication.getInstance().getApplicationContext()
                    .getSharedPreferences("IMExpTestResult", Context.MODE_PRIVATE)
                    .edit().putString("IMChatFAQTest", faqTestResult.expVersion)
                    .commit();
        }
        CtripABTestingManager.CtripABTestResultModel ratingTestResult = CtripABTestingManager.getInstance()
                .getABTestResultModelByExpCode("200302_BBZ_dpyh", null);
        // Handled separately from the first experiment, so a missing FAQ result does not stop the
        // rating version from being stored under "IMChatRatingNew".
        if (ratingTestResult != null) {
            CtripBaseApplication.getInstance().getApplicationContext()
                    .getSharedPreferences("IMExpTestResult", Context.MODE_PRIVATE)
                    .edit().putString("IMChatRatingNew", ratingTestResult.expVersion)
                    .commit();
        }
    }

}
