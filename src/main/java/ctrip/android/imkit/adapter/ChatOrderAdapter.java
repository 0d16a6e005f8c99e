/*
 * Shows AI order cards in a RecyclerView, each with a title, up to two description lines, status
 * and price, and reports taps with the order and its adapter position. setData swaps in the list
 * by reference and redraws every row. Binding chooses which description lines to show from which
 * of desp1 and desp2 are empty, then installs a fresh click handler bound to that row.
 */
package ctrip.android.imkit.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.R;
import ctrip.android.imlib.sdk.implus.ai.AIOrderInfo;
import ctrip.android.kit.widget.IMTextView;

import java.util.List;

public class ChatOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OrderClickListener scoreClickListener;

    public void setOrderClickListener(OrderClickListener scoreClickListener) {
        this.scoreClickListener = scoreClickListener;
    }

    private LayoutInflater inflater;
    private List<AIOrderInfo> mData;

    public ChatOrderAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * The list is kept by reference; null gives zero rows.
     */
    public void setData(List<AIOrderInfo> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.imkit_pop_order_item, parent, false);
        return new OrderViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        OrderViewHolder scoreViewHolder = (OrderViewHolder) holder;
        AIOrderInfo order = mData.get(position);
        // The position passed here is the one current at bind time, and it is what the click later
        // reports.
        scoreViewHolder.bind(position, order, scoreClickListener);
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    static class OrderViewHolder extends RecyclerView.ViewHolder {

        private IMTextView titleView;
        private IMTextView subtitle1View;
        private IMTextView subtitle2View;
        private IMTextView statusView;
        private IMTextView priceView;

        public OrderViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.order_title);
            subtitle1View = itemView.findViewById(R.id.order_subtitle1);
            subtitle2View = itemView.findViewById(R.id.order_subtitle2);
            statusView = itemView.findViewById(R.id.order_status);
            priceView = itemView.findViewById(R.id.order_price);
        }

        public void bind(int position, AIOrderInfo order, OrderClickListener listener) {
            titleView.setText(order.title);

            // When both texts are empty, subtitle1 stays visible with the empty desp1 text and
            // subtitle2 is hidden, so the card keeps one subtitle line.
            if (TextUtils.isEmpty(order.desp1) && TextUtils.isEmpty(order.desp2)) {
                subtitle1View.setText(order.desp1);
                subtitle1View.setVisibility(View.VISIBLE);
                subtitle2View.setVisibility(View.GONE);
            } else {
                // Otherwise each line is shown only when its own text is non-empty; example: an
                // empty desp1 with a non-empty desp2 hides subtitle1 and shows subtitle2.
                if (!TextUtils.isEmpty(order.desp1)) {
                    subtitle1View.setText(order.desp1);
                    subtitle1View.setVisibility(View.VISIBLE);
                } else {
                    subtitle1View.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(order.desp2)) {
                    subtitle2View.setText(order.desp2);
                    subtitle2View.setVisibility(View.VISIBLE);
                } else {
                    subtitle2View.setVisibility(View.GONE);
                }
            }

            // Status and price are set as given with no emptiness check, and their visibility is
            // never changed here.
            statusView.setText(order.status);
            priceView.setText(order.price);
            // Replacing the handler on each bind keeps a recycled row from reporting a previous
            // order or position.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onClick(order, position);
                    }
                }
            });
        }
    }

    public interface OrderClickListener {
        void onClick(AIOrderInfo order, int position);
    }

}
