/*
 * Shows a spinner-only dialog built in code, and offers refreshDialog as the entry point that
 * tolerates a null dialog, repeated calls and a finishing activity. The constructor wires the
 * cancel path once, and the listener field is read only when a cancel happens.
 */
package ctrip.android.imkit.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import ctrip.android.imkit.R;

/**
 * The loading spinner dialog. Cancelling it (back key) calls OnDialogCanceled.
 */
public class LoadingDialogFragment extends Dialog {

    public interface OnDialogCanceled {
        void onCancel();
    }

    private OnDialogCanceled onDialogCanceled;

    public LoadingDialogFragment(Context context) {
        this(context, R.style.Theme_LoadingDialog);
    }

    public LoadingDialogFragment(Context context, int themeResId) {
        super(context, themeResId);
        // Touching outside does not cancel, so the back key is the user's only way to reach the
        // cancel listener below; dismiss does not reach it.
        setCanceledOnTouchOutside(false);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The field is read at cancel time, so setOnDialogCanceled may be called after
                // construction or replace an earlier listener; with none set, a cancel just closes
                // the dialog.
                if (onDialogCanceled != null) {
                    onDialogCanceled.onCancel();
                }
            }
        });
    }

    public void setOnDialogCanceled(OnDialogCanceled onDialogCanceled) {
        this.onDialogCanceled = onDialogCanceled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(getContext());
        ProgressBar progressBar = new ProgressBar(getContext());
        root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
    }

    /**
     * Shows or hides the dialog; nothing is shown over an activity that is finishing, and a null
     * dialog does nothing.
     */
    public static void refreshDialog(Context context, LoadingDialogFragment dialog, boolean show) {
        if (dialog == null) {
            return;
        }
        if (show) {
            if (context instanceof Activity && ((Activity) context).isFinishing()) {
                return;
            }
            // The isShowing checks make repeated show or hide calls no-ops; the finishing check
            // applies only to showing, and only when the context is an Activity.
            if (!dialog.isShowing()) {
                dialog.show();
            }
        } else if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
