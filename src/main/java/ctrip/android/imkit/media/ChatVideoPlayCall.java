/*
 * Called when the play button is pressed with no player bound.
 */
package ctrip.android.imkit.media;

/**
 * 控制器在没有播放器时请求播放的回调接口
 */
public interface ChatVideoPlayCall {
    public void playVideo();
}
