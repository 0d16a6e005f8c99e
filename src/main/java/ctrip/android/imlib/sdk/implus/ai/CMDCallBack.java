/*
 * Pairs a type string with a prompt holding message and button texts.
 */
package ctrip.android.imlib.sdk.implus.ai;

public class CMDCallBack {
    public String type;
    public CMDPrompt prompt;
}
