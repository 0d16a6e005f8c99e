/*
 * Uploads image and audio files to an upload service in three steps per file: a gettoken request
 * fetches a token, the file bytes are posted to an upload endpoint with that token, and a 206
 * reply triggers a getoffset query and a resend from the returned offset, up to a retry limit. The
 * public list methods wrap each option in an UploadItem and pass the list to uploadBatch. In
 * concurrent mode uploadBatch starts every item at once; otherwise it starts only the first, and
 * each finished item starts the next. The shared uploadCallback reports each result through
 * process and calls complete once it has as many results as the batch has items. JPEG and PNG
 * images over a byte threshold are first downscaled, rotated per EXIF and re-encoded as JPEG into
 * a local folder, and the host is chosen from a static A/B group and, in debug mode, a stored test
 * environment.
 */
package com.ctrip.im.files;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.text.TextUtils;

import com.ctrip.im.callback.CtripHTTPCallback;
import com.ctrip.im.rest.CtripHttpClient;
import com.ctrip.im.utils.CTChatLogWriteUtil;
import com.ctrip.im.utils.ChatSDKSettings;
import com.ctrip.im.utils.CommonUtil;
import com.ctrip.im.utils.ConnectivityUtil;
import com.ctrip.im.utils.CtripActionLogUtil;
import com.ctrip.im.utils.SharedPreferencesUtil;
import com.ctrip.ubt.mobile.util.StringUtil;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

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

import org.jivesoftware.smack.util.LogUtils;
import org.json.JSONObject;

public class CtripFileUploader {
    private final String logTag = "CtripFileUploader";
    private String baseUrl;
    private UploadFileListCallBack callback;
    /**
     * Target length in pixels for the longer (or, for very elongated images, the shorter) side;
     * getBestHeightWidth divides by it to get the shrink factor.
     */
    private static int maxDimension = 1280;
    /**
     * Source files of at most 204800 bytes skip compression entirely; compressImageByScaleSize
     * checks against this and not against its compressSize argument.
     */
    private static  int maxFileSize = 1024 * 200;
    /**
     * 120000 ms, passed as all three timeout arguments to the HTTP client when an uploader is
     * built.
     */
    private final int timeout = 1000 * 120;
    /**
     * Compared with the number of offsets recorded for one request: the first and second 206
     * replies each lead to a resend, and the third ends the item as failed.
     */
    private final int maxRetries = 3;
    public CtripFileUploader() {
        this.baseUrl = "";
        // The client timeouts are set through a static call before any upload is started on this
        // instance.
        CtripHttpClient.setTimeout(timeout, timeout, timeout);
        loadAbTestGroup(CommonUtil.getContext());
    }

    public void setUrl(String url) {
        baseUrl = url;
    }
    /**
     * Per-image input; maxSize is the only field with a computed default, and uploadImageFileList
     * may ignore it depending on network class.
     */
    public static class ImageUploadOption {
        public String filePath;
        public String channel;
        public boolean isPublic;
        public int maxSize = 200 * 1024;
        public boolean needExif;

        public ImageUploadOption(){
            // When the network class reported by ConnectivityUtil is -101 the default allowance
            // rises from 204800 to 716800 bytes.
            if (ConnectivityUtil.getNetworkClassByType(CommonUtil.getContext()) == -101) {
                this.maxSize = 700*1024;
            } else {
                this.maxSize = 200 * 1024;
            }
        }
    }
    /**
     * Input for non-image files; mediaType is sent as given, since audio items skip header-based
     * type detection.
     */
    public static class FileUploadOption {
        public String filePath;
        public String channel;
        public boolean isPublic;
        public MediaType mediaType;
    }

    /**
     * On failure both remote fields are empty strings and uploadResult is false, so callers can
     * tell outcomes apart without null checks.
     */
    public static class UploadResultInfo {
        public boolean uploadResult;
        public String localFilePath;
        public String remoteFileName;
        public String remoteFilePath;
    }
    /**
     * isConcurrent false, the default, uploads items one after another in list order.
     */
    public static class ExtraConfig {
        public boolean isConcurrent;
    }

    /**
     * Only IMAGE and AUDIO map to a host in getUploadUrl; VIDEO yields an empty base URL.
     */
    private enum FileType {
        IMAGE, AUDIO, VIDEO
    }


