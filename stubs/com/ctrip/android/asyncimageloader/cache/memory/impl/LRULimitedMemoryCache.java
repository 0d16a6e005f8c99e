/* Stand-in for the host app's image loader com.ctrip.android.asyncimageloader (not part of this module): memory cache of decoded bitmaps, dropping the least recently used beyond sizeLimit bytes. */
package com.ctrip.android.asyncimageloader.cache.memory.impl;

import android.graphics.Bitmap;
import android.util.LruCache;

public class LRULimitedMemoryCache {

    private final LruCache<String, Bitmap> cache;

    public LRULimitedMemoryCache(int sizeLimit) {
        cache = new LruCache<String, Bitmap>(Math.max(1, sizeLimit)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public void put(String key, Bitmap value) {
        cache.put(key, value);
    }
}
