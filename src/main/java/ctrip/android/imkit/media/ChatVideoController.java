/*
 * Shows a play/pause button, seek bar and elapsed/total time over a video, driving a MediaPlayer
 * passed in through bind. A Handler carries two delayed messages: what 0 hides the controller
 * after 2000 ms, and what 1 refreshes progress every 500 ms, rescheduling itself while a player is
 * bound. Touches forwarded through processOnTouch show the controller and restart the hide timer.
 * Seeking and pausing cancel both timers, and resuming restarts them. reset and playFinish stop
 * the timers and return to the paused, visible state, while setError keeps the controller hidden
 * as long as the flag is set.
 */
package ctrip.android.imkit.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ctrip.android.imkit.R;

/**
 * 聊天图片、视频的控制器 目前用在 视频控制器上
 */
public class ChatVideoController extends FrameLayout {

    // 播放器
    private MediaPlayer mediaPlayer;

    // 播放控制图片
    private ImageView actionImageView;

    // 显示控制器的时间
    private final long DURATION_HIDE_CONTROLLER = 2000;

    // 跟新播放进度的时间
    private final long DURATION_UPDATE_PROGRESS = 500;

    // 视频进度条
    private SeekBar seekBar;

    // 视频当前时间
    private TextView currentTimeTextView;

    // 视频总时间
    private TextView durationTextView;

    // 显示视频的 View
    private View videoView;

    // 用户拖动滚动条时对应的视频位置
    private int videoProgress;

    /**
     * Total length in seconds supplied by bind; 0 means unknown, so the label uses the player's
     * own duration and progress is not clamped.
     */
    private int videoDuration = 0;

    private ChatVideoPlayCall downLoadCall;

    /**
     * Created on the thread that builds the view, so both messages run there; what 0 hides the
     * controller, and what 1 calls setProgress, which posts the next what 1.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:// 隐藏自己
                    ChatVideoController.this.setVisibility(View.GONE);
                    break;
                case 1:// 跟新进度条
                    setProgress();
                    break;
            }
        }
    };

    // 回调的可见变更监听器
    public OnVisibleChangeListener listener;

    public void setOnVisibleChangeListener(OnVisibleChangeListener listener) {
        this.listener = listener;
    }

    public ChatVideoController(@NonNull Context context) {
        super(context);
        init();
    }

    public ChatVideoController(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatVideoController(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    // 初始化
    private void init() {
        View contentView = View.inflate(getContext(), R.layout.imkit_video_controller, null);
        actionImageView = (ImageView) contentView.findViewById(R.id.img_action);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int margin = getContext().getResources().getDimensionPixelSize(R.dimen.imkit_new_msg_card_margin);
        layoutParams.leftMargin = margin;
        layoutParams.rightMargin = margin;
        layoutParams.bottomMargin = margin;

        durationTextView = (TextView) contentView.findViewById(R.id.tv_duration);
        currentTimeTextView = (TextView) contentView.findViewById(R.id.tv_current_time);
        seekBar = (SeekBar) contentView.findViewById(R.id.sk_progress);

        // 视频滚动条监听
        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                videoProgress = progress;
                // progress is in milliseconds because the bar's max is the player's duration; e.g.
                // 65400 rounds to 65 s and shows 01:05.
                currentTimeTextView.setText(getFormatTime(Math.round(1.0F * progress/1000)));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging pauses playback and cancels both timers, so neither hides the
                // controller nor moves the thumb while the user holds it.
                actionImageView.setImageResource(R.drawable.imkit_icon_play_pause_white);
                removeHideControllerMessage();
                removeUpdateProgressMessage();
                //如果正在播放则暂停
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendHideControllerMessage();
                sendUpdateProgressMessage();
                actionImageView.setImageResource(R.drawable.imkit_icon_playing_white);
                // Playback restarts before seeking, to the position last reported by
                // onProgressChanged.
                if (mediaPlayer != null) {
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                    }
                    // SEEK_CLOSEST exists only from API 26; older versions use the single-argument
                    // seek.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                    {
                        mediaPlayer.seekTo(videoProgress, MediaPlayer.SEEK_CLOSEST);
                    } else {
                        mediaPlayer.seekTo(videoProgress);
                    }

                }
            }
        });

        // 播放暂停事件
        actionImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        removeHideControllerMessage();
                        removeUpdateProgressMessage();
                        mediaPlayer.pause();
                        actionImageView.setImageResource(R.drawable.imkit_icon_play_pause_white);
                    } else {
                        sendHideControllerMessage();
                        sendUpdateProgressMessage();
                        mediaPlayer.start();
                        actionImageView.setImageResource(R.drawable.imkit_icon_playing_white);
                    }
                } else {
                    // With no player bound, the click is handed to the callback set by
                    // setDownLoadVideoCall; if none is set it does nothing.
                    if (downLoadCall != null){
                        downLoadCall.playVideo();
                    }
                }

            }
        });
        addView(contentView, layoutParams);
    }

    // 发送隐藏控制器的信息
    private void sendHideControllerMessage() {
        // Removing first keeps at most one pending hide, so each call restarts the full 2000 ms
        // countdown.
        removeHideControllerMessage();
        handler.sendEmptyMessageDelayed(0, DURATION_HIDE_CONTROLLER);
    }

    private void removeHideControllerMessage() {
        handler.removeMessages(0);
    }

    private void removeUpdateProgressMessage() {
        handler.removeMessages(1);
    }

    // 发送更新进度条的信息
    private void sendUpdateProgressMessage() {
        // Keeps a single pending refresh, so repeated calls do not shorten the 500 ms cycle.
        removeUpdateProgressMessage();
        handler.sendEmptyMessageDelayed(1, DURATION_UPDATE_PROGRESS);
    }

    /**
     * 未绑定播放器时点击播放按钮的回调
     */
    public void setDownLoadVideoCall(ChatVideoPlayCall downLoadCall) {
        this.downLoadCall = downLoadCall;
    }

