package ctrip.android.imbridge.callback;

import ctrip.android.imbridge.model.mobileconfig.ConfigModel;

/**
 * Fetch mobile config model type callback
 */
public interface CTIMMobileConfigCallback {
    /**
     * When mobile config module complete
     * @param configModel
     */
    void onResult(ConfigModel configModel);
}
