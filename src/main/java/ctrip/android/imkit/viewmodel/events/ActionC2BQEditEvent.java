/*
 * Event object carrying a chat id, the original question text and a dialog listener, all set once
 * in the constructor.
 */
package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imkit.widget.dialog.IMKitC2BQADialog;

/**
 * C2B修改快捷问答
 */
public class ActionC2BQEditEvent {

    public String chatId;

    public String originQ;

    public IMKitC2BQADialog.C2BDialogListener dialogListener;

    public ActionC2BQEditEvent(String chatId, String originQ,IMKitC2BQADialog.C2BDialogListener dialogListener) {
        this.chatId = chatId;
        this.originQ = originQ;
        this.dialogListener = dialogListener;
    }
}
