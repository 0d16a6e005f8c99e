/*
 * Builds one upload option per local path and hands the list to a fresh CtripFileUploader,
 * returning it so the caller holds the running upload. Images get ImageUploadOption entries built
 * inline. Voice, office and video files share fileOptions, which adds a media type derived from
 * each path. Every option built here uses the same channel constant and is marked public.
 */
package ctrip.android.imlib.sdk.cos;

import ctrip.android.imlib.sdk.support.CtripFileUploader;
import ctrip.android.imlib.sdk.support.CtripFileUploader.FileUploadOption;
import ctrip.android.imlib.sdk.support.CtripFileUploader.ImageUploadOption;
import ctrip.android.imlib.sdk.support.CtripFileUploader.UploadFileListCallBack;
import ctrip.android.imlib.sdk.utils.FileUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;

/**
 * Entry of the chat's file uploads: turns local paths into upload options of the "im" channel and
 * starts one CtripFileUploader per list, which the caller may keep to cancel or re-attach.
 */
public class CosManager {

    private static final String CHANNEL = "im";
    /**
     * Eagerly created singleton; instance() only returns it, and the class keeps no other state
     * between calls.
     */
    private static final CosManager INSTANCE = new CosManager();

    public static CosManager instance() {
        return INSTANCE;
    }

    public CtripFileUploader uploadImageFileList(List<String> paths, UploadFileListCallBack callBack) {
        // An empty paths list yields an empty options list, and the uploader is still created and
        // its upload call still made.
        ArrayList<ImageUploadOption> options = new ArrayList<>();
        for (String path : paths) {
            ImageUploadOption option = new ImageUploadOption();
            option.filePath = path;
            option.channel = CHANNEL;
            option.isPublic = true;
            options.add(option);
        }
        CtripFileUploader uploader = new CtripFileUploader();
        // The upload call is made before return, with the callback passed in here rather than set
        // on the returned uploader later.
        uploader.uploadImageFileList(options, null, callBack);
        return uploader;
    }

    public CtripFileUploader uploadVoiceFileList(List<String> paths, UploadFileListCallBack callBack) {
        CtripFileUploader uploader = new CtripFileUploader();
        uploader.uploadAudioFileList(fileOptions(paths), null, callBack);
        return uploader;
    }

    public CtripFileUploader uploadOfficeFileList(List<String> paths, UploadFileListCallBack callBack) {
        CtripFileUploader uploader = new CtripFileUploader();
        uploader.uploadCommonFileList(fileOptions(paths), null, callBack);
        return uploader;
    }

    public CtripFileUploader uploadVideoFileList(List<String> paths, UploadFileListCallBack callBack) {
        CtripFileUploader uploader = new CtripFileUploader();
        uploader.uploadVideoFileList(fileOptions(paths), null, callBack);
        return uploader;
    }

    /**
     * Shared by the voice, office and video paths; unlike the image path, each option also gets a
     * media type.
     */
    private static ArrayList<FileUploadOption> fileOptions(List<String> paths) {
        ArrayList<FileUploadOption> options = new ArrayList<>();
        for (String path : paths) {
            FileUploadOption option = new FileUploadOption();
            option.filePath = path;
            option.channel = CHANNEL;
            option.isPublic = true;
            // The media type comes from the path's file type via FileUtil, then goes through
            // OkHttp's MediaType.parse.
            option.mediaType = MediaType.parse(FileUtil.generateFileMediaType(FileUtil.getFileType(path)));
            options.add(option);
        }
        return options;
    }
}
