/*
 * Abstract provider of a notification view for a pair id, with pause and resume hooks.
 */
package ctrip.android.imbridge.helper;

import android.content.Context;
import android.view.View;

public abstract class  CTIMNotificationViewHelper {

    public abstract View getNotificationView(Context context, final String pairId);

    public abstract void onPause();

    public abstract void onResume();
}
