package ctrip.android.imkit.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import ctrip.android.imkit.R;

/**
 * A dialog that sits at the bottom of the screen at full width, as a sheet; subclasses set their
 * content in onCreate.
 */
public class IMKitBaseBottomDialog extends Dialog {

    protected Context mContext;

    public IMKitBaseBottomDialog(Context context) {
        super(context, R.style.imkitBottomDialog);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
