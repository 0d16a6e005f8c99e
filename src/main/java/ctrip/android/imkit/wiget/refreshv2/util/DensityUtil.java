/*
 * Converts dp to whole pixels using the system display density, rounded to the nearest pixel.
 */
package ctrip.android.imkit.wiget.refreshv2.util;

import android.content.res.Resources;

public class DensityUtil {

    public static int dp2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
