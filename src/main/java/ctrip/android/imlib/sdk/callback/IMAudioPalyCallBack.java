package ctrip.android.imlib.sdk.callback;

/**
 * Feature : Callback Feature , Used by some listeners
 *
 */
public interface IMAudioPalyCallBack {

    /**
     * Each playback state has its own method; onError carries the same two integer codes.
     */
    void onStop();

    void onPause();

    void onResume();

    void onError(int what, int extra);

    void onComplete();

    void onPrepared();
}
