/*
 * Shows a bottom dialog where the user edits one to three questions in a list and submits them to
 * the server. The dialog owns the question list qData, and the adapter displays that same list.
 * Each row's text watcher writes typed text straight into its question object, then reports back
 * through ItemClickListener, which funnels into changeQAData. Adding and deleting rows also go
 * through changeQAData, which redraws the list and greys the add button at the cap. Send drops
 * blank questions, posts the trimmed texts, reports the outcome to C2BDialogListener and logs it;
 * closing goes through cancel, which notifies and logs separately.
 */
package ctrip.android.imkit.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;

import ctrip.android.imkit.R;
import ctrip.android.imkit.contract.ChatDetailContact;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.manager.IMLoadingManager;
import ctrip.android.imkit.utils.InputMethodUtils;
import ctrip.android.imkit.utils.ResourceUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.widget.FixedLinearLayoutManager;
import ctrip.android.imkit.widget.IMKitFontView;
import ctrip.android.imkit.widget.IMScrollView;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.implus.ai.AIC2BQuestion;
import ctrip.android.imlib.sdk.implus.ai.C2BQuestionAPI;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.IMDialogHelper;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.utils.IconFont;
import ctrip.android.kit.widget.IMEditText;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * C2B问题编辑弹窗
 */
public class IMKitC2BQADialog extends IMKitBaseBottomDialog {
    public static final String ACTION_QUESTION = "EBKQuestionEdit";
    public static final String ACTION_JUMP = "jumpToEBK";
    public static final String ACTION_SEND = "sendToEBK";
    private static final int minQLimit = 1; //最小问题数量
    private static final int maxQLimit = 3; //最大问题数量
    /**
     * Supplies the partner id, biz type and session id used by the request and by both trace logs.
     */
    private ChatDetailContact.IPresenter mPresenter;
    private IMKitFontView fvClose;
    private View vAdd;
    private IMTextView tvAddText;
    private IMKitFontView fvAddIcon;
    private RecyclerView qaList;
    private IMTextView tvSend;

    private C2BQAAdapter qaAdapter;
    /**
     * The dialog passes this same list object to the adapter, so text typed into a row lands here
     * without copying; it starts with one entry.
     */
    private List<AIC2BQuestion> qData;

    private C2BDialogListener c2BDialogListener;
    /**
     * Prefills the first row and is later compared against the sent texts to set the isinclude
     * trace flag.
     */
    private String originDefaultQ;

