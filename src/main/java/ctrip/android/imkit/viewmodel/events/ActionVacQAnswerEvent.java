/*
 * Event object holding a chat id, a message id and a question id, all assigned once by its
 * constructor.
 */
package ctrip.android.imkit.viewmodel.events;

/**
 * VAC点击QA 回复事件
 */
public class ActionVacQAnswerEvent {

    public String chatId;

    public String msgId;

    public String qid;

    public ActionVacQAnswerEvent(String chatId, String msgId, String qid) {
        this.chatId = chatId;
        this.msgId = msgId;
        this.qid = qid;
    }
}
