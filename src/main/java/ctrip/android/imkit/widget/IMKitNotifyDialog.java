/*
 * Cancelable notice dialog with one button. The text and gravity stored before showing are applied
 * in onCreate, and pressing the button calls the optional callback and then dismisses.
 */
package ctrip.android.imkit.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import ctrip.android.imkit.R;
import ctrip.android.kit.widget.IMTextView;

/**
 * 提供 android  端提示对话框
 */
public class IMKitNotifyDialog extends Dialog implements View.OnClickListener {
    private NotifyDialogCallback mCallback;
    private String contentText;
    private IMTextView dialogTitle, ok;
    private int gravity = Gravity.CENTER;

    public IMKitNotifyDialog(Context context, String contentText, NotifyDialogCallback callback) {
        super(context, R.style.imkitBottomDialog);
        setCancelable(true);
        mCallback = callback;
        this.contentText = contentText;
    }

    /**
     * Takes effect only after onCreate has found the button; before that, and for an empty text,
     * the call does nothing.
     */
    public void setBTNText(String text) {
        if (!TextUtils.isEmpty(text) && ok != null) {
            ok.setText(text);
        }
    }

    /**
     * Also needs onCreate to have run; zero or a negative count removes the line limit by using
     * Integer.MAX_VALUE.
     */
    public void setContentMaxLins(int maxLins) {
        if (dialogTitle != null) {
            if (maxLins > 0) {
                dialogTitle.setMaxLines(maxLins);
            } else {
                dialogTitle.setMaxLines(Integer.MAX_VALUE);
            }
        }
    }

    /**
     * Only stored here and applied in onCreate, so set it before the dialog is first shown; it is
     * applied only when the content text is non-empty.
     */
    public void setTextGravity(int gravity) {
        this.gravity = gravity;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imkit_dialog_notify_content);
        dialogTitle = findViewById(R.id.dialog_title);
        ok = findViewById(R.id.dialog_ok);

        if (!TextUtils.isEmpty(contentText)) {
            dialogTitle.setText(contentText);
            dialogTitle.setGravity(gravity);
        }
        ok.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Cancelling by back press or outside touch closes the dialog without calling the
        // callback.
        if (view.getId() == R.id.dialog_ok) {
            if (mCallback != null) {
                mCallback.onClick();
            }
            this.dismiss();
        }
    }


    public interface NotifyDialogCallback {
        void onClick();
    }


}
