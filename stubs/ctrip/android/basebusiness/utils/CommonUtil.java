/* Stand-in for the host app's ctrip.android.basebusiness.utils.CommonUtil (not part of this module): toasts. */
package ctrip.android.basebusiness.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ctrip.base.component.CtripBaseApplication;

public class CommonUtil {

    /** A toast whose view is the given layout; its TextView with id android:id/message (or its only TextView) shows the text. */
    public static void showToast(String msg, int layoutId) {
        Context context = CtripBaseApplication.getInstance();
        View view = LayoutInflater.from(context).inflate(layoutId, null);
        TextView text = view.findViewById(android.R.id.message);
        if (text == null && view instanceof TextView) {
            text = (TextView) view;
        }
        if (text != null) {
            text.setText(msg);
        }
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showToastOnUiThread(final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CtripBaseApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
