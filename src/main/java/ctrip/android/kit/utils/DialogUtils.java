package ctrip.android.kit.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;

/**
 * Alert dialogs of the quick-input actions, on the kit's notify and two-button dialogs (IMDialogHelper).
 */
public class DialogUtils {

    public interface OnButtonClickListener {
        void onClick();
    }

    public interface OnTwoButtonClickListener {
        void onPositiveClick();

        void onNegativeClick();
    }

    /** One-button notice with the dialog's own button label. */
    public static void showDialog(Context context, String content, OnButtonClickListener listener) {
        showDialog(context, content, listener, null, Gravity.CENTER);
    }

    /** One-button notice whose button reads {@code btnText}. */
    public static void showDialog(Context context, String content, OnButtonClickListener listener, String btnText) {
        showDialog(context, content, listener, btnText, Gravity.CENTER);
    }

    /** One-button notice with its text set at {@code gravity}. */
    public static void showDialog(Context context, String content, OnButtonClickListener listener, int gravity) {
        showDialog(context, content, listener, null, gravity);
    }

    private static void showDialog(Context context, String content, final OnButtonClickListener listener, String btnText, int gravity) {
        if (context == null || TextUtils.isEmpty(content)) {
            return;
        }
        IMDialogHelper.showNotifyDialog(context, content, new IMDialogHelper.NotifyCallback() {
            @Override
            public void onClick2() {
                if (listener != null) {
                    listener.onClick();
                }
            }
        }, gravity, true, btnText);
    }

    /**
     * Two-button dialog: {@code title} above {@code content} when given, the negative button on the left and the
     * positive one on the right.
     */
    public static void showDialog(Context context, String content, String title, String negativeText, String positiveText,
                                  final OnTwoButtonClickListener listener) {
        boolean hasTitle = !TextUtils.isEmpty(title);
        IMDialogHelper.createDialog(context, hasTitle ? title : content, hasTitle ? new SpannableString(content) : null,
                positiveText, negativeText, new IMDialogHelper.MultiClickCallback() {
                    @Override
                    public void onLeftClick2() {
                        if (listener != null) {
                            listener.onNegativeClick();
                        }
                    }

                    @Override
                    public void onRightClick2() {
                        if (listener != null) {
                            listener.onPositiveClick();
                        }
                    }
                });
    }
}