    private boolean isError = false;

    /**
     * 用户点击视频时 隐藏和显示控制器
     */
    public void processOnTouch(MotionEvent event) {
        // While in error the controller stays hidden, so touches only cancel a pending hide;
        // otherwise a press shows it and holds it open, and lifting starts the hide countdown.
        if (isError)
        {
            removeHideControllerMessage();
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    sendHideControllerMessage();
                    break;
                case MotionEvent.ACTION_DOWN:
                    removeHideControllerMessage();
                    setVisibility(View.VISIBLE);
                    break;
            }
        }

    }

    /**
     * 绑定各种参数 包括视频View，播放器，视频总时长
     */
    public void bind(View videoView, MediaPlayer mediaPlayer, int videoDuration) {
        // mediaPlayer must be non-null, since its duration is read unconditionally below.
        // videoDuration is in seconds: 0 with a 90500 ms player shows 01:31 (90.5 rounds up),
        // while 95 shows 01:35 regardless of the player. The bar's max stays in milliseconds. The
        // hide timer starts only when a videoView is given, and the progress refresh starts right
        // away.
        this.videoDuration = videoDuration;
        this.videoView = videoView;
        this.mediaPlayer = mediaPlayer;
        if (videoView != null) {
            sendHideControllerMessage();
        }
        int duration = mediaPlayer.getDuration();
        float durationTime = videoDuration > 0 ? videoDuration : 1f * duration / 1000;
        durationTextView.setText(getFormatTime(Math.round(durationTime)));
        currentTimeTextView.setText(getFormatTime(0));
        seekBar.setMax(duration);
        actionImageView.setImageResource(R.drawable.imkit_icon_playing_white);
        sendUpdateProgressMessage();
    }

    /**
     * 设置时间的显示格式 秒数转换成标准格式
     */
    private String getFormatTime(int duration) {

        // Takes whole seconds; 60 and up are split into zero-padded minutes and seconds, e.g. 125
        // gives 02:05 and 45 gives 00:45. Minutes are not wrapped into hours, so 6000 gives
        // 100:00.
        StringBuilder builder = new StringBuilder();
        if (duration > 59) {
            int minute = duration / 60;
            duration = duration % 60;
            if (minute < 10) {
                builder.append("0");
            }
            builder.append(minute);
            builder.append(":");
        } else {
            builder.append("00:");
        }
        if (duration < 10) {
            builder.append(0);
        }
        builder.append(duration);
        return builder.toString();
    }

    /**
     * 解绑视频View和播放器 并恢复控制器初始状态
     */
    public void reset() {
        // Detaches the touch listener from the old video view and drops both references, then
        // restores the idle look through playFinish.
        if (videoView != null) {
            videoView.setOnTouchListener(null);
            videoView = null;
        }

        if (mediaPlayer != null) {
            mediaPlayer = null;
        }
        playFinish();
    }

    /**
     * 播放器播放结束
     */
    public void playFinish() {
        // Stops both timers, then shows the paused icon, zeroes the bar and time label, and
        // requests VISIBLE, which setVisibility turns into GONE while in error.
        removeHideControllerMessage();
        removeUpdateProgressMessage();
        actionImageView.setImageResource(R.drawable.imkit_icon_play_pause_white);
        seekBar.setProgress(0);
        currentTimeTextView.setText(getFormatTime(0));
        setVisibility(View.VISIBLE);
    }

    /**
     * 设置播放器进度
     */
    private void setProgress() {
        if (mediaPlayer != null) {
            int position = mediaPlayer.getCurrentPosition();
            // videoDuration is in seconds, so positions past videoDuration*1000 ms are pinned to
            // the end; with 10 s, 10400 becomes 10000 and shows 00:10.
            if (videoDuration > 0 && position > (videoDuration * 1000)) {
                position = videoDuration * 1000;
            }
            currentTimeTextView.setText(getFormatTime(Math.round(1.0F * position/1000)));
            seekBar.setProgress(position);
            // Reschedules only while a player is bound; after reset the chain stops at the next
            // tick.
            sendUpdateProgressMessage();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // The listener hears true whenever an error is set or VISIBLE is requested, yet under
        // error the view itself is forced to GONE instead of VISIBLE.
        if (listener != null) {
            listener.onVisibleChange(isError || visibility == View.VISIBLE);
        }
        super.setVisibility(visibility == View.VISIBLE && isError ? View.GONE : visibility);
    }

    public void setError(boolean error) {
        this.isError = error;
        // Only true acts at once; false just clears the flag and leaves the controller as it is
        // until the next touch or setVisibility call.
        if (error) {
            removeUpdateProgressMessage();
            removeHideControllerMessage();
            setVisibility(View.GONE);
        }
    }

    /**
     * Receives the value computed in setVisibility, which is true while in error.
     */
    public interface OnVisibleChangeListener {
        public void onVisibleChange(boolean visible);
    }
}
