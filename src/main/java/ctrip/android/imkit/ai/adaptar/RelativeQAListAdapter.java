/*
 * Shows related AI questions with matching words colored orange and reports a tap on any question
 * with its position and data. setData stores the session context (biz type, session id, AI token,
 * chat status), which only the exposure trace uses, posts that trace, and refreshes the list. Each
 * bind rebuilds the highlighted text from the question's highlight terms, using its keyword when
 * there are none.
 */
package ctrip.android.imkit.ai.adaptar;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imlib.sdk.implus.ai.AIQuestion;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RelativeQAListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<AIQuestion> mData;
    private LayoutInflater inflater;
    private ItemClickListener itemClickListener;
    /**
     * Session context for the trace; only logRelaQ reads these fields.
     */
    private String aiToken, customAI_sessionId, chatStatus;
    private int bizType;

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public RelativeQAListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * The trace runs on the network thread and uses the field values captured when it is
     * posted.
     */
    public void setData(int bizType, String customAI_sessionId, String aiToken, String chatStatus, List<AIQuestion> data) {
        this.bizType = bizType;
        this.customAI_sessionId = customAI_sessionId;
        this.aiToken = aiToken;
        this.chatStatus = chatStatus;
        this.mData = data;
        // Logged on every setData call before the refresh, even when the list is null or empty.
        logRelaQ(data);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.imkit_chat_item_relative_qa, parent, false);
        return new RelativeQAViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((RelativeQAViewHolder) holder).bind(inflater, mData.get(position), position, itemClickListener);
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    static class RelativeQAViewHolder extends RecyclerView.ViewHolder {
        private IMTextView textView;

        public RelativeQAViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.rel_text);
        }

        public void bind(LayoutInflater inflater, AIQuestion data, int position, ItemClickListener listener) {
            textView.setText(buildHighlightedText(data));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(position, data);
                    }
                }
            });
        }

        /**
         * Colors every occurrence of each highlight term in the question text. The text and each
         * term are escaped the same way, so a term found in the text is also found in the escaped
         * text. The escaped term then compiles to a pattern that matches the term literally in the
         * original text.
         */
        private SpannableString buildHighlightedText(AIQuestion question) {
            SpannableString spannableString = new SpannableString(question.question);
            String normalText = Utils.escapeExprSpecialWord(question.question); // 转义正则特殊字符
            // The highlights are filled in on the question object itself, so the keyword fallback
            // stays on it for later binds.
            if(question.highLights == null){
                question.highLights = new ArrayList<>();
            }
            if(question.highLights.size() == 0){
                question.highLights.add(question.keyWord);
            }
            for (String item : question.highLights) {
                item = Utils.escapeExprSpecialWord(item);
                // Empty terms are skipped. Matching runs on the unescaped spannable, so the span
                // offsets line up with the displayed text.
                if (normalText.contains(item) && !TextUtils.isEmpty(item)) {
                    // Any failure while building or applying a pattern skips only that term, and
                    // the other terms are still highlighted.
                    try {
                        Pattern pattern = Pattern.compile(item);
                        Matcher matcher = pattern.matcher(spannableString);
                        while (matcher.find()) {
                            int start = matcher.start();
                            int end = matcher.end();
                            // Opaque orange; overlapping terms each add their own span.
                            ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xffFF7700);
                            spannableString.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            return spannableString;
        }

    }

    public interface ItemClickListener {
        /**
         * Position is the raw adapter position captured at bind time.
         */
        void onClick(int position, AIQuestion data);
    }

    /**
     * The fields are copied into locals before posting, so a later setData cannot change the
     * values this trace sends; the list itself is read when the task runs.
     */
    private void logRelaQ(final List<AIQuestion> data) {
        final int logBizType = bizType;
        final String logSessionId = customAI_sessionId;
        final String logChatStatus = chatStatus;
        final String logAiToken = aiToken;
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<>();
                map.put("biztype", logBizType);
                map.put("sessionid", logSessionId);
                map.put("status", logChatStatus);
                map.put("aiToken", logAiToken);
                // The GUID list is added only for a non-empty list. Null questions are skipped,
                // but a null relationGuid is still added.
                if (data != null && data.size() > 0) {
                    List<String> guidList = new ArrayList<>();
                    for (AIQuestion aiQuestion : data) {
                        if (aiQuestion != null) {
                            guidList.add(aiQuestion.relationGuid);
                        }
                    }
                    map.put("relationguidlist", guidList);
                }
                IMActionLogUtil.logTrace("o_implus_aiguess", map);
            }
        });
    }
}
