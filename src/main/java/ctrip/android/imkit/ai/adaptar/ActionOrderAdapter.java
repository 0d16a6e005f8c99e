/*
 * Feeds order actions to an AdapterView as menu cells. Each cell shows the action's title and
 * reports clicks, with the cell's position, to a MenuClickListener. setData also computes the
 * pixel height of a layout with two cells per row and a 5dp gap between rows, and stores it in the
 * public height field.
 */
package ctrip.android.imkit.ai.adaptar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ctrip.android.imbridge.model.selfmenu.ActionOrder;
import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.List;

public class ActionOrderAdapter extends BaseAdapter {

    /**
     * Pixel height for the whole menu; it is 0 until setData runs.
     */
    public int height;
    
    private MenuClickListener menuClickListener;
    private LayoutInflater inflater;
    private List<ActionOrder.Action> menuModels;
    private Context context;

    public void setMenuClickListener(MenuClickListener menuClickListener) {
        this.menuClickListener = menuClickListener;
    }

    public ActionOrderAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setData(List<ActionOrder.Action> list) {
        // A null list becomes an empty one. A non-null list is kept by reference, not copied.
        menuModels = list == null ? new ArrayList<ActionOrder.Action>() : list;
        this.notifyDataSetChanged();

        // 计算高度
        int row = (menuModels.size() / 2) + menuModels.size() % 2;
        // Example: 3 actions give 1+1 = 2 rows, so height = 2×cell + 1×5dp, plus 16dp and 5dp of
        // padding.
        int rowHeight = context.getResources().getDimensionPixelSize(R.dimen.imkit_action_menu_view_height) * row + (row - 1) * DensityUtils.dp2px(context, 5);
        height = rowHeight + DensityUtils.dp2px(context, 16) + DensityUtils.dp2px(context, 5);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        OrderItemHolder holder;

        // A new cell stores its holder in the tag, and a recycled cell reuses that holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.imkit_item_chat_menu, parent, false);
            holder = new OrderItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (OrderItemHolder) convertView.getTag();
        }
        final ActionOrder.Action action = menuModels.get(position);
        holder.bind(position, action, menuClickListener);
        return convertView;
    }

    static class OrderItemHolder {
        private IMTextView contentText;
        private View rootView;

        public OrderItemHolder(View rootView) {
            this.contentText = (IMTextView) rootView.findViewById(R.id.chat_qa);
            this.rootView = rootView;
        }

        /**
         * Rebinding replaces the click listener, so a recycled cell reports its current position
         * and action. A null action shows empty text and reports null when clicked.
         */
        public void bind(final int position, final ActionOrder.Action action, final MenuClickListener listener) {
            contentText.setText(action != null ? action.title : "");
            rootView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(position, action);
                    }
                }
            });
        }
    }

    public interface MenuClickListener {
        void onClick(int index, ActionOrder.Action action);
    }

    @Override
    public int getCount() {
        return menuModels == null ? 0 : menuModels.size();
    }

    @Override
    public Object getItem(int i) {
        // A null list yields null; otherwise the list's own bounds check applies.
        return menuModels != null? menuModels.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id.
        return i;
    }
}
