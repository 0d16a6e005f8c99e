/* Stand-in for the host app's ctrip.android.service.abtest.CtripABTestingManager (not part of this module): AB test results the host holds per experiment code, read from the preferences file "ctrip_abtest" (code -> version); no AB server is reached, so an experiment never stored has no result (null). */
package ctrip.android.service.abtest;

import android.content.Context;

import ctrip.base.component.CtripBaseApplication;

import java.util.Map;

public class CtripABTestingManager {

    public interface OnABResultCallback {
        void onResult();
    }

    public static class CtripABTestResultModel {
        public String expVersion;
    }

    private static final CtripABTestingManager instance = new CtripABTestingManager();

    public static CtripABTestingManager getInstance() {
        return instance;
    }

    /** The stored results are the finished grouping, so the callback is told at once. */
    public void addABTestResultCallback(OnABResultCallback callback) {
        callback.onResult();
    }

    public CtripABTestResultModel getABTestResultModelByExpCode(String expCode, Map<String, Object> extra) {
        Context context = CtripBaseApplication.getInstance();
        if (context == null || expCode == null) {
            return null;
        }
        String version = context.getSharedPreferences("ctrip_abtest", Context.MODE_PRIVATE).getString(expCode, null);
        if (version == null) {
            return null;
        }
        CtripABTestResultModel model = new CtripABTestResultModel();
        model.expVersion = version;
        return model;
    }
}
