/*
 * A dialog that asks before sending an image. It shows the message's thumbnail in a 270×180dp
 * centred view with cancel and OK buttons. OK calls the send listener and then dismisses; cancel
 * only dismisses. The OK handler reads the listener field at click time, so setOnSendClickListener
 * can replace it after construction.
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
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.widget.IMRoundAngleImageView;
import ctrip.android.imlib.sdk.model.IMImageMessage;
import ctrip.android.imlib.sdk.model.IMMessage;

/**
 * 图片预览弹框
 */
public class ChatImagePreviewDialog extends Dialog {
    private View.OnClickListener onSendClickListener;

    public ChatImagePreviewDialog(Context context, IMMessage imMessage, View.OnClickListener listener) {
        super(context, R.style.Theme_imagePreviewDialog);
        this.onSendClickListener = listener;
        setContentView(getDialogView(context, imMessage));
    }


    private View getDialogView(Context context, IMMessage imMessage) {
        // Inflating with a null parent drops the root's XML layout attributes. That is why the
        // size and gravity are set in code just below.
        View rootView = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.chat_image_preview_dialog, null);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                DensityUtils.dp2px(getContext(), 270), DensityUtils.dp2px(getContext(), 180));
        lp.gravity = Gravity.CENTER;
        rootView.setLayoutParams(lp);

        rootView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        rootView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, OK just dismisses the dialog.
                if (onSendClickListener != null) {
                    onSendClickListener.onClick(v);
                }
                dismiss();
            }
        });

        IMRoundAngleImageView previewImageView = (IMRoundAngleImageView) rootView.findViewById(R.id.iv_preview);
        // Requires image content, because the content is cast to IMImageMessage.
        // Utils.getImageMessageUrl chooses the source from the local thumb path, the thumb URL and
        // the sender id.
        IMImageLoaderUtil.displayCommonImg(Utils.getImageMessageUrl(((IMImageMessage)imMessage.getContent()).getThumbPath(), ((IMImageMessage)imMessage.getContent()).getThumbUrl(), imMessage.getSenderJId()), previewImageView);
        return rootView;
    }

    public void setOnSendClickListener(View.OnClickListener onClickListener) {
        this.onSendClickListener = onClickListener;
    }
}
