/* Stand-in for the host app's dialog fragment (not part of this module): shows a CtripDialogExchangeModel as an AlertDialog and reports the pressed button by tag to the target fragment or, failing that, to the activity, when they take the callback. */
package ctrip.base.component.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

public class CtripDialogFragment extends DialogFragment {

    public CtripDialogFragment() {
    }

    static CtripDialogFragment newInstance(CtripDialogExchangeModel model) {
        CtripDialogFragment fragment = new CtripDialogFragment();
        fragment.setArguments(model.toBundle());
        fragment.setCancelable(model.backable);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CtripDialogExchangeModel model = CtripDialogExchangeModel.fromBundle(getArguments());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (!TextUtils.isEmpty(model.title)) {
            builder.setTitle(model.title);
        }
        builder.setMessage(model.content);
        if (model.type == CtripDialogType.SINGLE) {
            String text = !TextUtils.isEmpty(model.singleText) ? model.singleText
                    : !TextUtils.isEmpty(model.positiveText) ? model.positiveText : getString(android.R.string.ok);
            builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Object target = callbackTarget();
                    if (target instanceof CtripSingleDialogCallback) {
                        ((CtripSingleDialogCallback) target).onSingleBtnClick(model.tag);
                    }
                }
            });
        } else {
            builder.setPositiveButton(!TextUtils.isEmpty(model.positiveText) ? model.positiveText : getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Object target = callbackTarget();
                            if (target instanceof CtripExcuteDialogCallback) {
                                ((CtripExcuteDialogCallback) target).onPositiveBtnClick(model.tag);
                            }
                        }
                    });
            builder.setNegativeButton(!TextUtils.isEmpty(model.negativeText) ? model.negativeText : getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Object target = callbackTarget();
                            if (target instanceof CtripExcuteDialogCallback) {
                                ((CtripExcuteDialogCallback) target).onNegtiveBtnClick(model.tag);
                            }
                        }
                    });
        }
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(model.spaceable);
        return dialog;
    }

    private Object callbackTarget() {
        if (getTargetFragment() != null) {
            return getTargetFragment();
        }
        return getActivity();
    }
}
