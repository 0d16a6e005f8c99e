package ctrip.android.imlib.sdk.implus.ai;

/**
 * One question a customer puts to the business (C2B), with the answer once given. The C2B card
 * message carries a list of these as "quesList".
 */
public class AIC2BQuestion {
    public String question;
    public String answer;
}
