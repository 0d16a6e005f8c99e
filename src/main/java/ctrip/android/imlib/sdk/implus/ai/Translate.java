/*
 * Translation result for one message: the original and translated text with their languages, the
 * supplier and an integer status.
 */
package ctrip.android.imlib.sdk.implus.ai;

/**
 * 消息翻译
 */
public class Translate {
    public String translateId;
    public String messageId;
    public String translateLang;
    public String translateText;
    public String messageText;
    public String messageLang;
    public String supplier;
    public int status;
}
