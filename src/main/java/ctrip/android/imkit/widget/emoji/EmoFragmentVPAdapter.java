/*
 * Pager adapter over a fixed list of emoji fragments that are already built, one page each, with
 * the list held by reference.
 */
package ctrip.android.imkit.widget.emoji;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class EmoFragmentVPAdapter extends FragmentPagerAdapter {

    private List<BaseEmoFragment> datas = null;

    public EmoFragmentVPAdapter(FragmentManager fm, List<BaseEmoFragment> data) {
        super(fm);
        this.datas = data;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the list's existing instance; FragmentPagerAdapter asks only when its manager
        // holds no fragment for that page.
        return datas.get(position);
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Defers to FragmentPagerAdapter, which detaches the fragment rather than removing it.
        super.destroyItem(container, position, object);
    }


}
