/*
 * IM gallery image type, identical to ImageItem; IMGalleryView copies only its URLs.
 */
package ctrip.android.kit.widget.gallery;

import ctrip.base.ui.gallery.ImageItem;

public class IMImageItem extends ImageItem {
}
