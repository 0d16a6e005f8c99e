package ctrip.android.imlib.sdk.callback;

/**
 * Feature : Callback Feature , Used by some listeners
 *
 */
public interface IMSpeechPlayAndLoadCallback extends IMAudioPlayAndLoadCallback {

    /**
     * Adds pause and resume events to the play-and-load events it inherits.
     */
    void onAudioResume();

    void onAudioPause();
}
