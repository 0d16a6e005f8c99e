/*
 * Gallery view that takes IM image items and passes them to the GalleryView base as plain
 * ImageItem objects carrying only the large and small URLs.
 */
package ctrip.android.kit.widget.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ctrip.base.ui.gallery.GalleryView;
import ctrip.base.ui.gallery.ImageItem;

import java.util.ArrayList;
import java.util.List;

public class IMGalleryView extends GalleryView{
    public IMGalleryView(Context context) {
        super(context);
    }

    public IMGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initIMData(View progressView, List<IMImageItem> resDatas, int currentPosition) {
        // A null or empty list returns without calling initData, so the gallery keeps whatever it
        // held before.
        if (resDatas != null && resDatas.size() > 0) {
            List<ImageItem> items = new ArrayList<>();
            for (IMImageItem resData : resDatas) {
                // Null entries are dropped, so items after one shift down by one while
                // currentPosition is passed on unchanged.
                if (resData != null) {
                    ImageItem item = new ImageItem();
                    item.largeUrl = resData.largeUrl;
                    item.smallUrl = resData.smallUrl;
                    items.add(item);
                }
            }
            super.initData(progressView, items, currentPosition);
        }
    }
}
