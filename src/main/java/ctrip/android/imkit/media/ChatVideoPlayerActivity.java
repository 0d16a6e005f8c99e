/*
 * Plays a chat message's video full screen on a TextureView through MediaPlayer, downloading the
 * file first when no local copy exists. start packs the message into the Intent, and initData
 * reads it back to fill serverPath, fileSize, localPath and videoCover, or finishes the activity.
 * Once the texture's surface becomes available, play either picks a file found by getPlayPath or
 * starts downloadVideo, and both routes end in initMediaPlay, which hands the prepared player to
 * ChatVideoController. The fields surfaceTexture, videoPlayPath and mMediaPlayer tie the surface
 * callback, the download callbacks and the onPause/onResume rebuild together, while isSlice tracks
 * the music-stream mute.
 */
package ctrip.android.imkit.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import ctrip.android.basecupui.toast.ToastUtil;
import ctrip.android.imbridge.callback.CTIMDownloadCallback;
import ctrip.android.imbridge.callback.CTIMDrawableLoadCallback;
import ctrip.android.imkit.BaseActivity;
import ctrip.android.imkit.R;
import ctrip.android.imkit.manager.IMLoadingManager;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.widget.IMFileDownloader;
import ctrip.android.imkit.widget.IconFontView;
import ctrip.android.imkit.wiget.refreshv2.util.DensityUtil;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMVideoMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.foundation.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements ChatVideoPlayCall so that the controller set up in initUI can call playVideo to run
 * play again.
 */
public class ChatVideoPlayerActivity extends BaseActivity implements ChatVideoPlayCall {
    /**
     * Extra key that start writes the message under and initData reads it back from.
     */
    private static final String PARAM_VIDEO_MESSAGE = "video_message";
    private View rootView;
    private IconFontView volumeView;
    private ImageView downloadImageView;
    private ImageView coverImageView;
    private ChatVideoController controllerLayout;
    private TextureView textureView;
    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    private View closeView;
    private View saveView;
    private IMMessage bindMessage;
    /**
     * Duration taken from the message in initData and passed to controllerLayout.bind once the
     * player is prepared.
     */
    private int videoDuration = 0;
    /**
     * Size passed to every IMFileDownloader.downloadFile call; initData raises any value below 1
     * to 1.
     */
    private long fileSize = 0;
    /**
     * Path stored in the message; getPlayPath tries it before the downloader's cache path.
     */
    private String localPath;
    private String serverPath;
    private String videoCover;
    /**
     * Display width read in onCreate; initVideoSize uses it as the texture's width.
     */
    private int windowWidth;
    /**
     * True while the volume button has the music stream muted; onPause and onResume read it to
     * release and reapply the mute.
     */
    private boolean isSlice = false;
    /**
     * File the player reads, set by play, by a successful downloadVideo, or by the copy step in
     * downloadToSdcard.
     */
    private String videoPlayPath;

