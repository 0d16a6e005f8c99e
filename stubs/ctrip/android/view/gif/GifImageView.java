/* Stand-in for the host app's ctrip.android.view.gif.GifImageView (not part of this module): an ImageView that shows GifDrawables. */
package ctrip.android.view.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
