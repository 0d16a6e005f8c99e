/* Stand-in for the host app's ctrip.android.basecupui.toast.ToastUtil (not part of this module): a short Android toast on the main thread, in the application context. */
package ctrip.android.basecupui.toast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import ctrip.foundation.FoundationContextHolder;

public class ToastUtil {

    public static void show(final String text) {
        final Context context = FoundationContextHolder.getContext();
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
