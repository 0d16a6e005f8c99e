/*
 * Decides how many question items to show for each QA type, using the configured public count when
 * it is positive and a fixed default otherwise.
 */
package ctrip.android.imkit.viewmodel;

import ctrip.android.imkit.widget.chat.qa.QAType;

/**
 * 各类问答展示条数，未配置时使用默认值
 */
public class ChatQANumControl {

    private static int REL_Q_COUNT = 4;
    private static int FAQ_COUNT_WITHOUT_ORDER = 8;
    private static int FAQ_COUNT_WITH_ORDER = 6;
    private static int GUESS_Q_COUNT = 4;

    public int relQ;
    public int faq;
    public int faqOrder;
    public int guessQ;

    /**
     * A null type is treated as QA_REL. For example, relQ 0 gives 4, and faqOrder 3 with
     * QA_FAQ_ORDER gives 3.
     */
    public int getCount(QAType type) {
        if (type == null) {
            type = QAType.QA_REL;
        }
        switch (type) {
            case QA_FAQ:
                return faq <= 0 ? FAQ_COUNT_WITHOUT_ORDER : faq;
            case QA_FAQ_ORDER:
                return faqOrder <= 0 ? FAQ_COUNT_WITH_ORDER : faqOrder;
            case QA_GUESS:
                return guessQ <= 0 ? GUESS_Q_COUNT : guessQ;
            case QA_REL:
            default:
                return relQ <= 0 ? REL_Q_COUNT : relQ;
        }
    }
}
