/*
 * IM image pick type that adds no members to ImagePicker.ImageInfo.
 */
package ctrip.android.kit.widget.gallery;

import ctrip.business.pic.picupload.ImagePicker;

public class IMImageInfo extends ImagePicker.ImageInfo{
}
