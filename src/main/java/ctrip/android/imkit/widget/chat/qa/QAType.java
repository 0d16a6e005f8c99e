package ctrip.android.imkit.widget.chat.qa;

/**
 * The kinds of question lists a chat shows: related questions, FAQ without and with an order,
 * and guessed questions.
 */
public enum QAType {
    QA_REL,
    QA_FAQ,
    QA_FAQ_ORDER,
    QA_GUESS
}