    /**
     * Evaluated once when the class loads, so the external storage path is fixed for the process.
     */
    private static String storageRoot = Environment.getExternalStorageDirectory().getPath() + "/TravelApp/";
    private static String imageDir = storageRoot + "im";
    /**
     * Every branch ends with "/image/v1/api/", so callers append endpoint names such as "upload"
     * or "gettoken" directly. Outside debug mode the result is the A/B host plus that path; in
     * debug mode two stored environment values switch to alternate hosts, and any other value
     * behaves like release.
     */
    public static String getNewImageUploadUrl() {
        String host = "";
        if ("B".equals(abTestGroup)) {
            host = "https://upload-b.example";
        } else {
            host = "https://upload.example";
        }
        if (ChatSDKSettings.isDebugMode()) {
            String env = SharedPreferencesUtil.getCPString("test_environment", "im.example");
            if (env.equals("im.example")) {
                host = host + "/image/v1/api/";
            }else if (env.equals("im.uat.example")) {
                host = "http://uploadimg.uat.example/image/v1/api/";
            }else if(env.equals("im.fat19.example"))
            {
                host = "http://uploadimg.fws.example/image/v1/api/";
            }else{
                host = host + "/image/v1/api/";
            }
        }else{
            host = host + "/image/v1/api/";
        }
        return host;
    }
    /**
     * Same selection as the image URL but ending in "/voice/v1/api/"; the A/B host is logged
     * before the debug-mode switch may replace it.
     */
    public static String getVoiceUploadUrl() {
        String host = "";
        if ("B".equals(abTestGroup)) {
            host = "https://upload-b.example";
        } else {
            host = "https://upload.example";
        }
        LogUtils.d("audio getVoiceUploadUrl proHost:"+host);
        if (ChatSDKSettings.isDebugMode()) {
            String env = SharedPreferencesUtil.getCPString("test_environment", "im.example");
            if (env.equals("im.example")) {
                host = host + "/voice/v1/api/";
            }
            else if (env.equals("im.uat.example")) {
                host = "http://voice-upload.uat.example/voice/v1/api/";
            }
            else if(env.equals("im.fat19.example")){
                host = "http://voice-upload.fws.example/voice/v1/api/";
            }else{
                host = host + "/voice/v1/api/";
            }
        }else{
            host = host + "/voice/v1/api/";
        }
        return host;
    }

    /**
     * Empty until the first constructor runs loadAbTestGroup, so URLs built before that use the
     * non-B host.
     */
    private static String abTestGroup = "";
    /**
     * Maps the item type to its API base; the A/B choice itself happens inside the two URL
     * builders.
     */
    private static String getUploadUrl(FileType type) {
        if ("B".equals(abTestGroup)) {
        }
        if (type == FileType.IMAGE) {
            return getNewImageUploadUrl();
        } else if (type == FileType.AUDIO) {
            return getVoiceUploadUrl();
        }
        return "";
    }
    /**
     * Sent as the clientid query parameter of every token request.
     */
    private static String clientId = "11111111111111111111";

    /**
     * Stores callBack in the instance field that uploadCallback reads, so a second batch started
     * on the same instance before the first finishes replaces the listener. A null or empty list
     * reports complete(null) at once; null entries are skipped.
     */
    public void uploadImageFileList(ArrayList<ImageUploadOption> options, ExtraConfig config, UploadFileListCallBack callBack) {
        callback = callBack;
        if (options == null || options.size() == 0) {
            if (callback != null) {
                callback.complete(null);
            }
            return;
        }

        ArrayList<UploadItem> items = new ArrayList<>();

        for (ImageUploadOption option : options) {
            if (option == null) {
                continue;
            }
            UploadItem item = new UploadItem();
            item.type = FileType.IMAGE;
            item.filePath = option.filePath;
            item.channel = option.channel;
            item.isPublic = option.isPublic;

            // With network class 2 the item keeps its own 204800-byte default; otherwise the
            // option's maxSize is used, and a zero or negative value falls back to 204800, e.g. -1
            // becomes 200 KB.
            if (ConnectivityUtil.getNetworkClassByType(CommonUtil.getContext()) != 2) {
                item.maxSize = option.maxSize <= 0 ? 200 * 1024 : option.maxSize;
            }
            item.needExif = option.needExif;
            // Makes prepareUpload read the MIME type from the file header, which decides whether
            // the image goes through compression.
            item.detectMediaType = true;
            items.add(item);
        }

        // A null config behaves as non-concurrent.
        if (config == null) {
            config = new ExtraConfig();
        }
        uploadBatch(items, config);
    }

