/* Stand-in for the host app's ctrip.business.pic.picupload.ImagePicker (not part of this module): only its image record type is used. */
package ctrip.business.pic.picupload;

public class ImagePicker {
    public static class ImageInfo {
    }
}
