/* Stand-in for the host app's image loader com.ctrip.android.asyncimageloader (not part of this module): the folder for the image cache. */
package com.ctrip.android.asyncimageloader.utils;

import android.content.Context;

import java.io.File;

public class StorageUtils {

    /**
     * cacheDir under the app's external cache folder (else its internal one), created if needed.
     */
    public static File getOwnCacheDirectory(Context context, String cacheDir) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        File dir = new File(base, cacheDir);
        if (!dir.exists() && !dir.mkdirs()) {
            return base;
        }
        return dir;
    }
}
