/*
 * Binds a voice message bubble: it shows the duration, an unread dot and a width that grows with
 * the duration, and a tap starts or stops playback through AudioPlayManager. Each bind builds a
 * fresh playback callback that updates the message's play status, ChatMessageManager's record of
 * what is playing through the shared audioController, the play animation (switched on the UI
 * thread) and the stored local path after a download. If the message is already playing when
 * bound, the new callback is handed to playAudioAnyway. getCachePath resolves a local file from
 * the message or the preload map, saving any path it finds.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import ctrip.android.imkit.R;
import ctrip.android.imkit.contract.IAudioController;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.dependent.ChatVoIPManager;
import ctrip.android.imkit.manager.AudioPlayManager;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.AudioMessageFinishedEvent;
import ctrip.android.imlib.sdk.callback.IMAudioPlayAndLoadCallback;
import ctrip.android.imlib.sdk.constant.MessagePlayStatus;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMAudioMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.Constants;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.widget.IMTextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatUserAudioMessageHolder extends BaseChatUserMessageHolder<IMAudioMessage> {

    private IMTextView tvTime;
    private ImageView tvImage;
    private ProgressBar pbLoading;
    private View contentView;
    private View readStatus;
    /**
     * Replaced on every setData and passed into each playAudioAnyway call.
     */
    private IMAudioPlayAndLoadCallback audioPlayCallback;
    /**
     * Set from outside through setAudioController. ChatMessageManager uses it to ask whether this
     * content is playing and to record start and stop.
     */
    private IAudioController audioController;
    private IMAudioMessage messageContent;
    private IMMessage message;
    /**
     * Pixel bounds for the bubble width, read from dimension resources in the constructor.
     */
    private int minContent;
    private int maxContent;
    /**
     * Play status captured at bind time, before this bind's playback changes it. The finished
     * event carries this field as it stands when that event is posted.
     */
    private MessagePlayStatus lastPlayStatus;

    public void setAudioController(IAudioController audioController) {
        this.audioController = audioController;
    }

    public ChatUserAudioMessageHolder(Context context, boolean isSelf) {
        super(context, isSelf);
        tvTime = (IMTextView) itemView.findViewById(R.id.recorder_time);
        tvImage = (ImageView) itemView.findViewById(R.id.id_recorder_anim);
        pbLoading = (ProgressBar) itemView.findViewById(R.id.loading_status);
        contentView = itemView.findViewById(R.id.recorder_length);
        readStatus = itemView.findViewById(R.id.read_status);
        contentView.setOnClickListener(this);
        contentView.setOnLongClickListener(onPopWindowLongClickListener);
        minContent = context.getResources().getDimensionPixelSize(R.dimen.imkit_new_audio_msg_min_width);
        maxContent = context.getResources().getDimensionPixelSize(R.dimen.imkit_new_audio_msg_max_width);
    }

    @Override
    public void setData(ImkitChatMessage imMessage, IMAudioMessage audioMessage) {
        super.setData(imMessage, audioMessage);
        this.messageContent = audioMessage;
        this.message = imMessage;

        // Resets to the idle drawable, since a recycled view may still show a playing animation.
        tvImage.setBackgroundResource(isSelf ? R.drawable.chat_v_anim_self : R.drawable.chat_v_anim_other);

        // Final copies keep the callback tied to the message it was built for, even after the
        // holder's fields are rebound to another message.
        final IMMessage boundMessage = message;
        final IMAudioMessage boundContent = messageContent;
        audioPlayCallback = new IMAudioPlayAndLoadCallback() {

            @Override
            public void onAudioStarted() {
                boundMessage.setPlayStatus(MessagePlayStatus.PLAYING);
                ChatMessageManager.instance().updateAudioStatus(audioController, boundContent, true);
                // The drawable swap runs on the UI thread. The cast assumes the play drawable is
                // an AnimationDrawable.
                ThreadUtils.runOnUiThread(new Runnable() {

                    public void run() {
                        tvImage.setBackgroundResource(isSelf ? R.drawable.chat_play_self : R.drawable.chat_play_other);
                        AnimationDrawable animationDrawable = (AnimationDrawable) tvImage.getBackground();
                        animationDrawable.start();
                    }
                });
            }

            @Override
            public void onAudioStop() {
                // Acts only while the status is still PLAYING, so a stop after a finish does not
                // persist or redraw again.
                if(boundMessage.getPlayStatus() == MessagePlayStatus.PLAYING) {
                    boundMessage.setPlayStatus(MessagePlayStatus.PLAY);
                    ChatMessageManager.instance().updateAudioPlayStatus(boundMessage);
                    ChatMessageManager.instance().updateAudioStatus(audioController, boundContent, false);
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvImage.setBackgroundResource(isSelf ? R.drawable.chat_v_anim_self : R.drawable.chat_v_anim_other);
                        }
                    });
                }
            }

            @Override
            public void onAudioFinished() {
                // Unlike a stop, finishing always resets the status to PLAY, persists it and
                // clears the manager's record.
                boundMessage.setPlayStatus(MessagePlayStatus.PLAY);
                ChatMessageManager.instance().updateAudioPlayStatus(boundMessage);
                ChatMessageManager.instance().updateAudioStatus(audioController, boundContent, false);
                ThreadUtils.runOnUiThread(new Runnable() {

                    public void run() {
                        tvImage.setBackgroundResource(isSelf ? R.drawable.chat_v_anim_self : R.drawable.chat_v_anim_other);
                        EventBusManager.post(new AudioMessageFinishedEvent(boundMessage, lastPlayStatus));
                    }
                });
            }

            @Override
            public void onDownloadStarted() {
                ThreadUtils.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        pbLoading.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onDownloadComplete(final boolean success, final String path) {
                ThreadUtils.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        pbLoading.setVisibility(View.GONE);
                        // On success with a non-empty path, the file location is kept on the
                        // content and stored per conversation and message id, so later binds can
                        // find it.
                        if (success && !TextUtils.isEmpty(path)) {
                            boundContent.setPath(path);
                            CTChatMessageDbStore.instance().updateAudioLocalPathForConversationAndMsgId(boundMessage.getPartnerJId(), boundMessage.getMessageId(), boundContent);
                        }
                    }
                });
            }
        };

        // The duration is followed by a double quote, for example 12 shows as 12".
        tvTime.setText(messageContent.getDuration() + "\"");
        lastPlayStatus = message.getPlayStatus();
        if (null != readStatus) {
            // The dot shows only for UNPLAY messages; the view may be missing from a layout, hence
            // the null check.
            readStatus.setVisibility(message.getPlayStatus() == MessagePlayStatus.UNPLAY ? View.VISIBLE : View.GONE);
        }
        // Playback is reattached only when a playing state is recorded and there is a URL or a
        // local path to play.
        if ((message.getPlayStatus() == MessagePlayStatus.PLAYING
                || ChatMessageManager.instance().isAudioPlaying(audioController, messageContent))
                && (!TextUtils.isEmpty(messageContent.getUrl()) || !TextUtils.isEmpty(messageContent.getPath()))) {
            AudioPlayManager.instance().playAudioAnyway(itemView.getContext(), message, getCachePath(), true, audioPlayCallback);
        }

        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        // Grows by 5dp per unit of duration above minContent, then is clamped. For example, at
        // density 3 with duration 10 this gives 150 pixels plus minContent.
        params.width = DensityUtils.dp2px(itemView.getContext(), 5) * messageContent.getDuration() + minContent;
        if (params.width < minContent) {
            params.width = minContent;
        }
        if (params.width > maxContent) {
           params.width = maxContent;
        }
    }

    @Override
    public void onClick(View v) {
        // Logs the tap, hides the unread dot at once, then picks one of four cases.
        if (v == contentView) {
            Map<String, Object> tags = new HashMap<>();
            tags.put("msgId", null == message ? "" : message.getMessageId());
            tags.put("chatType", isGroupChat ? "groupchat" : "chat");
            IMActionLogUtil.logCode("c_im_message_audio", tags);

            // 消息点击后直接隐藏未分消息状态
            if (readStatus != null) {
                readStatus.setVisibility(View.GONE);
            }
            // With neither a URL nor a path there is nothing to play, so only a dev trace is
            // written.
            if (TextUtils.isEmpty(messageContent.getUrl()) && TextUtils.isEmpty(messageContent.getPath())) {
                Map<String, Object> tags2 = new HashMap<>();
                tags2.put("audioUrl", messageContent.getUrl());
                tags2.put("status", "empty Url onClick");
                tags2.put("size", "" + messageContent.getSize());
                IMActionLogUtil.logDevTrace("dev_im_audio_play", tags2);
            } else if (ChatMessageManager.instance().isAudioPlaying(audioController, messageContent)) {
                AudioPlayManager.instance().stopAnyway(itemView.getContext());
                ChatMessageManager.instance().updateAudioStatus(audioController, messageContent, false);
            } else if (!ChatVoIPManager.isP2PCalling(v.getContext())) {
                AudioPlayManager.instance().playAudioAnyway(itemView.getContext(), message, getCachePath(), true, audioPlayCallback);
            }  else {
                Map<String, Object> tags3 = new HashMap<>();
                tags3.put("audioUrl", messageContent.getUrl());
                tags3.put("status", "empty Url onPreLoad");
                tags3.put("size", "" + messageContent.getSize());
                IMActionLogUtil.logDevTrace("dev_im_audio_play", tags3);
                ChatCommonUtil.showToast(R.string.key_im_servicechat_voip_callingnow);
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        // The long-press menu offers only delete.
        return Arrays.asList(ChatMessageManager.PopActions.DELETE);
    }

    @Override
    protected int contentResId() {
        // Own and incoming messages use mirrored layouts.
        return isSelf ? R.layout.imkit_chat_item_audio_right : R.layout.imkit_chat_item_audio_left;
    }

    /**
     * Returns the stored path if there is one. Otherwise it looks up the URL in
     * Constants.preLoadAudios, and a hit is saved on the content and in the database so later
     * binds skip the lookup. Any exception is printed, and the path may then be empty or null.
     */
    private String getCachePath() {
        String path = messageContent.getPath();
        if (TextUtils.isEmpty(path) && null != Constants.preLoadAudios) {
            try {
                path = Constants.preLoadAudios.get(messageContent.getUrl());
                if (!TextUtils.isEmpty(path)) {
                    messageContent.setPath(path);
                    CTChatMessageDbStore.instance()
                            .updateAudioLocalPathForConversationAndMsgId(message.getPartnerJId(), message.getMessageId(), messageContent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return path;
    }
}
