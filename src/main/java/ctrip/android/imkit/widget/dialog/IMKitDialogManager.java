/*
 * Shows a handle-info dialog fragment built from a dialog model. The model's builder goes into the
 * fragment's arguments, and its three listeners are copied onto the fragment. The optional target
 * fragment is linked with a fixed request code, and the fragment is added in a transaction that
 * tolerates state loss.
 */
package ctrip.android.imkit.widget.dialog;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class IMKitDialogManager {
    /**
     * Request code given to the target fragment, so it can tell this dialog's results apart from
     * others.
     */
    public static final int DIALOG_REQUEST_CODE = 0x2001;

    /**
     * 显示Dialog
     *
     * @param fragmentManager fragment管理者
     * @param dialogModel     对话框Model
     * @param fragment        需要获得Result的fragment，可为null
     * @return 创建的对话框，可能为null
     */

    public static ImkitHandleDialogFragment showDialogFragment(FragmentManager fragmentManager, ImkitDialogModel dialogModel, Fragment fragment, FragmentActivity fragmentActivity) {
        Bundle argsbundle = new Bundle();
        // The builder is passed under this key, which IMKitHandleInfoDialog.getInstance receives
        // in the bundle.
        argsbundle.putSerializable("CtripHDBaseDialogFragment", dialogModel.dialogModelBuilder);
        ImkitHandleDialogFragment dialog = IMKitHandleInfoDialog.getInstance(argsbundle);
        // getInstance may return null; then no listeners are set, nothing is added, and null is
        // returned.
        if (dialog != null) {
            dialog.compatibilityListener = dialogModel.compatibilityListener;
            dialog.compatibilityNegativeListener = dialogModel.getCompatibilityNegativeListener();
            dialog.compatibilityPositiveListener = dialogModel.getCompatibilityPositiveListener();
        }
        if (dialog != null) {
            try {
                if (fragment != null) {
                    dialog.setTargetFragment(fragment, DIALOG_REQUEST_CODE);
                }
                FragmentTransaction beginTransaction = null;
                beginTransaction = fragmentManager.beginTransaction();
                beginTransaction.add(dialog, dialogModel.getTag());
                // Allows the commit after the activity state is saved. An IllegalStateException is
                // printed, and the dialog is still returned even though it was never added.
                beginTransaction.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return dialog;
    }
}
