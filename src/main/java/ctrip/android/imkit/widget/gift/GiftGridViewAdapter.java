/*
 * Adapts one page of a shared gift list to a grid. The page index and page size pick a slice of
 * the list, and each cell is a GiftGridViewItem bound to its gift and selection state.
 */
package ctrip.android.imkit.widget.gift;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ctrip.android.imkit.R;
import ctrip.android.imlib.sdk.implus.ai.GiftInfo;

import java.util.List;

public class GiftGridViewAdapter extends BaseAdapter {
    private Context context;
    private List<GiftInfo> lists;
    private int mIndex;
    private int mPargerSize;
    private SparseArray<Boolean> chosedMap;

    public GiftGridViewAdapter(Context context, List<GiftInfo> data, int index, int size, SparseArray<Boolean> chosedMap) {
        this.context = context;
        lists = data;
        mIndex = index;
        mPargerSize = size;
        this.chosedMap = chosedMap;
    }

    @Override
    public int getCount() {
        // Full pages hold mPargerSize cells and the last page holds the remainder; for example, 19
        // gifts with a size of 8 give pages of 8, 8 and 19 - 16 = 3.
        return ((mIndex + 1) * mPargerSize <= lists.size()) ? mPargerSize : (lists.size() - mIndex * mPargerSize);
    }

    @Override
    public GiftInfo getItem(int position) {
        return lists.get(mIndex * mPargerSize + position);
    }

    @Override
    public long getItemId(int position) {
        return (mIndex * mPargerSize + position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = View.inflate(context, R.layout.imkit_gift_gridview_item, null);
        }

        // If the inflated root is not a GiftGridViewItem, the cell is returned without any gift
        // bound to it.
        if(convertView instanceof GiftGridViewItem) {
            // Positions count from the start of this page. Adding mIndex * mPargerSize gives the
            // index into the full list, which is also the key into chosedMap.
            int giftIndex = position + mIndex * mPargerSize;
            ((GiftGridViewItem) convertView).setGift(lists.get(giftIndex), giftIndex,
                    chosedMap==null ? false : chosedMap.get(giftIndex));
        }

        return convertView;
    }
}
