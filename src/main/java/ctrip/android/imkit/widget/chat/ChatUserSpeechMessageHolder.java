/*
 * Renders a chat voice message as a play button, a seek bar, an elapsed-time label and optional
 * transcript text, and drives playback through shared player singletons. setData parses the
 * message's JSON content for audio URL, duration, size and transcript, then builds a callback that
 * the player calls on start, pause, resume, stop, finish and download events. It also restores
 * playback state when a row is rebound. The integer speechStatus stored on the bound
 * ImkitChatMessage is the shared state: onClick branches on it, SpeechStateHandler changes it on
 * the handler's thread, and SpeechProgressThread polls it once a second to post tick and end
 * messages.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import ctrip.android.imkit.R;
import ctrip.android.imkit.contract.IAudioController;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.dependent.ChatVoIPManager;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.manager.SpeechPlayManager;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.SpeechMessageFinishedEvent;
import ctrip.android.imlib.sdk.callback.IMSpeechPlayAndLoadCallback;
import ctrip.android.imlib.sdk.constant.MessagePlayStatus;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.support.audio.CTChatPlayerManager;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.Constants;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.widget.IMTextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens to its own seek bar, so a finished drag can seek the player and restart the
 * elapsed-time ticker.
 */
public class ChatUserSpeechMessageHolder extends BaseChatUserMessageHolder<IMCustomMessage> implements SeekBar.OnSeekBarChangeListener {
    /**
     * Seconds added to the elapsed time per tick; the ticker sleeps 1000 ms for each step, and
     * seeks multiply positions by 1000.
     */
    private final int PLAY_INTERVAL = 1;
    /**
     * Status values are written into message.speechStatus rather than the holder, so they outlive
     * a rebind of the row.
     */
    private final int SPEECH_STATUS_DEFAULT = 38;// 默认状态，没播放
    private final int SPEECH_STATUS_PLAYING = 39; // 播放状态
    private final int SPEECH_STATUS_PAUSE = 40;// 暂停
    private final int SPEECH_STATUS_END = 41; // 结束
    /**
     * Message.what codes understood by SpeechStateHandler; these are separate from the status
     * values above.
     */
    private final int HANDLER_SPEECH_DEFAULT = 22;// 默认状态，没播放
    private final int HANDLER_SPEECH_PLAYING = 23; // 播放状态
    private final int HANDLER_SPEECH_PAUSE = 24;// 暂停
    private final int HANDLER_SPEECH_END = 25; // 结束
    private final int TEXT_MAX_WIDTH = 474;// 文本最大长度
    /**
     * Total length read from ext.duration, default 0; it is the seek bar maximum and the ticker's
     * upper bound.
     */
    private int duration = 0;
    private String speechUrl = "";
    private long speechSize = 0L;
    private String speechContent = "";
    private SpeechProgressThread timeThread;
    private float curTextWidth = 0f;
    private IAudioController audioController;
    private LinearLayout speechLayout;
    private View speechView;
    private IMTextView translateText;
    private ImageView playImage;
    /**
     * Elapsed whole-second ticks shown by the label and the seek bar.
     */
    private int pastTime = 0;
    private SeekBar speechBar;
    private IMTextView timeText;
    private SpeechStateHandler handler;
    private IMCustomMessage messageContent;
    /**
     * Play status captured at bind time, reported alongside the message when playback finishes.
     */
    private MessagePlayStatus lastPlayStatus;
    private IMSpeechPlayAndLoadCallback audioPlayCallback;
    private ProgressBar speechLoadingView;
    private JSONObject contentJson = null;
    private JSONObject extJson = null;
    private ImkitChatMessage message;


    public ChatUserSpeechMessageHolder(Context ctx, boolean isSelf) {
        super(ctx, isSelf);
        speechLayout = (LinearLayout) itemView.findViewById(R.id.speech_layout);
        speechView = itemView.findViewById(R.id.chat_message_speech_self);
        translateText = (IMTextView) itemView.findViewById(R.id.speech_translate_text);
        playImage = (ImageView) itemView.findViewById(R.id.item_speech_play);
        speechBar = (SeekBar) itemView.findViewById(R.id.item_speech_seekbar);
        timeText = (IMTextView) itemView.findViewById(R.id.item_speech_time);
        speechLoadingView = (ProgressBar) itemView.findViewById(R.id.speech_loading_status);
    }

