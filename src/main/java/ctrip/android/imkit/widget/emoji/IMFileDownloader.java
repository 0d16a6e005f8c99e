/*
 * Downloads and shows emoji GIFs and covers, emoji zip packs and chat files through
 * FileDownloader. Each download gets a FileTypePolicy subclass that decides where the file lands.
 * The load methods first try to show a local copy. If none exists they enqueue a download, and its
 * success callback simply tries to show it again. Decoded cover bitmaps are kept in a static map
 * keyed by emoji name. Chat file downloads are keyed by URL, so cancelling and status checks take
 * the same URL.
 */
package ctrip.android.imkit.widget.emoji;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import ctrip.android.imkit.widget.IMGifImageView;
import ctrip.android.imlib.sdk.utils.FileUtil;
import ctrip.business.filedownloader.DefaultDownloadConfig;
import ctrip.business.filedownloader.DownloadCallback;
import ctrip.business.filedownloader.DownloadException;
import ctrip.business.filedownloader.FileDownloader;
import ctrip.business.filedownloader.FileTypePolicy;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class IMFileDownloader {
    private static final String IM_FILE_FOLDER = FileUtil.IM_SAVE_FILE_FOLDER;
    private static IMFileDownloader sInstance;

    /**
     * The instance is built once, on the first call. The second null check inside the lock stops
     * two racing first calls from each creating one.
     */
    public static IMFileDownloader getInstance() {
        if (sInstance == null) {
            synchronized (IMFileDownloader.class) {
                if (sInstance == null) {
                    sInstance = new IMFileDownloader();
                }
            }
        }
        return sInstance;
    }

    /**
     * A null view or info does nothing. On success the filePath argument is ignored and the GIF is
     * read again from info's GIF path. Progress and errors are ignored, so a failed download
     * leaves the view as it was.
     */
    public void loadEmotionGif(final IMGifImageView view, final GifEmotionItemInfo info) {
        if (view == null || info == null) return;
        if (showGif(view, info)) return;

        DownloadCallback callback = new DownloadCallback() {
            @Override
            public void onProgress(long bytesRead, long contentLength) {

            }

            @Override
            public void onSuccess(String filePath) {
                showGif(view, info);
            }

            @Override
            public void onError(DownloadException e) {

            }
        };

        // The file goes to emotionPath + type + separator + name + ".gif" under EmotionTypePolicy.
        FileTypePolicy fileTypePolicy = new EmotionTypePolicy(info.getType(), info.getName(), EmotionTypePolicy.EmotionType.GIF);
        DefaultDownloadConfig downloadConfig = new DefaultDownloadConfig.Builder()
                .setFileTypePolicy(fileTypePolicy)
                .setUrl(info.getGifUrl())
                .setCallback(callback)
                .build();
        FileDownloader.getInstance().enqueue(downloadConfig);
    }

    private boolean showGif(IMGifImageView view, GifEmotionItemInfo info) {
        if (info == null) return false;
        // A false result from showImage is what starts the download in loadEmotionGif.
        return view.showImage(info.getGifPath());
    }

    public void loadEmotionCover(final ImageView view, final GifEmotionItemInfo info) {
        if (view == null || info == null) return;
        // A cache hit or a readable local file returns at once, without any download.
        if (showCover(view, info)) return;
        DownloadCallback callback = new DownloadCallback() {
            @Override
            public void onProgress(long bytesRead, long contentLength) {

            }

            @Override
            public void onSuccess(String filePath) {
                showCover(view, info);
            }

            @Override
            public void onError(DownloadException e) {

            }
        };

        FileTypePolicy fileTypePolicy = new EmotionTypePolicy(info.getType(), info.getName(), EmotionTypePolicy.EmotionType.PNG);
        DefaultDownloadConfig downloadConfig = new DefaultDownloadConfig.Builder()
                .setFileTypePolicy(fileTypePolicy)
                .setUrl(info.getCoverUrl())
                .setCallback(callback)
                .build();
        FileDownloader.getInstance().enqueue(downloadConfig);
    }

    /**
     * Memory comes first, then disk. A bitmap decoded from disk is cached under the emoji name, so
     * the next call skips decoding. A file that fails to decode returns false, and
     * loadEmotionCover then downloads it again.
     */
    private boolean showCover(ImageView view, GifEmotionItemInfo info) {
        if (info == null) return false;

        // containsKey alone is not enough, because a null value could be stored under the key, so
        // the bitmap is checked too.
        if (coverCache != null && coverCache.containsKey(info.getName())) {
            Bitmap bitmap = coverCache.get(info.getName());
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
                return true;
            }
        }
        String coverPath = info.getCoverPath();
        if (FileUtil.isFileExist(coverPath)) {
            Bitmap bitmap = BitmapFactory.decodeFile(coverPath);
            if (bitmap == null) return false;
            putCoverBitmap(info.getName(), bitmap);
            view.setImageBitmap(bitmap);
            return true;
        }
        return false;
    }

    public void downloadZip(String url, String type, DownloadCallback callback) {
        // The type serves as both folder and file name. Type "abc" lands at emotionPath + "abc" +
        // separator + "abc.zip".
        FileTypePolicy fileTypePolicy = new EmotionTypePolicy(type, type, EmotionTypePolicy.EmotionType.ZIP);
        DefaultDownloadConfig downloadConfig = new DefaultDownloadConfig.Builder()
                .setFileTypePolicy(fileTypePolicy)
                .setUrl(url)
                .setCallback(callback)
                .build();
        FileDownloader.getInstance().enqueue(downloadConfig);
    }

    public static class EmotionTypePolicy extends FileTypePolicy {
        private String type;
        private String name;
        private EmotionType emotionType;

        public enum EmotionType {
            ZIP,
            GIF,
            PNG
        }

        public EmotionTypePolicy(String type, String name, EmotionType emotionType) {
            this.type = type;
            this.name = name;
            this.emotionType = emotionType;
        }

        /**
         * dirPath is ignored. For type "t" and name "n" the path is emotionPath + "t" + separator
         * + "n" plus ".gif" for GIF, "_cover.png" for PNG and ".zip" otherwise.
         */
        @Override
        public String generateFilePath(String dirPath) {
            String path = EmoUtils.emotionPath + type;
            checkFileExists(path);
            String fileType = ".zip";
            if (emotionType == EmotionType.GIF) {
                fileType = ".gif";
            } else if (emotionType == EmotionType.PNG) {
                fileType = "_cover.png";
            }
            return path + File.separator + name + fileType;
        }

        /**
         * The target folder is created if absent, and a ".nomedia" file is placed in the
         * emotionPath root, which tells Android's media scanner to skip it. A failure to create it
         * is only printed.
         */
        private void checkFileExists(String filePath) {
            File file = new File(filePath);
            if (!file.exists()) {
                file.mkdirs();
            }
            File noMediaFile = new File(EmoUtils.emotionPath + ".nomedia");
            if (!noMediaFile.exists()) {
                try {
                    noMediaFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static class IMFilePolicy extends FileTypePolicy {
        private String name;

        /**
         * The stored name is the URL's file name, a hyphen and the send time, so the same file
         * sent at different times gets separate local copies.
         */
        public IMFilePolicy(String url, String sendTime) {
            String imgName = FileUtil.getFileName(url);
            this.name = imgName + "-" + sendTime;
        }

        @Override
        public String generateFilePath(String dirPath) {
            String path = IM_FILE_FOLDER;
            checkFileExists(path);
            // The folder constant and name are joined with no separator added between them.
            return path + name;
        }

        public void checkFileExists(String filePath) {
            File file = new File(filePath);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
    }

    /**
     * This map is static, so every instance shares it. Entries are never removed here.
     */
    private static Map<String, Bitmap> coverCache;

    private void putCoverBitmap(String key, Bitmap bitmap) {
        if (coverCache == null) {
            coverCache = new HashMap<>();
        }
        coverCache.put(key,bitmap);
    }

    /**
     * The URL is the download key that cancelFileDownload and getDownloadStatus look up.
     * remoteSize is handed to the config unchanged.
     */
    public void downloadFile(String url, String sendTime, long remoteSize, DownloadCallback callback){
        FileTypePolicy fileTypePolicy = new IMFilePolicy(url, sendTime);
        DefaultDownloadConfig downloadConfig = new DefaultDownloadConfig.Builder()
                .setFileTypePolicy(fileTypePolicy)
                .setUrl(url)
                .setCallback(callback)
                .setRemoteSize(remoteSize)
                .setKey(url)
                .build();
        FileDownloader.getInstance().enqueue(downloadConfig);
    }

    public void cancelFileDownload(String url) {
        FileDownloader.getInstance().cancelCall(url);
    }

    public int getDownloadStatus(String url) {
        return FileDownloader.getInstance().getStatus(url);
    }
}
