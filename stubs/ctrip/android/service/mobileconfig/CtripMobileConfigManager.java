/* Stand-in for the host app's ctrip.android.service.mobileconfig.CtripMobileConfigManager (not part of this module): the mobile config the host caches per category, delivered in this process by setConfig (the config service's part, played by the launcher and tests) or read from the preferences file "ctrip_mobile_config" (category -> content). No config server is reached, so a category that was never delivered or stored has no config (null). */
package ctrip.android.service.mobileconfig;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ctrip.base.component.CtripBaseApplication;

public class CtripMobileConfigManager {

    public static class CtripMobileConfigModel {
        public String configCategory;
        public String configContent;
    }

    public interface AsyncCtripMobileConfigCallBack {
        void getCtripMobileConfigModel(CtripMobileConfigModel model);
    }

    private static final Map<String, String> delivered = new ConcurrentHashMap<>();

    /** The config service's answer for a category, kept for this process. */
    public static void setConfig(String category, String content) {
        delivered.put(category, content);
    }

    public static CtripMobileConfigModel getMobileConfigModelByCategory(String category) {
        if (category == null) {
            return null;
        }
        String content = delivered.get(category);
        Context context = CtripBaseApplication.getInstance();
        if (content == null && context != null) {
            content = context.getSharedPreferences("ctrip_mobile_config", Context.MODE_PRIVATE).getString(category, null);
        }
        if (content == null) {
            return null;
        }
        CtripMobileConfigModel model = new CtripMobileConfigModel();
        model.configCategory = category;
        model.configContent = content;
        return model;
    }

    /** The cached configs are ready at once, so the callback runs before this returns. */
    public static void getMobileConfigModelByCategoryWhenReady(String category, AsyncCtripMobileConfigCallBack callBack) {
        CtripMobileConfigModel model = getMobileConfigModelByCategory(category);
        if (callBack != null) {
            callBack.getCtripMobileConfigModel(model);
        }
    }
}
