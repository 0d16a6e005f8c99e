/*
 * Draws a row of emoji category tabs from a list of CategoryIndicatorModel, showing each model's
 * icon and marking the selected one with a highlight background and two side marks. Taps and long
 * presses go to an OnClickItemListener along with the whole list, so the listener can change
 * isSelected flags and refresh. The list is kept by reference, not copied, so edits to it show
 * after a notify call on this adapter.
 */
package ctrip.android.imkit.widget.emoji;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.R;

import java.util.List;

public class CategoryIndicatorAdapter extends RecyclerView.Adapter<CategoryIndicatorAdapter.CategoryViewHolder> {

    private List<CategoryIndicatorModel> datas;
    private LayoutInflater mInflater;
    private Context context;
    private OnClickItemListener onClickItemListener;

    public CategoryIndicatorAdapter(Context context, List<CategoryIndicatorModel> datas) {
        this.datas = datas;
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.imkit_emoji_category_indicator_item, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        final CategoryViewHolder viewHolder = holder;
        final List<CategoryIndicatorModel> data = datas;
        final CategoryIndicatorModel item = datas.get(position);

        // Click handlers are attached only when a listener was set before this bind; rows bound
        // earlier keep whatever they had.
        if (onClickItemListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, through getLayoutPosition,
                    // rather than captured at bind time, so it reflects where the row is now.
                    int pos = viewHolder.getLayoutPosition();
                    onClickItemListener.onItemClick(viewHolder.itemView, pos, data);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = viewHolder.getLayoutPosition();
                    onClickItemListener.onItemLongClick(viewHolder.itemView, pos, data);
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }

        holder.categoryIcon.setImageDrawable(item.icon);
        // Both branches set the background and both marks, because a recycled holder may still
        // show the previous row's selection state.
        if(item.isSelected) {
            holder.categoryIcon.setBackgroundResource(R.color.imkit_new_chat_input_more_bg);
            holder.markLeft.setVisibility(View.VISIBLE);
            holder.markRight.setVisibility(View.VISIBLE);
        } else {
            holder.categoryIcon.setBackgroundResource(R.color.chat_color_transparent);
            holder.markLeft.setVisibility(View.GONE);
            holder.markRight.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * Caches the icon view and the two selection marks found in the item layout, so binding does
     * no lookups.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder {

        public ImageView categoryIcon;
        public View markLeft;
        public View markRight;

        public CategoryViewHolder(View view) {
            super(view);
            categoryIcon = (ImageView) view.findViewById(R.id.category_indicator_btn);
            markLeft = view.findViewById(R.id.category_indicator_d1);
            markRight = view.findViewById(R.id.category_indicator_d2);
        }

    }

    public void setOnClickItemListener(OnClickItemListener onClickItemListener) {
        this.onClickItemListener = onClickItemListener;
    }

    /**
     * 声明接口
     */
    public interface OnClickItemListener {
        //点击事件
        void onItemClick(View view, int pos, List<CategoryIndicatorModel> data);
        //长按事件
        void onItemLongClick(View view, int pos, List<CategoryIndicatorModel> data);
    }

}
