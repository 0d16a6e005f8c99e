/*
 * Holds the view that subclass presenters drive, set at construction.
 */
package ctrip.android.imkit.presenter;

import ctrip.android.imkit.contract.BaseView;

public class BasePresenter<T extends BaseView> {

    protected T mView;

    public BasePresenter(T view) {
        mView = view;
    }
}
