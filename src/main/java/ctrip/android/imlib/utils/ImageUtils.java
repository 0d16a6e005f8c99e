package ctrip.android.imlib.utils;

/**
 * Image helpers (thumbnails, upload copies, sizes) of the imlib file messages: the older SDK's
 * {@link com.ctrip.im.utils.ImageUtils} under this package's name.
 */
public class ImageUtils extends com.ctrip.im.utils.ImageUtils {
}
