/*
 * Lists POIInfo rows in a RecyclerView and marks at most one row as selected. setData replaces the
 * list and chooses the selection by index, while updateSelection sets it directly. Each bind
 * compares the row with currentSelected to show or hide the check view. Row taps and setData both
 * report through the POIClickListener.
 */
package ctrip.android.imkit.location;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ctrip.android.imkit.R;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.List;

public class POIListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private POIClickListener poiClickListener;
    private List<POIInfo> poiListInfos;

    private LayoutInflater inflater;

    /**
     * Read by callers; null means no row is selected. It is compared by equals, which POIInfo does
     * not override, so this is reference identity.
     */
    public POIInfo currentSelected;

    public POIListAdapter(Context context){
        inflater = LayoutInflater.from(context);
    }


    public void setPoiClickListener(POIClickListener poiClickListener) {
        this.poiClickListener = poiClickListener;
    }

    /**
     * With 3 items, index 2 selects the third; -1 or 3 gives null. notifyUI redraws the list.
     * clickCallBack sends the selection to the listener with selfSelected true.
     */
    public void setData(List<POIInfo> poiList, int selectedIndex, boolean notifyUI, boolean clickCallBack){

        // A null list becomes an empty one, so getItemCount and binding work without null checks.
        poiListInfos = (poiList == null) ? new ArrayList<POIInfo>() : poiList;
        if(poiListInfos != null){
            if(selectedIndex >=0 && selectedIndex < poiListInfos.size()){
                currentSelected = poiListInfos.get(selectedIndex);
            } else{
                currentSelected = null;
            }
        } else{
            currentSelected = null;
        }

        if(notifyUI && poiListInfos != null){
            notifyDataSetChanged();
        }

        if(clickCallBack){
            // Requires setPoiClickListener to have been called before any call with clickCallBack
            // true.
            poiClickListener.onClick(currentSelected, clickCallBack);
        }

    }


    public void updateSelection(POIInfo poiInfo){
        // Redraws every row so the check mark moves to the new item.
        currentSelected = poiInfo;
        notifyDataSetChanged();
    }

    public void clearData(){
        // Leaves currentSelected unchanged.
        poiListInfos = new ArrayList<>();
        notifyDataSetChanged();
    }

    public List<POIInfo> getData(){
        return poiListInfos;
    }

    @Override
    public POIViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.imkit_item_location_poi, parent, false);
        return new POIViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        POIInfo info = poiListInfos.get(position);
        ((POIViewHolder)holder).bind(info, info.equals(currentSelected), poiClickListener);
    }

    @Override
    public int getItemCount() {

        return (poiListInfos == null) ? 0 : poiListInfos.size();
    }


    static class POIViewHolder extends RecyclerView.ViewHolder{

        private IMTextView nameView;
        private IMTextView detailView;
        private ImageView selectView;

        public POIViewHolder(View itemView) {
            super(itemView);
            nameView = (IMTextView) itemView.findViewById(R.id.poi_name);
            detailView = (IMTextView) itemView.findViewById(R.id.poi_detail);
            selectView = (ImageView) itemView.findViewById(R.id.poi_select);
        }

        public void bind(final POIInfo poiInfo, boolean selected, final POIClickListener listener){
            nameView.setText(poiInfo.title);
            // A null or empty subtitle hides the detail line, so the row shrinks to the name only.
            if(TextUtils.isEmpty(poiInfo.subTitle)){
                detailView.setVisibility(View.GONE);
            } else{
                detailView.setText(poiInfo.subTitle);
                detailView.setVisibility(View.VISIBLE);
            }

            if(selected){
                selectView.setVisibility(View.VISIBLE);
            } else{
                selectView.setVisibility(View.GONE);
            }

            // Taps report with selfSelected false, which tells them apart from setData's
            // callbacks.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        listener.onClick(poiInfo, false);
                    }
                }
            });

        }
    }

    /**
     * selfSelected is true for calls from setData and false for row taps.
     */
    public interface POIClickListener {
        void onClick(POIInfo poiInfo, boolean selfSelected);
    }
}
