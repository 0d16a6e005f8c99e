package ctrip.android.imkit.contract;

/**
 * View and Presenter pair of the conversation list; neither side adds calls of its own.
 */
public interface ConversationListContact {

    interface View extends BaseView {
    }

    interface Presenter extends BasePresenter {
    }
}
