/* Stand-in for the host app's image loader com.ctrip.android.asyncimageloader (not part of this module): disk cache of downloaded images in one folder, without a size limit. */
package com.ctrip.android.asyncimageloader.cache.disc.impl;

import java.io.File;

public class UnlimitedDiskCache {

    private final File cacheDir;

    public UnlimitedDiskCache(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    public File getDirectory() {
        return cacheDir;
    }
}
