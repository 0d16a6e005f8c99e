package ctrip.android.imlib.sdk.callback;

/**
 * Feature : Callback Feature , Used by some listeners
 *
 */
public interface IMAudioMeasureCallback {

    /**
     * Errors arrive as two integer codes, what and extra; onMeasure reports one amplitude value.
     */
    void onError(int what, int extra);

    void onMeasure(int amp);
}
