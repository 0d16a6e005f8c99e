/*
 * Shows a centered 270 by 180 dp confirmation dialog that displays the passed text above cancel
 * and send buttons. The send listener is kept in a field and read only when the button is clicked,
 * so setOnSendClickListener can replace it after construction. Both buttons dismiss the dialog;
 * send calls the listener first and then dismisses.
 */
package ctrip.android.imkit.widget.chat;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.kit.widget.IMTextView;

/**
 *     创建预览dialog
 */
public class ChatPreviewDialog extends Dialog {

    public ChatPreviewDialog(Context context,String text,View.OnClickListener listener){
        super(context, R.style.Theme_imagePreviewDialog);
        this.onSendClickListener = listener;
        setContentView(getDialogView(context, text));
    }

    private View getDialogView(Context context, String text) {
        Context appContext = context.getApplicationContext();

        LayoutInflater inflater = LayoutInflater.from(appContext);
        // Inflated without a parent, so the size and centered gravity come from the layout params
        // set below, not from the layout's root attributes.
        View view = inflater.inflate(R.layout.chat_share_preview_dialog, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                DensityUtils.dp2px(getContext(), 270),
                DensityUtils.dp2px(getContext(), 180));
        params.gravity = Gravity.CENTER;
        view.setLayoutParams(params);

        View btnCancel = view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        IMTextView imageViewNail = view.findViewById(R.id.desc);
        imageViewNail.setText(text);

        View btnSend = view.findViewById(R.id.btn_ok);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, send only dismisses the dialog.
                if (onSendClickListener != null) {
                    onSendClickListener.onClick(view);
                }
                dismiss();
            }
        });
        return view;
    }

    /**
     * Because the click handler reads the field at click time, a listener set here replaces the
     * one passed to the constructor.
     */
    public void setOnSendClickListener(View.OnClickListener listener){
        this.onSendClickListener = listener;
    }
    private View.OnClickListener onSendClickListener;

}