    public void setAudioController(IAudioController audio) {
        this.audioController = audio;
    }

    @Override
    public void setData(ImkitChatMessage message, IMCustomMessage messageContent) {
        super.setData(message, messageContent);
        this.messageContent = messageContent;
        this.message = message;
        // holderWidth comes from the base class; a width of 0 leaves the transcript's max width
        // unchanged.
        if (holderWidth > 0) {
            translateText.setMaxWidth(holderWidth - holderPadding);
        }

        speechView.setOnLongClickListener(onPopWindowLongClickListener);
        playImage.setOnClickListener(this);
        speechBar.setOnSeekBarChangeListener(this);
        // A new handler is made on each bind; a ticker started earlier keeps sending to the
        // handler it was configured with.
        handler = new SpeechStateHandler();

        // If the content is not JSON or has no "ext" object, the exception is logged and these
        // fields keep their previous or initial values.
        try {
            contentJson = new JSONObject(this.messageContent.getContent());
            extJson = contentJson.getJSONObject("ext");
            speechUrl = extJson.optString("url");
            // optInt falls back to 0 and optString to an empty string when a key is absent, so a
            // message without a transcript hides the text view below.
            duration = extJson.optInt("duration", 0);
            speechSize = extJson.optLong("size");
            speechContent = extJson.optString("content");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The callback always works on the message currently bound to this holder
        audioPlayCallback = new IMSpeechPlayAndLoadCallback() {
            @Override
            public void onAudioStarted() {
                ChatUserSpeechMessageHolder.this.message.setPlayStatus(MessagePlayStatus.PLAYING);
                LogUtil.e("SpeechHolder", "-- onAudioStarted --");
                // Start always means playback from the beginning, so elapsed time and the bar
                // restart at 0.
                pastTime = 0;
                ChatUserSpeechMessageHolder.this.message.speechStatus = SPEECH_STATUS_PLAYING;
                // The player may call back off the main thread, so view changes are posted to the
                // UI thread while status fields are set directly.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playImage.setImageResource(isSelf ? R.drawable.imkit_voice_play_pause_white : R.drawable.imkit_voice_play_pause_black);
                        setProgressBarDisplay(true);
                        speechBar.setProgress(0);
                        timeText.setText(getPrefixTime(pastTime));
                    }
                });

                // Starts a ticker counting from 0 up to duration.
                startTimeThread(handler, pastTime, duration);
                LogUtil.e("SpeechHolder", "-- updateAudioStatus audioController=" + audioController);
                // Tells the manager, through the controller set by setAudioController, that this
                // message's audio has started.
                ChatMessageManager.instance().updateAudioStatus(audioController, ChatUserSpeechMessageHolder.this.messageContent, true);
            }

            @Override
            public void onAudioResume() {
                LogUtil.e("SpeechHolder", "-- onAudioResume --");
                // With status PAUSE, the handler switches to PLAYING, shows the pause icon and
                // starts a new ticker from pastTime.
                handler.sendEmptyMessage(HANDLER_SPEECH_PLAYING);
            }

            @Override
            public void onAudioPause() {
                LogUtil.e("SpeechHolder", "-- onAudioPause --");
                handler.sendEmptyMessage(HANDLER_SPEECH_PAUSE);
            }

            @Override
            public void onAudioStop() {
                LogUtil.e("SpeechHolder", "-- onAudioStop --");
                handler.sendEmptyMessage(HANDLER_SPEECH_END);
                // Only a PLAYING message is demoted to PLAY and saved, so a stop arriving for a
                // message in another status leaves it as is.
                if (ChatUserSpeechMessageHolder.this.message.getPlayStatus() == MessagePlayStatus.PLAYING) {
                    ChatUserSpeechMessageHolder.this.message.setPlayStatus(MessagePlayStatus.PLAY);
                    ChatMessageManager.instance().updateAudioPlayStatus(ChatUserSpeechMessageHolder.this.message);
                }
            }

