/*
 * Playback lifecycle listener with argument-free hooks for prepare, resume, pause, error, stop and
 * completion.
 */
package ctrip.android.imlib.callback;

public interface CTChatPalyCallBack {
	
	public void onPrepared();
	public void onResume();
	public void onPause();
	public void onError();
	public void onStop();
	public void onComplete();
	
	
	
}
