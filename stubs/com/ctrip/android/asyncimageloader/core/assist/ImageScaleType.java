/* Stand-in for the host app's image loader com.ctrip.android.asyncimageloader (not part of this module): how a decoded image is scaled down to its view. */
package com.ctrip.android.asyncimageloader.core.assist;

public enum ImageScaleType {
    NONE, IN_SAMPLE_POWER_OF_2, IN_SAMPLE_INT, EXACTLY
}
