/*
 * Uploads lists of local images, audio, video and other files over HTTP, one token-authorised POST
 * per file, and reports each file's outcome and then the whole list's outcome to an
 * UploadFileListCallBack. Each public upload*FileList method turns its options into UploadItems
 * and passes them to internalUploadFileList, which starts either every item at once or only the
 * first, depending on ExtraConfig.isConcurrent. Each item then goes through getToken,
 * internalUploadImageFile (read, maybe compress), uploadImage (resumed via getUploadOffset on 206)
 * and, for video, getProcCover. mInternalUploadCallBack collects the outcomes in the instance's
 * results list and, in sequential mode, starts the next index. One instance holds a single main
 * callback and results list, so starting a new list replaces both; the HTTP clients and the A/B
 * host value are static and shared by all instances.
 */
package ctrip.android.imlib.sdk.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;

import ctrip.android.http.CtripHTTPCallbackV2;
import ctrip.android.http.CtripHttpFailure;
import ctrip.android.http.CtripHttpResponse;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMUploadClient;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;
import ctrip.android.imlib.sdk.login.IMLoginInfo;
import ctrip.android.imlib.sdk.manager.IMLoginManager;
import ctrip.android.imlib.sdk.ubt.CTChatLogWriteUtil;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.FileUtil;
import ctrip.android.imlib.sdk.utils.LogUtils;
import ctrip.android.imlib.sdk.utils.NetworkUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Response;

import org.json.JSONObject;

public class CtripFileUploader {

    private final String TAG = "CtripFileUploader";

    private static CTChatLogger logger = CTChatLogger.getLogger(CtripFileUploader.class);

    /**
     * Tags returned by uploadClient for each upload POST, including every resumed POST; cancelAll
     * uses them to cancel requests and is the only place that clears them.
     */
    private ArrayList<String> mUploadTags = new ArrayList<>();

    /**
     * Main listener for per-file process calls and the final complete call; each upload*FileList
     * call overwrites it and cancelAll sets it to null, after which the internal item callback
     * drops every outcome.
     */
    private UploadFileListCallBack mCallBack;
    /**
     * Target pixel length used by getBestHeightWidth: usually for the longer side, and for images
     * beyond 2:1 with both sides large, for the shorter side.
     */
    private static int BEST_LENGTH = 1280;
    /**
     * Files of at most this many bytes (1 MiB) skip compression, and it is the fallback image
     * maxSize when an option gives a non-positive one.
     */
    private static int BEST_SIZE = 1 * 1024 * 1024;
    /**
     * Compressed images are written here as thumbnail_ plus the source file name, so two sources
     * with the same file name share one output path.
     */
    private static String TEMP_FOLDER = FileUtil.IM_CACHE_FOLDER + "Image";
    private static String clientId = "11111111111111111111";

    private String url = "";
    /**
     * Shared by every instance; uploadClient carries the upload POSTs and the offset queries, and
     * only its POST tags are recorded for cancelAll.
     */
    private static IMUploadClient uploadClient = IMUploadClient.getNew();
    private static IMUploadClient tokenClient = IMUploadClient.getNew();
    private static IMUploadClient procClient = IMUploadClient.getNew();
    /**
     * Upload and cover-processing timeout in milliseconds (120 s); the common and video list
     * methods multiply this field in place, so the larger value stays for every later request made
     * by this instance.
     */
    private int DEFAULT_TIMEOUT = 1000 * 120;
    /**
     * Token request timeout in milliseconds (60 s).
     */
    private int DEFAULT_TOKEN_TIMEOUT = 1000 * 60;
    /**
     * Number of getoffset replies one item may collect before the 206 branch in uploadImage gives
     * up.
     */
    private final int DEFAULT_RETRY_TIMES = 3;
    /**
     * Read from shared preferences by getUploadHostABResult; a non-empty value switches image and
     * voice uploads to the alternate production host, and the value is attached to every metric.
     */
    private static String mUploadHostABTest = "";
    /**
     * Extra listeners keyed by string; notifyAll is called with a file's local path, so a listener
     * only fires when registered under that exact path, and its whole entry is removed after the
     * first notification.
     */
    private Map<String, List<UploadFileListCallBack>> mCallBackMap;

    /**
     * Picks the base API URL for a file type; gettoken, upload, getoffset and proc are all
     * appended to this base, so every step of one item goes to the same service.
     */
    private static String getUrl(FileType fileType) {
        String url = "";
        if (fileType == FileType.IMAGE) {
            url = getNewImageUploadUrl();
        } else if (fileType == FileType.AUDIO) {
            url = getVoiceUploadUrl();
        } else if (fileType == FileType.COMMON) {
            url = getFileUploadUrl();
        } else if (fileType == FileType.VIDEO) {
            url = getVideoUploadUrl();
        }
        logger.d("getUrl is : " + url);
        return url;
    }

    /**
     * Follows the same environment switch as getNewImageUploadUrl: FAT and UAT replace the value
     * with their own test address, and any other environment appends the API path to the value
     * chosen first.
     */
    public static String getVideoUploadUrl() {
        String url = "";
        if ("".equals(mUploadHostABTest)) {
            url = "";
        } else {
            url = "";
        }
        switch (IMSDK.getSDKOptions().envType) {
            case FAT:
                url = "http://clips-test.example/video/v1/api/";
                break;
            case UAT:
                url = "http://clips-stage.example/video/v1/api/";
                break;
            default:
                logger.d("getVideoUploadUrl is : " + url + "/video/v1/api/");
                url = url + "/video/v1/api/";
                break;
        }
        return url;
    }

    /**
     * The A/B value first picks a production host; FAT and UAT then replace it with a complete
     * test address, and any other environment appends the image API path to the chosen host.
     */
    public static String getNewImageUploadUrl() {
        String url = "";
        if ("".equals(mUploadHostABTest)) {
            url = "https://upload-main.example";
        } else {
            url = "https://upload-alt.example";
        }
        switch (IMSDK.getSDKOptions().envType) {
            case FAT:
                url = "http://pictures-test.example/image/v1/api/";
                break;
            case UAT:
                url = "http://pictures-stage.example/image/v1/api/";
                break;
            default:
                logger.d("getNewImageUploadUrl is : " + "/image/v1/api/");
                url = url + "/image/v1/api/";
                break;
        }
        return url;
    }

