/*
 * Opens a web page by passing the request to CtripH5Manager.openUrl.
 */
package ctrip.android.chat.helper.url;

import android.content.Context;

import ctrip.android.imbridge.helper.CTIMUrlHelper;
import ctrip.android.view.h5.CtripH5Manager;

public class H5UrlHelper extends CTIMUrlHelper {

    @Override
    public boolean openUrl(Context context, String url, String title, boolean back, boolean close) {
        // close is passed before back in this call.
        return CtripH5Manager.openUrl(context, url, title, close, back);
    }
}
