/* Stand-in for the host app's ctrip.business.pic.album.model.ImagePickerImageInfo (not part of this module): one picked image (file paths). */
package ctrip.business.pic.album.model;

public class ImagePickerImageInfo {
    public String imagePath;
    public String thumbnailPath;
    public String originImagePath;
    public boolean isFromCamera;
}
