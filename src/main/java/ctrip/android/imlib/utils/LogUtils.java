package ctrip.android.imlib.utils;

/**
 * Log helper of the imlib classes outside the sdk package. It is the SDK's
 * {@link ctrip.android.imlib.sdk.utils.LogUtils} under this package's name, so both share one
 * debug switch and one output.
 */
public class LogUtils extends ctrip.android.imlib.sdk.utils.LogUtils {
}
