/*
 * Shows one chat file attachment and takes it through download and opening. onCreate reads the
 * file and message details from Intent extras and builds the header and file card, then loadFile
 * picks the first state: ready to open, downloading, or waiting for a download tap. The one action
 * button's label is also the screen's state, so onClick compares its text with string resources to
 * choose download, open or cancel; beforeLoading, startLoading, finishLoading and errorLoading are
 * the only methods that set that label. Downloads go through the shared IMFileDownloader, log
 * metrics at start, success and failure, and store the result in filePath for openFile.
 */
package ctrip.android.imkit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import ctrip.android.imbridge.callback.CTIMDownloadCallback;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.dependent.ChatStatusBarUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.widget.IMFileDownloader;
import ctrip.android.imkit.widget.IMKitFontView;
import ctrip.android.imkit.widget.chat.ChatUserFileMessageHolder;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.FileUtil;
import ctrip.android.imlib.sdk.utils.NetworkUtil;
import ctrip.android.kit.utils.ColorUtil;
import ctrip.android.kit.utils.IMDialogHelper;
import ctrip.android.kit.utils.IconFont;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMButton;
import ctrip.android.kit.widget.IMTextView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * このタイプは：
 * 非同期のダウンロード・ファイル、操作の実行 （ダウンロードの進行状況、失敗の再試行、ファイル操作）
 */

