/*
 * GalleryView that accepts the IM bridge's CTIMImageInfo list, copying each image's large and
 * thumbnail URLs into an ImageItem before handing the list to GalleryView.initData.
 */
package ctrip.android.kit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ctrip.android.imbridge.model.image.CTIMImageInfo;
import ctrip.base.ui.gallery.GalleryView;
import ctrip.base.ui.gallery.ImageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 适配国际化 IM图片预览
 */
public class IMGalleryView extends GalleryView {

    public IMGalleryView(Context context) {
        super(context);
    }

    public IMGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initIMData(View view, List<CTIMImageInfo> imageList, int currentIndex) {
        // A null or empty list returns without calling initData, leaving the gallery as it was.
        if (imageList != null && imageList.size() > 0) {
            List<ImageItem> list = new ArrayList<>();
            for (CTIMImageInfo imageInfo : imageList) {
                // Null entries are skipped but currentIndex is passed on unchanged, so it counts
                // positions in the filtered list.
                if (imageInfo != null) {
                    ImageItem item = new ImageItem();
                    item.largeUrl = imageInfo.largeImgUrl;
                    item.smallUrl = imageInfo.thumbImgUrl;
                    list.add(item);
                }
            }
            super.initData(view, list, currentIndex);
        }
    }

}
