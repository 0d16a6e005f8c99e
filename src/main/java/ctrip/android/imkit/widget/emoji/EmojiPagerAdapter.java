/*
 * Serves prebuilt grid pages to a ViewPager. Each page's key object is the GridView itself. It is
 * added to the pager when the page is instantiated and removed when the page is destroyed, and the
 * array keeps it, so the same instance comes back when the user scrolls back.
 */
package ctrip.android.imkit.widget.emoji;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

public class EmojiPagerAdapter extends PagerAdapter {
	 
    private final GridView[] gridViewList;
 
    public EmojiPagerAdapter(GridView[] gridViewList) {
        this.gridViewList = gridViewList;
    }
 
    @Override
    public int getCount() {
        return gridViewList.length;
    }
 
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The identity check works because instantiateItem returns the view itself as the page's
        // key.
        return view == object;
    }
 
    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }
 
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(gridViewList[position]);
    }
 
    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView(gridViewList[position]);
        return gridViewList[position];
    }
 
}
