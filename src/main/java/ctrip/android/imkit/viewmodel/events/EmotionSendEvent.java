/*
 * Holds the single emotion item info passed to the constructor.
 */
package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imkit.widget.emoji.GifEmotionItemInfo;

/**
 * GIF表情发送事件
 */
public class EmotionSendEvent {
    public GifEmotionItemInfo emotionItemInfo;

    public EmotionSendEvent(GifEmotionItemInfo itemInfo) {
        this.emotionItemInfo = itemInfo;
    }
}
