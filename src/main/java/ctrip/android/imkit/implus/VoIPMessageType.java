/*
 * Maps voice-call status codes to what a chat message shows. Each constant holds a caller-side and
 * a receiver-side text, a redial flag, a flag for appending the call duration, its code as a
 * string, and optional custom card texts per side. getTypeFromCode turns a code string into a
 * constant and falls back to UNKNOWN. getCustomType resolves only the three codes whose constants
 * carry non-empty custom text. The switch statements repeat the statusCode strings, so a new
 * constant needs its case added there too.
 */
package ctrip.android.imkit.implus;

import android.text.TextUtils;

/**
 * IM语音状态码定义
 * 101通话已取消
 * 102通话中断
 * 103通话时长
 * 104对方已取消
 * 105对方忙线中
 * 106对方已拒绝
 * 107对方未接听
 */
public enum VoIPMessageType {
    CANCEL("已取消", "对方已取消",true, false, "101", "", ""),  //1.主叫：已取消 被叫：对方取消 2可以重拨 3无时长
    INTERRUPT("通话中断", "通话中断", true, true, "102", "", ""), //1.双方：通话中断 2可以重拨 3有时长
    FINISH("通话时长", "通话时长", true, true, "103", "", ""), //1.双方：通话时长 2可以重拨 3有时长
    RECEIVER_LOGOUT("已取消", "对方已取消", true, false, "104", "", "对方曾尝试与你语音通话，但没有成功接通"), //1主叫：已取消 被叫：对方取消 2可以重拨 3无时长
    RECEIVER_BUSY("对方忙线中", "对方已取消", true, false, "105", "", ""), //1.主叫：对方忙线中 被叫：对方取消 2可以重拨 3无时长
    RECEIVER_REJECT("对方已拒绝", "已拒绝", true, false, "106", "", ""), //1.主叫：对方已拒绝 被叫：已拒绝 2可以重拨 3无时长
    RECEIVER_NO_ECHO("对方未接听", "对方已取消", true, false, "107", "", "对方曾尝试与你语音通话，但没有成功接通"), //1.主叫：对方未接听 被叫：对方取消 2可以重拨 3无时长
    INTERRUPT_BY_OTHER_APP("通话中断", "通话中断",true, true, "108", "通话被其他应用中断", "对方通话被其他应用中断"),//1.双方：通话中断 2可以重拨 3有时长
    /**
     * Fallback for codes that are unparsable or not listed. It has empty texts, no redial and no
     * duration.
     */
    UNKNOWN("", "", false,false, "201", "", "");

    String callerText;
    String receiverText;
    boolean canRedial;
    boolean showDuration;
    String statusCode;
    String callerCustomText;
    String receiverCustomText;

    VoIPMessageType(String callerText, String receiverText, boolean canRedial, boolean showDuration, String statusCode, String callerCustomText, String receiverCustomText) {
        this.callerText = callerText;
        this.receiverText = receiverText;
        this.canRedial = canRedial;
        this.showDuration = showDuration;
        this.statusCode = statusCode;
        this.callerCustomText = callerCustomText;
        this.receiverCustomText = receiverCustomText;
    }

    /**
     * Picks the side's text and appends a space and the duration only when showDuration is set and
     * the duration is non-empty. For example, FINISH with "02:15" returns its text plus " 02:15",
     * while CANCEL ignores the duration.
     */
    public String getText(boolean isCaller, String durationText) {
        String text = isCaller ? callerText : receiverText;
        if (showDuration && !TextUtils.isEmpty(durationText)) {
            text += " " + durationText;
        }
        return text;
    }

    /**
     * Can return an empty string, since most constants have empty custom texts on one or both
     * sides.
     */
    public String getCustomText(boolean isCaller) {
        return isCaller ? callerCustomText : receiverCustomText;
    }

    public boolean canRedial() {
        return canRedial;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public static VoIPMessageType getTypeFromCode(String type) {
        // Starting from 201 means null or non-numeric input, which makes parseInt throw
        // NumberFormatException, ends at UNKNOWN. For example, "abc" gives UNKNOWN and "106" gives
        // RECEIVER_REJECT.
        int code = 201;//unknown
        try {
            code = Integer.parseInt(type);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        switch (code) {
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
     * 自定义卡片类型
     */
    public static VoIPMessageType getCustomType(String type){
        // Only 104, 107 and 108 resolve here. Any other code, including 101 to 103, yields
        // UNKNOWN.
        int code = 201;//unknown
        try {
            code = Integer.parseInt(type);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        switch (code) {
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
