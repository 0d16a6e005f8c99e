package ctrip.android.imbridge.helper;

import ctrip.android.imbridge.callback.CTIMMobileConfigCallback;
import ctrip.android.imbridge.model.mobileconfig.ConfigModel;

/**
 * Mobile common config helper
 */
public abstract class CTIMMobileConfigHelper {

    /**
     * Get config model by category and notify the callback when it is ready
     */
    public abstract void getMobileConfigModelByCategoryWhenReady(String category, CTIMMobileConfigCallback callback);


    /**
     * Get config model by category
     */
    public abstract ConfigModel getMobileConfigModelByCategory(String category);
}
