/* Stand-in for the host app's image component ctrip.business.imageloader.CtripImageLoader (not part of this module): loads an image from http(s) (through a disk cache in the app's cache folder), a file path or file:// URI, or drawable://<id>, decodes it off the main thread and shows it in the ImageView. */
package ctrip.business.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import ctrip.base.component.CtripBaseApplication;
import ctrip.business.imageloader.listener.DrawableLoadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CtripImageLoader {

    private static final CtripImageLoader instance = new CtripImageLoader();

    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> memoryCache = new LruCache<>(64);
    /** The URL each view was last asked to show, so a late answer for an older URL is dropped. */
    private final Map<ImageView, String> requests = new WeakHashMap<>();

    public static CtripImageLoader getInstance() {
        return instance;
    }

    public void displayImage(final String url, final ImageView view, final DisplayImageOptions options, final DrawableLoadListener listener) {
        final DisplayImageOptions opts = options != null ? options : new DisplayImageOptions.Builder().build();
        if (listener != null) {
            listener.onLoadingStarted(url, view);
        }
        if (TextUtils.isEmpty(url)) {
            if (view != null && opts.imageForEmptyUri > 0) {
                view.setImageResource(opts.imageForEmptyUri);
            }
            if (listener != null) {
                listener.onLoadingFailed(url, view, new IllegalArgumentException("empty image uri"));
            }
            return;
        }
        if (view != null) {
            synchronized (requests) {
                requests.put(view, url);
            }
            if (opts.imageOnLoading > 0) {
                view.setImageResource(opts.imageOnLoading);
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Throwable error = null;
                try {
                    bitmap = loadBitmap(url, opts);
                    if (bitmap == null) {
                        error = new IOException("cannot decode image " + url);
                    }
                } catch (Exception e) {
                    error = e;
                }
                final Bitmap result = bitmap;
                final Throwable failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(url, view, opts, listener, result, failure);
                    }
                });
            }
        });
    }

    private void deliver(String url, ImageView view, DisplayImageOptions opts, DrawableLoadListener listener, Bitmap bitmap, Throwable failure) {
        if (view != null) {
            synchronized (requests) {
                if (!url.equals(requests.get(view))) {
                    return;
                }
                requests.remove(view);
            }
        }
        if (bitmap == null) {
            if (view != null && opts.imageOnFail > 0) {
                view.setImageResource(opts.imageOnFail);
            }
            if (listener != null) {
                listener.onLoadingFailed(url, view, failure);
            }
            return;
        }
        Drawable drawable = toDrawable(bitmap, opts);
        if (view != null) {
            view.setImageDrawable(drawable);
        }
        if (listener != null) {
            listener.onLoadingComplete(url, view, drawable);
        }
    }

    private Drawable toDrawable(Bitmap bitmap, DisplayImageOptions opts) {
        Context context = CtripBaseApplication.getInstance();
        if (opts.roundParams == null) {
            return new BitmapDrawable(context.getResources(), bitmap);
        }
        RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        rounded.setCornerRadius(Math.min(opts.roundParams.radius, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f));
        return rounded;
    }

    private Bitmap loadBitmap(String url, DisplayImageOptions opts) throws IOException {
        if (opts.cacheInMemory) {
            Bitmap cached = memoryCache.get(url);
            if (cached != null) {
                return cached;
            }
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inPreferredConfig = opts.bitmapConfig;
        Bitmap bitmap;
        if (url.startsWith("drawable://")) {
            int resId = Integer.parseInt(url.substring("drawable://".length()));
            bitmap = BitmapFactory.decodeResource(CtripBaseApplication.getInstance().getResources(), resId, decode);
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            File file = getFileFromDiskCache(url);
            if (!file.exists()) {
                download(url, file);
            }
            bitmap = BitmapFactory.decodeFile(file.getPath(), decode);
            if (!opts.cacheOnDisk && file.exists()) {
                file.delete();
            }
        } else {
            String path = url.startsWith("file://") ? url.substring("file://".length()) : url;
            bitmap = BitmapFactory.decodeFile(path, decode);
        }
        if (bitmap != null && opts.cacheInMemory) {
            memoryCache.put(url, bitmap);
        }
        return bitmap;
    }

    private void download(String url, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            File partial = new File(target.getPath() + ".part");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            if (!partial.renameTo(target)) {
                throw new IOException("cannot store " + target);
            }
        } finally {
            connection.disconnect();
        }
    }

    public boolean isInDiskCache(String key) {
        return !TextUtils.isEmpty(key) && getFileFromDiskCache(key).exists();
    }

    public File getFileFromDiskCache(String key) {
        File folder = new File(CtripBaseApplication.getInstance().getCacheDir(), "ctrip_image_cache");
        folder.mkdirs();
        return new File(folder, md5(key));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return Integer.toHexString(text.hashCode());
        }
    }
}
