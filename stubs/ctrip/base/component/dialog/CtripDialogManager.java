/* Stand-in for the host app's ctrip.base.component.dialog.CtripDialogManager (not part of this module): shows a host dialog fragment for a model, under the model's tag. */
package ctrip.base.component.dialog;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

public class CtripDialogManager {

    /**
     * Button presses go to targetFragment when given, else to the activity the dialog is shown in
     * (through CtripSingleDialogCallback or CtripExcuteDialogCallback).
     */
    public static CtripDialogFragment showDialogFragment(FragmentManager fragmentManager, CtripDialogExchangeModel model,
                                                         Fragment targetFragment, FragmentActivity activity) {
        if (model == null) {
            return null;
        }
        if (fragmentManager == null && activity != null) {
            fragmentManager = activity.getSupportFragmentManager();
        }
        if (fragmentManager == null) {
            return null;
        }
        CtripDialogFragment fragment = CtripDialogFragment.newInstance(model);
        if (targetFragment != null) {
            fragment.setTargetFragment(targetFragment, 0);
        }
        fragmentManager.beginTransaction().add(fragment, model.getTag()).commitAllowingStateLoss();
        return fragment;
    }
}
