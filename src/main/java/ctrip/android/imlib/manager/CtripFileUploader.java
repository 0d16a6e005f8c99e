package ctrip.android.imlib.manager;

/**
 * Uploads image and voice files of the imlib messages outside the sdk package: the SDK's
 * {@link ctrip.android.imlib.sdk.support.CtripFileUploader} under this package's name, so both
 * upload the same way; its option, result and callback types are reached through this name.
 */
public class CtripFileUploader extends ctrip.android.imlib.sdk.support.CtripFileUploader {
}