            @Override
            public void onAudioFinished() {
                LogUtil.e("SpeechHolder", "-- onAudioFinished --");
                handler.sendEmptyMessage(HANDLER_SPEECH_END);
                // Finishing always stores PLAY and saves it, then posts an event carrying both the
                // message and the status captured at bind time.
                ChatUserSpeechMessageHolder.this.message.setPlayStatus(MessagePlayStatus.PLAY);
                ChatMessageManager.instance().updateAudioPlayStatus(ChatUserSpeechMessageHolder.this.message);
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EventBusManager.post(new SpeechMessageFinishedEvent(ChatUserSpeechMessageHolder.this.message, lastPlayStatus));
                    }
                });
            }

            @Override
            public void onDownloadStarted() {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        speechLoadingView.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onDownloadComplete(final boolean success, final String localPath) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        speechLoadingView.setVisibility(View.GONE);
                        // A successful download path is written into ext.localFilePath and saved,
                        // so getCachePath finds the file on the next play.
                        if (success && !TextUtils.isEmpty(localPath)) {
                            putSpeechPath(ChatUserSpeechMessageHolder.this.messageContent, localPath);
                            CTChatMessageDbStore.instance().updateSpeechLocalPathForConversationAndMsgId(ChatUserSpeechMessageHolder.this.message.getPartnerJId(), ChatUserSpeechMessageHolder.this.message.getMessageId(), ChatUserSpeechMessageHolder.this.messageContent);
                        }
                    }
                });
            }
        };

        // Set to 1 when the bound message's playback is still live and can be resumed on this row.
        int isSoundExist = 0;
        // Restores a row for a message that is playing while the player is still active, or is
        // paused. The player position is read, and only if it is below duration is the player's
        // callback re-pointed at this holder so later events update this row.
        if ((message.speechStatus == SPEECH_STATUS_PLAYING && CTChatPlayerManager.getInstance(BaseContextUtil.getApplicationContext()).isPlaying())
                || message.speechStatus == SPEECH_STATUS_PAUSE) {
            pastTime = CTChatPlayerManager.getInstance(BaseContextUtil.getApplicationContext()).getCurrentPlayPosition();
            if (pastTime < duration) {
                isSoundExist = 1;
                SpeechPlayManager.instance().updateIMSpeechCallback(BaseContextUtil.getApplicationContext(), getCachePath(), audioPlayCallback);
            }
        }

        // Otherwise, for example when the player stopped or the position reached the end, the row
        // shows the not-played state.
        if (isSoundExist == 0) {
            pastTime = 0;
            message.speechStatus = SPEECH_STATUS_DEFAULT;
        }

        lastPlayStatus = message.getPlayStatus();
        if (TextUtils.isEmpty(speechContent)) {
            translateText.setText("");
            translateText.setVisibility(View.GONE);
        } else {
            translateText.setText(speechContent);
            translateText.setVisibility(View.VISIBLE);
        }

        // The bar maximum equals duration, so bar progress and pastTime share the same units.
        speechBar.setMax(duration);
        if (message.speechStatus == SPEECH_STATUS_PLAYING) {
            setProgressBarDisplay(true);
            // On a fresh bind timeThread is null, so the handler's PLAYING branch falls through to
            // its last case and starts a ticker from pastTime.
            handler.sendEmptyMessage(HANDLER_SPEECH_PLAYING);
            timeText.setText(getPrefixTime(pastTime));
            speechBar.setProgress(pastTime);
        } else if (message.speechStatus == SPEECH_STATUS_PAUSE) {
            setProgressBarDisplay(true);
            // The PAUSE message interrupts any ticker, records PAUSE and shows the start icon.
            handler.sendEmptyMessage(HANDLER_SPEECH_PAUSE);
            timeText.setText(getPrefixTime(pastTime));
            speechBar.setProgress(pastTime);
        } else {
            // Not-played state: default icon, hidden bar, and the label shows the full length,
            // e.g. duration 7 gives "0:07".
            playImage.setImageResource(isSelf ? R.drawable.imkit_voice_play_default_white : R.drawable.imkit_voice_play_default_black);
            speechBar.setVisibility(View.GONE);
            speechBar.setProgress(0);
            timeText.setText(getPrefixTime(duration));
        }
    }

    /**
     * Does not stop an earlier ticker; onDragSeekBar and the PAUSE handler interrupt the previous
     * one first.
     */
    private void startTimeThread(Handler handler, int past, int duration) {
        timeThread = new SpeechProgressThread();
        timeThread.configure(handler, past, duration);
        timeThread.start();
    }

    private void setProgressBarDisplay(boolean show) {
        if (show) {
            speechBar.setVisibility(View.VISIBLE);
        } else {
            speechBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Seeking happens only when the drag is released; progress changes during the drag are
     * ignored.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        onDragSeekBar(seekBar);
        logClickAction("c_implus_voice2text_dragprocess", message.getBizType());
    }

    /**
     * Example: dragging to 5 seeks to 5 * 1000, interrupts the old ticker and starts a new one
     * from 5, so the label then reads "0:05", "0:06" and so on.
     */
    private void onDragSeekBar(SeekBar seekBar) {
        pastTime = seekBar.getProgress();
        CTChatPlayerManager.getInstance(BaseContextUtil.getApplicationContext()).seekToProgress(pastTime * 1000);
        if (null != timeThread && timeThread.isAlive()) {
            timeThread.interrupt();
        }
        startTimeThread(handler, pastTime, duration);
        timeText.setText(getPrefixTime(pastTime));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.item_speech_play) {
            // -1 is treated the same as the default status, starting playback from the beginning.
            if (message.speechStatus == SPEECH_STATUS_DEFAULT || message.speechStatus == -1) {
                // 播放
                logClickAction("c_implus_voice2text_playinmessage", message.getBizType());
                // Any other audio playing is stopped first, so only one message plays at a time.
                if (CTChatPlayerManager.getInstance(BaseContextUtil.getApplicationContext()).isPlaying()) {
                    SpeechPlayManager.instance().stopAnyway(BaseContextUtil.getApplicationContext());
                }

                // During a P2P call nothing plays; a trace with the URL and size is logged and a
                // toast is shown.
                if (!ChatVoIPManager.isP2PCalling(view.getContext())) {
                    SpeechPlayManager.instance().playSpeechAnyway(BaseContextUtil.getApplicationContext(), message, getCachePath(), true, audioPlayCallback);
                } else {
                    Map<String, Object> melogtagcodeData = new HashMap<String, Object>();
                    melogtagcodeData.put("audioUrl", speechUrl);
                    melogtagcodeData.put("status", "empty Url onPreLoad");
                    melogtagcodeData.put("size", speechSize + "");
                    IMActionLogUtil.logDevTrace("dev_im_audio_play", melogtagcodeData);
                    ChatCommonUtil.showToast(R.string.key_im_servicechat_voip_callingnow);
                }
            } else if (message.speechStatus == SPEECH_STATUS_PLAYING) {
                // 暂停
                CTChatPlayerManager.getInstance(BaseContextUtil.getApplicationContext()).pause();
                // Status and icon change later, when the player's onAudioPause reaches the
                // handler.
                logClickAction("c_implus_voice2text_pauseinmessage", message.getBizType());
            } else if (message.speechStatus == SPEECH_STATUS_PAUSE) {
                // Resumes, then seeks to the bar position times 1000 so audio continues where the
                // bar shows; onAudioResume then sends PLAYING to the handler.
                CTChatPlayerManager.getInstance(BaseContextUtil.getApplicationContext()).resume();
                CTChatPlayerManager.getInstance(BaseContextUtil.getApplicationContext()).seekToProgress(speechBar.getProgress() * 1000);

            } else {
                // Any other status, such as END, stops the player.
                CTChatPlayerManager.getInstance(BaseContextUtil.getApplicationContext()).stop();
            }
        } else {
            super.onClick(view);
        }
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        // The long-press popup offers delete only.
        return Arrays.asList(ChatMessageManager.PopActions.DELETE);
    }

    @Override
    protected int contentResId() {
        // isSelf picks the right-hand layout for the user's own messages and the left-hand one
        // otherwise.
        return isSelf ? R.layout.imkit_chat_item_speech_right : R.layout.imkit_chat_item_speech_left;
    }

    /**
     * Lookup order: ext.localFilePath, then the preload map keyed by URL, then the stored database
     * copy. A found path is written back into the content and saved. The fallbacks run only while
     * the preload map is non-null, and the result may be empty.
     */
    private String getCachePath() {
        String localPath = getSpeechPath(messageContent);
        if (TextUtils.isEmpty(localPath) && null != Constants.preLoadAudios) {
            try {
                localPath = Constants.preLoadAudios.get(speechUrl);
                if (TextUtils.isEmpty(localPath)) {
                    localPath = loadFromDB(message);
                }
                if (!TextUtils.isEmpty(localPath)) {
                    putSpeechPath(messageContent, localPath);
                    CTChatMessageDbStore.instance().updateSpeechLocalPathForConversationAndMsgId(message.getPartnerJId(), message.getMessageId(), messageContent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return localPath;
    }

    /**
     * Rebuilds the content string by parsing, adding the path under "ext", and serializing; on
     * JSONException the content is left unchanged.
     */
    private void putSpeechPath(IMCustomMessage cm, String localPath) {
        try {
            JSONObject jsonOjb = new JSONObject(cm.getContent());
            jsonOjb.optJSONObject("ext").put("localFilePath", localPath);
            cm.setContent(jsonOjb.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns "" when the key is absent or the content is not valid JSON.
     */
    private String getSpeechPath(IMCustomMessage cm) {
        String localPath = "";
        try {
            JSONObject jsonOjb = new JSONObject(cm.getContent());
            localPath = jsonOjb.optJSONObject("ext").optString("localFilePath", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return localPath;
    }

    /**
     * Reads the stored message by id; content that is not a custom message yields "".
     */
    private String loadFromDB(IMMessage msg) {
        IMMessage _msg = CTChatMessageDbStore.instance().messageForId(msg.getMessageId());
        if (_msg.getContent() instanceof IMCustomMessage) {
            return getSpeechPath((IMCustomMessage) _msg.getContent());
        }

        return "";
    }

    /**
     * Returns the row to the not-played state. It sets status DEFAULT after the handler set END,
     * so the next tap on play starts again from the beginning.
     */
    private void resetAudioStatus() {
        setSeekBarClickable(true);
        message.speechStatus = SPEECH_STATUS_DEFAULT;
        playImage.setImageResource(isSelf ? R.drawable.imkit_voice_play_default_white : R.drawable.imkit_voice_play_default_black);
        pastTime = 0;
        speechBar.setProgress(pastTime);
        timeText.setText(getPrefixTime(duration));
        if (null != timeThread && timeThread.isAlive()) {
            timeThread.interrupt();
        }
        setProgressBarDisplay(false);
    }

    /**
     * Ticker that loops while the message is PLAYING. Each full interval it sleeps one second,
     * advances past and sends a PLAYING tick. When one interval or less remains, it sleeps that
     * remainder, disables the bar and sends END. Example: duration 3, past 0 gives two ticks, then
     * a 1 s sleep and END. An interrupt during a sleep throws, is caught, and ends the thread.
     */
    class SpeechProgressThread extends Thread {
        public Handler handler;
        public int past = 0;
        public int duration = 0;

        public void configure(Handler msgHandler, int past, int duration) {
            this.handler = msgHandler;
            this.past = past;
            this.duration = duration;
        }

        @Override
        public void run() {
            try {
                // speechStatus is read from this worker thread while the handler writes it, so
                // each tick rechecks it before sending.
                while (message.speechStatus == SPEECH_STATUS_PLAYING && null != handler) {
                    if ((duration - past) <= PLAY_INTERVAL && (duration - past) > 0) {
                        Thread.sleep((duration - past) * 1000);
                        if (message.speechStatus == SPEECH_STATUS_PLAYING) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setSeekBarClickable(false);
                                }
                            });
                            handler.sendEmptyMessage(HANDLER_SPEECH_END);
                        }
                        break;
                    } else if ((duration - past) > PLAY_INTERVAL) {
                        Thread.sleep(1000);
                        past += PLAY_INTERVAL;
                        if (message.speechStatus == SPEECH_STATUS_PLAYING) {
                            handler.sendEmptyMessage(HANDLER_SPEECH_PLAYING);
                        }
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setSeekBarClickable(false);
                            }
                        });
                        handler.sendEmptyMessage(HANDLER_SPEECH_END);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns all interaction flags on or off together, so a disabled bar cannot be dragged or
     * focused.
     */
    private void setSeekBarClickable(boolean btn) {
        if (btn) {
            speechBar.setClickable(true);
            speechBar.setEnabled(true);
            speechBar.setSelected(true);
            speechBar.setFocusable(true);
        } else {
            speechBar.setClickable(false);
            speechBar.setEnabled(false);
            speechBar.setSelected(false);
            speechBar.setFocusable(false);
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that created it in setData. Every
     * status and view change from ticks and player callbacks is applied here.
     */
    class SpeechStateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLER_SPEECH_PLAYING) {
                // Entered after a resume: the status is not yet PLAYING, so the ticker restarts
                // from the current pastTime.
                if (message.speechStatus != SPEECH_STATUS_PLAYING) {
                    // 重新开始播放,原来在播放键的图标变暂停的图标
                    message.speechStatus = SPEECH_STATUS_PLAYING;
                    playImage.setImageResource(isSelf ? R.drawable.imkit_voice_play_pause_white : R.drawable.imkit_voice_play_pause_black);
                    startTimeThread(handler, pastTime, duration);
                } else if (timeThread != null && !timeThread.isInterrupted()) {
                    pastTime += PLAY_INTERVAL;
                    if (pastTime <= duration) {
                        timeText.setText(getPrefixTime(pastTime));
                        speechBar.setProgress(pastTime);
                    } else {
                        LogUtil.e("SpeechHolder", "- 出错啦， pastTime =" + pastTime);
                    }
                } else {
                    playImage.setImageResource(isSelf ? R.drawable.imkit_voice_play_pause_white : R.drawable.imkit_voice_play_pause_black);
                    startTimeThread(handler, pastTime, duration);
                }

            } else if (msg.what == HANDLER_SPEECH_PAUSE) {
                if (null != timeThread && timeThread.isAlive()) {
                    timeThread.interrupt();
                }
                message.speechStatus = SPEECH_STATUS_PAUSE;
                playImage.setImageResource(isSelf ? R.drawable.imkit_voice_play_start_white : R.drawable.imkit_voice_play_start_black);

            } else if (msg.what == HANDLER_SPEECH_END) {
                // 播放完了
                if (message.speechStatus != SPEECH_STATUS_END) {
                    message.speechStatus = SPEECH_STATUS_END;
                    resetAudioStatus();
                }
            }
        }
    }

    /**
     * Pads single digits with a zero: 5 gives "0:05", 12 gives "0:12".
     */
    private String getPrefixTime(int pastTime) {
        return "0:" + (pastTime > 9 ? pastTime : ("0" + pastTime));
    }

    private float measureTextWidth(String text, int textSize) {
        if (StringUtil.isEmpty(text) || textSize <= 0) {
            return 0f;
        }
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        return paint.measureText(text);
    }

    @Override
    public void onViewDetachedFromWindow() {
        super.onViewDetachedFromWindow();
    }

    /**
     * A recycled row stops its ticker while playing or paused; the status stays on the message, so
     * a later bind can restore it.
     */
    @Override
    protected void onViewRecycled() {
        if (message.speechStatus == SPEECH_STATUS_PLAYING || message.speechStatus == SPEECH_STATUS_PAUSE) {
            if (timeThread != null && timeThread.isAlive()) {
                timeThread.interrupt();
                timeThread = null;
            }
        }
        super.onViewRecycled();
    }

    @Override
    public void onViewAttachedToWindow() {
        super.onViewAttachedToWindow();
    }

    /**
     * Action log with the message's business type under the "biztype" key.
     */
    protected void logClickAction(String logCode, String biz) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("biztype", biz);
        IMActionLogUtil.logCode(logCode, map);
    }
}
