/*
 * Holds the group data returned in StartChatResponse, including its configuration mode.
 */
package ctrip.android.imlib.sdk.implus.ai;

public class Group {
    public String id;
    public int bizType;
    public String name;
    public String avatar;
    public Mode.ResponseMode configMode;
}
