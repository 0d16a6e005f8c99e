/*
 * Builds the quick-input chips for a chat input from an InputModel. The constructors inflate a
 * layout holding an arrow, a guide description and the tip container. initData then fills that
 * container with an optional rate button followed by one text chip per titled action, logs a
 * trace, and reports whether any quick input is shown. Clicks on chips and on the rate button are
 * forwarded to the AIQuickInput.InputClick passed to initData. The rate button starts disabled,
 * and enableRate switches its state on the main thread, logging when a disabled button is being
 * enabled.
 */
package ctrip.android.imkit.widget.quickinput;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ctrip.android.imbridge.model.selfmenu.IActionData;
import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.widget.IMKitFontView;
import ctrip.android.imlib.sdk.implus.ai.AIQuickInput;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.IconFont;
import ctrip.android.kit.widget.IMTextView;

import java.util.HashMap;
import java.util.Map;

public class IMQuickInputView extends FrameLayout {

    /**
     * Kept so generateQuickRateItem can inflate its layout after construction.
     */
    private Context mContext;

    private LinearLayout tipLayout;

    /**
     * Set only by generateQuickRateItem; enableRate treats null here as "no rate button exists".
     */
    private LinearLayout aiRateLayout;
    private IMKitFontView aiRateIcon;

    private IMKitFontView guideArraw;
    private IMTextView guideDesc;

    private boolean needGuideTitle;

    /**
     * Shared click target for every chip and the rate button; it stays null until initData gets a
     * non-null model, and clicks are ignored while it is null.
     */
    private AIQuickInput.InputClick mInputClick;

    public IMQuickInputView(@NonNull Context context) {
        super(context);
        inflate(context);
    }

