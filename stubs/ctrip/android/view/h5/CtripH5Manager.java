/* Stand-in for the host app's H5 container ctrip.android.view.h5.CtripH5Manager (not part of this module; the host's web container is not rebuilt): opening a URL hands it to whatever app views it (ACTION_VIEW). */
package ctrip.android.view.h5;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class CtripH5Manager {

    public static boolean goToH5AdvContainerWithWebviewHistoryBack(Context context, String url, String title) {
        return openUrl(context, url, title, false, true);
    }

    public static boolean openUrl(Context context, String url, String title, boolean close, boolean back) {
        if (context == null || TextUtils.isEmpty(url)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.putExtra(Intent.EXTRA_TITLE, title);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }
}
