/*
 * Abstract bridge that opens a URL and returns a boolean result.
 */
package ctrip.android.imbridge.helper;

import android.content.Context;

public abstract class CTIMUrlHelper {

    public abstract boolean openUrl(Context context, String url, String sourceID, boolean http, boolean PushTrackingUrl);

}
