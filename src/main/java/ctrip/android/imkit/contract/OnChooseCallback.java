package ctrip.android.imkit.contract;

import ctrip.android.imlib.sdk.model.IMGroupMember;

/**
 * Result of picking a group member.
 */
public interface OnChooseCallback {

    void onChooseSuccess(IMGroupMember imGroupMember);

    void onChooseCancel();
}
