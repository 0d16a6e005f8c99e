/* Stand-in for the host app's ctrip.business.imageloader.DisplayImageOptions (not part of this module): how CtripImageLoader shows one image. */
package ctrip.business.imageloader;

import android.graphics.Bitmap;

public class DisplayImageOptions {
    public final int imageOnFail;
    public final int imageForEmptyUri;
    public final int imageOnLoading;
    public final boolean cacheInMemory;
    public final boolean cacheOnDisk;
    public final Bitmap.Config bitmapConfig;
    public final RoundParams roundParams;

    private DisplayImageOptions(Builder builder) {
        imageOnFail = builder.imageOnFail;
        imageForEmptyUri = builder.imageForEmptyUri;
        imageOnLoading = builder.imageOnLoading;
        cacheInMemory = builder.cacheInMemory;
        cacheOnDisk = builder.cacheOnDisk;
        bitmapConfig = builder.bitmapConfig;
        roundParams = builder.roundParams;
    }

    public static class Builder {
        private int imageOnFail;
        private int imageForEmptyUri;
        private int imageOnLoading;
        private boolean cacheInMemory;
        private boolean cacheOnDisk;
        private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
        private RoundParams roundParams;

        public Builder showImageOnFail(int resId) {
            imageOnFail = resId;
            return this;
        }

        public Builder showImageForEmptyUri(int resId) {
            imageForEmptyUri = resId;
            return this;
        }

        public Builder showImageOnLoading(int resId) {
            imageOnLoading = resId;
            return this;
        }

        public Builder cacheInMemory(boolean cache) {
            cacheInMemory = cache;
            return this;
        }

        public Builder cacheOnDisk(boolean cache) {
            cacheOnDisk = cache;
            return this;
        }

        /** A failed image has no tap-to-retry in this stand-in. */
        public Builder setTapToRetryEnabled(boolean enabled) {
            return this;
        }

        public Builder setBitmapConfig(Bitmap.Config config) {
            bitmapConfig = config;
            return this;
        }

        public Builder setRoundParams(RoundParams params) {
            roundParams = params;
            return this;
        }

        public DisplayImageOptions build() {
            return new DisplayImageOptions(this);
        }
    }
}