    /**
     * Same selection as getNewImageUploadUrl, with the voice API path.
     */
    public static String getVoiceUploadUrl() {
        String url = "";
        if ("".equals(mUploadHostABTest)) {
            url = "https://upload-main.example";
        } else {
            url = "https://upload-alt.example";
        }
        switch (IMSDK.getSDKOptions().envType) {
            case FAT:
                url = "http://sounds-test.example/voice/v1/api/";
                break;
            case UAT:
                url = "http://sounds-stage.example/voice/v1/api/";
                break;
            default:
                logger.d("getVoiceUploadUrl is : " + "/voice/v1/api/");
                url = url + "/voice/v1/api/";
                break;
        }
        return url;
    }

    /**
     * Common files ignore the A/B value; only the default environment branch builds a full
     * address.
     */
    public static String getFileUploadUrl() {
        String url = "";
        switch (IMSDK.getSDKOptions().envType) {
            case FAT:
                url = "";
                break;
            case UAT:
                url = "";
                break;
            default:
                logger.d("getFileUploadUrl is : " + "https://documents.example" + "/file/v1/api/");
                url = "https://documents.example" + "/file/v1/api/";
                break;
        }
        return url;
    }

    private String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Decides the base URL, whether a digest header is sent (every type but IMAGE) and whether a
     * cover is fetched after upload (VIDEO only).
     */
    private enum FileType {
        IMAGE, AUDIO, VIDEO, COMMON
    }

    /**
     * Used for both token and offset requests; onSuccess receives the raw response body and, as
     * serialNumber, the HTTP status code, whatever that status is.
     */
    private interface UploadTokenCallBack {
        void onSuccess(String json, int serialNumber);

        void onFailure2(Response response, Exception e);
    }

    /**
     * Item-level outcome; serialNumber is the item's index into the option list, used to find its
     * local path and to chain the next item in sequential mode.
     */
    private interface UploadItemCallBack {
        void onItemSuccess(ArrayList<UploadItem> option, ExtraConfig extraConfig, String url, String coverUrl, String fileName, int serialNumber);

        void onItemFailure(Response response, Exception e, ArrayList<UploadItem> option, ExtraConfig extraConfig, int serialNumber);
    }

    /**
     * One file's outcome: on failure both remote fields are empty strings and coverUrl stays null;
     * coverUrl is only non-empty for video uploads with a usable cover reply.
     */
    public static class UploadResultInfo {
        public String localFilePath;
        public String remoteFilePath;
        public String remoteFileName;
        public String coverUrl;
        public boolean uploadResult;
    }

    public static class FileUploadOption {
        public String filePath;
        public String channel;
        public boolean isPublic;
        public MediaType mediaType;
    }

    /**
     * Image upload request; maxSize is 1 MiB after construction whichever network class the
     * constructor sees.
     */
    public static class ImageUploadOption {
        public String filePath;
        public String channel;
        public boolean isPublic;
        public int maxSize = 1 * 1024 * 1024;
        public boolean needExif;
        public ImageUploadOption() {
            int netClass = NetworkUtil.getNetworkClassByType(BaseContextUtil.getApplicationContext());
            if(netClass == -101){
                maxSize = 1 * 1024 * 1024;
            } else {
                maxSize = 1 * 1024 * 1024;
            }
        }
    }

    /**
     * Internal per-file record shared by all stages; fileSizeKb and startTime are filled in by
     * internalUploadImageFile just before the first POST and read back later for metrics.
     */
    private static class UploadItem {
        FileType fileType;
        String localFilePath;
        String channel;
        boolean isPublic;
        MediaType mediaType;
        /**
         * Kept at 1 MiB for images on a 2G network, where uploadImageFileList does not copy the
         * option's value.
         */
        int maxSize = 1 * 1024 * 1024;
        /**
         * Set only for images; the upload then uses the MIME type read from the file header
         * instead of mediaType.
         */
        boolean detectMediaType;
        double fileSizeKb;
        long startTime;
        boolean needExif;
    }

    /**
     * isConcurrent true starts every item at once; false, the default, uploads items one after
     * another in list order.
     */
    public static class ExtraConfig {
        public boolean isConcurrent;
    }

    /**
     * Loads the A/B host choice before any URL is built; the value is static, so the first
     * non-empty result is kept for every instance.
     */
    public CtripFileUploader() {
        getUploadHostABResult(BaseContextUtil.getApplicationContext());
    }

    /**
     * Wraps each non-null option as an AUDIO item and starts the list; null or empty options call
     * complete(null) at once, and skipped null entries make the result list shorter than options.
     */
    public void uploadAudioFileList(final ArrayList<FileUploadOption> options, ExtraConfig extraConfig, UploadFileListCallBack callBack) {

        this.mCallBack = callBack;

        if (options == null || options.size() == 0) {
            if (this.mCallBack != null) {
                this.mCallBack.complete(null);
            }
            return;
        }

        ArrayList<UploadItem> uploadItems = new ArrayList<>();
        for (FileUploadOption option : options) {
            if (option == null) {
                continue;
            }
            UploadItem uploadItem = new UploadItem();
            uploadItem.fileType = FileType.AUDIO;
            uploadItem.localFilePath = option.filePath;
            uploadItem.channel = option.channel;
            uploadItem.isPublic = option.isPublic;
            uploadItem.mediaType = option.mediaType;
            uploadItems.add(uploadItem);
        }

        if (extraConfig == null) {
            extraConfig = new ExtraConfig();
        }

        internalUploadFileList(uploadItems, extraConfig);
    }
    public void uploadCommonFileList(final ArrayList<FileUploadOption> options, ExtraConfig extraConfig, UploadFileListCallBack callBack) {

        this.mCallBack = callBack;

        if (options == null || options.size() == 0) {
            if (this.mCallBack != null) {
                this.mCallBack.complete(null);
            }
            return;
        }

        ArrayList<UploadItem> uploadItems = new ArrayList<>();
        for (FileUploadOption option : options) {
            if (option == null) {
                continue;
            }
            UploadItem uploadItem = new UploadItem();
            uploadItem.fileType = FileType.COMMON;
            uploadItem.localFilePath = option.filePath;
            uploadItem.channel = option.channel;
            uploadItem.isPublic = option.isPublic;
            uploadItem.mediaType = option.mediaType;
            uploadItems.add(uploadItem);
        }

        if (extraConfig == null) {
            extraConfig = new ExtraConfig();
        }
        // Triples this instance's upload timeout before starting; the field is not reset
        // afterwards.
        DEFAULT_TIMEOUT = DEFAULT_TIMEOUT * 3;
        internalUploadFileList(uploadItems, extraConfig);
    }

