package ctrip.android.imlib.utils;

/**
 * Worker threads of the imlib classes outside the sdk package: the SDK's
 * {@link ctrip.android.imlib.sdk.utils.ThreadUtils} under this package's name, so both run login,
 * TCP, conversation and send work on the same executors.
 */
public class ThreadUtils extends ctrip.android.imlib.sdk.utils.ThreadUtils {
}
