/*
 * Groups a robot command, the user's message text and a RobotParam carrying the request details.
 */
package ctrip.android.imlib.sdk.implus.ai;

public class RobotItem {
    public String robotCommand;
    public String userMessage;
    public RobotParam robotParam;
}
