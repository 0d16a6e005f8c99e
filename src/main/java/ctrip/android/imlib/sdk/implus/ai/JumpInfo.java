package ctrip.android.imlib.sdk.implus.ai;

public class JumpInfo {
    /**
     * Only app has a default. web, h5 and online start as null.
     */
    public String app = "https://mobile.example";
    public String web;
    public String h5;
    public String online;
    // 0 opens app as a page, other values call it as a bus service
    public int type;
}
