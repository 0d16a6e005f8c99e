/*
 * Carries a prompt's type, its message and the texts for its OK and cancel buttons.
 */
package ctrip.android.imlib.sdk.implus.ai;

public class CMDPrompt {
    public String type;
    public String message;
    public String okbtn;
    public String cancelbtn;
}