    /**
     * Builds audio items without header detection, so prepareUpload compresses one only if the
     * supplied mediaType is image/jpeg or image/png.
     */
    public void uploadAudioFileList(ArrayList<FileUploadOption> options, ExtraConfig config, UploadFileListCallBack callBack) {
        callback = callBack;
        if (options == null || options.size() == 0) {
            if (callback != null) {
                callback.complete(null);
            }
            return;
        }

        ArrayList<UploadItem> items = new ArrayList<>();

        for (FileUploadOption option : options) {
            if (option == null) {
                continue;
            }
            UploadItem item = new UploadItem();
            item.type = FileType.AUDIO;
            item.filePath = option.filePath;
            item.channel = option.channel;
            item.isPublic = option.isPublic;
            item.mediaType = option.mediaType;
            items.add(item);
        }

        if (config == null) {
            config = new ExtraConfig();
        }
        uploadBatch(items, config);
    }

    /**
     * Internal per-file state; startTime and sizeKb are filled in prepareUpload when the bytes are
     * read and feed the trace logs and durations.
     */
    private static class UploadItem {
        FileType type;
        String filePath;
        String channel;
        boolean isPublic;
        int maxSize = 200 * 1024;
        boolean needExif;
        boolean detectMediaType;
        MediaType mediaType;
        long startTime;
        double sizeKb;
    }

    /**
     * content holds the whole file; offset and contentLength describe the slice sent next. The
     * same object is reused across resends, so offsets accumulates one entry per getoffset reply
     * for this file.
     */
    private static class UploadRequest {
        MediaType mediaType;
        String channel;
        String publicFlag;
        String token;
        byte[] content;
        long contentLength;
        int offset;
        final ArrayList<String> offsets = new ArrayList<>();
    }

    /**
     * Used for both token and offset replies: the first argument is the raw response body and the
     * second the HTTP status.
     */
    private interface TokenCallback {
        void onTokenSuccess(String token, int code);
        void onTokenFailure(Response response, Exception ex);
    }

    /**
     * Reports the outcome for items[index]; the list and config are carried along so the handler
     * can start the next item in sequential mode.
     */
    private interface UploadCallback {
        void onUploadSuccess(ArrayList<UploadItem> items, ExtraConfig config, String fileUrl, String fileName, int index);
        void onUploadFailure(Response response, Exception ex, ArrayList<UploadItem> items, ExtraConfig config, int index);
    }

    /**
     * In concurrent mode every index is started here. In sequential mode only index 0 is, and
     * uploadCallback advances to index + 1 after each result. The batch trace is logged after the
     * launches, using the first item's channel.
     */
    private void uploadBatch(final ArrayList<UploadItem> items, final ExtraConfig config) {
        if (config.isConcurrent) {
            for (int i=0; i<items.size(); i++) {
                uploadItem(items, config, uploadCallback, i);
            }
        } else {
            uploadItem(items, config, uploadCallback, 0);
        }
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("BU", items.get(0).channel);
        attributes.put("img_count", items.size());
        attributes.put("hostAB", abTestGroup);
        CtripActionLogUtil.logTrace("o_img_upload", attributes);
    }

    /**
     * Each item fetches its own token before its bytes are read; a token failure is reported as
     * that item's upload failure, so it still counts toward batch completion.
     */
    private void uploadItem(final ArrayList<UploadItem> items, final ExtraConfig config, final UploadCallback cb, final int index) {
        HashMap<String, Object> attributes = new HashMap<>();
        UploadItem item = items.get(index);
        if (item != null) {
            attributes.put("BU", item.channel);
            attributes.put("size", item.sizeKb);
            attributes.put("img", item.filePath);
            attributes.put("hostAB", abTestGroup);
            CtripActionLogUtil.logTrace("o_single_img_upload", attributes);
        }
        requestToken(items.get(index).type, new TokenCallback() {
            @Override
            public void onTokenSuccess(String token, int code) {
                // The token is the raw body of the gettoken reply, whatever its status, and is
                // placed verbatim in the upload URL.
                prepareUpload(items, config, new String(token), cb, index);
                LogUtils.d("audio getToken succeed:"+token);
            }

            @Override
            public void onTokenFailure(Response response, Exception ex) {
                LogUtils.e("audio getToken failed");
                if (cb != null) {
                    cb.onUploadFailure(response, ex, items, config, index);
                }
            }
        });
    }