    public void uploadVideoFileList(final ArrayList<FileUploadOption> options, ExtraConfig extraConfig, UploadFileListCallBack callBack) {

        this.mCallBack = callBack;

        if (options == null || options.size() == 0) {
            if (this.mCallBack != null) {
                this.mCallBack.complete(null);
            }
            return;
        }

        ArrayList<UploadItem> uploadItems = new ArrayList<>();
        for (FileUploadOption option : options) {
            if (option == null) {
                continue;
            }
            UploadItem uploadItem = new UploadItem();
            uploadItem.fileType = FileType.VIDEO;
            uploadItem.localFilePath = option.filePath;
            uploadItem.channel = option.channel;
            uploadItem.isPublic = option.isPublic;
            uploadItem.mediaType = option.mediaType;
            uploadItems.add(uploadItem);
        }

        if (extraConfig == null) {
            extraConfig = new ExtraConfig();
        }
        // Triples the instance timeout as for common files; the larger value also applies to the
        // cover request.
        DEFAULT_TIMEOUT = DEFAULT_TIMEOUT * 3;
        internalUploadFileList(uploadItems, extraConfig);
    }

    /**
     * Image items always detect their type from the file and JPEG or PNG may be compressed first;
     * on a 2G network the option's maxSize is not copied and the 1 MiB default stays.
     */
    public void uploadImageFileList(final ArrayList<ImageUploadOption> options, ExtraConfig extraConfig, UploadFileListCallBack callBack){

        this.mCallBack = callBack;

        if (options == null || options.size() == 0) {
            if (this.mCallBack != null) {
                this.mCallBack.complete(null);
            }
            return;
        }

        ArrayList<UploadItem> uploadItems = new ArrayList<>();
        for (ImageUploadOption option : options) {
            if (option == null) {
                continue;
            }
            UploadItem uploadItem = new UploadItem();
            uploadItem.fileType = FileType.IMAGE;
            uploadItem.localFilePath = option.filePath;
            uploadItem.channel = option.channel;
            uploadItem.isPublic = option.isPublic;
            int netClass = NetworkUtil.getNetworkClassByType(BaseContextUtil.getApplicationContext());
            if(netClass != NetworkUtil.NETWORK_2G){
                // A non-positive maxSize falls back to BEST_SIZE, e.g. 0 gives 1048576.
                int maxSize = option.maxSize > 0 ? option.maxSize : BEST_SIZE;
                uploadItem.maxSize = maxSize;
            }
            uploadItem.needExif = option.needExif;
            uploadItem.detectMediaType = true;
            uploadItems.add(uploadItem);
        }

        if (extraConfig == null) {
            extraConfig = new ExtraConfig();
        }

        internalUploadFileList(uploadItems, extraConfig);
    }

    /**
     * Registers an extra listener under a key, appending to any listeners already there; an empty
     * key answers the listener at once with complete(null) and registers nothing.
     */
    public void addUploadListener(String channel, UploadFileListCallBack uploadListener){
        if(TextUtils.isEmpty(channel)){
            if(uploadListener != null){
                uploadListener.complete(null);
            }
            return ;
        }

        if(mCallBackMap == null){
            mCallBackMap = new HashMap<>();
        }
        List<UploadFileListCallBack> list = new ArrayList<>();

        if(mCallBackMap.containsKey(channel)){
            list = mCallBackMap.get(channel);
            if(list == null){
                list = new ArrayList<>();
            }
        }
        list.add(uploadListener);
        mCallBackMap.put(channel, list);
    }

    /**
     * Replaces the main callback, also for a list already in flight; null is refused, returning
     * false and keeping the old callback.
     */
    public boolean updateCallBack(UploadFileListCallBack callBack){
        if(callBack == null){
            return false;
        }
        mCallBack = callBack;
        return true;
    }

    /**
     * Sends complete when a list is given, otherwise process with info, to every non-null listener
     * under the key, then removes the key, so each registration is notified once at most.
     */
    private void notifyAll(String key, UploadResultInfo info, ArrayList<UploadResultInfo> completeList){
        if(TextUtils.isEmpty(key)){
            return;
        }
        if(mCallBackMap == null || !mCallBackMap.containsKey(key)){
            return;
        }
        List<UploadFileListCallBack> list = mCallBackMap.get(key);
        if(list == null || list.size() <= 0){
            return;
        }
        for (UploadFileListCallBack listener : list) {
            if(listener == null){
                continue;
            }
            if(completeList != null){
                listener.complete(completeList);
            } else if(info != null){
                listener.process(info);
            }
        }
        mCallBackMap.remove(key);
    }

    /**
     * Outcomes of the current list in arrival order, which in concurrent mode need not match list
     * order; internalUploadFileList replaces it, and this same list object is handed to complete.
     */
    private ArrayList<UploadResultInfo> results = new ArrayList<>();

