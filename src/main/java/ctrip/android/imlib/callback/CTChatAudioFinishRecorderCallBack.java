/*
 * Callback fired when audio recording ends, giving the recorded length in seconds and the path of
 * the file.
 */
package ctrip.android.imlib.callback;

public interface CTChatAudioFinishRecorderCallBack {
	
	public void onFinished(float seconds, String filePath);
	
	
}