    /**
     * Lowercase lookup table used by byte2str.
     */
    static char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Single handler shared by every batch on this instance; results collects per-item outcomes
     * until their count equals the current batch size.
     */
    private UploadCallback uploadCallback = new UploadCallback() {
        final ArrayList<UploadResultInfo> results = new ArrayList<>();
        @Override
        public void onUploadSuccess(ArrayList<UploadItem> items, ExtraConfig config, String fileUrl, String fileName , int index) {
            if (callback != null) {
                UploadResultInfo result = new UploadResultInfo();
                result.localFilePath = items.get(index).filePath;
                result.remoteFilePath = fileUrl;
                result.remoteFileName = fileName;
                result.uploadResult = true;
                callback.process(result);
                HashMap<String, Object> attributes = new HashMap<>();
                // Seconds since the item's bytes were read, e.g. 2500 ms gives 2.5; the success
                // trace is skipped when this is not positive.
                double duration = (System.currentTimeMillis() - items.get(index).startTime) / 1000.0;
                UploadItem item = items.get(index);
                if (duration > 0 && item != null) {
                    attributes.put("duration", duration);
                    attributes.put("BU", item.channel);
                    attributes.put("size", item.sizeKb);
                    attributes.put("img", item.filePath);
                    attributes.put("hostAB", abTestGroup);
                    CtripActionLogUtil.logTrace("o_single_img_upload_ok", attributes);
                }
                ArrayList<UploadResultInfo> batchResults = null;
                // The add-and-check runs under the list's lock, so only one caller sees the count
                // reach the batch size and takes the copy; clearing readies the list for the next
                // batch.
                synchronized (results) {
                    results.add(result);
                    if (results.size() == items.size()) {
                        batchResults = new ArrayList<>(results);
                        results.clear();
                    }
                }
                if (batchResults != null) {
                    callback.complete(batchResults);
                    // Measured from the first item's start, so in sequential mode it covers the
                    // whole chain.
                    double allDuration = (System.currentTimeMillis() - items.get(0).startTime) / 1000.0;
                    reportBatchResult(batchResults, item.channel, allDuration);
                } else if (!config.isConcurrent) {
                    uploadItem(items, config, uploadCallback, index + 1);
                }
            }
        }
        @Override
        public void onUploadFailure(Response response, Exception ex, ArrayList<UploadItem> items, ExtraConfig config, int index) {
            if (callback != null) {
                UploadResultInfo result = new UploadResultInfo();
                result.localFilePath = items.get(index).filePath;
                result.remoteFilePath = "";
                result.remoteFileName = "";
                result.uploadResult = false;
                callback.process(result);
                HashMap<String, Object> attributes = new HashMap<>();
                UploadItem item = items.get(index);
                if (item != null) {
                    attributes.put("BU", item.channel);
                    attributes.put("size", item.sizeKb);
                    attributes.put("img", item.filePath);
                    // Yields text such as "FailReason : 500" for an HTTP error, or the exception
                    // message and cause joined by " & ".
                    StringBuilder reason = new StringBuilder("FailReason : ");
                    if (response != null) {
                        reason.append(response.code());
                    }
                    if (ex != null) {
                        reason.append(ex.getMessage()).append(" & ").append(ex.getCause());
                    }
                    attributes.put("fail_reason", reason.toString());
                    attributes.put("hostAB", abTestGroup);
                    CtripActionLogUtil.logTrace("o_single_img_upload_fail", attributes);
                }
                ArrayList<UploadResultInfo> batchResults = null;
                synchronized (results) {
                    results.add(result);
                    if (results.size() == items.size()) {
                        batchResults = new ArrayList<>(results);
                        results.clear();
                    }
                }
                if (batchResults != null) {
                    callback.complete(batchResults);
                    double allDuration = (System.currentTimeMillis() - items.get(0).startTime) / 1000.0;
                    reportBatchResult(batchResults, item.channel, allDuration);
                } else if (!config.isConcurrent) {
                    uploadItem(items, config, uploadCallback, index + 1);
                }
            }
        }
    };