    /**
     * Single sink for every item outcome; when mCallBack is null (after cancelAll) it does nothing
     * at all, not even chaining the next item.
     */
    private UploadItemCallBack mInternalUploadCallBack = new UploadItemCallBack() {

        @Override
        public void onItemSuccess(ArrayList<UploadItem> options, ExtraConfig extraConfig, String url, String coverUrl, String fileName, int serialNumber) {
            // Builds the success record, tells the main callback and any listener registered under
            // the file's path, logs a metric, then records the outcome.
            if (CtripFileUploader.this.mCallBack != null) {
                UploadResultInfo uploadResultInfo = new UploadResultInfo();
                uploadResultInfo.localFilePath = options.get(serialNumber).localFilePath;
                uploadResultInfo.remoteFilePath = url;
                uploadResultInfo.remoteFileName = fileName;
                uploadResultInfo.uploadResult = true;
                uploadResultInfo.coverUrl = coverUrl;
                CtripFileUploader.this.mCallBack.process(uploadResultInfo);
                CtripFileUploader.this.notifyAll(uploadResultInfo.localFilePath, uploadResultInfo, null);

                Map<String, String> monitorTags = new HashMap<>();
                // Seconds since the first POST of this item, e.g. 2350 ms gives 2.35; token fetch
                // and file reading are excluded because startTime is set just before uploadImage.
                double time = (System.currentTimeMillis() - options.get(serialNumber).startTime) / 1000.0;
                UploadItem option = options.get(serialNumber);
                if(time > 0 && option != null){
                    monitorTags.put("duration", String.valueOf(time));
                    monitorTags.put("", option.channel);
                    monitorTags.put("size", String.valueOf(option.fileSizeKb));
                    monitorTags.put("img", option.localFilePath);
                    monitorTags.put("imgUrl", url);
                    monitorTags.put("hostAB", mUploadHostABTest);
                    monitorTags.put("mediaType", String.valueOf(option.fileType));
                    IMActionLogUtil.logMetrics("o_single_img_upload_ok", 0, monitorTags);
                }

                results.add(uploadResultInfo);
                // Completion is counted, not indexed: with three items, the third outcome recorded
                // triggers complete, whichever index it belongs to.
                if (results.size() == options.size()) {
                    CtripFileUploader.this.mCallBack.complete(results);
                    // List duration is measured from the first item's POST start.
                    addCompleteLog(results, option.channel, option.fileType, (System.currentTimeMillis() - options.get(0).startTime) / 1000.0);
                } else if (results.size() <= options.size() && !extraConfig.isConcurrent) {
                    uploadImageFile(options, extraConfig, mInternalUploadCallBack, serialNumber + 1);
                }
            }
        }

        @Override
        public void onItemFailure(Response response, Exception e, ArrayList<UploadItem> options, ExtraConfig extraConfig, int serialNumber) {
            // Builds a failure record with empty remote fields and reports it the same way as a
            // success.
            if (CtripFileUploader.this.mCallBack != null) {
                UploadResultInfo uploadResultInfo = new UploadResultInfo();
                uploadResultInfo.localFilePath = options.get(serialNumber).localFilePath;
                uploadResultInfo.remoteFilePath = "";
                uploadResultInfo.remoteFileName = "";
                uploadResultInfo.uploadResult = false;
                CtripFileUploader.this.mCallBack.process(uploadResultInfo);
                CtripFileUploader.this.notifyAll(uploadResultInfo.localFilePath, uploadResultInfo, null);

                Map<String, String> monitorTags = new HashMap<>();
                UploadItem option = options.get(serialNumber);
                if(option != null){
                    monitorTags.put("", option.channel);
                    monitorTags.put("size", String.valueOf(option.fileSizeKb));
                    monitorTags.put("img", option.localFilePath);
                    StringBuilder extraError = new StringBuilder();
                    extraError.append("FailReason : ");
                    // The reason joins the HTTP status, if any, with the exception message and
                    // cause, e.g. "FailReason : 500" for a bad status without an exception.
                    if(response != null){
                        extraError.append(response.code());
                    }
                    if(e != null){
                        extraError.append(e.getMessage()).append(" & ").append(e.getCause());
                    }
                    monitorTags.put("fail_reason", extraError.toString());
                    monitorTags.put("hostAB", mUploadHostABTest);
                    monitorTags.put("mediaType", String.valueOf(option.fileType));
                    IMActionLogUtil.logMetrics("o_single_img_upload_fail", 0, monitorTags);
                }

                // Failures count towards completion just like successes.
                results.add(uploadResultInfo);
                if (results.size() == options.size()) {
                    CtripFileUploader.this.mCallBack.complete(results);
                } else if (results.size() <= options.size() && !extraConfig.isConcurrent) {
                    uploadImageFile(options, extraConfig, mInternalUploadCallBack, serialNumber + 1);
                }
            }
        }
    };

    /**
     * Resets results and starts uploads: concurrent mode requests tokens for all items at once,
     * sequential mode starts only index 0 and lets mInternalUploadCallBack chain the rest. The
     * list metric reads the first item's channel and type, so the list must not be empty here.
     */
    private void internalUploadFileList(final ArrayList<UploadItem> options, final ExtraConfig extraConfig) {
        results = new ArrayList<>();
        if (extraConfig.isConcurrent) {
            for (int i = 0; i < options.size(); i++) {
                uploadImageFile(options, extraConfig, mInternalUploadCallBack, i);
            }
        } else {
            uploadImageFile(options, extraConfig, mInternalUploadCallBack, 0);
        }

        Map<String, String> monitorTags = new HashMap<>();
        monitorTags.put("", options.get(0).channel);
        monitorTags.put("img_count", String.valueOf(options.size()));
        monitorTags.put("hostAB", mUploadHostABTest);
        monitorTags.put("mediaType", String.valueOf(options.get(0).fileType));
        IMActionLogUtil.logMetrics("o_img_upload", 0, monitorTags);
    }

    /**
     * Logs the per-item start metric and fetches a fresh token for this item; token failure
     * becomes an item failure at idx, and success moves on to reading and posting the file.
     */
    private void uploadImageFile(final ArrayList<UploadItem> options, final ExtraConfig extraConfig, final UploadItemCallBack callBack, final int idx) {

        Map<String, String> monitorTags = new HashMap<>();
        UploadItem option = options.get(idx);
        if(option != null){
            monitorTags.put("", option.channel);
            monitorTags.put("size", String.valueOf(option.fileSizeKb));
            monitorTags.put("img", option.localFilePath);
            monitorTags.put("hostAB", mUploadHostABTest);
            monitorTags.put("mediaType", String.valueOf(option.fileType));
            IMActionLogUtil.logMetrics("o_single_img_upload", 0, monitorTags);
        }

        // The token callback's serialNumber carries the HTTP status, so the enclosing idx is used
        // instead.
        getToken(options.get(idx).fileType, new UploadTokenCallBack() {
            @Override
            public void onSuccess(String json, int serialNumber) {
                // The whole response body is used as the token string, whatever the status code
                // was.
                internalUploadImageFile(options, extraConfig, new String(json), callBack, idx);
                LogUtils.d("audio getToken succeed");
            }

            @Override
            public void onFailure2(Response response, Exception e) {
                LogUtils.e("audio getToken failed");
                if (callBack != null) {
                    callBack.onItemFailure(response, e, options, extraConfig, idx);
                }
            }
        });
    }

    /**
     * Mutable state of one item's upload that survives resumed POSTs: the file bytes, the token,
     * and the window from offset of remainingLength bytes still to send.
     */
    private static class UploadRequest {
        String channel;
        String publicFlag;
        MediaType mediaType;
        String token;
        long remainingLength;

        int offset;

        byte[] data;

        /**
         * Every offset reply received for this item; its size limits how often the upload resumes.
         */
        final ArrayList<String> offsets = new ArrayList<>();
    }

