/* Stand-in for the host app's image loader com.ctrip.android.asyncimageloader (not part of this module): puts a loaded bitmap into its view. */
package com.ctrip.android.asyncimageloader.core.display;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface BitmapDisplayer {
    void display(Bitmap bitmap, ImageView imageView);
}
