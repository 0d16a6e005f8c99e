/*
 * Maps an operator status code to a display label and a status icon drawable. FREE shows the same
 * label and icon as ONLINE, and STEPOUT the same as LEAVE.
 */
package ctrip.android.imkit.viewmodel;

import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import ctrip.android.imkit.R;
import ctrip.android.kit.utils.StringResUtil;

public enum ChatOPStatus {

    ONLINE(R.string.imkit_op_status_online, R.drawable.imkit_chat_list_op_status_online),
    BUSY(R.string.imkit_op_status_busy, R.drawable.imkit_chat_list_op_status_busy),
    FREE(R.string.imkit_op_status_online, R.drawable.imkit_chat_list_op_status_online),
    LEAVE(R.string.imkit_op_status_leave, R.drawable.imkit_chat_list_op_status_leave),
    STEPOUT(R.string.imkit_op_status_leave, R.drawable.imkit_chat_list_op_status_leave),
    OFFLINE(R.string.imkit_op_status_offline, R.drawable.imkit_chat_list_op_status_offline);

    private String status;
    private int resID;

    private ChatOPStatus(@StringRes int stringResId, @DrawableRes int resID) {
        // The label text is resolved once at enum initialization and then cached for getStatus.
        this.status = StringResUtil.getString2(stringResId);
        this.resID = resID;
    }

    public String getStatus() {
        return status;
    }

    public int getResID() {
        return resID;
    }

    /**
     * Matching ignores case, so "busy" gives BUSY. Null, empty and any unmatched code, including
     * "ONLINE" itself, fall back to ONLINE, which is also what the else branch returns.
     */
    public static ChatOPStatus getOPStatusByCode(String code) {
        ChatOPStatus value;
        if (TextUtils.isEmpty(code)) {
            value = ONLINE;
        } else if (code.equalsIgnoreCase("BUSY")) {
            value = BUSY;
        } else if (code.equalsIgnoreCase("FREE")) {
            value = FREE;
        } else if (code.equalsIgnoreCase("LEAVE")) {
            value = LEAVE;
        } else if (code.equalsIgnoreCase("STEPOUT")) {
            value = STEPOUT;
        } else if (code.equalsIgnoreCase("OFFLINE")) {
            value = OFFLINE;
        } else {
            value = ONLINE;
        }
        return value;
    }
}
