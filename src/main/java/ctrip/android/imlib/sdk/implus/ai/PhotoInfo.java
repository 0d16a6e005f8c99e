/*
 * Serializable holder for a photo's original width and height, plus its thumbnail and original
 * image URLs.
 */
package ctrip.android.imlib.sdk.implus.ai;

import java.io.Serializable;

public class PhotoInfo implements Serializable {
    public int originalW;
    public int originalH;
    public String thumbnail; // 缩略图url
    public String original; // 原图url
}
