package com.ctrip.im.utils;

/**
 * Parcel helpers of this SDK's models: the SDK's {@link ctrip.android.imlib.sdk.utils.ParcelUtil}
 * under this package's name.
 */
public class ParcelUtils extends ctrip.android.imlib.sdk.utils.ParcelUtil {
}
