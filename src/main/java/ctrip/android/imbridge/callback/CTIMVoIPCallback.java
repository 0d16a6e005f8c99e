/*
 * Abstract receiver for a single VoIP result object.
 */
package ctrip.android.imbridge.callback;

import ctrip.android.imbridge.model.voip.CTIMVoIPResult;

public abstract class CTIMVoIPCallback {
    public abstract void onVoIPBack(CTIMVoIPResult result);

}
