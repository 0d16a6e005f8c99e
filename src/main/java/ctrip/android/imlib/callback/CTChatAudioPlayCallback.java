/*
 * Listener for playing an audio message: it reports when the download starts and whether it
 * succeeded, then when playback starts, finishes or stops.
 */
package ctrip.android.imlib.callback;

public interface CTChatAudioPlayCallback {
	
	public void onDownloadStarted();
	public void onDownloadComplete(boolean success, String filepath);
	public void onAudioStarted();
	public void onAudioFinished();
	public void onAudioStop();
	
	
}
