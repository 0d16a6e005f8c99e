/*
 * Draws a score picker in a RecyclerView, one image per slot, and reports taps as zero-based slot
 * indexes when editing is allowed. updateData sets the current score and edit flag and redraws
 * every slot. A slot below the current score shows the filled icon for that score; any other slot
 * shows its own default icon. While the score is 0, every slot also shows its text label from
 * getScoreSimpleDesc.
 */
package ctrip.android.imkit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.R;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMTextView;

public class ChatScoreAdapterNew extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Public and static, so changing it changes the slot count of every instance; the icon and
     * label helpers only have distinct results for 1 to 5.
     */
    public static int maxScore = 5;
    /**
     * Starts at 0, meaning no score, until updateData is called; 0 shows labels under all slots.
     */
    private int userScore;
    private boolean canEdit;

    private ScoreClickListener scoreClickListener;

    public void setScoreClickListener(ScoreClickListener scoreClickListener) {
        this.scoreClickListener = scoreClickListener;
    }

    private LayoutInflater inflater;

    /**
     * The initial score is 0 here; updateData supplies the real one.
     */
    public ChatScoreAdapterNew(Context context, boolean canEdit) {
        inflater = LayoutInflater.from(context);
        this.canEdit = canEdit;
        notifyDataSetChanged();
    }


    public void updateData(int score, boolean canEdit) {
        userScore = score;
        this.canEdit = canEdit;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.imkit_item_chat_score, parent, false);
        return new ScoreViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ScoreViewHolder scoreViewHolder = (ScoreViewHolder) holder;
        // The edit flag and score are copied into the holder's click handler at bind time, so a
        // change only reaches the handlers through the redraw that updateData requests.
        scoreViewHolder.bind(canEdit, position, userScore, scoreClickListener);
    }

    /**
     * Slot count follows maxScore, not any data list.
     */
    @Override
    public int getItemCount() {
        return maxScore;
    }

    static class ScoreViewHolder extends RecyclerView.ViewHolder {

        private ImageView scoreImage;
        private IMTextView simpleDescView;

        public ScoreViewHolder(@NonNull View itemView) {
            super(itemView);
            scoreImage = (ImageView) itemView.findViewById(R.id.score_item_img);
            simpleDescView = (IMTextView) itemView.findViewById(R.id.score_simple_desc);
        }

        public void bind(boolean canEdit, int index, int currentScore, ScoreClickListener clickListener) {
            // Example: score 3 gives slots 0 to 2 the filled three-score icon, and slots 3 and 4
            // the default four and five icons.
            if (index < currentScore) {
                scoreImage.setImageResource(scoreIconRes(currentScore));
            } else {
                scoreImage.setImageResource(defaultScoreIconRes(index + 1));
            }

            if (currentScore == 0) {
                simpleDescView.setVisibility(View.VISIBLE);
                // Labels are looked up by slot number index + 1, so slot 0 shows the level-one
                // text.
                simpleDescView.setText(getScoreSimpleDesc(index + 1));
            } else {
                simpleDescView.setVisibility(View.GONE);
            }

            scoreImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (canEdit && clickListener != null) {
                        // Passes the zero-based index, so tapping the third slot reports 2, which
                        // corresponds to a score of 3.
                        clickListener.onClick(index);
                    }
                }
            });
        }

        /**
         * Any value other than 2 to 5, including 0 or negatives, falls to the level-one default
         * icon.
         */
        private int defaultScoreIconRes(int score) {
            if (score == 5) {
                return R.drawable.imkit_rate_s_default_five;
            } else if (score == 4) {
                return R.drawable.imkit_rate_s_default_four;
            } else if (score == 3) {
                return R.drawable.imkit_rate_s_default_three;
            } else if (score == 2) {
                return R.drawable.imkit_rate_s_default_two;
            } else {
                return R.drawable.imkit_rate_s_default_one;
            }
        }

        /**
         * The filled icon is chosen by the overall score, so all filled slots share one picture;
         * values outside 2 to 5 map to the level-one icon.
         */
        private int scoreIconRes(int score) {
            if (score == 5) {
                return R.drawable.imkit_rate_score_five;
            } else if (score == 4) {
                return R.drawable.imkit_rate_score_four;
            } else if (score == 3) {
                return R.drawable.imkit_rate_score_three;
            } else if (score == 2) {
                return R.drawable.imkit_rate_score_two;
            } else {
                return R.drawable.imkit_rate_score_one;
            }
        }
    }

    /**
     * Public and static so a score can be labelled without an adapter instance; like the icon
     * helpers, anything other than 2 to 5 returns the level-one string.
     */
    public static String getScoreSimpleDesc(int score) {
        if (score == 5) {
            return StringResUtil.getString2(R.string.key_im_servicechat_commentlevelstar5);
        } else if (score == 4) {
            return StringResUtil.getString2(R.string.key_im_servicechat_commentlevelstar4);
        } else if (score == 3) {
            return StringResUtil.getString2(R.string.key_im_servicechat_commentlevelstar3);
        } else if (score == 2) {
            return StringResUtil.getString2(R.string.key_im_servicechat_commentlevelstar2);
        } else {
            return StringResUtil.getString2(R.string.key_im_servicechat_commentlevelstar1);
        }
    }

    public interface ScoreClickListener {
        void onClick(int score);
    }
}
