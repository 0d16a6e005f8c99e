/*
 * Shows a video message as a cover thumbnail with its file size and duration, and posts a play
 * event when the cover is tapped. setData stores the message, derives the cover URL from the video
 * URL, then loads the cover. For the user's own messages it reads the local file when that file
 * exists, and otherwise it loads the cover from the server. A failed local load also falls back to
 * the server cover. The constructor registers the holder on the event bus and onReleaseHolder
 * unregisters it, so each holder has to be released to end that registration.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import ctrip.android.imbridge.callback.CTIMDrawableLoadCallback;
import ctrip.android.imkit.R;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.ChatVideoPlayEvent;
import ctrip.android.imkit.widget.OverlayImageView;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMVideoMessage;
import ctrip.android.imlib.sdk.utils.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatUserVideoMessageHolder extends
        BaseChatUserMessageHolder<IMVideoMessage> {

    private OverlayImageView ivImage;

    private TextView tvVideoSize;

    private TextView tvVideoTime;

    private IMVideoMessage videoMessage;

    private String videoCover;

    /**
     * Holds the chat message given to setData; the click handler reads it, so taps before the
     * first setData do nothing.
     */
    private IMMessage message;

    private OverlayImageView playImageView;

    /**
     * The list is reused across calls; getPopActions empties and refills it, so it holds only
     * DELETE after each call.
     */
    List<ChatMessageManager.PopActions> popActionsList = new ArrayList<>();

    public ChatUserVideoMessageHolder(Context context, boolean self) {
        super(context, self);
        // register EventBus
        EventBusManager.register(this);
        this.ivImage = (OverlayImageView) itemView
                .findViewById(R.id.chat_message_video);
        tvVideoSize = (TextView) itemView
                .findViewById(R.id.tv_video_size);
        tvVideoTime = (TextView) itemView
                .findViewById(R.id.tv_video_time);
        playImageView = (OverlayImageView) itemView.findViewById(R.id.img_play);
        this.ivImage
                .setOnLongClickListener(onPopWindowLongClickListener);
        this.ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (message == null) {
                    return;
                }

                // Playing needs both message content and a non-empty video URL; the event carries
                // the derived cover so the player can show it.
                if (message.getContent() != null && !TextUtils.isEmpty(videoMessage.getUrl())) {
                    EventBusManager.post(new ChatVideoPlayEvent(message, videoCover));
                }
            }
        });

        // The listener removes itself on the first pre-draw, then pins the layout params to the
        // measured size, so the first measured size stays fixed.
        ivImage.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        ivImage.getViewTreeObserver().removeOnPreDrawListener(this);
                        ViewGroup.LayoutParams layoutParams = ivImage.getLayoutParams();
                        layoutParams.width = ivImage.getMeasuredWidth();
                        layoutParams.height = ivImage.getMeasuredHeight();
                        ivImage.setLayoutParams(layoutParams);
                        return true;
                    }
                });
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setData(ImkitChatMessage chatMessage,
                        IMVideoMessage message) {
        this.message = chatMessage;
        ivImage.setImageLength(180, 320); //固定h／w ratio
        playImageView.setImageLength(180, 320); //固定h／w ratio
        // The fixed image lengths are set before the base setData runs.
        super.setData(chatMessage, message);
        String path = message.getPath();
        videoMessage = message;
        // The cover must be derived first because loadCoverFromServerUrl reads videoCover,
        // including when it is called later as the local-load fallback.
        getVideoCover(videoMessage);
        // Only the user's own messages may have a local file; received messages always use the
        // server cover.
        if (isSelf) {
            if (TextUtils.isEmpty(path)) {
                loadCoverFromServerUrl(message);
            } else {
                File file = new File(path);
                if (!file.exists()) {
                    loadCoverFromServerUrl(message);
                } else { // 尝试读取缩略图
                    loadCoverFromLocal(message);
                }
            }
        } else {
            loadCoverFromServerUrl(message);
        }

        tvVideoSize.setText(StringUtil.sizeFormatNum2String(message
                .getSize()));
        // When the duration formats to an empty string, the label falls back to "0:00".
        if (!TextUtils
                .isEmpty(StringUtil.formatVideoTime(message.getDuration()))) {
            tvVideoTime.setText(StringUtil.formatVideoTime(message
                    .getDuration()));
        } else {
            tvVideoTime.setText("0:00");
        }
    }

    private void loadCoverFromLocal(final IMVideoMessage videoMessage) {
        // With no context, the method returns without loading anything, which leaves the current
        // image in place.
        if (ivImage.getContext() == null) {
            return;
        }

        IMImageLoaderUtil.displayCommonImg(videoMessage.getPath(), ivImage, new CTIMDrawableLoadCallback() {
            @Override
            public void onLoadingStarted(String s, ImageView imageView) {

            }

            @Override
            public void onLoadingFailed(String s, ImageView imageView, Throwable throwable) {
                // When the local thumbnail cannot be read, the cover falls back to the server copy
                // derived in getVideoCover.
                loadCoverFromServerUrl(videoMessage);
            }

            @Override
            public void onLoadingComplete(String s, ImageView view, Drawable drawable) {
                view.setImageDrawable(drawable);
            }
        });
    }

    /**
     * Builds the cover URL by putting the cover name in the video URL's directory. For example,
     * url "a/b/v.mp4" with cover "c.jpg" gives "a/b/c.jpg". When the URL is empty or has no "/",
     * the cover stays null.
     */
    private void getVideoCover(IMVideoMessage imVideoMessage) {
        String videoUrl;
        // The reset stops a recycled holder from showing the previous message's cover.
        videoCover = null;
        videoUrl = imVideoMessage.getUrl();
        if (!TextUtils.isEmpty(videoUrl)) {
            int index = videoUrl.lastIndexOf("/");
            if (index > -1) {
                videoCover = videoUrl.substring(0, index + 1) + imVideoMessage.getCover();
            }
        }
    }

    private void loadCoverFromServerUrl(IMVideoMessage imVideoMessage) {
        if (TextUtils.isEmpty(videoCover)) {
            // With no derived cover, an empty path is passed to the loader instead of null.
            IMImageLoaderUtil.displayCommonImg("", ivImage);
        } else {
            IMImageLoaderUtil.displayCommonImg(videoCover, ivImage);
        }
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        if (popActionsList != null && popActionsList.size() > 0) {
            popActionsList.clear();
        }
        popActionsList.add(ChatMessageManager.PopActions.DELETE);
        return popActionsList;
    }

    @Override
    protected int contentResId() {
        return isSelf ? R.layout.imkit_chat_item_video_right
                : R.layout.imkit_chat_item_video_left;
    }

    @Override
    public void onReleaseHolder() {
        super.onReleaseHolder();
        // This call pairs with the register call in the constructor.
        EventBusManager.unregister(this);
    }
}
