package ctrip.android.imlib.sdk.implus.ai;

/**
 * One action offered on the waiting-in-queue card ("ext.actions"): its name, its icon and the
 * page it opens.
 */
public class WaitAction {
    public String name;
    public String icon;
    public String appUrl;
}
