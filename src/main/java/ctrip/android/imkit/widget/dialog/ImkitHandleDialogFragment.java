/*
 * The public compatibility listeners must be assigned before onCreate, which copies the positive
 * and negative ones into the protected callbacks the subclasses use; the space and cancel paths
 * instead read compatibilityListener each time and pass mDialogTag to it.
 */
package ctrip.android.imkit.widget.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the confirm dialogs: holds the texts a subclass fills from its model, the button
 * callbacks and the listener told of a cancel or a tap outside the content.
 */
public class ImkitHandleDialogFragment extends DialogFragment {

    protected String mDialogTag;
    protected CharSequence mTitleTxt = "";
    protected CharSequence mContentTxt = "";
    protected CharSequence msubContentTxt;
    protected CharSequence mPositiveBtnTxt = "";
    protected CharSequence mNegativeBtnTxt = "";
    /**
     * -1 matches the builder's default and keeps the layout's gravity.
     */
    protected int gravity = -1;
    protected boolean mHasTitle = true;

    public ImkitDialogSpaceAndCancelEvent compatibilityListener;
    public ImkitDialogEvent compatibilityPositiveListener;
    public ImkitDialogEvent compatibilityNegativeListener;

    protected ImkitDialogEvent positiveClickCallBack;
    protected ImkitDialogEvent negativeClickCallBack;

    protected View.OnClickListener mSpaceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (compatibilityListener != null) {
                compatibilityListener.onSpaceClick(mDialogTag);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copied once here, so assigning compatibilityPositiveListener or
        // compatibilityNegativeListener later does not reach these callbacks.
        positiveClickCallBack = compatibilityPositiveListener;
        negativeClickCallBack = compatibilityNegativeListener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (compatibilityListener != null) {
            compatibilityListener.onCanceled(mDialogTag);
        }
    }

    public void dismissSelf() {
        // Allowing state loss lets the dialog close even after the host has saved its state, where
        // a plain dismiss would throw.
        dismissAllowingStateLoss();
    }
}
