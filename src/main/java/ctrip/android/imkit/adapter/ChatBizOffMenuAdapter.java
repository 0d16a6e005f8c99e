/*
 * Lists the menu entries of a BizOffModel in a RecyclerView, one row per OffMenu, with a divider
 * under every row except the last. setData swaps in the list and redraws all rows. Binding fills
 * the title and subtitle through IMViewUtil.setText, attaches a click handler that hands the row's
 * menu to the optional listener, and sets the divider by position.
 */
package ctrip.android.imkit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.IMViewUtil;
import ctrip.android.imlib.sdk.implus.ai.BizOffModel;
import ctrip.android.kit.widget.IMTextView;

import java.util.List;

public class ChatBizOffMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private MenuClickListener scoreClickListener;

    public void setMenuClickListener(MenuClickListener scoreClickListener) {
        this.scoreClickListener = scoreClickListener;
    }

    private LayoutInflater inflater;
    private List<BizOffModel.OffMenu> mData;

    public ChatBizOffMenuAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Null is accepted and yields zero rows through getItemCount.
     */
    public void setData(List<BizOffModel.OffMenu> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.imkit_pop_biz_off_item, parent, false);
        return new MenuViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MenuViewHolder scoreViewHolder = (MenuViewHolder) holder;
        BizOffModel.OffMenu order = mData.get(position);
        // The last-row flag is computed at bind time, and setData redraws every row, so a row that
        // stops being last after the list grows gets its divider back. Example: with 3 menus only
        // position 2 hides its divider.
        scoreViewHolder.bind(order, scoreClickListener, position == getItemCount() - 1);
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    static class MenuViewHolder extends RecyclerView.ViewHolder {

        private IMTextView titleView;
        private IMTextView subtitleView;
        private View dividerView;

        public MenuViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.action_title);
            subtitleView = itemView.findViewById(R.id.action_subtitle);
            dividerView = itemView.findViewById(R.id.action_divider);
        }

        public void bind(BizOffModel.OffMenu order, MenuClickListener listener, boolean isLast) {
            // The two calls differ only in the final flag, false for the title and true for the
            // subtitle; its effect lies in IMViewUtil.
            IMViewUtil.setText(titleView, order.title, false);
            IMViewUtil.setText(subtitleView, order.subTitle, true);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onClick(order);
                    }
                }
            });
            // Set on every bind because holders are reused between last and non-last positions.
            dividerView.setVisibility(isLast ? View.GONE : View.VISIBLE);
        }
    }

    public interface MenuClickListener {
        void onClick(BizOffModel.OffMenu order);
    }
}