    /**
     * Resolves the file to send (possibly a compressed copy), reads it fully into memory and hands
     * an UploadRequest to sendUpload; any failure before sending is reported through cb with a
     * null response.
     */
    private void prepareUpload(final ArrayList<UploadItem> items, final ExtraConfig config, final String token, final UploadCallback cb, final int index) {
        final UploadItem uploadItem = items.get(index);
        // Sent as the public query parameter: "1" or "0".
        final String publicFlag = uploadItem.isPublic ? "1" : "0";
        String filePath = uploadItem.filePath;

        MediaType mediaType = uploadItem.mediaType;
        if (uploadItem.detectMediaType) {
            mediaType = getMediaType(uploadItem.filePath);
        }
        // Only decoded JPEG and PNG types are compressed; any other type, or a null one, is
        // uploaded from the original path unchanged.
        if (mediaType != null && "image".equals(mediaType.type()) && ("jpeg".equals(mediaType.subtype())
                || "png".equals(mediaType.subtype()))) {
            String fileName = getFileName(filePath);
            String compressPath = imageDir + "/thumbnail_" + md5(uploadItem.filePath.getBytes()) + "_" + fileName;
            // The compressed copy goes under imageDir as thumbnail_ plus a digest of the source
            // path and the source file name, so same-named sources in different folders differ.
            filePath = compressImageByScaleSize(uploadItem.filePath, compressPath, uploadItem.maxSize, uploadItem.needExif);
        }

        FileInputStream inputStream = null;
        ByteArrayOutputStream baos = null;

        try {
            // If compression returned null or the path is unreadable, the constructor throws and
            // the catch below reports the item as failed.
            inputStream = new FileInputStream(filePath);
            baos = new ByteArrayOutputStream();
            int ch;
            // Copies one byte at a time into memory; the whole file must fit in the heap because
            // it is sent as a single byte array.
            while ((ch = inputStream.read()) != -1) {
                baos.write(ch);
            }
            final UploadRequest uploadRequest = new UploadRequest();
            uploadRequest.channel = uploadItem.channel;
            uploadRequest.publicFlag = publicFlag;
            uploadRequest.mediaType = mediaType;
            uploadRequest.token = token;
            uploadRequest.content = baos.toByteArray();
            uploadRequest.contentLength = uploadRequest.content.length;
            uploadRequest.offset = 0;
            // Size of what is actually sent, e.g. 307200 bytes gives 300.0.
            uploadItem.sizeKb = baos.size()/1024.0;
            // Stamped just before sending, so token and compression time are excluded from the
            // durations.
            uploadItem.startTime = System.currentTimeMillis();
            sendUpload(items, config, uploadRequest, cb, index);
        } catch (Exception ex) {
            LogUtils.d("CtripFileUploader", "internalUploadImageFile Exception");
            if (cb != null) {
                cb.onUploadFailure(null, ex, items, config, index);
            }
        }

        // Both streams are closed on success and failure alike, each in its own guard so one close
        // error can't skip the other.
        if (baos != null) {
            try {
                baos.close();
            } catch (Exception ex) {
            }
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Builds the upload URL from the type's base plus channel, token and public flag, and posts
     * the slice starting at uploadRequest.offset. Non-image uploads also send a Crc parameter, the
     * md5 of the full content rather than the slice.
     */
    private void sendUpload(final ArrayList<UploadItem> items, final ExtraConfig config, final UploadRequest uploadRequest, final UploadCallback cb, final int index) {
        UploadItem uploadItem = items.get(index);
        String base = getUploadUrl(uploadItem.type);
        String requestUrl = base + "upload?channel=" + uploadRequest.channel + "&token=" + uploadRequest.token + "&public=" + uploadRequest.publicFlag;
        LogUtils.d("audio uploadImage url:" + requestUrl);
        HashMap<String, String> params;
        if (uploadItem.type != FileType.IMAGE) {
            params = new HashMap<>();
            params.put("Crc", md5(uploadRequest.content));
        } else {
            params = null;
        }

        // Aliased so the offset callback appends to the list kept on the reused request.
        final ArrayList<String> offsets = uploadRequest.offsets;

        final long startTime = System.currentTimeMillis();
        CtripHttpClient.asyncPostWithMediaContent(requestUrl, uploadRequest.mediaType, uploadRequest.content,
                uploadRequest.offset, (int) uploadRequest.contentLength, params, new CtripHTTPCallback() {
                    @Override
                    public void onFailure(Request request, IOException ex) {
                        CTChatLogWriteUtil.logApiPerformance("newUploadImage",startTime,0);
                        if (cb != null) {
                            cb.onUploadFailure(null, ex, items, config, index);
                        }
                        LogUtils.d("CtripFileUploader", "upload Failed : " + index);
                    }

                    @Override
                    public void onResponse(Response response) {
                        try {
                            String result = response.body().string();
                            // A 206 means the server holds part of the file: the offset is fetched
                            // and the remainder resent, and success or failure is reported later
                            // from that chain.
                            if (response.code() == 206) {
                                CTChatLogWriteUtil.logApiPerformance("newUploadImage",startTime,1);
                                requestOffset(items.get(index).type, uploadRequest.token, new TokenCallback() {
                                    @Override
                                    public void onTokenSuccess(String result, int response) {
                                        offsets.add(result);
                                        if (offsets.size() < maxRetries) {
                                            // For a 500000-byte file and a reply of "300000", the
                                            // resend covers offset 300000 with length 200000. A
                                            // non-numeric body throws here; the exception is
                                            // caught in requestOffset and reported as an upload
                                            // failure.
                                            int offset = Integer.parseInt(result);
                                            uploadRequest.contentLength = uploadRequest.content.length - offset;
                                            uploadRequest.offset = offset;
                                            sendUpload(items, config, uploadRequest, cb, index);
                                            LogUtils.d("CtripFileUploader", "Retry : " + index);
                                        } else {
                                            if (cb != null) {
                                                cb.onUploadFailure(null, new Exception("Retry times over!"), items, config, index);
                                            }
                                            LogUtils.d("CtripFileUploader", "Retry times over : " + index);
                                        }
                                    }

                                    @Override
                                    public void onTokenFailure(Response response, Exception ex) {
                                        if (cb != null) {
                                            cb.onUploadFailure(response, ex, items, config, index);
                                        }
                                        LogUtils.d("CtripFileUploader", "getOffset failed : " + index);
                                    }
                                });
                                LogUtils.d("CtripFileUploader", "upload Success with 206 : " + index);
                            } else if (response.code() == 200) {
                                CTChatLogWriteUtil.logApiPerformance("newUploadImage",startTime,1);
                                if (cb != null) {
                                    String fileUrl = "";
                                    String fileName = "";
                                    try {
                                        JSONObject json = new JSONObject(result);
                                        if (json != null) {
                                            fileUrl = json.optString("url");
                                            fileName = json.optString("file_name");
                                        }
                                    } catch (Exception ex) {
                                        LogUtils.e("200 getOffset failed : ");
                                        fileName = "";
                                    }
                                    cb.onUploadSuccess(items, config, fileUrl, fileName, index);
                                }
                                LogUtils.d("CtripFileUploader", "upload Success with 200 : " + index);
                            }else
                            {
                                CTChatLogWriteUtil.logApiPerformance("newUploadImage",startTime,0);
                                if (cb != null) {
                                    cb.onUploadFailure(response, null, items, config, index);
                                }
                            }
                        } catch (Exception ex) {
                            if (cb != null) {
                                cb.onUploadFailure(response, ex, items, config, index);
                            }
                            LogUtils.d("CtripFileUploader", "upload Success ===> Exception : " + index);
                        }
                    }
                }, 120000);
    }

    /**
     * Fetches a token for the type's host; the ts parameter makes each URL distinct. Any HTTP
     * response is passed to onTokenSuccess with its body and status; only a transport error or a
     * body read error reports failure.
     */
    private void requestToken(FileType type, final TokenCallback cb) {
        final String requestUrl = getUploadUrl(type) + "gettoken?" + "clientid=" + clientId + "&ts=" + System.currentTimeMillis();
        final long startTime = System.currentTimeMillis();
        LogUtils.d("CtripFileUploader", "getToken begin !" );
        CtripHttpClient.asyncGet(requestUrl, null, new CtripHTTPCallback() {
            @Override
            public void onFailure(Request request, IOException ex) {
                if (cb != null) {
                    cb.onTokenFailure(null, ex);
                }
                LogUtils.d("CtripFileUploader", "getToken failed !");
                CTChatLogWriteUtil.logApiPerformance("gettoken",startTime,0);
            }

            @Override
            public void onResponse(Response response) {
                CTChatLogWriteUtil.logApiPerformance("gettoken",startTime,1);
                try {
                    String result = response.body().string();
                    if (cb != null) {
                        cb.onTokenSuccess(result, response.code());
                    }
                    LogUtils.d("CtripFileUploader", "getToken Success !");
                } catch (Exception ex) {
                    if (cb != null) {
                        cb.onTokenFailure(response, ex);
                    }
                    LogUtils.d("CtripFileUploader", "getToken Success ===> Exception !");
                }
            }
        });
    }

    /**
     * Asks which byte offset the server already has for this token; like requestToken, it forwards
     * the raw body and status for any HTTP response.
     */
    private void requestOffset(FileType type, String token, final TokenCallback cb) {
        final String requestUrl = getUploadUrl(type) + "getoffset?" + "token=" + token + "&ts=" + System.currentTimeMillis();
        CtripHttpClient.asyncGet(requestUrl, null,
                new CtripHTTPCallback() {
                    @Override
                    public void onFailure(Request request, IOException ex) {
                        if (cb != null) {
                            cb.onTokenFailure(null, ex);
                        }
                        LogUtils.d("CtripFileUploader", "getOffset failed !");
                    }

                    @Override
                    public void onResponse(Response response) {
                        try {
                            String result = response.body().string();
                            if (cb != null) {
                                cb.onTokenSuccess(result, response.code());
                            }
                            LogUtils.d("CtripFileUploader", "getOffset Success !");
                        } catch (Exception ex) {
                            if (cb != null) {
                                cb.onTokenFailure(response, ex);
                            }
                            LogUtils.d("CtripFileUploader", "getOffset Success ===> Exception !");
                        }
                    }
                });
    }

    /**
     * Decodes bounds only, so the header is read without allocating pixels; outMimeType gives a
     * value such as "image/jpeg", parsed into a MediaType.
     */
    private MediaType getMediaType(final String localFile) {
        if (TextUtils.isEmpty(localFile)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds=true;
        BitmapFactory.decodeFile(localFile, options);
        MediaType mediaType = MediaType.parse(options.outMimeType);
        return mediaType;
    }

    /**
     * Logs one batch trace whose action depends on whether every item succeeded; the loop stops at
     * the first failure.
     */
    private void reportBatchResult(final ArrayList<UploadResultInfo> results, final String source, final double duration) {
        if (results == null || results.size() == 0) {
            return;
        }
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("BU", source);
        attributes.put("img_count", results.size());
        attributes.put("duration", duration);
        boolean isAllSuccess = true;
        for (int i=0; i<results.size() && isAllSuccess; i++) {
            isAllSuccess = isAllSuccess && results.get(i).uploadResult;
        }
        String action;
        if (isAllSuccess) {
            action = "o_img_upload_ok";
        } else {
            action = "o_img_upload_fail";
        }
        attributes.put("hostAB", abTestGroup);
        CtripActionLogUtil.logTrace(action, attributes);
    }

    /**
     * Returns the source path unchanged when either path is empty or the file is at most
     * maxFileSize bytes; otherwise it decodes a subsampled bitmap, scales it so its target side is
     * about 1280, applies EXIF rotation, writes a quality-80 JPEG to compressPath and returns that
     * path, or null if writing fails.
     */
    public static String compressImageByScaleSize(String srcFilePath, String compressPath, int compressSize,boolean isSaveExifData) {
        if (TextUtils.isEmpty(srcFilePath) || TextUtils.isEmpty(compressPath)) {
            return srcFilePath;
        }
        try{
            boolean flag = false;
            File file = new File(srcFilePath);
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                // available() on a freshly opened file stream serves as the file size here; errors
                // in this check fall through to compression.
                if (fis.available() <= maxFileSize) {
                    flag = true;
                }
                fis.close();
            }
            if(flag) {
                return srcFilePath;
            }
        } catch (Exception e) {
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcFilePath, options);
        double bestHeightWidth = getBestHeightWidth(options.outWidth, options.outHeight);
        // The factor is truncated to int for decoding. For 4000x3000 the factor is 3.125, giving
        // inSampleSize 3, which the decoder applies as a power of two, so it decodes 2000x1500.
        // The second factor below is 1.5625, a scale of 0.64, so the result is 1280x960.
        options.inSampleSize = (int)bestHeightWidth;
        options.inJustDecodeBounds = false;
        Bitmap orignal = BitmapFactory.decodeFile(srcFilePath, options);
        float floatscale = 1.0F / (float) getBestHeightWidth(orignal.getWidth(), orignal.getHeight());
        Matrix matrix = new Matrix();
        matrix.postScale(floatscale, floatscale);
        Bitmap tempBitmap = Bitmap.createBitmap(orignal, 0, 0, orignal.getWidth(), orignal.getHeight(), matrix, true);
        LogUtils.d("compress", "scaleImage Width = " + tempBitmap.getWidth() + ", scaleImage Height = " + tempBitmap.getHeight());
        // Rotation runs after scaling, so it works on the smaller bitmap.
        tempBitmap = redressRotate(tempBitmap, srcFilePath);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // 以 80 的质量压缩为 JPEG
        tempBitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
        LogUtils.d("compress", "scaleImage size = " + os.size() / 1024 + "M");
        File imageFile = new File(compressPath);
        // Creates the target folder if needed before the file is opened.
        File imagePath = new File(imageFile.getParent());
        imagePath.mkdirs();

        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(imageFile));
            bos.write(os.toByteArray());
            bos.flush();
        } catch (IOException e) {
            return null;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }
            // The scaled bitmap is released once its JPEG bytes are written, whether or not the
            // write succeeded.
            if (tempBitmap != null && !tempBitmap.isRecycled()) {
                tempBitmap.recycle();
            }
        }

