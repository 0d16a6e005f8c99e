/*
 * Base click listener that passes a click on to onNoDoubleClick only when more than one second has
 * passed since the last click it passed on.
 */
package ctrip.android.imkit.utils;

import android.view.View;

import java.util.Calendar;

public abstract class NoDoubleClickListener implements View.OnClickListener {
    public static final int MIN_CLICK_DELAY_TIME = 1000;
    private long lastClickTime = 0;

    public abstract void onNoDoubleClick(View v);

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // Dropped clicks leave lastClickTime unchanged. Because it starts at 0, the first click
        // always passes.
        if (currentTime - this.lastClickTime > 1000) {
            this.lastClickTime = currentTime;
            onNoDoubleClick(v);
        }
    }
}
