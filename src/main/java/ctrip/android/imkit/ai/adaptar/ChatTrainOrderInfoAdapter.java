/*
 * Shows train orders in a RecyclerView, one row each with a title, a time taken from desc and an
 * optional status from subStatus. When the status is visible, each holder limits the title width
 * so the status fits on the same row. It measures the status once in a pre-draw pass and caches
 * the resulting width. The adjustment runs when a row is attached to the window, after
 * onBindViewHolder has set the status visibility.
 */
package ctrip.android.imkit.ai.adaptar;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.viewmodel.ChatQAMultiModel;
import ctrip.android.kit.widget.IMTextView;

import java.util.List;

public class ChatTrainOrderInfoAdapter extends RecyclerView.Adapter<ChatTrainOrderInfoAdapter.TrainOrderViewHolder> {

    private LayoutInflater mInflater;
    private List<ChatQAMultiModel.OrderInfo> mList;

    public ChatTrainOrderInfoAdapter(Context context, List<ChatQAMultiModel.OrderInfo> list) {
        this.mList = list;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * A first list is adopted by reference; a different list is copied into the held one with
     * clear and addAll, so a list passed to the constructor is changed in place. Passing the same
     * list again only notifies.
     */
    public void setDataList(List<ChatQAMultiModel.OrderInfo> list) {
        if (mList == null) {
            mList = list;
        } else if (mList != list) {
            mList.clear();
            mList.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public TrainOrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = mInflater.inflate(R.layout.imkit_item_chat_train_order_info, parent, false);
        return new TrainOrderViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(TrainOrderViewHolder holder, int position) {
        // The order's desc field is shown in the time slot.
        ChatQAMultiModel.OrderInfo info = mList.get(position);
        holder.setTime(info.desc);
        holder.setTitle(info.title);
        holder.setState(info.subStatus);
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public void onViewAttachedToWindow(TrainOrderViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // By attach time, bind has already shown or hidden the status, so the check inside sees
        // the current state.
        holder.adjustTitleWidth();
    }

    static class TrainOrderViewHolder extends RecyclerView.ViewHolder {

        private IMTextView titleText;
        private IMTextView timeText;
        private IMTextView stateText;
        /**
         * 0 means not measured yet; once set, the value stays cached in this holder and is reused
         * for every later row it binds.
         */
        private int maxTitleWidth = 0;//列表每项标题最大宽度

        public TrainOrderViewHolder(View rootView) {
            super(rootView);
            titleText = (IMTextView) rootView.findViewById(R.id.tv_train_order_title);
            timeText = (IMTextView) rootView.findViewById(R.id.tv_train_order_time);
            stateText = (IMTextView) rootView.findViewById(R.id.tv_train_state);
        }

        public void setTitle(String str) {
            titleText.setText(str);
        }

        public void setState(String str) {
            if (TextUtils.isEmpty(str)) {
                stateText.setVisibility(View.GONE);
            } else {
                stateText.setVisibility(View.VISIBLE);
                stateText.setText(str);
            }
        }

        public void setTime(String str) {
            timeText.setText(str);
        }

        /**
         * state可见时限制title最大宽度,为state留出位置
         */
        public void adjustTitleWidth() {
            //无state时不限制title宽度
            if (stateText.getVisibility() == View.GONE) {
                // Lifts any cap left from an earlier row, since holders are recycled.
                titleText.setMaxWidth(Integer.MAX_VALUE);
                return;
            }

            //首次根据实际测量结果计算title最大宽度,之后直接复用
            if (maxTitleWidth == 0) {
                // The pre-draw pass runs after layout, so the item's measured width is known when
                // the cap is computed.
                itemView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removed first, so the measurement runs only once per registration.
                        itemView.getViewTreeObserver().removeOnPreDrawListener(this);
                        // AT_MOST with the row's own size lets the status take its natural width
                        // while keeping it within the row.
                        int width = View.MeasureSpec.makeMeasureSpec(itemView.getMeasuredWidth(), View.MeasureSpec.AT_MOST);
                        int height = View.MeasureSpec.makeMeasureSpec(itemView.getMeasuredHeight(), View.MeasureSpec.AT_MOST);
                        stateText.measure(width, height);//手动测量保证宽度准确
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) stateText.getLayoutParams();
                        // Example: a 1000px row, a 200px status and a 20px left margin give a
                        // 780px title cap.
                        maxTitleWidth = itemView.getMeasuredWidth() - stateText.getMeasuredWidth() - params.leftMargin;
                        titleText.setMaxWidth(maxTitleWidth);
                        // Returning true lets the pending draw go ahead with the new cap.
                        return true;
                    }
                });
            } else {
                titleText.setMaxWidth(maxTitleWidth);
            }
        }
    }
}
