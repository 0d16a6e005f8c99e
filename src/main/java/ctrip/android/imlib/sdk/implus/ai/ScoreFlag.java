/*
 * Rating state for an agent, session and work sheet: a type code plus flags for whether a rating
 * is needed and whether one was given.
 */
package ctrip.android.imlib.sdk.implus.ai;

public class ScoreFlag {
    public String agentId;
    public String sessionId;
    public String workSheetId;
    public int type;
    public boolean needScored; // 需要评价
    public boolean hasScored;
}
