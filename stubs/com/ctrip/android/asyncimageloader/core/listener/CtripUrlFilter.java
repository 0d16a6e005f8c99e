/* Stand-in for the host app's image loader com.ctrip.android.asyncimageloader (not part of this module): tells the app's own image hosts apart. */
package com.ctrip.android.asyncimageloader.core.listener;

public interface CtripUrlFilter {
    boolean isCtripUrl(String url);
}