    public static void start(Context context, IMMessage message) {
        // initData reads the message back with getParcelableExtra, so it travels as a Parcelable
        // extra.
        Intent intent = new Intent(context, ChatVideoPlayerActivity.class);
        intent.putExtra(PARAM_VIDEO_MESSAGE, message);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this call comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_imkit_video_play);
        windowWidth = getWindowWidth();
        // UI wiring runs before initData, but the surface callback that calls play only fires
        // after the view is laid out, by which time initData has set serverPath and the other
        // fields.
        initUI();
        initData();
    }

    private int getWindowWidth() {
        // Display width in pixels, read once when the activity is created.
        return getWindowManager().getDefaultDisplay().getWidth();
    }

    protected void refreshLoadingDialog(boolean bshow) {
        // Shows or hides the shared loading dialog on this activity; each download path turns it
        // on and turns it off again in both its success and error callbacks.
        IMLoadingManager.instance().refreshLoadingDialog(this, bshow);
    }

    /**
     * If the played file exists, it is copied into the persistent media folder under the URL's
     * file name. Otherwise the video is downloaded, copied into the persistent media folder and
     * kept as videoPlayPath.
     */
    private void downloadToSdcard() {
        // Both a non-empty path and an existing file are required; otherwise the save goes through
        // a fresh download.
        if (!TextUtils.isEmpty(videoPlayPath) && new File(videoPlayPath).exists()) {
            String savePath = null;
            try {
                // For example, a serverPath ending in "/clip.mp4" saves as the persistent folder
                // plus "/clip.mp4".
                savePath = getSavePath() + getFileNameFromServerUrl(serverPath);
                FileUtil.copyFile(new File(videoPlayPath), new File(savePath));
                ToastUtil.show(String.format(getString(R.string.imkit_save_to_format), savePath));
            } catch (IOException e) {
                e.printStackTrace();
                ToastUtil.show(getString(R.string.imkit_save_failed));
            }
        } else {
            refreshLoadingDialog(true);
            // The cache key is the URL's hashCode as a decimal string, the same key downloadVideo
            // uses, so both calls refer to the same download.
            IMFileDownloader.getInstance().downloadFile(serverPath, String.valueOf(serverPath.hashCode()), fileSize,
                    new CTIMDownloadCallback() {
                        @Override
                        public void onProgress(long progress, long total) {

                        }

                        @Override
                        public void onSuccess(String path) {
                            ToastUtil.show(String.format(getString(R.string.imkit_save_to_format), path));
                            refreshLoadingDialog(false);
                            // The copy takes the same name from the URL as the branch above.
                            String savePath = getSavePath() + getFileNameFromServerUrl(serverPath);
                            try {
                                FileUtil.copyFile(new File(path), new File(savePath));
                                // After this, the next save finds videoPlayPath present and copies
                                // directly without downloading.
                                videoPlayPath = savePath;
                            } catch (IOException e) {
                                // A failed copy is only printed, and videoPlayPath keeps its
                                // previous value.
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            refreshLoadingDialog(false);
                            ToastUtil.show(getString(R.string.imkit_save_failed));
                        }
                    });
        }
    }

    private String getDownLoadFilePath() {
        // Asks the downloader where a file named from the URL would be stored; getPlayPath checks
        // that spot for an earlier download.
        String fileName = getFileNameFromServerUrl(serverPath);
        return IMFileDownloader.getInstance().getFilePath(fileName, serverPath);
    }

    private String getSavePath() {
        // The trailing slash lets callers append a file name directly.
        return FileUtil.getPersistentMediaFolder() + "/";
    }


    /**
     * Logs a download metric with the message details, downloads the file, and plays it on
     * success; on failure it logs the reason and elapsed time.
     */
    private void downloadVideo(final Context context) {
        refreshLoadingDialog(true);
        final Map<String, String> params = new HashMap<>();
        params.put("videoUrl", serverPath);
        // Without a bound message only the URL is logged.
        if (bindMessage != null) {
            params.put("msgId", bindMessage.getMessageId());
            params.put("localId", bindMessage.getLocalId());
            params.put("bizType", bindMessage.getBizType());
            IMMessageContent content = bindMessage.getContent();
            // Duration and realSize are added only when the content is a video message.
            if (content != null && content instanceof IMVideoMessage) {
                IMVideoMessage videoMessage = (IMVideoMessage) content;
                params.put("duration", "" + videoMessage.getDuration());
                params.put("realSize", "" + videoMessage.getSize());
            }
        }
        IMActionLogUtil.logMetrics("o_im_video_download", 0.0, params);
        // Start time for the elapsed milliseconds reported by both monitor logs.
        final long startTime = System.currentTimeMillis();
        IMFileDownloader.getInstance().downloadFile(serverPath, String.valueOf(serverPath.hashCode()), fileSize,
                new CTIMDownloadCallback() {
                    @Override
                    public void onProgress(long progress, long total) {

                    }

                    @Override
                    public void onSuccess(String path) {
                        refreshLoadingDialog(false);
                        // Playback needs the stored surface texture; if it is still null, the
                        // downloaded file is neither recorded nor played.
                        if (surfaceTexture != null) {
                            videoPlayPath = path;
                            File file = new File(videoPlayPath);
                            if (file != null && file.exists()) {
                                try {
                                    // Logs the actual size of the downloaded file next to the size
                                    // declared in the message.
                                    params.put("dLoadSize", "" + file.length());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            IMActionLogUtil.logMonitor("o_im_vedio_download_success", System.currentTimeMillis() - startTime, params);
                            // initMediaPlay reads the videoPlayPath set just above.
                            initMediaPlay(surfaceTexture);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        if (e == null) {
                            // Concatenation turns a missing cause into the text "null", so a
                            // message "timeout" with no cause logs "timeout & null".
                            params.put("failReason", "");
                        } else {
                            params.put("failReason", e.getMessage() + " & " + e.getCause());
                        }
                        IMActionLogUtil.logMonitor("o_im_vedio_download_fail", System.currentTimeMillis() - startTime, params);
                        // Shows the download button again after a failed download, so it can be retried.
                        downloadImageView.setVisibility(View.VISIBLE);
                        refreshLoadingDialog(false);
                        ToastUtil.show(context.getString(R.string.imkit_download_failed));
                    }
                }
        );
    }

    private void play() {
        // A null path means neither the message's file nor a cached download exists with content.
        String path = getPlayPath();
        if (TextUtils.isEmpty(path)) {
            // No local file exists, so the cover comes from the server URL while the download
            // runs.
            IMImageLoaderUtil.displayCommonImg(videoCover, coverImageView);
            downloadVideo(ChatVideoPlayerActivity.this);
        } else {
            // The cover is first loaded from the local video file, and loadCoverFromLoad falls
            // back to the server cover if that fails.
            loadCoverFromLoad(path, videoCover);
            videoPlayPath = path;
            // Uses the texture stored by onSurfaceTextureAvailable.
            initMediaPlay(surfaceTexture);
        }
    }

    private void loadCoverFromServerUrl(String url) {
        // videoCover is null when getVideoCover finds no usable URL, so nothing is loaded then.
        if (!TextUtils.isEmpty(url)) {
            IMImageLoaderUtil.displayCommonImg(url, coverImageView);
        }
    }

    private void loadCoverFromLoad(String path, final String serverUrl) {
        // Skips loading when the image view has no context.
        if (coverImageView.getContext() == null) {
            return;
        }
        IMImageLoaderUtil.displayCommonImg(path, coverImageView, new CTIMDrawableLoadCallback() {
            @Override
            public void onLoadingStarted(String imageUri, ImageView view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, ImageView view, Throwable failReason) {
                // Falls back to the server cover URL built in initData.
                loadCoverFromServerUrl(serverUrl);
            }

            @Override
            public void onLoadingComplete(String imageUri, ImageView view, Drawable loadedImage) {
                // The loaded drawable is set explicitly on the view the callback passes in.
                view.setImageDrawable(loadedImage);
            }
        });
    }

    /**
     * Texture handed over by onSurfaceTextureAvailable; it stays null until then, and every
     * initMediaPlay call wraps it in a new Surface.
     */
    private SurfaceTexture surfaceTexture;

    private void initUI() {
        rootView = findViewById(R.id.cl_root);
        volumeView = (IconFontView) findViewById(R.id.icon_volume);
        downloadImageView = (ImageView) findViewById(R.id.img_download);
        coverImageView = (ImageView) findViewById(R.id.img_cover);
        textureView = (TextureView) findViewById(R.id.tvs_video);
        textureView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showBottomDialog();
                return true;
            }
        });
        volumeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeVolumeState();
            }
        });
        controllerLayout = (ChatVideoController) findViewById(R.id.video_controller);
        controllerLayout.setDownLoadVideoCall(ChatVideoPlayerActivity.this);
        closeView = findViewById(R.id.icon_close);
        saveView = findViewById(R.id.icon_download);
        // The close, save and volume icons appear and disappear together with the controller.
        controllerLayout.setOnVisibleChangeListener(new ChatVideoController.OnVisibleChangeListener() {
            @Override
            public void onVisibleChange(boolean visible) {
                closeView.setVisibility(visible ? View.VISIBLE : View.GONE);
                saveView.setVisibility(visible ? View.VISIBLE : View.GONE);
                volumeView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });

        downloadImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays hidden while the download runs; the error callback in
                // downloadVideo shows it again.
                downloadImageView.setVisibility(View.GONE);
                downloadVideo(view.getContext());
            }
        });
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadToSdcard();
            }
        });
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Stored before play runs, since play and later download callbacks read this
                // field.
                surfaceTexture = surface;
                play();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning false tells the TextureView not to release the SurfaceTexture itself,
                // so the texture is not freed here.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
        // Moves the three top icons below the status bar, since the window is full screen.
        resetIconTopMargin(volumeView);
        resetIconTopMargin(closeView);
        resetIconTopMargin(saveView);
    }

    private void resetIconTopMargin(View view) {
        // The top margin becomes the status bar height plus 7dp converted to pixels.
        int statusHeight = DensityUtils.getStatusBarHeight(this);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Only MarginLayoutParams carry topMargin; views with other params keep their layout.
        if (lp != null && lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) lp;
            marginLayoutParams.topMargin = statusHeight + DensityUtil.dp2px(7);
            view.setLayoutParams(marginLayoutParams);
        }
    }

    private void changeVolumeState() {
        // Each tap flips the state; the icon glyph and the mute of the system music stream follow
        // it.
        isSlice = !isSlice;
        if (isSlice) {
            volumeView.setCode("\ued9a");
            AudioManager audioManager = (AudioManager) ChatVideoPlayerActivity.this.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // setStreamMute acts on the whole STREAM_MUSIC stream, not just this player.
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            }
        } else {
            volumeView.setCode("\ueda3");
            AudioManager audioManager = (AudioManager) ChatVideoPlayerActivity.this.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            }
        }
    }

    private void showBottomDialog() {

    }

    private void initData() {
        Intent intent = getIntent();
        // The message comes from the extra written by start.
        bindMessage = intent.getParcelableExtra(PARAM_VIDEO_MESSAGE);
        // The activity needs a message whose content is an IMVideoMessage; anything else shows an
        // error and closes.
        if (bindMessage == null || bindMessage.getContent() == null || !(bindMessage.getContent() instanceof IMVideoMessage)) {
            ToastUtil.show(getString(R.string.imkit_param_error));
            finish();
            // Returning keeps the fields below from being read after finish.
            return;
        }
        IMVideoMessage videoMessage = (IMVideoMessage) bindMessage.getContent();
        serverPath = videoMessage.getUrl();
        videoDuration = videoMessage.getDuration();
        // Without a server URL there is nothing to download or cache, so the activity closes.
        if (TextUtils.isEmpty(serverPath)) {
            ToastUtil.show(getString(R.string.imkit_param_error));
            finish();
            return;
        }
        fileSize = videoMessage.getSize();
        // A size of 0 or below becomes 1 before it is passed to the downloader.
        if (fileSize < 1) {
            fileSize = 1;
        }
        localPath = videoMessage.getPath();
        // The cover is looked up in the same directory as the video on the server.
        videoCover = getVideoCover(serverPath, videoMessage.getCover());
    }

    /**
     * Replaces the last path segment of the URL; "a/b/clip.mp4" with "c.jpg" gives "a/b/c.jpg",
     * and an empty URL gives null.
     */
    private String getVideoCover(String serverUrl, String sourceName) {
        if (!TextUtils.isEmpty(serverUrl)) {
            int index = serverUrl.lastIndexOf("/");
            if (index > -1) {
                return serverUrl.substring(0, index + 1) + sourceName;
            }
        }
        return null;
    }

    /**
     * "a/b/clip.mp4" gives "clip.mp4", and a URL with no slash gives its hashCode plus ".mp4"; a
     * trailing slash yields an empty name.
     */
    private String getFileNameFromServerUrl(String serverUrl) {
        String filename;
        int index = serverUrl.lastIndexOf("/");
        if (index > -1) {
            filename = serverUrl.substring(index + 1);
        } else {
            filename = (serverUrl.hashCode() + ".mp4");
        }
        return filename;
    }

    /**
     * Prefers the message's local file, then the downloader's cached file, and returns null if
     * neither has content.
     */
    private String getPlayPath() {
        String path = null;
        if (fileExits(localPath)) {
            path = localPath;
        } else {
            String filePath = getDownLoadFilePath();
            if (fileExits(filePath)) {
                path = filePath;
            }
        }
        return path;
    }

    private boolean fileExits(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            // Zero-byte files count as missing, so an empty file left behind is downloaded again.
            return file.exists() && file.length() > 0;
        }
        return false;
    }

    /**
     * Builds a new player on each call. Start is deferred to onPrepared because prepareAsync
     * returns before the media is ready. Any exception here is printed and reported to the
     * controller as an error, and playback does not start.
     */
    private void initMediaPlay(SurfaceTexture surfaceTexture) {
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(videoPlayPath);
            if (mSurface != null) {
                // The previous Surface on this texture is released before a new one wraps it.
                mSurface.release();
            }
            mSurface = new Surface(surfaceTexture);
            mMediaPlayer.setSurface(mSurface);
            mMediaPlayer.setLooping(false);
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The texture is sized to the video before the cover is hidden.
                    initVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
                    coverImageView.setVisibility(View.GONE);
                    // The controller gets the player only after preparation, together with the
                    // message's duration.
                    controllerLayout.bind(rootView, mMediaPlayer, videoDuration);
                    mMediaPlayer.start();
                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    controllerLayout.playFinish();
                }
            });
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    controllerLayout.setError(true);
                    controllerLayout.reset();
                    // Returning false makes MediaPlayer also call the completion listener, so
                    // playFinish runs after an error as well.
                    return false;
                }
            });
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            controllerLayout.setError(true);
            controllerLayout.reset();
        }
    }

    private void initVideoSize(int videoWidth, int videoHeight) {
        // Returns before dividing when either dimension is zero or negative.
        if (videoHeight <= 0 || videoWidth <= 0) {
            return;
        }
        // For example, a 1920x1080 video gives a ratio of about 1.778, so a 1080-pixel-wide window
        // sets the height to 607.
        float per = (float) videoWidth * 1.0f / (float) videoHeight;
        ViewGroup.LayoutParams lp = textureView.getLayoutParams();
        lp.width = windowWidth;
        lp.height = (int) (lp.width / per);
        textureView.setLayoutParams(lp);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resets the controller before the player it was bound to is released.
        controllerLayout.reset();
        if (mMediaPlayer != null) {
            // Listeners are cleared so that no callback reaches the released player.
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.setOnPreparedListener(null);
            mMediaPlayer.setOnErrorListener(null);
            // mMediaPlayer is released but stays non-null, and onResume uses that to rebuild the
            // player.
            mMediaPlayer.release();
            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }
        }
        // Give the music stream back while the player is not in front; onResume mutes it again
        if (isSlice) {
            AudioManager audioManager = (AudioManager) ChatVideoPlayerActivity.this.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the mute that onPause lifted while the activity was in the background.
        if (isSlice) {
            if (isSlice) {
                AudioManager audioManager = (AudioManager) ChatVideoPlayerActivity.this.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                }
            }
        }
        // Once any player has been built and a play path is known, a new player is created on the
        // stored texture when the activity resumes.
        if (mMediaPlayer != null && !TextUtils.isEmpty(videoPlayPath)) {
            initMediaPlay(surfaceTexture);
        }
    }

    @Override
    public void playVideo() {
        // Runs the same local-or-download choice as the first start.
        play();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Views handle the event first, and then the controller sees every dispatched event,
        // whether or not a view consumed it.
        boolean result = super.dispatchTouchEvent(ev);
        controllerLayout.processOnTouch(ev);
        return result;
    }
}
