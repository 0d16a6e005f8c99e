/*
 * Wraps a RecyclerView adapter and passes every count, view type, holder creation and bind
 * straight to it at the same positions. An observer registered on the wrapped adapter repeats each
 * of its notifications on the wrapper, so the list redraws whenever the wrapped data changes.
 */
package ctrip.android.imkit.widget.pulltorefresh;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView support of PullToRefreshLayout.
 */
public class PtrRecyclerSupport {

    /**
     * Adapter that a PullToRefreshLayout's list is given in place of the adapter it wraps. The
     * rows, view types and notifications are the wrapped adapter's; the layout's load-more footer
     * is drawn by the layout itself, not as a row.
     */
    public static class RecyclerAdapterWithHF extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;

        /**
         * The cast is unchecked; it holds at runtime because each holder this wrapper binds was
         * created by the wrapped adapter's own onCreateViewHolder.
         */
        @SuppressWarnings("unchecked")
        public RecyclerAdapterWithHF(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
            mAdapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) adapter;
            // Positions pass through unchanged in every callback, since the wrapper adds no header
            // or footer rows of its own.
            mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    notifyItemRangeChanged(positionStart, itemCount);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyItemRangeInserted(positionStart, itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyItemRangeRemoved(positionStart, itemCount);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    // notifyItemMoved covers only a single item, so a move of any count is
                    // reported as a full data change and every row is rebound.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mAdapter.getItemCount();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return mAdapter.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            mAdapter.onBindViewHolder(holder, position);
        }
    }
}
