/* Stand-in for the host app's ctrip.base.ui.gallery.ImageItem (not part of this module): one image of the gallery (large and small URL). */
package ctrip.base.ui.gallery;

public class ImageItem {
    public String largeUrl;
    public String smallUrl;
}