    /**
     * Reads the file into memory, after compressing JPEG or PNG images, records its size, fills an
     * UploadRequest covering the whole file and starts the first POST. Any read failure, including
     * a null path from compression, reports an item failure and stops this item.
     */
    private void internalUploadImageFile(final ArrayList<UploadItem> options, final ExtraConfig extraConfig, String json, final UploadItemCallBack callBack, final int idx) {

        UploadItem option = options.get(idx);
        String publicFlag = option.isPublic ? "1" : "0";
        String filePath = option.localFilePath;
        MediaType mediaType = option.mediaType;

        if (option.detectMediaType) {
            mediaType = getMediaType(option.localFilePath);
        }
        if (mediaType != null) {
            if ("image".equals(mediaType.type())) {
                // Only JPEG and PNG go through compression, which may hand back the original path
                // unchanged; other image types are read as they are.
                if ("jpeg".equals(mediaType.subtype()) || "png".equals(mediaType.subtype())) {
                    String fileName = getFileName(filePath);
                    String compressImageFilePath = TEMP_FOLDER + "/" + "thumbnail_" + fileName;
                    // Returns the original path, the thumbnail path or null; null makes the
                    // FileInputStream below throw, which ends in an item failure.
                    filePath = compressImageByScaleSize(option.localFilePath, compressImageFilePath, option.maxSize, option.needExif);
                }
            }
        }

        UploadRequest uploadOption = new UploadRequest();

        FileInputStream fis = null;
        try {
            LogUtils.d("IMKitFileUpload", "readBegin " + System.currentTimeMillis());
            fis = new FileInputStream(filePath);
            LogUtils.d("IMKitFileUpload", "readEnd & toArrayBegin " + System.currentTimeMillis());
            // The buffer is sized from available() and filled by one read; the size in KB is bytes
            // / 1024, e.g. 2560000 bytes gives 2500.0.
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            uploadOption.data = buffer;
            option.fileSizeKb = buffer.length / 1024.0;
        } catch (Exception e) {
            // Failure is only reported while a main callback exists; after cancelAll this item
            // just stops.
            if (mCallBack != null) {
                callBack.onItemFailure(null, e, options, extraConfig, idx);
            }
            LogUtils.d("CtripFileUploader", "internalUploadImageFile Exception");
            return;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LogUtils.d("IMKitFileUpload", "toArrayEnd " + System.currentTimeMillis());
        uploadOption.channel = option.channel;
        uploadOption.publicFlag = publicFlag;
        uploadOption.mediaType = mediaType;
        uploadOption.token = json;
        // The first attempt sends the whole file from offset 0.
        uploadOption.remainingLength = uploadOption.data.length;
        uploadOption.offset = 0;
        option.startTime = System.currentTimeMillis();
        uploadImage(options, extraConfig, uploadOption, callBack, idx);
        LogUtils.d("IMKitFileUpload", "uploadImage " + System.currentTimeMillis());
    }

    /**
     * Posts the window from option.offset of option.remainingLength bytes, authorised by the token
     * and the login ticket. 200 is success; 206 means the server holds only part of the file, so
     * the server's offset is fetched and the rest re-posted; any other status or an exception
     * fails the item.
     */
    private void uploadImage(final ArrayList<UploadItem> options, final ExtraConfig extraConfig, final UploadRequest option, final UploadItemCallBack callBack, final int idx) {

        final UploadItem uploadItem = options.get(idx);
        IMLoginInfo imLoginInfo = IMLoginManager.instance().currentLoginInfo();

        // The query carries channel, token, public flag 1 or 0 and the current login ticket, or an
        // empty ticket when no login info exists.
        String newImageUrl = getUrl(uploadItem.fileType)
                + "upload"
                + "?channel="
                + option.channel
                + "&token="
                + option.token
                + "&public="
                + option.publicFlag
                + "&ticket="
                + (imLoginInfo != null ? imLoginInfo.getToken() : "");

        // token and ticket are left out of the log
        LogUtils.d("audio uploadImage url:" + newImageUrl.substring(0, newImageUrl.indexOf("&token=")));

        Map<String, String> heads = null;
        // Non-image uploads send a digest of the content in a header; images send no headers.
        if(uploadItem.fileType != FileType.IMAGE) {
            heads = new HashMap<>();
            // The digest covers the whole data, also on resumed POSTs.
            String filemd5 = getMd5(option.data);
            heads.put("", filemd5);
        }

        final ArrayList<String> offsets = option.offsets;
        final long startTime = System.currentTimeMillis();

        // The returned tag is stored for cancelAll; each resumed POST adds another tag.
        String uploadTag = uploadClient.asyncPostWithMediaContent(newImageUrl,
                option.mediaType,
                option.data,
                option.offset,
                (int)option.remainingLength,
                heads,
                new CtripHTTPCallbackV2() {

                    @Override
                    public void onFailure(CtripHttpFailure e) {
                        CTChatLogWriteUtil.logApiPerformance("newUploadImage", startTime, 0);
                        if (callBack != null) {
                            callBack.onItemFailure(null, e.getException(), options, extraConfig, idx);
                        }
                        LogUtils.d(TAG, "upload Failed : " + idx);
                    }

                    @Override
                    public void onResponse(CtripHttpResponse response) throws IOException {
                        try {
                            String backJson = response.getResponseString();
                            if (response.getResponse().code() == 206) {
                                // continue upload
                                CTChatLogWriteUtil.logApiPerformance("newUploadImage", startTime, 1);
                                getUploadOffset(uploadItem.fileType, option.token, new UploadTokenCallBack() {
                                    @Override
                                    public void onSuccess(String offsetJson, int serialNumber) {

                                        offsets.add(offsetJson);

                                        // offsets holds every reply so far: the first 206 gives
                                        // size 1 and resumes, the second gives 2 and resumes, the
                                        // third gives 3 and fails with "Retry times over!", so at
                                        // most two resumes follow the first POST.
                                        if(offsets.size() < DEFAULT_RETRY_TIMES){
                                            // The reply must be a plain integer; otherwise
                                            // parseInt throws inside getUploadOffset's try, which
                                            // reports onFailure2 and so an item failure. E.g.
                                            // 500000 bytes with reply 200000 resends 300000 bytes
                                            // starting at 200000.
                                            int offset = Integer.parseInt(offsetJson);
                                            option.remainingLength = option.data.length - offset;
                                            option.offset = offset;
                                            uploadImage(options, extraConfig, option, callBack, idx);
                                            LogUtils.d(TAG, "Retry : " + idx);
                                        } else {
                                            if (callBack != null) {
                                                callBack.onItemFailure(null, new java.lang.Exception("Retry times over!"), options, extraConfig, idx);
                                            }
                                            LogUtils.d(TAG, "Retry times over : " + idx);
                                        }
                                    }

                                    @Override
                                    public void onFailure2(Response response, Exception e) {
                                        if (callBack != null) {
                                            callBack.onItemFailure(response, e, options, extraConfig, idx);
                                        }
                                        LogUtils.d(TAG, "getOffset failed : " + idx);
                                    }
                                });
                                LogUtils.d(TAG, "upload Success with 206 : " + idx);
                            } else if (response.getResponse().code() == 200) {
                                //success
                                CTChatLogWriteUtil.logApiPerformance("newUploadImage", startTime, 1);
                                if (callBack != null) {
                                    String url = "";
                                    String fileName = "";

                                    // A body that is not JSON leaves url and fileName empty, and
                                    // the item still counts as a success.
                                    try {
                                        JSONObject jObject = new JSONObject(backJson);
                                        if (jObject != null) {
                                            url = jObject.optString("url");
                                            fileName = jObject.optString("file_name");
                                        }

                                    } catch (Exception e) {
                                        LogUtils.e("200 getOffset failed : ");
                                    }
                                    /**
                                     * 如果是视频,需要获取封面
                                     */
                                    if (uploadItem.fileType == FileType.VIDEO) {
                                        // Video success is only reported after the cover request
                                        // answers.
                                        getProcCover(options, idx, extraConfig, callBack, url, fileName);
                                    } else {
                                        callBack.onItemSuccess(options, extraConfig, url, "", fileName, idx);
                                    }
                                }
                                LogUtils.d(TAG, "upload Success with 200 : " + idx);
                            } else {
                                CTChatLogWriteUtil.logApiPerformance("newUploadImage", startTime, 0);
                                if (callBack != null) {
                                    callBack.onItemFailure(response.getResponse(), null, options, extraConfig, idx);
                                }
                            }
                        } catch (Exception e) {
                            if (callBack != null) {
                                callBack.onItemFailure(response.getResponse(), e, options, extraConfig, idx);
                            }
                            LogUtils.d(TAG, "upload Success ===> Exception : " + idx);
                        }

                    }
                }, DEFAULT_TIMEOUT);
        mUploadTags.add(uploadTag);
    }

    /**
     * Asks the proc endpoint to process the uploaded video named fileName, then reports success
     * with the cover URL from the reply; a non-200 status, transport failure or exception fails
     * the item even though the file itself was uploaded.
     */
    private void getProcCover(final ArrayList<UploadItem> options, final int idx, final ExtraConfig extraConfig, final UploadItemCallBack callBack, final String url, final String fileName) {
        // Guards the index before options.get, reporting a failure instead.
        if (options == null || idx >= options.size()) {
            if (callBack != null) {
                callBack.onItemFailure(null, new java.lang.Exception("invalid upload options or idx bigger than options size"), options, extraConfig, idx);
            }
            return;
        }
        MediaType procMedia = MediaType.parse("application/json; charset=utf-8");
        String newImageUrl = getUrl(options.get(idx).fileType)
                + "proc"
                + "?video="
                + fileName;

        String interval = "{\n" +
                "\"extract\": {\n" +
                "\"interval\": 500\n" +
                "}\n" +
                "}";
        procClient.asyncPostWithMediaJson(procMedia, newImageUrl, interval, new CtripHTTPCallbackV2() {
            @Override
            public void onFailure(CtripHttpFailure e) {
                if (callBack != null) {
                    callBack.onItemFailure(null, e.getException(), options, extraConfig, idx);
                }
                LogUtils.d(TAG, "upload Failed : " + idx);
            }

            @Override
            public void onResponse(CtripHttpResponse response) throws IOException {
                try {
                    String backJson = response.getResponseString();
                    if (response.getResponse().code() == 200) {
                        //success
                        String coverUrl = "";
                        try {
                            JSONObject jObject = new JSONObject(backJson);
                            if (jObject != null) {
                                // The "image" field holds a nested JSON string whose "conver"
                                // field is taken as the cover URL; any parse error leaves coverUrl
                                // empty and success is still reported.
                                String info = jObject.optString("image");
                                JSONObject infoObject = new JSONObject(info);
                                coverUrl = infoObject.optString("conver");
                            }

                        } catch (Exception e) {
                            LogUtils.e("200 getOffset failed : ");
                        }
                        if (callBack != null) {
                            callBack.onItemSuccess(options, extraConfig, url, coverUrl, fileName, idx);
                        }
                        LogUtils.d(TAG, "upload Success with 200 : " + idx);
                    } else if (callBack != null) {
                        callBack.onItemFailure(response.getResponse(), null, options, extraConfig, idx);
                    }
                } catch (Exception e) {
                    if (callBack != null) {
                        callBack.onItemFailure(response.getResponse(), e, options, extraConfig, idx);
                    }
                }

            }
        }, DEFAULT_TIMEOUT);

    }

    /**
     * Fetches an upload token from the base URL of the file type, with the current time in
     * milliseconds appended to the query so each URL differs. Any HTTP response reaches onSuccess
     * with body and status; only transport failures and exceptions while reading reach onFailure2.
     */
    private void getToken(FileType fileType, final UploadTokenCallBack callBack) {
        String fileClientId = clientId;

        String newImageUrl = getUrl(fileType)
                + "gettoken"
                + "?clientid="
                + fileClientId
                + ""
                + System.currentTimeMillis();
        final long startTime = System.currentTimeMillis();
        LogUtils.d(TAG, "getToken begin !");
        tokenClient.asyncGet(newImageUrl,
                null,
                new CtripHTTPCallbackV2() {

                    @Override
                    public void onFailure(CtripHttpFailure e) {
                        if (callBack != null) {
                            callBack.onFailure2(null, e.getException());
                        }
                        LogUtils.d(TAG, "getToken failed !");
                        CTChatLogWriteUtil.logApiPerformance("gettoken", startTime, 0);
                    }

                    @Override
                    public void onResponse(CtripHttpResponse response) throws IOException {
                        // Recorded as a successful call for any HTTP response, whatever its
                        // status.
                        CTChatLogWriteUtil.logApiPerformance("gettoken", startTime, 1);
                        try {
                            String backJson = response.getResponseString();
                            if (callBack != null) {
                                callBack.onSuccess(backJson, response.getResponse().code());
                            }
                            LogUtils.d(TAG, "getToken Success !");
                        } catch (Exception e) {
                            if (callBack != null) {
                                callBack.onFailure2(response.getResponse(), e);
                            }
                            LogUtils.d(TAG, "getToken Success ===> Exception !");
                        }
                    }
                },
                DEFAULT_TOKEN_TIMEOUT);
    }

    /**
     * Asks the server how many bytes it holds for a token; responses are handled as in getToken,
     * but no timeout argument is passed and the request tag is not recorded, so cancelAll does not
     * cancel it.
     */
    private void getUploadOffset(FileType fileType, String token, final UploadTokenCallBack callBack) {
        String newImageUrl = getUrl(fileType)
                + "getoffset"
                + "?token="
                + token
                + ""
                + System.currentTimeMillis();
        uploadClient.asyncGet(newImageUrl,
                null,
                new CtripHTTPCallbackV2() {

                    @Override
                    public void onFailure(CtripHttpFailure e) {
                        if (callBack != null) {
                            callBack.onFailure2(null, e.getException());
                        }
                        LogUtils.d(TAG, "getOffset failed !");
                    }

                    @Override
                    public void onResponse(CtripHttpResponse response) throws IOException {
                        try {
                            String backJson = response.getResponseString();
                            if (callBack != null) {
                                callBack.onSuccess(backJson, response.getResponse().code());
                            }
                            LogUtils.d(TAG, "getOffset Success !");
                        } catch (Exception e) {
                            if (callBack != null) {
                                callBack.onFailure2(response.getResponse(), e);
                            }
                            LogUtils.d(TAG, "getOffset Success ===> Exception !");
                        }
                    }
                });
    }

    /**
     * Decodes only the image header, no pixels, to learn the MIME type; an empty path returns
     * null, which skips compression and uploads with a null type.
     */
    private MediaType getMediaType(String file) {
        MediaType mediaType = null;
        if (!TextUtils.isEmpty(file)) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file, opt);
            mediaType = MediaType.parse(opt.outMimeType);
        }
        return mediaType;
    }

    /**
     * Logs an ok metric only when every result succeeded, a fail metric otherwise, with count,
     * seconds and type; a null or empty list logs nothing.
     */
    private void addCompleteLog(ArrayList<UploadResultInfo> results, String channel, FileType type, double time) {
        if (results == null || results.size() == 0) {
            return;
        }

        boolean allSuccess = true;
        for (int i = 0; i < results.size(); i++) {
            // Once allSuccess turns false it stays false for the rest of the loop.
            if (allSuccess && results.get(i).uploadResult) {
                allSuccess = true;
            } else {
                allSuccess = false;
            }
        }
        Map<String, String> monitorTags = new HashMap<>();
        monitorTags.put("", channel);
        monitorTags.put("img_count", String.valueOf(results.size()));
        monitorTags.put("duration", String.valueOf(time));
        monitorTags.put("mediaType", String.valueOf(type));
        String actionCode = allSuccess ? "o_img_upload_ok" : "o_img_upload_fail";
        monitorTags.put("hostAB", mUploadHostABTest);
        IMActionLogUtil.logMetrics(actionCode, 0, monitorTags);
    }

    /**
     * Shrinks a large image so its sides end near BEST_LENGTH, applies the EXIF rotation, writes
     * JPEG at quality 80 to outPath and returns outPath. Returns filePath unchanged for empty
     * paths, files of at most BEST_SIZE bytes or aspect ratios of 3:1 or more, and null if writing
     * fails.
     */
    public static String compressImageByScaleSize(String filePath, String outPath, int maxSize, boolean needExif) {
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(outPath)) {
            return filePath;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the dimensions so the size checks do not decode the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int height = options.outHeight;
        int width = options.outWidth;
        FileInputStream fis = null;

        try {
            File file = new File(filePath);
            if (file.exists()) {
                fis = new FileInputStream(file);
                // small files and extreme aspect ratios are uploaded as they are
                if (fis.available() <= BEST_SIZE
                        || !needCompress(width, height)) {
                    return filePath;
                }
            }
        } catch (Exception e) {
            // compression is still attempted below
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
            }
        }

        // Coarse step: subsample while decoding by the truncated ratio, e.g. 4000×3000 gives 3.125
        // and inSampleSize 3, so the decoded bitmap is smaller than the source.
        options.inSampleSize = (int) getBestHeightWidth(width,
                height);
        options.inJustDecodeBounds = false;
        Bitmap bitmapRotate = BitmapFactory.decodeFile(filePath,
                options);

        // Fine step: the ratio is recomputed from the decoded size, whatever subsampling the
        // decoder applied; e.g. a decoded 2000×1500 bitmap gives 1.5625 and scale 0.64, i.e.
        // 1280×960.
        float scale = 1.0f / (float) getBestHeightWidth(bitmapRotate.getWidth(), bitmapRotate.getHeight());
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap scaleImage = Bitmap.createBitmap(bitmapRotate, 0, 0,
                bitmapRotate.getWidth(), bitmapRotate.getHeight(),
                matrix, true);
        LogUtils.d("compress", "scaleImage Width = " + scaleImage.getWidth() + ", scaleImage Height = " + scaleImage.getHeight());
        // Rotation is applied after scaling, so the rotated copy is made from the smaller bitmap.
        scaleImage = redressRotate(scaleImage, filePath);
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        scaleImage.compress(Bitmap.CompressFormat.JPEG, 80, bao);
        LogUtils.d("compress", "scaleImage size = " + (bao.size() / 1024) + "");
        File newFile = new File(outPath);
        // Creates the thumbnail folder if missing; if that fails, opening the output file throws
        // and the method returns null.
        File dirFile = new File(newFile.getParent());
        dirFile.mkdirs();
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(
                    newFile));
            bos.write(bao.toByteArray());
            bos.flush();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }

                if (bos != null) {
                    bos.close();
                }
                if (bao != null) {
                    bao.close();
                }
            } catch (IOException e) {
            }

            // The scaled bitmap is recycled whether or not the write succeeded.
            if (!scaleImage.isRecycled()) {
                scaleImage.recycle();
            }
        }
        // A JPEG written from a Bitmap carries no EXIF, so GPS position and date are copied from
        // the source when asked; orientation is not copied because the pixels are already rotated.
        // Errors here are ignored and outPath is still returned.
        if(needExif) {
            try {
                ExifInterface oldExif = new ExifInterface(filePath);
                ExifInterface newExif = new ExifInterface(outPath);
                newExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, oldExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
                newExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, oldExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
                newExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, oldExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
                newExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, oldExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
                newExif.setAttribute(ExifInterface.TAG_DATETIME, oldExif.getAttribute(ExifInterface.TAG_DATETIME));
                newExif.saveAttributes();
            } catch (Exception e) {
            }
        }

        return outPath;
    }

    /**
     * False for non-positive dimensions and for aspect ratios of 3 or more either way, e.g.
     * 3000×900 (3.33); such images are uploaded uncompressed.
     */
    private static boolean needCompress(double width, double height) {
        if (width <= 0 || height <= 0 || width / height >= 3
                || height / width >= 3) {
            return false;
        }
        return true;
    }

    /**
     * Divisor applied to both sides. Both sides ≤ 1280 gives 1; within 2:1 gives longer side /
     * 1280, e.g. 4000×3000 → 3.125; both sides > 1280 and beyond 2:1 gives shorter side / 1280,
     * e.g. 1500×4000 → 1.17, about 1280×3413; one side ≤ 1280 and beyond 2:1 gives 1, e.g.
     * 1000×2500.
     */
    public static double getBestHeightWidth(int w, int h) {
        double ratio = 1.0d;
        if (h <= BEST_LENGTH && w <= BEST_LENGTH) {
            return ratio;
        } else if (((float) h / w <= 2) && ((float) w / h <= 2)) {
            if (h > w) {
                ratio = 1.0d * h / BEST_LENGTH;
            } else {
                ratio = 1.0d * w / BEST_LENGTH;
            }
        } else if (h > BEST_LENGTH && w > BEST_LENGTH) {
            if ((float) h / w > 2 || (float) w / h > 2) {
                if (h > w) {
                    ratio = 1.0d * w / BEST_LENGTH;// 刚刚好
                } else {
                    ratio = 1.0d * h / BEST_LENGTH;
                }
            }
        }
        return ratio;
    }

    /**
     * Rotates by the file's EXIF angle and recycles the input when a new bitmap is made, so
     * callers must use only the returned bitmap; null input returns null.
     */
    public static Bitmap redressRotate(Bitmap originalImage, String file) {
        if (originalImage == null)
            return null;
        int rotate = getOrientationInDegree(file);
        if (rotate != 0) {
            Matrix m = new Matrix();
            m.preRotate(rotate);
            Bitmap newImage = Bitmap.createBitmap(originalImage, 0, 0,
                    originalImage.getWidth(), originalImage.getHeight(), m,
                    true);
            if (newImage != originalImage) {
                if (!originalImage.isRecycled())
                    originalImage.recycle();
                originalImage = newImage;
            }
        }

        return originalImage;
    }

    /**
     * Maps only the three plain rotation tags to 90, 180 or 270; flipped orientations, a missing
     * tag or an unreadable file give 0.
     */
    public static int getOrientationInDegree(String file) {
        int degree = 0;
        try {
            ExifInterface exif = new ExifInterface(file);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
        }
        return degree;
    }


    /**
     * Text after the last '/', or the whole path when there is none; an empty or null path gives
     * null.
     */
    public static String getFileName(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        return filePath.substring(filePath.lastIndexOf("/") + 1);
    }

    /**
     * Hex digest of the data, or for data over 10 MiB of a 10 MiB sample made of its first 5 MiB
     * then its last 5 MiB, e.g. 12 MiB input leaves out its middle 2 MiB. Returns an empty string
     * when getInstance throws NoSuchAlgorithmException.
     */
    private String getMd5(byte[] filedata) {
        String md5str = "";
        if(filedata.length > 10 * 1024 * 1024){
            byte [] md5Need = new byte[10 *1024 * 1024];
            System.arraycopy(filedata, 0, md5Need, 0, 5 * 1024* 1024);
            System.arraycopy(filedata, filedata.length - 5 * 1024* 1024, md5Need, 5 * 1024* 1024, 5 * 1024* 1024);
            filedata = md5Need;
        }
        try {
            MessageDigest messagedigest = MessageDigest.getInstance("");
            messagedigest.update(filedata);
            md5str = CtripFileUploader.byte2str(messagedigest.digest());
        } catch (NoSuchAlgorithmException nsaex) {

        }
        return md5str;
    }

    static char hex[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
            'b', 'c', 'd', 'e', 'f'};

    /**
     * Two lowercase hex digits per byte, high nibble first; the mask after >>> drops the sign
     * extension of negative bytes, e.g. (byte)0xA3, which is -93, gives "a3".
     */
    public static String byte2str(byte[] bytes) {
        int i = bytes.length;
        StringBuffer stringbuffer = new StringBuffer();
        for (int j = 0; j < i; j++) {
            byte b = bytes[j];
            stringbuffer.append(hex[b >>> 4 & 0xf]);
            stringbuffer.append(hex[b & 0xf]);
        }
        return stringbuffer.toString();
    }

    private void getUploadHostABResult(Context context){
        // Only reads while the static value is empty, so an empty stored result is read again on
        // each construction.
        if(!TextUtils.isEmpty(mUploadHostABTest)){
            return;
        }
        if(context != null){
            mUploadHostABTest = context.getApplicationContext().getSharedPreferences("HomeABResult", Context.MODE_PRIVATE).getString("uploadHostABTest", "");
        }
    }

    /**
     * 取消IMKit文件上传
     */
    public void cancelAll(){
        // Cancels only the upload POSTs recorded in mUploadTags; token, offset and cover requests
        // keep running, but with mCallBack null mInternalUploadCallBack ignores every later
        // outcome, so neither process nor complete fires.
        LogUtils.d(TAG, "Cancel All");
        IMActionLogUtil.logMetrics("o_upload_cancel", 0, null);
        try {
            for (String s: mUploadTags) {
                uploadClient.cancelRequest(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mUploadTags.clear();
        mCallBack = null;
    }

    /**
     * process fires once per file outcome and complete once per list with all outcomes, or with
     * null when there was nothing to upload.
     */
    public interface UploadFileListCallBack {
        void process(UploadResultInfo info);

        void complete(ArrayList<UploadResultInfo> results);
    }
}
