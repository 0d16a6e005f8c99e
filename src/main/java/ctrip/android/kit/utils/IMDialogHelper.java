/*
 * Builds and shows the IM kit's dialogs from an IMKitMultiContentDialog.MultiContentModel or an
 * IMKitNotifyDialog. Horizontal two-button dialogs go through showMultiContentDialog, which adapts
 * the widget's left/right callback to MultiClickCallback. Vertical dialogs set btnVertical and
 * hand their top/bottom callback straight to the widget, and notify dialogs have one button and
 * use NotifyCallback. The entry points that take a title show nothing when the context is null or
 * the title is empty, and every dialog built here is shown before the method returns.
 */
package ctrip.android.kit.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.Gravity;

import ctrip.android.imkit.R;
import ctrip.android.imkit.widget.IMKitMultiContentDialog;
import ctrip.android.imkit.widget.IMKitNotifyDialog;

/**
 * Dialog封装
 */
public class IMDialogHelper {

    /**
     * Two-button callback that callers implement instead of
     * IMKitMultiContentDialog.MultiDialogCallback; showMultiContentDialog maps onLeftClick to
     * onLeftClick2 and onRightClick to onRightClick2.
     */
    public interface MultiClickCallback {

        void onLeftClick2();

        void onRightClick2();

    }

    /**
     * Title-only dialog: the subtitle and button texts stay at the model's defaults, and the shown
     * dialog is not returned.
     */
    public static void showTitleDialog(Context context, String textTitle, MultiClickCallback callback) {
        if (context == null || TextUtils.isEmpty(textTitle)) {
            return;
        }
        IMKitMultiContentDialog.MultiContentModel model = new IMKitMultiContentDialog.MultiContentModel();
        model.isMultiLayout = false;
        model.textTitle = textTitle;
        showMultiContentDialog(context, model, callback);
    }

    /**
     * Despite its name this also shows the dialog. It returns the shown dialog, or null when the
     * context is null or the title is empty; rightText comes before leftText in the parameters.
     */
    public static Dialog createDialog(Context context, String textTitle, Spannable textSubTitle, String rightText, String leftText, MultiClickCallback callback) {
        if (context == null || TextUtils.isEmpty(textTitle)) {
            return null;
        }
        IMKitMultiContentDialog.MultiContentModel model = new IMKitMultiContentDialog.MultiContentModel();
        model.isMultiLayout = false;
        model.textTitle = textTitle;
        model.textSubTitle = textSubTitle;
        model.rightText = rightText;
        model.leftText = leftText;
        return showMultiContentDialog(context, model, callback);
    }

    public static Dialog showMultiContentDialog(Context context, IMKitMultiContentDialog.MultiContentModel model, final MultiClickCallback callback) {
        if (context == null) {
            return null;
        }
        // A null callback is allowed, and the adapter then ignores both clicks.
        IMKitMultiContentDialog armorDialog = new IMKitMultiContentDialog(context, R.style.imkitBottomDialog, model,
                new IMKitMultiContentDialog.MultiDialogCallback() {
                    @Override
                    public void onLeftClick() {
                        if (callback != null) {
                            callback.onLeftClick2();
                        }
                    }

                    @Override
                    public void onRightClick() {
                        if (callback != null) {
                            callback.onRightClick2();
                        }
                    }
                });
        armorDialog.show();
        return armorDialog;
    }

    public static void showVerticalDialog(Context context, String textTitle, Spannable textSubTitle, String topText, String bottomText,
                                          final IMKitMultiContentDialog.MultiDialogVerticalCallback callback) {
        if (context == null || TextUtils.isEmpty(textTitle)) {
            return;
        }
        IMKitMultiContentDialog.MultiContentModel model = new IMKitMultiContentDialog.MultiContentModel();
        model.isMultiLayout = false;
        // btnVertical selects stacked buttons; only topText and bottomText are filled, and
        // rightText and leftText stay unset.
        model.btnVertical = true;
        model.textTitle = textTitle;
        model.textSubTitle = textSubTitle;
        model.topText = topText;
        model.bottomText = bottomText;
        // The vertical callback is passed on unwrapped and no dialog is returned, so callers
        // cannot dismiss it through this method.
        showDialog(context, model, callback);
    }

    private static void showDialog(Context context, IMKitMultiContentDialog.MultiContentModel model, IMKitMultiContentDialog.MultiDialogVerticalCallback callback) {
        if (context == null) {
            return;
        }
        IMKitMultiContentDialog armorDialog = new IMKitMultiContentDialog(context, R.style.imkitBottomDialog, model, callback);
        armorDialog.show();
    }

    /**
     * Single-button callback; showNotifyDialog forwards the widget's onClick to onClick2.
     */
    public interface NotifyCallback {
        public void onClick2();
    }

    /**
     * The showNotify overloads fill the missing arguments with defaults: centered text, cancelable
     * with the back key, and the dialog's own button text (btnText null).
     */
    public static void showNotify(Context context, String text, NotifyCallback callback) {
        showNotifyDialog(context, text, callback, Gravity.CENTER, true, null);
    }

    public static void showNotify(Context context, String text, NotifyCallback callback, int textGravity) {
        showNotifyDialog(context, text, callback, textGravity, true, null);
    }

    public static void showNotify(Context context, String text, NotifyCallback callback, boolean onBackCancel) {
        showNotifyDialog(context, text, callback, Gravity.CENTER, onBackCancel, null);
    }

    public static void showNotify(Context context, String text, NotifyCallback callback, String btnText) {
        showNotifyDialog(context, text, callback, Gravity.CENTER, true, btnText);
    }

    public static void showNotifyDialog(Context context, String text, final NotifyCallback callback, int gravity, boolean onBackCancel, String btnText) {
        IMKitNotifyDialog powerNotifyDialog = new IMKitNotifyDialog(context, text, new IMKitNotifyDialog.NotifyDialogCallback() {
            @Override
            public void onClick() {
                if (callback != null) {
                    callback.onClick2();
                }
            }
        });
        // setCancelable(false) keeps the back key from dismissing the dialog.
        powerNotifyDialog.setCancelable(onBackCancel);
        powerNotifyDialog.setTextGravity(gravity);
        // A null or empty btnText leaves the button text that IMKitNotifyDialog sets itself.
        if (!TextUtils.isEmpty(btnText)) {
            powerNotifyDialog.setBTNText(btnText);
        }
        powerNotifyDialog.show();
    }

}
