/*
 * Feeds FAQ entries to an AdapterView as menu cells. Each cell shows the entry's content and
 * reports clicks, with the cell's position, to a MenuClickListener. setData also works out the
 * pixel height of a layout with two cells per row and stores it in the public height field.
 */
package ctrip.android.imkit.ai.adaptar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ctrip.android.imbridge.model.selfmenu.ActionFaq;
import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.List;

public class ActionFAQAdapter extends BaseAdapter {

    /**
     * Pixel height for the whole menu; it is 0 until setData runs.
     */
    public int height;
    
    private MenuClickListener menuClickListener;
    private LayoutInflater inflater;
    private List<ActionFaq.Faq> menuModels;
    private Context context;

    public void setMenuClickListener(MenuClickListener menuClickListener) {
        this.menuClickListener = menuClickListener;
    }

    public ActionFAQAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setData(List<ActionFaq.Faq> list) {
        // A null list becomes an empty one. A non-null list is kept by reference, not copied.
        menuModels = list == null ? new ArrayList<ActionFaq.Faq>() : list;
        this.notifyDataSetChanged();

        // 计算高度
        int row = (menuModels.size() / 2) + menuModels.size() % 2;
        // The row count rounds up: 5 items give 2+1 = 3 rows, so height = 3×cell + 2×8dp + 16dp +
        // 5dp. With an empty list, row is 0 and the result is 16dp+5dp−8dp.
        int rowHeight = context.getResources().getDimensionPixelSize(R.dimen.imkit_action_menu_view_height) * row + (row - 1) * DensityUtils.dp2px(context, 8);
        height = rowHeight + DensityUtils.dp2px(context, 16) + DensityUtils.dp2px(context, 5);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FaqItemHolder holder;

        // A new cell stores its holder in the tag, and a recycled cell reuses that holder instead
        // of looking up its views again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.imkit_item_chat_menu, parent, false);
            holder = new FaqItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (FaqItemHolder) convertView.getTag();
        }
        // Reads from the list set by setData; getCount reports 0 before then, so no cells are
        // requested.
        final ActionFaq.Faq item = menuModels.get(position);
        holder.bind(position, item, menuClickListener);
        return convertView;
    }

    static class FaqItemHolder {
        private IMTextView contentText;
        private View rootView;

        public FaqItemHolder(View rootView) {
            this.contentText = (IMTextView) rootView.findViewById(R.id.chat_qa);
            this.rootView = rootView;
        }

        /**
         * A fresh click listener on every bind makes a recycled cell report its current position
         * and entry. A null entry shows empty text but can still be clicked, passing null.
         */
        public void bind(final int position, final ActionFaq.Faq faq, final MenuClickListener listener) {
            contentText.setText(faq != null ? faq.content : "");
            rootView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(position, faq);
                    }
                }
            });
        }
    }

    public interface MenuClickListener {
        void onClick(int index, ActionFaq.Faq faq);
    }

    @Override
    public int getCount() {
        return menuModels == null ? 0 : menuModels.size();
    }

    @Override
    public Object getItem(int i) {
        // A null list yields null; otherwise the list's own bounds check applies.
        return menuModels != null ? menuModels.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable across setData calls.
        return i;
    }
}