public class FilePreviewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra keys read in onCreate; whoever starts this screen must put its values under
     * these same keys.
     */
    public static String FILE_URL = "imFileUrl";
    public static String FILE_NAME = "imFileName";
    public static String FILE_SIZE = "imFileSize";
    public static String SELF_MESSAGE = "imFileIsSelf";
    public static String FILE_PATH = "imFilePath";
    public static String MSG_ID = "msgId";
    public static String MSG_LOCAL_ID = "localId";
    public static String MSG_BIZ_TYPE = "bizType";
    public static String MSG_REC_TIME = "recTime";
    private RelativeLayout viewLayout;

    private ImageView fileImg;
    private IMTextView fileNameView;
    private IMTextView fileSizeView;
    private ProgressBar fileLoading;
    private IMButton fileOpen;

    private String fileUrl;
    private String fileName;
    private long fileSize;
    private boolean isSelf;
    /**
     * Local file to open; it comes from the intent and is replaced by a found local copy or by the
     * download target, and openFile reads it.
     */
    private String filePath;
    private String msgId, localId, bizType;
    /**
     * Receive time in epoch milliseconds; -1, which is also the default, turns off the 30-day
     * expiry check in onClick.
     */
    private long msgRecTime;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        // A null intent leaves every field at its default, so fileName and fileUrl stay null for
        // the steps below.
        if (i != null) {
            fileUrl = i.getStringExtra(FILE_URL);
            fileName = i.getStringExtra(FILE_NAME);
            // Missing size defaults to 1 byte; this value is shown before download and passed to
            // the downloader.
            fileSize = i.getLongExtra(FILE_SIZE, 1);
            // A missing self flag falls back to the field's current value, which is false on a new
            // instance.
            isSelf = i.getBooleanExtra(SELF_MESSAGE, isSelf);
            filePath = i.getStringExtra(FILE_PATH);
            msgId = i.getStringExtra(MSG_ID);
            localId = i.getStringExtra(MSG_LOCAL_ID);
            bizType = i.getStringExtra(MSG_BIZ_TYPE);
            msgRecTime = i.getLongExtra(MSG_REC_TIME, -1);
        }
        setContentView(R.layout.chat_activity_file_preview);
        ChatStatusBarUtil.resumeStatusBarWithExtraView(this, true, findViewById(R.id.chat_status_bar_view));
        IMTextView titleView = (IMTextView) findViewById(R.id.chat_title);
        findViewById(R.id.right_text).setVisibility(View.GONE);
        titleView.setText(StringResUtil.getStringWithContext(this, R.string.key_im_servicechat_filepreview));
        IMKitFontView back = (IMKitFontView) findViewById(R.id.chat_back);
        back.setCode(IconFont.iconBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        viewLayout = findViewById(R.id.file_preview_layout);
        fileImg = findViewById(R.id.file_img);
        fileNameView = findViewById(R.id.file_name);
        fileSizeView = findViewById(R.id.file_size);
        fileLoading = findViewById(R.id.file_loading);
        fileOpen = findViewById(R.id.file_open);
        fileOpen.setOnClickListener(this);

        // The icon comes from the type that FileUtil derives from the file name.
        fileImg.setImageResource(ChatUserFileMessageHolder.generateImg(FileUtil.getFileType(fileName)));
        fileNameView.setText(fileName);

        // Must run after every view is bound, because each state method writes to these views.
        loadFile();
    }


    /**
     * ファイルパスを取得し、ファイルパスが見つからない場合は、ファイルを検索してダウンロードするアドレスをダウンロードします
     */
    private void loadFile() {
        // 自分から送ったファイル
        if (isSelf && !TextUtils.isEmpty(filePath)) {
            // A file the user sent is opened from its original path while it still exists,
            // skipping the downloader lookup.
            File selfFile = new File(filePath);
            if (null != selfFile && selfFile.exists()) {
                finishLoading();
                return;
            }
        }
        // ローカルファイルの検索
        String localPath = IMFileDownloader.getInstance().getFilePath(fileName, fileUrl);
        // The downloader maps name and URL to a local path; the branches below run only when that
        // path is non-empty.
        if (!TextUtils.isEmpty(localPath)) {
            File file = new File(localPath);
            if (null != file && file.exists()) {
                // The cached copy becomes filePath so that openFile reads it.
                filePath = localPath;
                finishLoading();
            } else if (TextUtils.isEmpty(fileUrl)) {
                ChatCommonUtil.showToast(R.string.key_im_servicechat_filepathwrong);
            }
            // ダウンロード中かどうかを確認してください
            else if (IMFileDownloader.getInstance().isFileLoading(fileUrl)) {
                // When the downloader reports this URL as in progress, downloadFile is called,
                // which passes a new callback and switches the screen to its progress state.
                downloadFile();
            } else {
                // No local file and no running download: the screen waits for the user to tap
                // download.
                beforeLoading();
            }
        }


    }

    @Override
    public void onClick(View v) {
        // The button text is the state: the start or restart label starts a download, the
        // other-app label opens the file, and the cancel label stops the download.
        if (v.getId() == R.id.file_open) {
            if (TextUtils.equals(StringResUtil.getString(R.string.key_im_servicechat_downloadstart), fileOpen.getText()) ||
                    TextUtils.equals(StringResUtil.getString(R.string.key_im_servicechat_downloadrestart), fileOpen.getText())) {
                // 文件过期
                if (msgRecTime != -1 && (System.currentTimeMillis() - msgRecTime) > 30 * 24 * 3600 * 1000l) {
                    // Expiry is 30 days: 30*24*3600 is 2,592,000 seconds, and the long 1000l makes
                    // the product 2,592,000,000 ms without int overflow; a file received 31 days
                    // ago gets this toast and no download.
                    ChatCommonUtil.showToast(R.string.key_im_servicechat_fileexpired);
                    return;
                }
                //　ネットワーク環境を判断して、開始する
                if (Utils.isNetAvailable() && NetworkUtil.getNetworkClassByType(this) != 1) {
                    // モバイルデータ通信の確認ダイアログ
                    IMDialogHelper.showTitleDialog(FilePreviewActivity.this, StringResUtil.getStringWithContext(this, R.string.key_im_servicechat_cellulardatatips),
                            new IMDialogHelper.MultiClickCallback() {

                                // Declining the prompt does nothing, so the button keeps its
                                // download label.
                                @Override
                                public void onLeftClick2() {

                                }

                                @Override
                                public void onRightClick2() {
                                    // ダウンロードファイル
                                    downloadFile();
                                }
                            });
                } else {
                    // With no network, or when the network class is 1, the download starts without
                    // asking.
                    downloadFile();
                }
            } else if (TextUtils.equals(StringResUtil.getString(R.string.key_im_servicechat_fileotherapp), fileOpen.getText())) {
                // ファイルを開く
                try {
                    // openFile can throw, for example when FileProvider does not accept the path;
                    // any exception becomes a generic error toast.
                    openFile(this);
                } catch (Exception e) {
                    ChatCommonUtil.showToast(R.string.key_im_servicechat_filesthwrong);
                    e.printStackTrace();
                }
            } else if (TextUtils.equals(StringResUtil.getString(R.string.key_im_servicechat_downloadcancel), fileOpen.getText())) {
                // ダウンロードをキャンセル
                cancelDownload(fileUrl);
                // Cancelling returns the screen to the download-start state with the expected size
                // shown.
                beforeLoading();
            }

        }
    }


    /**
     * 他のアプリでファイルを開く
     */
    @SuppressLint("WrongConstant")
    public void openFile(Context context) {
        // ファイル
        File file = new File(filePath);
        //　ファイルの種類
        String fileType = FileUtil.getFileType(filePath);
        // MIME
        String type = FileUtil.generateFileMediaType(fileType);
        // File and MIME type both come from filePath, which one of the ready-state paths must set
        // before this runs.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // android7.0
        if (Build.VERSION.SDK_INT >= 24) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.setDataAndType(uri, type);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file), type);
        }

        Intent dialogIntent = Intent.createChooser(intent, StringResUtil.getString(R.string.key_im_servicechat_filechooseapp));
        // The plain intent, not the chooser, is resolved; the chooser starts only when at least
        // one activity can handle the file, and otherwise a no-app toast is shown.
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(
                intent,
                0);
        if (list != null && list.size() > 0) {
            startActivity(dialogIntent);
        } else {
            ChatCommonUtil.showToast(R.string.key_im_servicechat_filenoapp);
        }
    }


    private void downloadFile() {
        // ダウンロードの統計
        Map<String, String> map = new HashMap<>();
        // The callbacks below share this map, so the success and failure events carry the same
        // identifiers plus a key of their own.
        map.put("fileUrl", fileUrl);
        map.put("msgId", msgId);
        map.put("localId", localId);
        map.put("bizType", bizType);
        map.put("realSize", fileSize + "");

        // Start time is taken before the request so that both outcome events report elapsed
        // milliseconds.
        final long startTime = System.currentTimeMillis();
        IMActionLogUtil.logMetrics("o_im_file_download", 0, map);
        // startLoading sets the bar to 0 and turns the button into cancel before the request is
        // made.
        startLoading();
        IMFileDownloader.getInstance().downloadFile(fileUrl, fileName, fileSize, new CTIMDownloadCallback() {
            @Override
            public void onProgress(long currentLength, long totalLength) {
                // Percent is computed in long before the int cast: 512 KB of 2048 KB gives
                // 100*512/2048 = 25.
                fileLoading.setProgress((int) (100 * currentLength / totalLength));
                fileSizeView.setText(String.format(StringResUtil.getString(R.string.key_im_servicechat_downloading) + "（%s/%s）", FileUtil.formatFileSize(currentLength), FileUtil.formatFileSize(totalLength)));
            }

            @Override
            public void onSuccess(String targetEntry) {
                // ダウンロードの統計
                long usedTime = System.currentTimeMillis() - startTime;
                map.put("dLoadSize", FileUtil.getFileSize(targetEntry) + "");
                IMActionLogUtil.logMonitor("o_im_file_download_success", usedTime, map);

                // The downloaded path becomes filePath so a later open reads it; after the view
                // turns ready, the media scanner is told about the new file.
                filePath = targetEntry;
                finishLoading();
                update(targetEntry);
            }

            @Override
            public void onError(Exception e) {
                // ダウンロードの統計
                long usedTime = System.currentTimeMillis() - startTime;
                // A null exception logs an empty reason; otherwise message and cause are joined
                // with " & ".
                map.put("failReason", e == null ? "" : e.getMessage() + " & " + e.getCause());
                IMActionLogUtil.logMonitor("o_im_file_download_fail", usedTime, map);

                // Failure sets the restart label, which onClick handles the same way as
                // download-start.
                errorLoading();
            }
        });
    }

    private void cancelDownload(String fileUrl) {
        IMFileDownloader.getInstance().cancelFileDownload(fileUrl);
    }

    private void beforeLoading() {
        // Idle state: shows the expected size and the download-start label that onClick matches
        // exactly.
        fileSizeView.setText(FileUtil.formatFileSize(fileSize));
        fileLoading.setVisibility(View.GONE);
        fileOpen.setText(StringResUtil.getStringWithContext(this, R.string.key_im_servicechat_downloadstart));
        fileOpen.setBackgroundResource(R.drawable.imkit_new_common_button_solid);
        fileOpen.setTextColor(0xffffffff);
    }

    private void startLoading() {
        fileLoading.setVisibility(View.VISIBLE);
        fileLoading.setProgress(0);
        // Downloading state: the button reads cancel, which onClick maps to cancelDownload
        // followed by beforeLoading.
        fileSizeView.setText(String.format(StringResUtil.getStringWithContext(this, R.string.key_im_servicechat_downloading)));
        fileOpen.setText(StringResUtil.getStringWithContext(this, R.string.key_im_servicechat_downloadcancel));
        fileOpen.setBackgroundResource(R.drawable.chat_shape_button_ffffff);
        fileOpen.setTextColor(ColorUtil.getColor(R.color.imkit_new_desc_text));
    }

    private void finishLoading() {
        // ファイルを開く方法
        fileSizeView.setText(StringResUtil.getStringWithContext(this, R.string.key_im_servicechat_fileopenfailed));
        fileLoading.setVisibility(View.GONE);
        fileOpen.setText(StringResUtil.getStringWithContext(this, R.string.key_im_servicechat_fileotherapp));
        fileOpen.setBackgroundResource(R.drawable.imkit_new_common_button_solid);
        fileOpen.setTextColor(0xffffffff);
    }

    private void errorLoading() {
        fileLoading.setVisibility(View.GONE);
        fileSizeView.setText(FileUtil.formatFileSize(fileSize));
        fileOpen.setText(StringResUtil.getStringWithContext(this, R.string.key_im_servicechat_downloadrestart));
        fileOpen.setBackgroundResource(R.drawable.imkit_new_common_button_solid);
        fileOpen.setTextColor(0xffffffff);
        // The failure toast comes after the view is reset to the size text and restart button.
        ChatCommonUtil.showToast(R.string.key_im_servicechat_downloadfailed);
    }

    /**
     * 単一のスキャンファイル
     *
     * @param imagePath ファイルのパス
     */
    private void update(String imagePath) {
        // Only this one path is scanned; MIME types are null so the scanner infers them, and the
        // completion listener ignores the result.
        MediaScannerConnection.scanFile(this, new String[]{imagePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {

            }
        });
    }
}
