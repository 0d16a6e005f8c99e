package ctrip.android.imlib.sdk.callback;

/**
 * Feature : Callback Feature , Used by some listeners
 *
 */
public interface IMAudioStageCallBack {

    /**
     * Preparation reports only success or failure; neither method carries any detail.
     */
    void wellPrepared();

    void failedPrepares();
}