        // 压缩图片时exif信息变化后恢复原有的GPS地址信息
        if (isSaveExifData) {
            try {
                ExifInterface old = new ExifInterface(srcFilePath);
                ExifInterface target = new ExifInterface(compressPath);
                target.setAttribute(ExifInterface.TAG_GPS_LATITUDE,old.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
                target.setAttribute(ExifInterface.TAG_GPS_LONGITUDE,old.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
                target.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF,old.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
                target.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF,old.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
                target.setAttribute(ExifInterface.TAG_DATETIME,old.getAttribute(ExifInterface.TAG_DATETIME));
                target.saveAttributes();
            }catch (Exception e){}
        }
        return compressPath;
    }

    /**
     * Returns the divisor that brings the image to maxDimension, or 1.0 when neither side exceeds
     * it. With an aspect ratio of at most 2 it uses the longer side, so 2560x1920 gives 2.0. With
     * a larger ratio and both sides over 1280 it uses the shorter side, so 6000x2000 gives 1.5625.
     * With a larger ratio and one side at most 1280 it returns 1.0, so 3000x1000 is left unscaled.
     */
    public static double getBestHeightWidth(int srcWidth, int srcHigth) {
        double result = 1.0;
        if (srcHigth > maxDimension || srcWidth > maxDimension) {
            if ((float)srcHigth / (float)srcWidth <= 2 && (float)srcWidth / (float)srcHigth <= 2 ){
                return result * (srcHigth>srcWidth?((double)srcHigth/(double)maxDimension):((double)srcWidth/(double)maxDimension));
            } else if (srcHigth > maxDimension && srcWidth > maxDimension && ((float)srcHigth / (float)srcWidth > 2 || (float)srcWidth / (float)srcHigth > 2) ){
                return result * (srcHigth>srcWidth?((double)srcWidth/(double)maxDimension):((double)srcHigth/(double)maxDimension));
            }
        }
        return result;
    }

    /**
     * Rotates by the EXIF angle of the file at path; when a new bitmap is made the input is
     * recycled, so callers must use only the returned bitmap.
     */
    public static Bitmap redressRotate(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return null;
        }
        int rotationAngle = getOrientationInDegree(path);
        if (rotationAngle != 0) {
            Matrix matrix = new Matrix();
            matrix.preRotate(rotationAngle);
            Bitmap correctedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            if (bitmap != correctedBitmap) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = correctedBitmap;
            }
        }
        return bitmap;
    }

    /**
     * Maps only the four plain EXIF orientations to degrees; mirrored or undefined values and
     * unreadable files give 0.
     */
    public static int getOrientationInDegree(String path) {
        int result = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    result = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    result = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    result = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    result = 270;
                    break;
                default:
                    result = 0;
                    break;
            }
        } catch (IOException ex) {
            result = 0;
        }
        return result;
    }

    /**
     * Returns the part after the last '/', or the whole string when there is none, since
     * lastIndexOf returns -1 and the substring starts at 0.
     */
    public static String getFileName(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        return filePath.substring(filePath.lastIndexOf("/")+1);
    }

    /**
     * Inputs over 10 MiB are hashed from their first 5 MiB plus their last 5 MiB, e.g. a 12 MiB
     * array uses bytes 0 to 5 MiB and 7 MiB to 12 MiB. The result is 32 lowercase hex characters,
     * or an empty string if MD5 is unavailable.
     */
    private String md5(byte[] bytes) {
        if (bytes.length > 10 * 1024 * 1024) {
            byte[] tmp = new byte[10 * 1024 * 1024];
            System.arraycopy(bytes, 0, tmp, 0, 5 * 1024 * 1024);
            System.arraycopy(bytes, bytes.length - 5*1024 * 1024, tmp, 5 * 1024 * 1024, 5 * 1024 * 1024);
            bytes = tmp;
        }

        MessageDigest messagedigest = null;
        try {
            messagedigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException nsaex) {
            return "";
        }
        byte[] resultByte = messagedigest.digest(bytes);
        return byte2str(resultByte);
    }

    /**
     * Writes two hex characters per byte, high nibble first; masking with 0xf after the shift
     * gives the right nibble for negative bytes, so -1 becomes "ff".
     */
    public static String byte2str(byte[] bt) {
        int sz = bt.length;
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<sz; i++) {
            sb.append(hexDigits[(bt[i]>>>4) & 0xf]).append(hexDigits[bt[i]&0xf]);
        }
        return sb.toString();
    }

    /**
     * Reads the group once per process, since later calls return early once the static field is
     * non-empty; a missing preference gives "A", and a null context leaves the group empty.
     */
    private void loadAbTestGroup(Context context) {
        if (!StringUtil.emptyOrNull(abTestGroup)) {
            return;
        }
        if (context == null) {
            return;
        }
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(
                "HomeABResult", Context.MODE_PRIVATE);
        abTestGroup = pref.getString("uploadHostABTest", "A");
    }

    /**
     * process is called once per finished item; complete receives the results in the order the
     * items finished, which in concurrent mode can differ from input order.
     */
    public interface UploadFileListCallBack {
        void complete(ArrayList<UploadResultInfo> results);

        void process(UploadResultInfo result);
    }
}
