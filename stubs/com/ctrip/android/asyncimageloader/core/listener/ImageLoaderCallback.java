/* Stand-in for the host app's image loader com.ctrip.android.asyncimageloader (not part of this module): report of each finished load for the app's metrics. */
package com.ctrip.android.asyncimageloader.core.listener;

import com.ctrip.android.asyncimageloader.core.assist.FailReason;

import java.util.Map;

public interface ImageLoaderCallback {
    void onCallback(long duration, boolean isDownload, String imageUrl, int imageSize, boolean isSuccess, FailReason failReason,
                    Map<String, String> monitorMap, Map<String, String> extraInfoMap);
}
