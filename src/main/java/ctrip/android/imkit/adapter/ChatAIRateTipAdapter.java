/*
 * Backs a list-style widget of rating tag chips, recycling row views through a holder stored in
 * each view's tag. setData installs the tags to show (an empty list for null) and clears the
 * shared selected-tag list, which bind reads to paint each chip checked or normal. A tap flips the
 * chip's look by checking its current text color and passes the tag plus its new checked state to
 * the optional listener. This adapter reads and clears the selected-tag list but never adds to it.
 */
package ctrip.android.imkit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ctrip.android.imkit.R;
import ctrip.android.imkit.mbconfig.RateTagsConfig.BizRateInfo.BizRateTagsInfo.RateDetailInfo.RateTag;
import ctrip.android.kit.utils.ColorUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.List;

public class ChatAIRateTipAdapter extends BaseAdapter {

    private TipClickListener tipClickListener;

    public void setTipClickListener(TipClickListener tipClickListener) {
        this.tipClickListener = tipClickListener;
    }

    private LayoutInflater inflater;
    private List<RateTag> tipModels;
    private Context context;

    public ChatAIRateTipAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setData(List<RateTag> qaModels) {
        // Null becomes an empty list so getView can index tipModels without a null check.
        this.tipModels = qaModels == null ? new ArrayList<>() : qaModels;
        // Clearing acts on the same list object that was assigned to tags, so every chip is drawn
        // unchecked after new data until entries are added again.
        if (tags != null){
            tags.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Holds the tag texts drawn as checked; bind compares each tag's tagContent against it with
     * contains.
     */
    public List<String> tags;

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        RateTipViewHolder viewHolder;

        // The view is null only for a fresh row; otherwise the holder saved with setTag is reused
        // instead of repeating findViewById.
        if (view == null) {
            view = inflater.inflate(R.layout.imkit_item_rate_tip, viewGroup, false);
            viewHolder = new RateTipViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (RateTipViewHolder) view.getTag();
        }
        RateTag tip = tipModels.get(i);
        // A null entry becomes an empty RateTag so bind and its click handler can read tagContent.
        if (tip == null) {
            tip = new RateTag();
        }
        viewHolder.bind(tip, tags, tipClickListener);
        return view;
    }

    @Override
    public int getCount() {
        return tipModels == null ? 0 : tipModels.size();
    }

    @Override
    public Object getItem(int i) {
        return tipModels == null ? null : tipModels.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    static class RateTipViewHolder {

        private View rootView;

        private IMTextView tagView;

        public RateTipViewHolder(View view) {
            tagView = (IMTextView) view.findViewById(R.id.rate_tip);
            rootView = view;
        }

        public void bind(RateTag tip, List<String> selectedTags, TipClickListener listener) {
            String text = tip != null ? tip.tagContent : "";
            tagView.setText(text);
            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isSelected = updateTagStyle(true, selectedTags, tip.tagContent);
                    if (listener != null) {
                        listener.onClick(tip, isSelected);
                    }
                }
            });
            // Runs with isClick false so a recycled view takes its checked or normal look from
            // selectedTags instead of from the look the previous tag left behind.
            updateTagStyle(false, selectedTags, tip.tagContent);
        }

        // The checked state is read back from the current text color
        private boolean updateTagStyle(boolean isClick, List<String> selectedTags, String tip) {
            boolean isSelected = false;
            if (isClick) {
                // Example: a chip drawn checked has text color 0xff287dfa, so a tap switches it to
                // normal and returns false; any other color switches it to checked and returns
                // true.
                if (tagView.getCurrentTextColor() == 0xff287dfa) {
                    tagView.setBackgroundResource(R.drawable.imkit_rate_tip_bg_normal);
                    tagView.setTextColor(ColorUtil.getColor2(R.color.imkit_new_desc_text));
                } else {
                    tagView.setBackgroundResource(R.drawable.imkit_rate_tip_bg_checked);
                    tagView.setTextColor(0xff287dfa);
                    isSelected = true;
                }
            } else {
                // A null selectedTags list counts as nothing selected.
                if (selectedTags != null && selectedTags.contains(tip)) {
                    tagView.setBackgroundResource(R.drawable.imkit_rate_tip_bg_checked);
                    tagView.setTextColor(0xff287dfa);
                    isSelected = true;
                } else {
                    tagView.setBackgroundResource(R.drawable.imkit_rate_tip_bg_normal);
                    tagView.setTextColor(ColorUtil.getColor2(R.color.imkit_new_desc_text));
                }
            }
            return isSelected;
        }
    }

    public interface TipClickListener {
        void onClick(RateTag tip, boolean isSelected);
    }
}
