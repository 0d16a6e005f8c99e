/* Stand-in for the host app's image loader com.ctrip.android.asyncimageloader (not part of this module): loads an image from a local file or
 * an http(s) URL (downloaded with okhttp3 into the disk cache, routed like the host's HTTP client), decodes it scaled to its view, keeps it in
 * the memory cache and shows it on the main thread, with the options' placeholders while loading, for an empty URI and on failure. */
package com.ctrip.android.asyncimageloader.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ctrip.android.asyncimageloader.core.assist.FailReason;
import com.ctrip.android.asyncimageloader.core.assist.ImageScaleType;
import com.ctrip.android.asyncimageloader.core.listener.ImageLoadingListener;

import ctrip.android.httpv2.CTHTTPClient;
import ctrip.foundation.FoundationContextHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ImageLoader {

    private static final ImageLoader INSTANCE = new ImageLoader();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<ImageView, String> viewUris = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final OkHttpClient httpClient = new OkHttpClient();
    private volatile ImageLoaderConfiguration configuration;
    private ExecutorService executor;

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public synchronized void init(final ImageLoaderConfiguration config) {
        if (configuration != null) {
            return;
        }
        configuration = config;
        executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "image-loader");
                thread.setDaemon(true);
                thread.setPriority(config.threadPriority);
                return thread;
            }
        });
    }

    public boolean isInited() {
        return configuration != null;
    }

    private ImageLoaderConfiguration config() {
        if (configuration == null) {
            init(new ImageLoaderConfiguration.Builder(FoundationContextHolder.getContext()).build());
        }
        return configuration;
    }

    public void setDownloadNewSwitch(boolean on) {
    }

    public void setWebpSwitch(boolean on) {
    }

    public void setDnsIp_dimg04(String ip) {
    }

    public void setDnsIp_youImg1(String ip) {
    }

    public void setDnsIp_images4(String ip) {
    }

    public void displayImage(String uri, ImageView imageView, DisplayImageOptions options) {
        displayImage(uri, imageView, options, null);
    }

    public void displayImage(final String uri, final ImageView imageView, DisplayImageOptions displayOptions,
                             final ImageLoadingListener listener) {
        final ImageLoaderConfiguration config = config();
        final DisplayImageOptions options = displayOptions != null ? displayOptions : config.defaultOptions;
        if (listener != null) {
            listener.onLoadingStarted(uri, imageView);
        }
        if (TextUtils.isEmpty(uri)) {
            viewUris.remove(imageView);
            if (options.imageForEmptyUri != 0 && imageView != null) {
                imageView.setImageResource(options.imageForEmptyUri);
            }
            if (listener != null) {
                listener.onLoadingComplete(uri, imageView, null);
            }
            return;
        }
        Bitmap cached = config.memoryCache.get(uri);
        if (cached != null) {
            viewUris.remove(imageView);
            if (imageView != null) {
                options.displayer.display(cached, imageView);
            }
            if (listener != null) {
                listener.onLoadingComplete(uri, imageView, cached);
            }
            return;
        }
        if (imageView != null) {
            viewUris.put(imageView, uri);
            if (options.imageOnLoading != 0) {
                imageView.setImageResource(options.imageOnLoading);
            }
        }
        final int width = imageView != null ? imageView.getWidth() : 0;
        final int height = imageView != null ? imageView.getHeight() : 0;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                boolean download = false;
                Bitmap bitmap = null;
                FailReason failReason = null;
                try {
                    File file = localFile(uri);
                    if (file == null) {
                        download = true;
                        file = download(uri);
                    }
                    bitmap = decode(file, width, height, options);
                    if (bitmap == null) {
                        failReason = new FailReason(FailReason.FailType.DECODING_ERROR, null);
                    } else if (options.cacheInMemory) {
                        config.memoryCache.put(uri, bitmap);
                    }
                } catch (IOException e) {
                    failReason = new FailReason(FailReason.FailType.IO_ERROR, e);
                } catch (OutOfMemoryError e) {
                    failReason = new FailReason(FailReason.FailType.OUT_OF_MEMORY, e);
                }
                if (config.callback != null) {
                    config.callback.onCallback(System.currentTimeMillis() - start, download, uri,
                            bitmap == null ? 0 : bitmap.getByteCount(), bitmap != null, failReason, null, null);
                }
                final Bitmap result = bitmap;
                final FailReason reason = failReason;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (imageView != null && !uri.equals(viewUris.get(imageView))) {
                            if (listener != null) {
                                listener.onLoadingCancelled(uri, imageView);
                            }
                            return;
                        }
                        viewUris.remove(imageView);
                        if (result != null) {
                            if (imageView != null) {
                                options.displayer.display(result, imageView);
                            }
                            if (listener != null) {
                                listener.onLoadingComplete(uri, imageView, result);
                            }
                        } else {
                            if (imageView != null && options.imageOnFail != 0) {
                                imageView.setImageResource(options.imageOnFail);
                            }
                            if (listener != null) {
                                listener.onLoadingFailed(uri, imageView, reason);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * The file of a local path or file:// URI, else null.
     */
    private static File localFile(String uri) {
        if (uri.startsWith("file://")) {
            return new File(uri.substring("file://".length()));
        }
        if (uri.startsWith("/")) {
            return new File(uri);
        }
        return null;
    }

    private File cacheFile(String uri) {
        ImageLoaderConfiguration config = config();
        return new File(config.diskCacheDir, config.fileNameGenerator.generate(uri));
    }

    private File download(String uri) throws IOException {
        File target = cacheFile(uri);
        if (target.isFile()) {
            return target;
        }
        Request.Builder builder = new Request.Builder().url(CTHTTPClient.resolveUrl(uri));
        if (config().userAgent != null) {
            builder.header("User-Agent", config().userAgent);
        }
        try (Response response = httpClient.newCall(builder.build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code() + " for " + uri);
            }
            target.getParentFile().mkdirs();
            File tmp = new File(target.getPath() + ".tmp");
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            if (!tmp.renameTo(target)) {
                throw new IOException("can't move " + tmp);
            }
        }
        return target;
    }

    /**
     * Decodes the file, sampled down to about the view's size when the view has one.
     */
    private static Bitmap decode(File file, int width, int height, DisplayImageOptions options) throws IOException {
        if (file == null || !file.isFile()) {
            throw new IOException("no file " + file);
        }
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = options.bitmapConfig;
        if (width > 0 && height > 0 && options.imageScaleType != ImageScaleType.NONE) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            int sample = 1;
            while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            decodeOptions.inSampleSize = sample;
        }
        return BitmapFactory.decodeFile(file.getPath(), decodeOptions);
    }
}
