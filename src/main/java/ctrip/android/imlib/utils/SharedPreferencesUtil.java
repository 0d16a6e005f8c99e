package ctrip.android.imlib.utils;

/**
 * Preferences helper of the imlib classes outside the sdk package: the SDK's
 * {@link ctrip.android.imlib.sdk.utils.SharedPreferencesUtil} under this package's name, so both
 * read and write the same preferences file.
 */
public class SharedPreferencesUtil extends ctrip.android.imlib.sdk.utils.SharedPreferencesUtil {
}
