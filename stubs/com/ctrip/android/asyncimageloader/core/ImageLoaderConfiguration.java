/* Stand-in for the host app's image loader com.ctrip.android.asyncimageloader (not part of this module): the loader's caches, default options, user agent and load callback. */
package com.ctrip.android.asyncimageloader.core;

import android.content.Context;

import com.ctrip.android.asyncimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.ctrip.android.asyncimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.ctrip.android.asyncimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.ctrip.android.asyncimageloader.core.listener.CtripUrlFilter;
import com.ctrip.android.asyncimageloader.core.listener.ImageLoaderCallback;

import java.io.File;

public class ImageLoaderConfiguration {

    final Context context;
    final int threadPriority;
    final LRULimitedMemoryCache memoryCache;
    final DisplayImageOptions defaultOptions;
    final File diskCacheDir;
    final Md5FileNameGenerator fileNameGenerator;
    final ImageLoaderCallback callback;
    final String userAgent;

    private ImageLoaderConfiguration(Builder builder) {
        context = builder.context.getApplicationContext();
        threadPriority = builder.threadPriority;
        memoryCache = builder.memoryCache != null ? builder.memoryCache
                : new LRULimitedMemoryCache((int) (Runtime.getRuntime().maxMemory() / 8));
        defaultOptions = builder.defaultOptions != null ? builder.defaultOptions : new DisplayImageOptions.Builder().build();
        diskCacheDir = builder.diskCache != null ? builder.diskCache.getDirectory() : new File(context.getCacheDir(), "images");
        fileNameGenerator = builder.fileNameGenerator != null ? builder.fileNameGenerator : new Md5FileNameGenerator();
        callback = builder.callback;
        userAgent = builder.userAgent;
    }

    public static class Builder {
        private final Context context;
        private int threadPriority = Thread.NORM_PRIORITY - 2;
        private LRULimitedMemoryCache memoryCache;
        private DisplayImageOptions defaultOptions;
        private UnlimitedDiskCache diskCache;
        private Md5FileNameGenerator fileNameGenerator;
        private ImageLoaderCallback callback;
        private String userAgent;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder threadPriority(int priority) {
            threadPriority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
            return this;
        }

        public Builder memoryCache(LRULimitedMemoryCache cache) {
            memoryCache = cache;
            return this;
        }

        public Builder defaultDisplayImageOptions(DisplayImageOptions options) {
            defaultOptions = options;
            return this;
        }

        /**
         * One bitmap per URL is kept in memory whatever the view size; there is nothing to change.
         */
        public Builder denyCacheImageMultipleSizesInMemory() {
            return this;
        }

        public Builder diskCache(UnlimitedDiskCache cache) {
            diskCache = cache;
            return this;
        }

        public Builder discCacheFileNameGenerator(Md5FileNameGenerator generator) {
            fileNameGenerator = generator;
            return this;
        }

        public void setImageLoaderCallback(ImageLoaderCallback imageLoaderCallback) {
            callback = imageLoaderCallback;
        }

        public void setHttpsMode(boolean https) {
        }

        public void setUserAgent(String agent) {
            userAgent = agent;
        }

        public void setCtripUrlFilter(CtripUrlFilter filter) {
        }

        public ImageLoaderConfiguration build() {
            return new ImageLoaderConfiguration(this);
        }
    }
}
