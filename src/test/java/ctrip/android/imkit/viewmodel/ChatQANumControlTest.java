/*
 * Reads the counts of a fresh ChatQANumControl, then sets faq to 5 and relQ to -1: the FAQ list
 * takes 5 instead of its default 8, while the related list keeps its default 4.
 */
package ctrip.android.imkit.viewmodel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ctrip.android.imkit.widget.chat.qa.QAType;

/**
 * How many questions each kind of question list shows: the configured count, or its default.
 */
public class ChatQANumControlTest {

    @Test
    public void configuredCountsWinAndUnsetOnesFallBackToDefaults() {
        ChatQANumControl control = new ChatQANumControl();
        assertEquals(4, control.getCount(QAType.QA_REL));
        assertEquals(8, control.getCount(QAType.QA_FAQ));
        assertEquals(6, control.getCount(QAType.QA_FAQ_ORDER));
        assertEquals(4, control.getCount(QAType.QA_GUESS));
        // A null type gets 4, the same count as the related and guess lists.
        assertEquals(4, control.getCount(null));

        control.faq = 5;
        control.relQ = -1;
        assertEquals(5, control.getCount(QAType.QA_FAQ));
        assertEquals(4, control.getCount(QAType.QA_REL));
    }
}
