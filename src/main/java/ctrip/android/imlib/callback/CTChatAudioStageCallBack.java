/*
 * Callback that reports whether audio preparation succeeded or failed, with no other data passed.
 */
package ctrip.android.imlib.callback;

public interface CTChatAudioStageCallBack {
	
	public void wellPrepared();
	public void failedPrepares();
	
	
}
