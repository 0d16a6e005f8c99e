/*
 * Plain mutable holder of four public strings and one int, with no behavior.
 */
package ctrip.android.imlib.sdk.implus;

public class ChatAIQuestion {
    public String questionKey;
    public String questionValue;
    public int solvedCode;
    public String passthrough;
    public String rateTags;
}
