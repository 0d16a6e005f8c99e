/*
 * Adapts the host app's mobile-config lookup to the IM bridge's config helper by turning each host
 * config model into a bridge ConfigModel that carries only the category and content. One path
 * returns the converted model at once. The other registers with the host manager and hands the
 * converted model to the caller's callback later.
 */
package ctrip.android.chat.helper.mobileconfig;

import ctrip.android.imbridge.callback.CTIMMobileConfigCallback;
import ctrip.android.imbridge.helper.CTIMMobileConfigHelper;
import ctrip.android.imbridge.model.mobileconfig.ConfigModel;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.service.mobileconfig.CtripMobileConfigManager;

public class MobileConfigHelper extends CTIMMobileConfigHelper {
    @Override
    public ConfigModel getMobileConfigModelByCategory(String category) {
        LogUtil.d("ChatHelperMobileConfigManager", "getMobileConfigModelByCategory, category = " + category);
        // A null from the host manager means there is no config for the category, and the method
        // then returns null rather than an empty model.
        CtripMobileConfigManager.CtripMobileConfigModel configModel = CtripMobileConfigManager.getMobileConfigModelByCategory(category);
        ConfigModel imConfig = null;
        if (null != configModel) {
            imConfig = new ConfigModel();
            imConfig.configCategory = configModel.configCategory;
            imConfig.configContent = configModel.configContent;
        }
        return imConfig;
    }

    @Override
    public void getMobileConfigModelByCategoryWhenReady(String category, final CTIMMobileConfigCallback ctimMbCallback) {
        LogUtil.d("ChatHelperMobileConfigManager", "getMobileConfigModelByCategoryWhenReady, category = " + category);
        CtripMobileConfigManager.getMobileConfigModelByCategoryWhenReady(category, new CtripMobileConfigManager.AsyncCtripMobileConfigCallBack() {
            @Override
            public void getCtripMobileConfigModel(CtripMobileConfigManager.CtripMobileConfigModel ctripMobileConfigModel) {
                ConfigModel configModel = null;
                if (null != ctripMobileConfigModel) {
                    configModel = new ConfigModel();
                    configModel.configCategory = ctripMobileConfigModel.configCategory;
                    configModel.configContent = ctripMobileConfigModel.configContent;
                }
                // A null callback is accepted, and the converted result is then dropped, though
                // the host lookup has still been made.
                if (null != ctimMbCallback) {
                    ctimMbCallback.onResult(configModel);
                }
            }
        });
    }
}
