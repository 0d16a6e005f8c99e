/*
 * A two-button confirmation dialog fragment, configured from a serialized builder in its
 * arguments. onCreate turns that builder into a model and copies its tag, title, texts and gravity
 * into fields inherited from the base fragment. onCreateView inflates the layout, fills the title
 * and content views, and attaches the positive and negative click handlers to the two buttons.
 * Each handler runs the optional callback from the base class, dismisses the dialog, and then
 * reports the dialog tag. The tag goes to the target fragment if it implements
 * IMKitHandleInfoDialogEvent, and otherwise to the host activity. Arguments are read only in
 * onCreate, so they must be set before the fragment is created.
 */
package ctrip.android.imkit.widget.dialog;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ctrip.android.imkit.R;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMTextView;

public class IMKitHandleInfoDialog extends ImkitHandleDialogFragment {
    private IMTextView mDlgTitle;
    private IMTextView mDlgContent;
    private IMTextView mRightBtn;
    private IMTextView mBtnLeft;
    private IMTextView subContentTextView;
    private String mOldTag;
    private View.OnClickListener mExcuitePositiveListener;
    private View.OnClickListener mExcuiteNegativeListener;

    /**
     * Factory method. The Bundle must hold the builder under the key "CtripHDBaseDialogFragment",
     * because onCreate reads that key.
     */
    public static IMKitHandleInfoDialog getInstance(Bundle args) {
        IMKitHandleInfoDialog instance = new IMKitHandleInfoDialog();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The arguments hold a builder rather than a built model, so creat() is called here to
            // produce the model. The key must be present, because creat() is called on the result
            // directly.
            ImkitDialogModel model = ((ImkitDialogModel.ImkitDialogModelBuilder) getArguments().getSerializable(
                    "CtripHDBaseDialogFragment")).creat();
            if (model != null) {
                mDialogTag = model.getTag();
                mOldTag = model.getOldTag();
                mTitleTxt = model.getDialogTitle();
                mPositiveBtnTxt = model.getPostiveText();
                mNegativeBtnTxt = model.getNegativeText();
                mContentTxt = model.getDialogContext();
                msubContentTxt = model.getDialogSubContext();
                // A gravity of -1 means the content view keeps the gravity set in the layout (see
                // onCreateView).
                gravity = model.getGravity();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mRoot = inflater.inflate(R.layout.imkit_dialog_excute_layout, container, false);

        // The root click handler comes from the base class.
        mRoot.setOnClickListener(mSpaceClickListener);
        mDlgTitle = mRoot.findViewById(R.id.titel_text);
        mDlgContent = mRoot.findViewById(R.id.content_text);
        subContentTextView = mRoot.findViewById(R.id.subContent_text);
        // Sub-content starts hidden and becomes visible only when non-empty sub-content text
        // exists.
        subContentTextView.setVisibility(View.GONE);
        // Content text must be non-null here, because toString() is called on it before the
        // emptiness check.
        if (!TextUtils.isEmpty(mContentTxt.toString())) {
            mDlgContent.setText(mContentTxt);
            if (gravity != -1) {
                mDlgContent.setGravity(gravity);
            }

            // Content that contains the localized quit-confirmation string gets a different text
            // appearance. This needs an activity, so it is skipped once the fragment is detached.
            if (getActivity() != null && mContentTxt.toString().contains(StringResUtil.getString(R.string.imkit_confirm_to_quit))) {
                mDlgContent.setTextAppearance(getActivity(), R.style.chat_text_22_666666);
            }

        }
        if (msubContentTxt != null && !TextUtils.isEmpty(msubContentTxt.toString())) {
            subContentTextView.setText(msubContentTxt);
            subContentTextView.setVisibility(View.VISIBLE);
        }
        mBtnLeft = mRoot.findViewById(R.id.lef_btn);
        mRightBtn = mRoot.findViewById(R.id.right_btn);
        // The title is shown only when its text is non-empty and the base-class mHasTitle flag is
        // set. Otherwise the title view keeps the visibility from the layout.
        if (!TextUtils.isEmpty(mTitleTxt.toString()) && mHasTitle) {
            mDlgTitle.setVisibility(View.VISIBLE);
            mDlgTitle.setText(mTitleTxt);
        }

        mExcuitePositiveListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The target fragment and activity are captured before dismissSelf, so dismissing
                // cannot change which receiver is notified below.
                Fragment targetFragment = getTargetFragment();
                FragmentActivity activity = getActivity();

                try {
                    // Exceptions from the callback are caught and printed, so the dialog still
                    // dismisses and the event is still delivered.
                    if (positiveClickCallBack != null) {
                        positiveClickCallBack.callBack();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                IMKitHandleInfoDialog.this.dismissSelf();

                // The target fragment takes precedence. The activity is notified only when there
                // is no target fragment or it does not implement the interface, so at most one
                // receiver gets the event.
                if (targetFragment != null && targetFragment instanceof IMKitHandleInfoDialogEvent) {
                    ((IMKitHandleInfoDialogEvent) targetFragment).onPositiveBtnClick(mDialogTag);
                } else if (activity != null && activity instanceof IMKitHandleInfoDialogEvent) {
                    ((IMKitHandleInfoDialogEvent) activity).onPositiveBtnClick(mDialogTag);
                }
            }
        };
        mExcuiteNegativeListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Unlike the positive path, the callback runs before the receivers are captured;
                // both are still captured before dismissSelf.
                try {
                    if (negativeClickCallBack != null) {
                        negativeClickCallBack.callBack();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Fragment targetFragment = getTargetFragment();
                FragmentActivity activity = getActivity();
                IMKitHandleInfoDialog.this.dismissSelf();

                if (targetFragment != null && targetFragment instanceof IMKitHandleInfoDialogEvent) {
                    ((IMKitHandleInfoDialogEvent) targetFragment).onNegtiveBtnClick(mDialogTag);
                } else if (activity != null && activity instanceof IMKitHandleInfoDialogEvent) {
                    ((IMKitHandleInfoDialogEvent) activity).onNegtiveBtnClick(mDialogTag);
                }
            }
        };

        // On API 14 and above, the positive action is the right button and the negative action is
        // the left. Empty button texts fall back to the localized confirm and cancel strings.
        if (Build.VERSION.SDK_INT >= 14) {
            // right
            if (!TextUtils.isEmpty(mPositiveBtnTxt.toString())) {
                mRightBtn.setText(mPositiveBtnTxt);
            } else {
                mRightBtn.setText(StringResUtil.getString(R.string.key_im_servicechat_confirm));
            }

            mRightBtn.setOnClickListener(mExcuitePositiveListener);
            mRightBtn.setBackgroundResource(R.drawable.imkit_btn_dialog_selector);
            // left
            if (!TextUtils.isEmpty(mNegativeBtnTxt.toString())) {
                mBtnLeft.setText(mNegativeBtnTxt);
            } else {
                mBtnLeft.setText(StringResUtil.getString(R.string.key_common_tip_hotelchat_cancel));
            }

            mBtnLeft.setOnClickListener(mExcuiteNegativeListener);
            mBtnLeft.setBackgroundResource(R.drawable.imkit_btn_dialog_selector);
        } else {

            // Below API 14 the sides are swapped: the positive action sits on the left button and
            // the negative on the right.
            if (!TextUtils.isEmpty(mPositiveBtnTxt.toString())) {
                mBtnLeft.setText(mPositiveBtnTxt);
            } else {
                mBtnLeft.setText(StringResUtil.getString(R.string.key_im_servicechat_confirm));
            }
            mBtnLeft.setOnClickListener(mExcuitePositiveListener);
            mBtnLeft.setBackgroundResource(R.drawable.imkit_btn_dialog_selector);

            if (!TextUtils.isEmpty(mNegativeBtnTxt.toString())) {
                mRightBtn.setText(mNegativeBtnTxt);
            } else {
                mRightBtn.setText(StringResUtil.getString(R.string.key_common_tip_hotelchat_cancel));
            }

            mRightBtn.setOnClickListener(mExcuiteNegativeListener);
            mRightBtn.setBackgroundResource(R.drawable.imkit_btn_dialog_selector);
        }

        return mRoot;
    }

}
