package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imlib.sdk.model.IMGroupInfo;

/**
 * Result of loading a group's info; success is false when the load failed.
 */
public class LoadGroupInfoEvent {
    public boolean success;
    public IMGroupInfo groupInfo;

    public LoadGroupInfoEvent(boolean success, IMGroupInfo groupInfo) {
        this.success = success;
        this.groupInfo = groupInfo;
    }
}
