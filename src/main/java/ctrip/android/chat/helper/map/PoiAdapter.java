/*
 * RecyclerView adapter for a list of places with one selected entry. updatePois replaces the list
 * and picks the selection by index, and selectPoi changes the selection directly. Each bound row
 * shows a check icon when its item equals selectedPoi. Row taps, and updatePois when asked, report
 * a place through the shared PoiClickListener, with a flag telling the listener whether the map
 * should move.
 */
package ctrip.android.chat.helper.map;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.R;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.List;

public class PoiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<PoiItem> poiList;
    private PoiClickListener listener;
    private LayoutInflater inflater;
    /**
     * Compared with equals() during binding. It may be null, in which case no row shows as
     * selected.
     */
    public PoiItem selectedPoi;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createPoiViewHolder(parent, viewType);
    }


    public PoiAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setListener(PoiClickListener listener) {
        this.listener = listener;
    }

    /**
     * A null list becomes an empty one. An index outside the list clears the selection; for
     * example, index 5 on a three-item list gives null. Rows redraw only when refresh is true.
     * With needMoveMap true, the listener must already be set, and it receives the selection even
     * when that is null.
     */
    public void updatePois(List<PoiItem> itemList, int defaultPosition, boolean refresh, boolean needMoveMap) {
        poiList = itemList == null ? new ArrayList<PoiItem>() : itemList;
        if (poiList != null) {
            if (defaultPosition >= 0 && defaultPosition < poiList.size()) {
                selectedPoi = poiList.get(defaultPosition);
            } else {
                selectedPoi = null;
            }
        } else {
            selectedPoi = null;
        }
        if (refresh && poiList != null) {
            notifyDataSetChanged();
        }
        if (needMoveMap) {
            listener.onPoiClick(selectedPoi, needMoveMap);
        }
    }

    public void selectPoi(PoiItem item) {
        this.selectedPoi = item;
        notifyDataSetChanged();
    }

    /**
     * selectedPoi is left as it was.
     */
    public void clear() {
        poiList = new ArrayList<>();
        notifyDataSetChanged();
    }

    public PoiViewHolder createPoiViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.imkit_item_location_poi, parent, false);
        return new PoiViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Holders always come from createPoiViewHolder, so the cast holds.
        PoiItem item = poiList.get(position);
        ((PoiViewHolder) holder).bind(item, item.equals(selectedPoi), listener);
    }

    @Override
    public int getItemCount() {
        // Zero before the first updatePois or clear.
        return poiList == null ? 0 : poiList.size();
    }

    static class PoiViewHolder extends RecyclerView.ViewHolder {
        private IMTextView nameView;
        private IMTextView detailView;
        private ImageView selectedIcon;

        public PoiViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.poi_name);
            detailView = itemView.findViewById(R.id.poi_detail);
            selectedIcon = itemView.findViewById(R.id.poi_select);
        }

        public void bind(final PoiItem item, boolean isSelected, final PoiClickListener listener) {
            nameView.setText(item.name);
            // Rows with no address hide the detail line. Visibility is set in both branches
            // because recycled views keep their last state.
            if(TextUtils.isEmpty(item.address)) {
                detailView.setVisibility(View.GONE);
            } else {
                detailView.setText(item.address);
                detailView.setVisibility(View.VISIBLE);
            }
            if(isSelected) {
                selectedIcon.setVisibility(View.VISIBLE);
            } else {
                selectedIcon.setVisibility(View.GONE);
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        // Taps always pass needMoveMap as false; the listener decides what a tap
                        // does to the selection.
                        listener.onPoiClick(item, false);
                    }
                }
            });
        }
    }

    public interface PoiClickListener {
        void onPoiClick(PoiItem poi, boolean needMoveMap);
    }
}
