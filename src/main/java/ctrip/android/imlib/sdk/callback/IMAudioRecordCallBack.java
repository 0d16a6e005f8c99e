package ctrip.android.imlib.sdk.callback;

/**
 * Feature : Callback Feature , Used by some listeners
 *
 */
public interface IMAudioRecordCallBack {

    /**
     * The duration is a float, so a recording can last a fractional number of seconds.
     */
    void onFinished(float totalSeconds, String filePath);
}
