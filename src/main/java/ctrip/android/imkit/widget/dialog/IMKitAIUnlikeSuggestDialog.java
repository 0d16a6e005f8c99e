/*
 * Bottom dialog that collects feedback on an AI answer. It offers preset tags from
 * AISuggestTagConfig as toggle chips in a flex layout, and a text box capped at a configured
 * length with a live counter. The selected tag texts live in suggestTags; chip taps change them,
 * setupSubmit reads them to enable submitting, and getLogData sends them with the submit log.
 * Opening logs a show event. Cancelling tells the listener and logs a cancel. Submitting tells the
 * listener, logs the tags and comment, shows a toast and dismisses.
 */
package ctrip.android.imkit.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.google.android.flexbox.FlexboxLayout;

import ctrip.android.imkit.R;
import ctrip.android.imkit.contract.ChatDetailContact;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.mbconfig.AISuggestTagConfig;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.InputMethodUtils;
import ctrip.android.imkit.utils.ResourceUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.widget.IMKitFlexBoxLayout;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.kit.widget.IMEditText;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class IMKitAIUnlikeSuggestDialog extends IMKitBaseBottomDialog {
    private Listener listener;

    private ImageView ivClose;
    private IMTextView tvSuggestTitle;
    private IMKitFlexBoxLayout flTags;
    private IMEditText etSuggestion;
    private IMTextView tvSubmit;
    private IMTextView tvTextLength;

    /**
     * Default only; onCreate replaces it from config before the counter and the length filter read
     * it.
     */
    private int MAX_LENGTH = 200;
    /**
     * Texts of the selected tag chips, created at the first chip tap; shared by the chip toggles,
     * the submit check and the submit log.
     */
    private List<String> suggestTags;
    private String messageId;
    private ChatDetailContact.IPresenter presenter;

    public IMKitAIUnlikeSuggestDialog(@NonNull Context context, ChatDetailContact.IPresenter presenter, String messageId) {
        super(context);
        this.presenter = presenter;
        this.messageId = messageId;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View layout = LayoutInflater.from(mContext).inflate(
                R.layout.imkit_dialog_ai_unlike_suggest, null);
        // Dragging over the dialog hides the keyboard; returning false leaves the event for other
        // handling.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    InputMethodUtils.hideSoftKeyboard(layout, true);
                }
                return false;
            }
        });
        setContentView(layout);

        ivClose = (ImageView) findViewById(R.id.dialog_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the overridden cancel, so both the listener and the cancel log
                // fire.
                cancel();
            }
        });

        tvSuggestTitle = (IMTextView) findViewById(R.id.dialog_suggest_title);
        String title = AISuggestTagConfig.getTitle();
        // Without a configured title, the layout's own text stays.
        if (!TextUtils.isEmpty(title)) {
            tvSuggestTitle.setText(title);
        }
        // Must be read before the counter and the filter below are built.
        MAX_LENGTH = AISuggestTagConfig.getMaxLength();

        flTags = (IMKitFlexBoxLayout) findViewById(R.id.dialog_suggest_tags);
        processTags();
        etSuggestion = (IMEditText) findViewById(R.id.dialog_suggest);
        tvTextLength = (IMTextView) findViewById(R.id.dialog_suggest_length);
        // The counter starts at zero over the limit, for example 0/200.
        String text = String.format(Locale.getDefault(), "%d/%d", 0, MAX_LENGTH);
        tvTextLength.setText(text);
        tvSubmit = (IMTextView) findViewById(R.id.dialog_suggest_submit);
        // Delegates to LengthFilter, which trims any input that would push the text past
        // MAX_LENGTH.
        InputFilter[] filters = {new InputFilter.LengthFilter(MAX_LENGTH){
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                return super.filter(source, start, end, dest, dstart, dend);
            }
        }};
        etSuggestion.setFilters(filters);
        etSuggestion.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-checked on every edit, so clearing the text can disable submit again.
                setupSubmit();
                if (s != null) {
                    if (tvTextLength != null) {
                        int length = TextUtils.isEmpty(s.toString()) ? 0 : s.toString().length();
                        String text = String.format("%d/%d", length, MAX_LENGTH);
                        SpannableString ss = new SpannableString(text);
                        // Only at the limit are the leading digits coloured red: for 200/200 the
                        // span covers characters 0 to 3, the first 200.
                        if (length == MAX_LENGTH) {
                            ss.setSpan(new ForegroundColorSpan(ResourceUtil.getColor(R.color.imkit_f5190a)), 0, String.valueOf(length).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        tvTextLength.setText(ss);
                    }
                }
            }
        });

        IMActionLogUtil.logTrace("o_implus_aianswermsg_badfeedback_show", getLogData(false, null));
    }

    private void processTags() {
        List<String> tags = AISuggestTagConfig.getTags();
        if (flTags != null && !Utils.emptyList(tags)) {
            for (String tag : tags) {
                // Null entries are skipped; each chip grows to fill leftover row width and is 32dp
                // high.
                if (tag == null) {
                    continue;
                }
                IMTextView tagView = new IMTextView(mContext);
                tagView.setTextAppearance(mContext, R.style.chat_text_14_666666);
                tagView.setGravity(Gravity.CENTER);
                tagView.setMaxLines(1);
                tagView.setEllipsize(TextUtils.TruncateAt.END);
                tagView.setIncludeFontPadding(false);
                FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, DensityUtils.dp2px(32));
                params.setFlexGrow(1);
                tagView.setPadding(DensityUtils.dp2px(15), 0,
                        DensityUtils.dp2px(15), 0);
                tagView.setBackgroundResource(R.drawable.imkit_shape_round_stroke_cccccc_25);
                tagView.setTextColor(ResourceUtil.getColor(R.color.imkit_666666));
                tagView.setText(tag);
                tagView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (suggestTags == null) {
                            suggestTags = new ArrayList<>();
                        }
                        // The chip's text is the key, so chips with identical text share one list
                        // entry.
                        String tag = tagView.getText().toString();
                        if (TextUtils.isEmpty(tag)) {
                            return;
                        }
                        // A selected chip is removed and styled grey, an unselected one is added
                        // and styled blue; submit is then re-checked.
                        if (suggestTags.contains(tag)) {
                            suggestTags.remove(tag);
                            tagView.setBackgroundResource(R.drawable.imkit_shape_round_stroke_cccccc_25);
                            tagView.setTextColor(ResourceUtil.getColor(R.color.imkit_666666));
                        } else {
                            suggestTags.add(tag);
                            tagView.setBackgroundResource(R.drawable.imkit_shape_round_stroke_287dfa_25);
                            tagView.setTextColor(ResourceUtil.getColor(R.color.imkit_new_msg_main_blue));
                        }
                        setupSubmit();
                    }
                });
                flTags.addView(tagView, params);
            }
        }
    }

    private void setupSubmit() {
        // Enabled when the text box has content, otherwise when at least one tag is selected.
        boolean enable = (etSuggestion != null) && (etSuggestion.getEditableText() != null) && (!TextUtils.isEmpty(etSuggestion.getEditableText().toString()));
        if (!enable) {
            enable = !Utils.emptyList(suggestTags);
        }
        if (tvSubmit != null) {
            tvSubmit.setEnabled(enable, ResourceUtil.getColor(R.color.imkit_999999), ResourceUtil.getColor(R.color.chat_color_ffffff));
            if (enable) {
                // The click handler is set only on the enabling path; each time that path runs, it
                // replaces the previous handler.
                tvSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onSubmit();
                        }
                        // Logs before closing, and closes with dismiss rather than cancel, so no
                        // cancel callback or cancel log follows a submit.
                        addSuggestLog(etSuggestion.getEditableText().toString());
                        ChatCommonUtil.showToast(R.string.imkit_dialog_suggest_submit_tip);
                        dismiss();
                    }
                });
            }
        }
    }

    @Override
    public void cancel() {
        // Every cancel path, the close button included, tells the listener and logs before
        // closing.
        if (listener != null) {
            listener.onCancel();
        }
        IMActionLogUtil.logTrace("c_implus_aianswermsg_badfeedback_cancel", getLogData(false, null));
        super.cancel();
    }

    @Override
    public void dismiss() {
        // Hides the keyboard through the submit view before the dialog goes away.
        InputMethodUtils.hideSoftKeyboard(tvSubmit, true);
        super.dismiss();
    }

    private void addSuggestLog(String suggestion) {
        // Nothing is logged when there are neither tags nor text.
        if (Utils.emptyList(suggestTags) && TextUtils.isEmpty(suggestion)) {
            return;
        }
        IMActionLogUtil.logTrace("c_implus_aianswermsg_badfeedback_submit", getLogData(true, suggestion));
    }

    /**
     * Common keys identify the AI token, business type, message and session; a submit also adds
     * the selected tags and the comment.
     */
    private Map<String, Object> getLogData(boolean isSubmit, String suggestion){
        Map<String, Object> logData = new HashMap<>();
        logData.put("aiToken", presenter.getView().getAIToken());
        logData.put("bizType", presenter.getView().getBizType());
        logData.put("channel", "app");
        logData.put("messageid", messageId);
        logData.put("sessionid", presenter.getSessionId());
        if (isSubmit) {
            logData.put("tags", suggestTags);
            logData.put("comment", suggestion);
        }
        return logData;
    }

    /**
     * onSubmit runs on a submit tap, onCancel on every cancel.
     */
    public interface Listener {
        void onSubmit();
        void onCancel();
    }
}
