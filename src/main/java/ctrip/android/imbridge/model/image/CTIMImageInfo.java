/*
 * Holds the original, large and thumbnail versions of one image, each as a URL and a local path,
 * plus a camera flag.
 */
package ctrip.android.imbridge.model.image;

public class CTIMImageInfo {
    /**
     * 是否来自相机拍照
     */
    public boolean isFromCamera;
    public String originImgUrl;
    public String originImgPath;
    public String largeImgUrl;
    public String largeImgPath;
    public String thumbImgUrl;
    public String thumbImgPath;
}
