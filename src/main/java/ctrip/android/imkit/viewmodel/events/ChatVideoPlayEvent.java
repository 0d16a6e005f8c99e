/*
 * Gathers what video playback needs from a chat message: the bound message, the converUrl string,
 * and the video URL, local path and duration read from the message content.
 */
package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMVideoMessage;

/**
 * 聊天视频点击播放
 */
public class ChatVideoPlayEvent {
    public IMMessage bindMessage;
    public String converUrl;

    public String videoUrl;
    public String localPath;
    public int videoDuration;

    public ChatVideoPlayEvent(IMMessage bindMessage, String converUrl) {
        this.bindMessage = bindMessage;
        // With a null message, or content that is not an IMVideoMessage, videoUrl and localPath
        // stay null and videoDuration stays 0. converUrl is stored either way.
        if(this.bindMessage!=null) {
            IMMessageContent content = this.bindMessage.getContent();
            if(content instanceof IMVideoMessage) {
                IMVideoMessage videoMessage = (IMVideoMessage) content;
                this.videoUrl = videoMessage.getUrl();
                this.localPath = videoMessage.getPath();
                this.videoDuration = videoMessage.getDuration();
            }
        }
        this.converUrl = converUrl;
    }
}
