package ctrip.android.imkit.viewmodel;

import ctrip.android.imlib.sdk.implus.ai.AIQModel;

import java.util.List;

/**
 * Contract for a FAQ item: which buttons to show, the tokens, the question lists, and the height
 * and page count used to lay them out.
 */
public interface ChatFaqImp {

    /**
     * display show order button or not
     */
    boolean showOrderButton();

    /**
     * display ask-more-question button or not
     */
    boolean showAskMoreButton();

    /**
     * display agent-transfer button or not
     */
    boolean showAgentTransferButton();

    /**
     * AI token
     */
    String getAIToken();

    /**
     * TP token
     */
    String getTPToken();

    /**
     * question layout space
     */
    int getQaViewHeight();

    /**
     * get question MenuList
     */
    List<AIQModel> getMenuList();

    /**
     * question page show count
     */
    int getQuestionPageNum();

    /**
     * get question List
     */
    List<AIQModel> getQuestionList();

}
