package com.ctrip.im.utils;

/**
 * String helpers of this SDK: the SDK's {@link ctrip.android.imlib.sdk.utils.StringUtil} under
 * this package's name.
 */
public class StringUtil extends ctrip.android.imlib.sdk.utils.StringUtil {
}
