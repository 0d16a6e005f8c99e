package ctrip.android.imlib.sdk.callback;

/**
 * Feature : Callback Feature , Used by some listeners
 *
 */
public interface IMAudioPlayAndLoadCallback {

    void onAudioStarted();

    void onAudioStop();

    void onAudioFinished();

    void onDownloadStarted();

    /**
     * The download result comes as a success flag plus a local path string.
     */
    void onDownloadComplete(boolean status, String localPath);
}
