/* Stand-in for the older host app's ctrip.android.fragment.dialog.CtripCustomerFragmentCallBack (not part of this module): a dialog fragment asks its host for the custom view it shows under a tag. */
package ctrip.android.fragment.dialog;

import android.view.View;

public interface CtripCustomerFragmentCallBack {

    View getCustomerView(String tag);
}