    public IMQuickInputView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    public IMQuickInputView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context);
    }

    private void inflate(Context context) {
        this.mContext = context;

        // attachToRoot is true, so the inflated children become children of this FrameLayout and
        // the findViewById calls below can reach them.
        LayoutInflater.from(context).inflate(R.layout.imkit_chat_input_tip_layout, this, true);
        guideArraw = findViewById(R.id.quick_input_arrow);
        // The collapse icon matches the tip list's initial visible state; the arrow's click
        // listener keeps icon and visibility paired (hidden shows expand, visible shows collapse).
        guideArraw.setCode(IconFont.iconArrowCollapse);

        guideDesc = findViewById(R.id.quick_input_desc);
        tipLayout = findViewById(R.id.quick_input_layout);

    }

    /**
     * Returns true when the action list is non-empty, or otherwise when a rate button was
     * requested; a null model returns false and changes nothing. Children are appended and never
     * removed, so each call adds to the chips already present.
     */
    public boolean initData(InputModel model, AIQuickInput.InputClick inputClick) {
        boolean haveAIInput = false;
        if (model != null) {

            needGuideTitle = model.needGuideTitle;
            mInputClick = inputClick;

            if(needGuideTitle) {
                if (!TextUtils.isEmpty(model.guideText)) {
                    guideDesc.setText(model.guideText);
                    guideDesc.setVisibility(View.VISIBLE);
                } else {
                    // no guide text: show an arrow that toggles the tip list
                    guideArraw.setVisibility(View.VISIBLE);
                    guideArraw.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (tipLayout.getVisibility() == View.VISIBLE) {
                                tipLayout.setVisibility(View.GONE);
                                guideArraw.setCode(IconFont.iconArrowExpand);
                            } else {
                                tipLayout.setVisibility(View.VISIBLE);
                                guideArraw.setCode(IconFont.iconArrowCollapse);
                            }
                        }
                    });
                }
            }

            // Added before the action chips, so the rate button is always the first item in the
            // container.
            if(model.needRateButton) {
                View rateView = null;
                rateView = generateQuickRateItem();
                if(rateView != null) {
                    tipLayout.addView(rateView);
                }
            }

            //inititem
            if(!Utils.emptyList(model.resultList)) {
                // Sized to the whole list, so a null entry leaves 0 at its index: for [A type 3,
                // null, B type 5] the array is {3, 0, 5}. An entry with an empty title still
                // records its type but gets no chip.
                int[] actionCodes = new int[model.resultList.size()];
                for (int i = 0; i < model.resultList.size(); i++) {
                    final IActionData actionData = model.resultList.get(i);
                    if (actionData != null) {

                        actionCodes[i] = actionData.getType();

                        IMTextView itemView = generateQuickInputItem(actionData);
                        if (itemView != null) {
                            tipLayout.addView(itemView);
                        }
                    }
                }

                // Logged once per call whenever the list is non-empty, even if no chip was
                // actually created.
                logQuickInput(true, "o_implus_marketingmenu", model.chatId, model.sessionId, model.suppilerId, actionCodes);

                haveAIInput = true;
            }else {
                haveAIInput = model.needRateButton;
            }

        }

        return haveAIInput;
    }

    /**
     * Stores the button in fields so enableRate can reach it later; a second call replaces those
     * references. It is inflated without a parent, so its layout params are set here explicitly.
     */
    protected View generateQuickRateItem() {

        aiRateLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.imkit_chat_input_rate_item, null, false);
        aiRateIcon = aiRateLayout.findViewById(R.id.chat_ai_rate_icon);
        aiRateIcon.setCode(IconFont.iconAiRate);

        LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // The 8dp right margin spaces the button the same way as the text chips.
        itemLp.rightMargin = DensityUtils.dp2px(getContext(), 8);
        aiRateLayout.setLayoutParams(itemLp);

        aiRateLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mInputClick != null)
                    mInputClick.onClickRate(v);
            }
        });
        // Starts disabled, and Android does not deliver clicks to a disabled view, so onClickRate
        // cannot fire until enableRate(true).
        aiRateIcon.setEnabled(false);
        aiRateLayout.setEnabled(false);

        return aiRateLayout;
    }

    /**
     * Returns null for a null action or an empty title; initData skips null results.
     */
    protected IMTextView generateQuickInputItem(final IActionData actionData) {
        IMTextView itemView = null;

        if (actionData != null && !TextUtils.isEmpty(actionData.getTitle())) {
            itemView = new IMTextView(getContext());
            itemView.setTextAppearance(getContext(), R.style.chat_text_15_333333);
            itemView.setGravity(Gravity.CENTER);
            itemView.setMaxLines(1);
            itemView.setIncludeFontPadding(false);
            itemView.setBackgroundResource(R.drawable.imkit_car_tip_selector);

            LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            itemLp.rightMargin = DensityUtils.dp2px(getContext(), 8);
            itemView.setLayoutParams(itemLp);

            itemView.setText(actionData.getTitle());
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mInputClick != null)
                        mInputClick.onClickItem(actionData);
                }
            });
        }

        return itemView;
    }

    /**
     * Builds and sends the log map on the network thread so the caller is not blocked; isTrace
     * picks logTrace over logCode.
     */
    public static void logQuickInput(final boolean isTrace, final String eventCode, final String groupId, final String sessionId,final String supplierId,  final int... statusCode) {
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> logMap = new HashMap();
                logMap.put("groupid", groupId);
                logMap.put("sessionid", sessionId);
                // The supplier id is reported under the "masterhotelid" key.
                logMap.put("masterhotelid", supplierId);
                // The whole int array is stored as one value under this key, not as separate
                // codes.
                logMap.put("icontype", statusCode);

                if(isTrace) {
                    IMActionLogUtil.logTrace(eventCode, logMap);
                }else {
                    IMActionLogUtil.logCode(eventCode, logMap);
                }
            }
        });
    }

    /**
     * Returns false only when no rate button was ever generated, and true otherwise whatever
     * enable is. The trace is sent only when the button is currently disabled and is being
     * enabled. That state is read on the calling thread before any posted update runs.
     */
    public boolean enableRate(final boolean enable, String status, String sessionId) {

        boolean isRateEnable = false;

        if (aiRateLayout != null && aiRateIcon != null) {

            isRateEnable = true;

            if(!aiRateLayout.isEnabled() && enable) {
                Map<String, Object> ubtData = new HashMap<>();
                ubtData.put("sessionid", sessionId);
                ubtData.put("status", status);
                IMActionLogUtil.logTrace("o_implus_rate", ubtData);
            }

            // View state must change on the main thread; off it, the update is posted and this
            // method returns before it takes effect.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                aiRateIcon.setEnabled(enable);
                aiRateLayout.setEnabled(enable);
            } else {

                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        aiRateIcon.setEnabled(enable);
                        aiRateLayout.setEnabled(enable);
                    }
                });

            }
        }
        return isRateEnable;
    }

}
