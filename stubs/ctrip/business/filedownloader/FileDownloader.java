/* Stand-in for the host app's ctrip.business.filedownloader.FileDownloader (not part of this module): downloads over HTTP into the file its policy names, on background threads, one download per key at a time, reporting progress and the result on the main thread as the host's downloader does; status 1 means queued or downloading, 0 anything else. */
package ctrip.business.filedownloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class FileDownloader {

    public static final int STATUS_NONE = 0;
    public static final int STATUS_DOWNLOADING = 1;

    private static final FileDownloader instance = new FileDownloader();

    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Map<String, Future<?>> calls = new ConcurrentHashMap<>();

    public static FileDownloader getInstance() {
        return instance;
    }

    public void enqueue(final DefaultDownloadConfig config) {
        if (config.url == null || config.fileTypePolicy == null || calls.containsKey(config.key)) {
            return;
        }
        FutureTask<Void> task = new FutureTask<>(new Runnable() {
            @Override
            public void run() {
                try {
                    final String path = download(config);
                    calls.remove(config.key);
                    if (config.callback != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                config.callback.onSuccess(path);
                            }
                        });
                    }
                } catch (final Exception e) {
                    calls.remove(config.key);
                    if (config.callback != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                config.callback.onError(new DownloadException("download failed: " + config.url, e));
                            }
                        });
                    }
                }
            }
        }, null);
        // Kept under its key before it runs, so the key reads as downloading at once.
        calls.put(config.key, task);
        executor.execute(task);
    }

    private String download(final DefaultDownloadConfig config) throws IOException, InterruptedException {
        File target = new File(config.fileTypePolicy.generateFilePath(config.key));
        File partial = new File(target.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(config.url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            long total = connection.getContentLengthLong() > 0 ? connection.getContentLengthLong() : config.remoteSize;
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException("cancelled");
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    if (config.callback != null) {
                        final long progress = done, length = total;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                config.callback.onProgress(progress, length);
                            }
                        });
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
        if (!partial.renameTo(target)) {
            partial.delete();
            throw new IOException("cannot write " + target);
        }
        return target.getPath();
    }

    public void cancelCall(String key) {
        Future<?> call = key == null ? null : calls.remove(key);
        if (call != null) {
            call.cancel(true);
        }
    }

    public int getStatus(String key) {
        return key != null && calls.containsKey(key) ? STATUS_DOWNLOADING : STATUS_NONE;
    }
}
