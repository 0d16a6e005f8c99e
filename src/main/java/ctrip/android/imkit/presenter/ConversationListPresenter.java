/*
 * Presenter for the conversation list view; it adds no behaviour of its own and only hands the
 * view to BasePresenter.
 */
package ctrip.android.imkit.presenter;

import ctrip.android.imkit.contract.ConversationListContact;

public class ConversationListPresenter extends BasePresenter<ConversationListContact.View> implements ConversationListContact.Presenter {


    public ConversationListPresenter(ConversationListContact.View view) {
        super(view);
    }

}
