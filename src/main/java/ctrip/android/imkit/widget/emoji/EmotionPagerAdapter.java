/*
 * Serves a fixed list of page views built by the caller to a ViewPager. Each view is its own page
 * key: instantiateItem adds it to the container and returns it, destroyItem removes it, and
 * isViewFromObject matches by identity.
 */
package ctrip.android.imkit.widget.emoji;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Pager adapter over pages built by the caller; each page view is attached and detached as is.
 */
public class EmotionPagerAdapter extends PagerAdapter {
    private final List<? extends View> views;

    public EmotionPagerAdapter(List<? extends View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages, so the pager never asks instantiateItem for one.
        return views == null ? 0 : views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
