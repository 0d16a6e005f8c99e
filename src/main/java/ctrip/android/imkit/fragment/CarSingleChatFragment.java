/*
 * Single chat page that shows a row of quick-tip chips. After the activity is created it requests
 * tips from IMKitServiceManager. On a successful, non-empty result it moves to the UI thread and
 * adds one text chip per tip that has text into chat_car_tip_layout. Tapping a chip copies that
 * tip's detail into the input and moves the cursor to its end. Messages get business type "108",
 * and the input bar starts in the INPUT_TIP state.
 */
package ctrip.android.imkit.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.R;
import ctrip.android.imkit.service.IMKitServiceManager;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.viewmodel.CarTipModel;
import ctrip.android.imkit.widget.chat.ChatMessageInputBar;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.widget.IMTextView;

import java.util.List;

public class CarSingleChatFragment extends SingleChatFragment {

    private LinearLayout tipLayout;

    public static CarSingleChatFragment newInstance(ChatActivity.Options chatOptions) {
        CarSingleChatFragment fragment = new CarSingleChatFragment();
        fragment.setArguments(chatOptions);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        IMKitServiceManager.getCarTips(new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorCode, Object o, Exception e) {
                // Unchecked cast: the callback's result object is taken as a list of CarTipModel.
                handleCarTips(errorCode, (List<CarTipModel>) o, e);
            }

            public void handleCarTips(ErrorCode errorCode, final List<CarTipModel> carTipModels, Exception e) {
                // An error, a null list or an empty list is dropped without notice, and the tip
                // row stays empty.
                if (errorCode == ErrorCode.SUCCESS && carTipModels != null && carTipModels.size() > 0) {
                    // View changes from the callback are posted to the UI thread.
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initTipLayout(carTipModels);
                        }
                    });
                }
            }
        });
    }

    private void initTipLayout(List<CarTipModel> tips) {
        // Looked up in the fragment's view; if getView() is null, $ returns null and nothing is
        // added.
        tipLayout = $(getView(), R.id.chat_car_tip_layout);
        if (tipLayout != null) {
            for (CarTipModel tipModel : tips) {
                IMTextView tipTV = generateTextView(tipModel);
                // A tip that is null or has empty text yields no chip.
                if (tipTV != null) {
                    tipLayout.addView(tipTV);
                }
            }
        }
    }

    private IMTextView generateTextView(final CarTipModel tipModel) {
        if (tipModel != null && !TextUtils.isEmpty(tipModel.tip)) {
            IMTextView textView = new IMTextView(getContext());
            textView.setTextAppearance(getContext(), R.style.chat_text_14_666666);
            textView.setGravity(Gravity.CENTER);
            textView.setMaxLines(1);
            textView.setIncludeFontPadding(false);
            textView.setBackgroundResource(R.drawable.imkit_car_tip_selector);
            // Wrap width and full row height, with an 8dp left margin converted to pixels as
            // spacing between chips.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.leftMargin = DensityUtils.dp2px(getContext(),8);
            textView.setLayoutParams(params);
            textView.setText(tipModel.tip);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null detail becomes "", so the cursor position stays valid; e.g. detail
                    // "abc" puts the cursor at 3, and "" puts it at 0.
                    String detail = tipModel.detail == null ? "" : tipModel.detail;
                    chat_input.setText((detail));
                    chat_input.setSelection(detail.length());
                }
            });
            return textView;
        }
        return null;
    }

    @Override
    public void setMessageParams(IMMessage msg) {
        super.setMessageParams(msg);
        if (msg != null) {
            msg.setBizType("108");
        }
    }

    @Override
    protected void generateInputOptions() {
        super.generateInputOptions();
        if (inputOptions != null) {
            // Runs after the parent builds inputOptions and overrides its input state.
            inputOptions.inputState = ChatMessageInputBar.InputState.INPUT_TIP;
        }
    }

    @Override
    public boolean isBaseBizChatPage() {
        return true;
    }
}