    public IMKitC2BQADialog(@NonNull Context context, String originDefaultQ, ChatDetailContact.IPresenter presenter, C2BDialogListener c2BDialogListener) {
        super(context);
        this.mPresenter = presenter;
        this.c2BDialogListener = c2BDialogListener;
        this.originDefaultQ = originDefaultQ;

        //先构建一个
        AIC2BQuestion q = new AIC2BQuestion();
        // The first row starts with the preset question, which may be null or empty; a blank row
        // is still shown but is dropped on send.
        q.question = this.originDefaultQ;
        qData = new ArrayList<>();
        qData.add(q);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IMScrollView scrollView = (IMScrollView) LayoutInflater.from(mContext).inflate(R.layout.imkit_dialog_c2b_qa, null);
        // Dragging the scroll view or the list hides the keyboard; returning false leaves the
        // event unconsumed, so scrolling and taps still work.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE){
                    InputMethodUtils.hideSoftKeyboard(scrollView, true);
                }
                return false;
            }
        };
        scrollView.setOnTouchListener(onTouchListener);
        setContentView(scrollView);

        fvClose = findViewById(R.id.c2b_qa_close);
        fvClose.setCode("\ue940");
        fvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the overridden cancel, so the listener callback and the close trace
                // both fire.
                cancel();
            }
        });
        vAdd = findViewById(R.id.c2b_qa_add);
        tvAddText = findViewById(R.id.c2b_qa_add_text);
        fvAddIcon = findViewById(R.id.c2b_qa_add_icon);
        fvAddIcon.setCode(IconFont.MORE);
        qaList = findViewById(R.id.c2b_qa_list);
        qaList.setOnTouchListener(onTouchListener);
        tvSend = findViewById(R.id.c2b_qa_send);
        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodUtils.hideSoftKeyboard(tvSend, true);
                // Blank and whitespace-only questions are filtered out here, so a dialog holding
                // only empty rows shows the none tip instead of sending.
                List<AIC2BQuestion> effectiveList = getEffectiveList();
                if (Utils.emptyList(effectiveList)){
                    ChatCommonUtil.showToast(R.string.imkit_dialog_c2b_qa_none_tip);
                }else {
                    // The dialog stays open until the request succeeds, so a failed send can be
                    // tried again; the callback clears loading, notifies the listener and logs the
                    // result.
                    sendToServer(effectiveList);
                }

            }
        });

        qaAdapter = new C2BQAAdapter(mContext);
        qaAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onDelete(final AIC2BQuestion question) {
                // Only a row with text asks for confirmation, and an empty row is removed at once;
                // the left button does nothing, leaving the row in place.
                if (question != null && !TextUtils.isEmpty(question.question)){
                    IMDialogHelper.createDialog(getContext(), StringResUtil.getString2(R.string.imkit_dialog_c2b_qa_delete_tip),
                            null,
                            StringResUtil.getString2(R.string.imkit_dialog_c2b_qa_delete_confirm),
                            StringResUtil.getString2(R.string.key_common_tip_hotelchat_cancel),
                            new IMDialogHelper.MultiClickCallback() {
                                @Override
                                public void onLeftClick2() {

                                }

                                @Override
                                public void onRightClick2() {
                                    changeQAData(QType.DELETE, question);
                                }
                            });
                }else {
                    changeQAData(QType.DELETE, question);
                }
            }

            @Override
            public void onInputChanged(AIC2BQuestion question) {
                changeQAData(QType.MODIFY, question);
            }
        });
        qaList.setAdapter(qaAdapter);
        FixedLinearLayoutManager layoutManager = new FixedLinearLayoutManager(mContext);
        qaList.setLayoutManager(layoutManager);
        // Index 0 gives the first row focus and opens the keyboard on it when the dialog first
        // appears.
        qaAdapter.setData(qData, 0);

        vAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the three-question cap before appending; at the cap the button only shows
                // a toast.
                if (checkMaxLimit()){
                    ChatCommonUtil.showToast(R.string.imkit_dialog_c2b_qa_max_tip);
                }else {
                    changeQAData(QType.ADD, null);
                }
            }
        });
    }

    /**
     * Posts the trimmed, non-blank question texts as one request; the loading dialog is shown
     * before the call and hidden first thing in the callback, whatever the outcome.
     */
    private void sendToServer(final List<AIC2BQuestion> effectiveList){
        if (Utils.emptyList(effectiveList)){
            return;
        }
        final List<String> list = new ArrayList<>();
        for (AIC2BQuestion item: effectiveList){
            // Trimming is repeated here because getEffectiveList keeps the original objects, so a
            // row typed as "  Is there parking?  " is sent as "Is there parking?".
            if (item != null && item.question != null && !TextUtils.isEmpty(item.question.trim())){
                list.add(item.question.trim());
            }
        }
        IMLoadingManager.instance().refreshLoadingDialog(mContext, true);
        IMHttpClientManager.instance().sendRequest(
                new C2BQuestionAPI.C2BRequest(mPresenter.getPartnerId(), mPresenter.getView().getBizType(), list, mPresenter.getSessionId()),
                C2BQuestionAPI.C2BResponse.class, new IMResultCallBack<C2BQuestionAPI.C2BResponse>() {
                    @Override
                    public void onResult(ErrorCode errorCode, C2BQuestionAPI.C2BResponse response, Exception e) {
                        IMLoadingManager.instance().refreshLoadingDialog(mContext, false);

                        boolean isSuccess = false;
                        // Success needs transport success, a non-null response and status, and a
                        // status code of 0; any other case shows the generic error toast.
                        if (errorCode == ErrorCode.SUCCESS && response != null && response.status != null && response.status.code == 0){
                            isSuccess = true;
                        }else {
                            ChatCommonUtil.showCommonErrorToast();
                        }

                        // The listener is told the outcome of every attempt, so a retried send
                        // calls onSubmit once per try.
                        if (c2BDialogListener != null){
                            c2BDialogListener.onSubmit(isSuccess);
                        }

                        boolean isInclude = false;
                        // Compared against the trimmed texts, so a preset with surrounding spaces
                        // would not match; a null or empty preset always gives N.
                        if (!TextUtils.isEmpty(originDefaultQ) && list.contains(originDefaultQ)){
                            isInclude = true;
                        }
                        logQSend(isSuccess, isInclude, list.size());

                        if (isSuccess){
                            dismiss();
                        }
                    }
                });
    }

    private void sendUIData(){
        //卡片ui
        String custom = "{\"cardTitle\":\"已将问题发送给酒店\",\"quesList\":[{\"question\":\"酒店有床吗？\",\"answer\":\"没有，睡地窖\",\"questionId\":\"待确认字段，是否需要？\"},{\"question\":\"酒店有床吗？\",\"answer\":\"没有，睡地窖\",\"questionId\":\"待确认字段，是否需要？\"}]}";
        try {
            JSONObject json = new JSONObject(custom);
            json.put("quesList", JSON.toJSON(qData));
            mPresenter.addUICustomMessage("通知消息", "CBZ51", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies one edit to qData and, for add and delete, redraws the list with the row at index
     * focused and recolours the add button. The watcher has already written the text into the
     * question object, so MODIFY only re-stores that same object.
     */
    private void changeQAData(QType type, AIC2BQuestion question) {
        int index = 0;
        switch (type) {
            case MODIFY:
                int location = qData.indexOf(question);
                if (location >= 0){
                    qData.set(location, question);
                }
                // Returns without redrawing, because a rebind from inside the text watcher would
                // call setText on the field being typed in.
                return;
            case DELETE:
                // The index stays 0, so after a removal focus moves to the first row.
                if (qData != null && question != null){
                    qData.remove(question);
                }
                break;
            case ADD:
                if (qData == null){
                    qData = new ArrayList<>();
                }
                qData.add(new AIC2BQuestion());
                // The new blank row is the last one, so it receives focus; going from two rows to
                // three gives index 2, and the cap is then reached.
                index = qData.size() - 1;
                break;
            default:
                return;
        }
        // Recomputed after every add or delete: grey at three rows and blue below, so deleting
        // from three rows back to two restores the blue.
        int addColor = ResourceUtil.getColor(checkMaxLimit() ? R.color.imkit_cccccc : R.color.imkit_new_msg_main_blue);
        tvAddText.setTextColor(addColor);
        fvAddIcon.setTextColor(addColor);
        qaAdapter.setData(qData, index);
    }

    private boolean checkMaxLimit() {
        // True at three or more rows; a null list counts as under the cap.
        return qData != null && qData.size() >= maxQLimit;
    }

    /**
     * Returns null for an empty list; otherwise returns a new list of the original objects whose
     * text is non-blank after trimming, which may be empty.
     */
    private List<AIC2BQuestion> getEffectiveList() {
        if (Utils.emptyList(qData)) {
            return null;
        }
        List<AIC2BQuestion> eList = new ArrayList<>();
        for (AIC2BQuestion item : qData) {
            if (item != null && item.question != null && !TextUtils.isEmpty(item.question.trim())) {
                eList.add(item);
            }
        }
        return eList;
    }

    /**
     * Reached from the close icon and from any other cancel of the dialog, but not from the
     * dismiss after a successful send, so onCancel and the close trace mark only abandoning the
     * dialog.
     */
    @Override
    public void cancel() {
        if (c2BDialogListener != null){
            c2BDialogListener.onCancel();
        }
        InputMethodUtils.hideSoftKeyboard(tvSend, true);
        logDialogCancel();
        super.cancel();
    }

    private void logDialogCancel(){
        // The trace map is built and sent on the network thread via ThreadUtils, reading the
        // presenter from that thread.
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("biztype", String.valueOf(mPresenter.getView().getBizType()));
                params.put("sessionid", mPresenter.getSessionId());
                IMActionLogUtil.logTrace("c_implus_ebkjumpcard_editclose", params);
            }
        });
    }

    /**
     * Records one send attempt: isinclude is Y when the preset question was among those sent,
     * issuccess is the outcome and qnum is the count of non-blank questions sent, for example 2.
     */
    private void logQSend(final boolean isSuccess, final boolean isInclude, final int size){
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("biztype", String.valueOf(mPresenter.getView().getBizType()));
                params.put("sessionid", mPresenter.getSessionId());
                params.put("isinclude", isInclude ? "Y" : "N");
                params.put("issuccess", isSuccess ? "Y" : "N");
                params.put("qnum", String.valueOf(size));
                IMActionLogUtil.logTrace("c_implus_ebkjumpcard_editsend", params);
            }
        });
    }

    /**
     * Row callbacks from the adapter to the dialog: onDelete fires when the delete icon is tapped,
     * and onInputChanged fires after each text change.
     */
    public interface ItemClickListener {
        void onDelete(AIC2BQuestion question);
        void onInputChanged(AIC2BQuestion question);
    }

    /**
     * Shows one editable row per question and tells the row at selectedIndex to take focus when
     * bound.
     */
    public static class C2BQAAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater;
        private List<AIC2BQuestion> mData;
        private int selectedIndex = 0;
        private ItemClickListener itemClickListener;

        public C2BQAAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public void setItemClickListener(ItemClickListener itemClickListener){
            this.itemClickListener = itemClickListener;
        }

        /**
         * A null or empty list is replaced by a fresh list holding one blank question, so the list
         * never renders zero rows; every call redraws all rows.
         */
        public void setData(List<AIC2BQuestion> data, int index) {
            if (Utils.emptyList(data)) {
                data = new ArrayList<>();
                data.add(new AIC2BQuestion());
            }
            mData = data;
            selectedIndex = index;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.imkit_dialog_c2b_qes_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Keeps this holder out of the recycled-view pool; onBind adds a new text watcher each
            // time, and a pooled holder would still carry watchers tied to another row's question.
            holder.setIsRecyclable(false);
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            // Only the row whose position equals selectedIndex is told to take focus.
            viewHolder.onBind(position, getItemCount(), (position == selectedIndex), mData.get(position), itemClickListener);
        }

        @Override
        public int getItemCount() {
            return mData == null ? 0 : mData.size();
        }
    }

    /*******************************************************************************************************
     * *******************************************************************************************************
     * item 构建
     * *******************************************************************************************************
     * *******************************************************************************************************
     */

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Character cap per question, enforced by the input filter below.
         */
        private static final int MAX_LENGTH = 100;
        private IMTextView tvQATitle;
        private IMEditText etQAEdit;
        private IMKitFontView bQADelete;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvQATitle = itemView.findViewById(R.id.qa_index);
            etQAEdit = itemView.findViewById(R.id.qa_edit);
            bQADelete = itemView.findViewById(R.id.qa_delete);
        }

        public void onBind(int index, int count, boolean onFocus, final AIC2BQuestion question, final ItemClickListener clickListener) {
            // Row labels are one-based, so position 0 shows the title text followed by 1.
            tvQATitle.setText(StringResUtil.getString2(R.string.imkit_dialog_c2b_qa_desc_title) + (index + 1));
            // The text is set before this bind's watcher is added, so filling the field does not
            // trigger that watcher.
            etQAEdit.setText(question.question);
            InputFilter filter = new InputFilter.LengthFilter(MAX_LENGTH){
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // The toast shows only when non-empty text is inserted into a field already at
                    // 100 characters; a paste that overflows from 98 characters is cut to 100 by
                    // the parent filter with no toast.
                    if (source.length() > 0 && dest.length() >= MAX_LENGTH) {
                        ChatCommonUtil.showToast(String.format(StringResUtil.getString2(R.string.imkit_dialog_c2b_qa_length_limit), MAX_LENGTH));
                    }

                    return super.filter(source, start, end, dest, dstart, dend);
                }
            };
            etQAEdit.setFilters(new InputFilter[]{filter});
            etQAEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String str = s != null ? s.toString() : "";
                    // Writes into the question object that qData also holds, then notifies the
                    // dialog.
                    question.question = str;
                    if (clickListener != null){
                        clickListener.onInputChanged(question);
                    }
                }
            });
            // Focus is requested only when this row is the selected one and lacks focus already;
            // the keyboard call is posted so it runs after the current bind.
            if (!etQAEdit.hasFocus() && onFocus) {
                etQAEdit.requestFocus();
                etQAEdit.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodUtils.showSoftKeyboard(etQAEdit);
                    }
                });
            }
            // The delete icon shows only when there is more than one row, so the last remaining
            // row cannot be removed.
            if (count > minQLimit) {
                bQADelete.setVisibility(View.VISIBLE);
                bQADelete.setCode("\ue92d");
                bQADelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null){
                            clickListener.onDelete(question);
                        }
                    }
                });
            } else {
                bQADelete.setVisibility(View.GONE);
            }
        }
    }

    /*******************************************************************************************************
     * *******************************************************************************************************
     * 数据变更类型
     * *******************************************************************************************************
     * *******************************************************************************************************
     */

    public enum QType {
        /**
         * MODIFY updates in place without redrawing, while DELETE and ADD redraw the list and
         * refresh the add button colour.
         */
        MODIFY, DELETE, ADD
    }

    /*******************************************************************************************************
     * *******************************************************************************************************
     * 回调
     * *******************************************************************************************************
     * *******************************************************************************************************
     */

    public interface C2BDialogListener{
        /**
         * Called after every send response with whether the request succeeded.
         */
        void onSubmit(boolean isSuccess);
        /**
         * Called from cancel, never after a successful submit, which closes through dismiss.
         */
        void onCancel();
    }
}
