/*
 * Fills a RecyclerView with a vertical list of phrase strings taken from a JSONArray and reports
 * the tapped phrase to a listener. bindList wires together three private pieces: a
 * LinearLayoutManager, a divider decoration that draws thin lines between rows, and an adapter.
 * The adapter inflates one row per array item and hands every row holder the same listener.
 */
package ctrip.android.imkit.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.R;
import ctrip.android.kit.widget.IMTextView;

import org.json.JSONArray;

public class ChatPhraseUtils {
    /**
     * Each call adds one more divider decoration on top of any already present, so repeated calls
     * on one RecyclerView stack dividers.
     */
    public static void bindList(RecyclerView recyclerView, JSONArray phrases, final OnPhraseClickListener listener) {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.addItemDecoration(new PhraseDividerDecoration(recyclerView.getContext()));
        recyclerView.setAdapter(new PhraseAdapter(recyclerView.getContext(), phrases, listener));
    }

    public interface OnPhraseClickListener {
        void onPhraseClicked(String phrase);
    }

    private static class PhraseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private IMTextView titleView;
        private OnPhraseClickListener listener;

        public PhraseViewHolder(View itemView, OnPhraseClickListener listener) {
            super(itemView);
            this.listener = listener;
            itemView.setOnClickListener(this);
            titleView = (IMTextView) itemView.findViewById(R.id.tv_phrase_title);
        }

        public void setTitle(String title) {
            this.titleView.setText(title);
        }

        @Override
        public void onClick(View v) {
            // Reports the text currently shown in the row, which is the phrase bound to its
            // position. A null listener makes taps do nothing.
            if (listener != null) {
                listener.onPhraseClicked(titleView.getText().toString());
            }
        }
    }

    private static class PhraseDividerDecoration extends RecyclerView.ItemDecoration {
        private Paint paint;

        private float lineWidth;

        public PhraseDividerDecoration(Context context) {
            this.paint = new Paint();
            this.paint.setAntiAlias(true);
            this.paint.setColor(context.getResources().getColor(R.color.imkit_E9ECF0));
            // The stroke is half a dp: if one dp is 3 px, the line is 1.5 px wide.
            this.lineWidth = 1.0f * DensityUtils.dp2px(context, 1) / 2;
            this.paint.setStrokeWidth(lineWidth);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDrawOver(c, parent, state);
            int count = parent.getChildCount();
            // Stops before the last attached child, so no line is drawn under the bottom visible
            // row.
            for (int i = 0; i < count - 1; i++) {
                final View child = parent.getChildAt(i);
                // Offsets by half the stroke so the centred line lies just below the child's
                // bottom edge instead of overlapping it.
                final float top = child.getBottom() + lineWidth / 2;
                c.drawLine(child.getLeft(), top, child.getRight(), top, paint);
            }
        }
    }

    private static class PhraseAdapter extends RecyclerView.Adapter<PhraseViewHolder> {
        private LayoutInflater inflater;
        private JSONArray phrases;
        private OnPhraseClickListener listener;

        public PhraseAdapter(Context context, JSONArray phrases, final OnPhraseClickListener listener) {
            this.inflater = LayoutInflater.from(context);
            this.phrases = phrases;
            this.listener = listener;
        }

        @Override
        public PhraseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.imkit_item_chat_phrase, parent, false);
            return new PhraseViewHolder(itemView, listener);
        }

        @Override
        public void onBindViewHolder(PhraseViewHolder holder, int position) {
            // optString yields an empty string for a position the array lacks.
            holder.setTitle(phrases.optString(position));
        }

        @Override
        public int getItemCount() {
            // A null array shows no rows instead of failing.
            return phrases == null ? 0 : phrases.length();
        }
    }
}
