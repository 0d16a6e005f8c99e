package ctrip.android.imlib.utils;

/**
 * Parcel helpers of the imlib models outside the sdk package: the SDK's
 * {@link ctrip.android.imlib.sdk.utils.ParcelUtil} under this package's name, so both write and
 * read the same layout.
 */
public class ParcelUtils extends ctrip.android.imlib.sdk.utils.ParcelUtil {
}
