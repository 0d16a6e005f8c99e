/*
 * Shows a row of score icons, one per point up to a maximum, with the first score icons drawn
 * plain and the rest tinted, and can report taps by position. Callers set the listener and call
 * setData, which redraws every item. onBindViewHolder passes each position, and whether it lies
 * below the score, to ScoreViewHolder.bind, which sets the tint and the click handler.
 */
package ctrip.android.imkit.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ctrip.android.imkit.R;

public class ChatScoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private ScoreClickListener scoreClickListener;
    private int score, maxScore;
    private boolean canEdit;

    public void setScoreClickListener(ScoreClickListener scoreClickListener) {
        this.scoreClickListener = scoreClickListener;
    }

    public ChatScoreAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Example: setData(5, 3, true) gives five items; positions 0 to 2 show untinted, 3 and 4
     * tinted, and all five are clickable.
     */
    public void setData(int max, int score, boolean canEdit) {
        this.maxScore = max;
        this.score = score;
        this.canEdit = canEdit;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View varyingView = inflater.inflate(R.layout.imkit_item_chat_score, parent, false);
        return new ScoreViewHolder(varyingView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ScoreViewHolder scoreViewHolder = (ScoreViewHolder) holder;
        // position < score marks an item selected, so the score counts selected items from the
        // start; a score of 0 selects none.
        scoreViewHolder.bind(canEdit, position, position < score, scoreClickListener);
    }

    @Override
    public int getItemCount() {
        // The item count is the maximum itself, so nothing shows until setData sets a positive
        // max.
        return maxScore;
    }

    static class ScoreViewHolder extends RecyclerView.ViewHolder {
        private ImageView scoreImage;

        public ScoreViewHolder(View itemView) {
            super(itemView);
            scoreImage = (ImageView) itemView.findViewById(R.id.score_item_img);
        }

        /**
         * Both branches reset the colour filter and the click handler, because a recycled holder
         * keeps whatever an earlier bind set on it.
         */
        public void bind(boolean isCanEdit, final int position, boolean isSelected, final ScoreClickListener listener) {
            if (isSelected) {
                scoreImage.clearColorFilter();
            } else {
                scoreImage.setColorFilter(0xffc8c8c8, PorterDuff.Mode.SRC_ATOP);
            }
            if(isCanEdit){
                scoreImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // Reports the zero-based position; with a null listener the tap does
                            // nothing.
                            listener.onClick(position);
                        }
                    }
                });
            } else {
                scoreImage.setOnClickListener(null);
                scoreImage.setClickable(false);
            }
        }


    }

    public interface ScoreClickListener {
        void onClick(int position);
    }
}
