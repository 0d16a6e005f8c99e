/*
 * Lists the possible outcomes of a voice call. Each outcome carries caller and receiver texts,
 * whether redial is offered, whether a duration is appended, a status code string, and optional
 * custom texts for each side. getText builds the status line. getTypeFromCode maps a code back to
 * a type, and getCustomType maps only the codes whose types carry custom text.
 */
package ctrip.android.imbridge.model.voip;

import android.text.TextUtils;

public enum VoIPResultType {
    SUCCESS("","",false,false,"","",""),
    CANCEL("已取消","对方已取消",true,false,"101","",""),
    INTERRUPT("通话中断","通话中断",true,true,"102","",""),
    FINISH("通话时长","通话时长",true,true,"103","",""),
    RECEIVER_LOGOUT("已取消","对方已取消",true,false,"104","","对方曾尝试与你语音通话，但没有成功接通"),
    RECEIVER_BUSY("对方忙线中","对方已取消",true,false,"105","",""),
    RECEIVER_REJECT("对方已拒绝","已拒绝",true,false,"106","",""),
    RECEIVER_NO_ECHO("对方未接听","对方已取消",true,false,"107","","对方曾尝试与你语音通话，但没有成功接通"),
    INTERRUPT_BY_OTHER_APP("通话中断","通话中断",true,true,"108","通话被其他应用中断","对方通话被其他应用中断"),
    UNKNOWN("","",false,false,"201","","");
    String callerText;
    String receiverText;
    boolean canRedial;
    boolean showDuration;
    /**
     * Codes run from "101" to "108", with "201" for UNKNOWN. SUCCESS has an empty code, so neither
     * lookup can ever return it.
     */
    String statusCode;
    String callerCustomText;
    String receiverCustomText;

    VoIPResultType(String callerText, String receiverText, boolean canRedial, boolean showDuration, String statusCode, String callerCustomText, String receiverCustomText) {
        this.callerText = callerText;
        this.receiverText = receiverText;
        this.canRedial = canRedial;
        this.showDuration = showDuration;
        this.statusCode = statusCode;
        this.callerCustomText = callerCustomText;
        this.receiverCustomText = receiverCustomText;
    }

    /**
     * Picks the caller or receiver text. A space and the duration are appended only when the type
     * shows duration and the string is not empty. For example, FINISH for the caller with "05:12"
     * gives its caller text followed by " 05:12", while CANCEL ignores the duration.
     */
    public String getText(boolean isCaller, String durationString) {
        String resultText = isCaller ? callerText : receiverText;
        if (showDuration && !TextUtils.isEmpty(durationString)) {
            resultText = resultText + " " + durationString;
        }
        return resultText;
    }

    public String getCustomText(boolean isCaller) {
        return isCaller ? callerCustomText : receiverCustomText;
    }

    public boolean canRedial() {
        return canRedial;
    }

    public String getStatusCode() {
        return statusCode;
    }

    /**
     * Parses the code as an int and falls back to 201 when parsing fails, so null, empty or
     * non-numeric input yields UNKNOWN. Codes 101 to 108 map to their types, and any other number
     * also yields UNKNOWN.
     */
    public static VoIPResultType getTypeFromCode(String statusCode) {
        int statusCodeInt = 201;
        try {
            statusCodeInt = Integer.parseInt(statusCode);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        switch (statusCodeInt) {
            case 101:
                return CANCEL;
            case 102:
                return INTERRUPT;
            case 103:
                return FINISH;
            case 104:
                return RECEIVER_LOGOUT;
            case 105:
                return RECEIVER_BUSY;
            case 106:
                return RECEIVER_REJECT;
            case 107:
                return RECEIVER_NO_ECHO;
            case 108:
                return INTERRUPT_BY_OTHER_APP;
            default:
                return UNKNOWN;
        }
    }

    /**
     * Parses the code the same way as getTypeFromCode. Only 104, 107 and 108 map to their own
     * types, since these are the types with non-empty custom text. Every other code yields
     * UNKNOWN, whose custom texts are empty.
     */
    public static VoIPResultType getCustomType(String statusCode) {
        int statusCodeInt = 201;
        try {
            statusCodeInt = Integer.parseInt(statusCode);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        switch (statusCodeInt) {
            case 104:
                return RECEIVER_LOGOUT;
            case 107:
                return RECEIVER_NO_ECHO;
            case 108:
                return INTERRUPT_BY_OTHER_APP;
            default:
                return UNKNOWN;
        }
    }
}
