/* Stand-in for the host app's image gallery ctrip.base.ui.gallery.GalleryView (not part of this module): a full-size pager over the given images, loaded with CtripImageLoader (small image first, then the large one); initData shows it at the given image, a tap or finishPageView hides it. */
package ctrip.base.ui.gallery;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ctrip.business.imageloader.CtripImageLoader;
import ctrip.business.imageloader.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

public class GalleryView extends FrameLayout {

    private final ViewPager viewPager;
    private final List<ImageItem> items = new ArrayList<>();

    public GalleryView(Context context) {
        this(context, null);
    }

    public GalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                final ImageItem item = items.get(position);
                final ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishPageView();
                    }
                });
                DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
                if (item.smallUrl != null && !item.smallUrl.equals(item.largeUrl)) {
                    CtripImageLoader.getInstance().displayImage(item.smallUrl, imageView, options, null);
                }
                CtripImageLoader.getInstance().displayImage(item.largeUrl, imageView, options, null);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        setVisibility(GONE);
    }

    public void initData(View progressView, List<ImageItem> imageItems, int currentPosition) {
        items.clear();
        items.addAll(imageItems);
        viewPager.getAdapter().notifyDataSetChanged();
        viewPager.setCurrentItem(Math.max(0, Math.min(currentPosition, items.size() - 1)), false);
        setVisibility(VISIBLE);
    }

    public boolean isViewPagerVisiable() {
        return getVisibility() == VISIBLE;
    }

    public void finishPageView() {
        setVisibility(GONE);
    }
}
