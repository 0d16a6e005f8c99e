/*
 * Reports a clicked order action and the clicked order's index.
 */
package ctrip.android.imkit.viewmodel;

import ctrip.android.imbridge.model.selfmenu.ActionOrder;

public interface IMKitOnTrainOperationClickListener {
    void onItemClicked(ActionOrder.Action action, int orderIndex);
}
