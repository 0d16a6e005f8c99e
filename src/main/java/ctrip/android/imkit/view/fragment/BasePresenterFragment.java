/*
 * Gives fragments a presenter, built once in onCreate by the subclass's createPresenter.
 * mPresenter is null before that, so subclasses must call super.onCreate before using it.
 */
package ctrip.android.imkit.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;

import ctrip.android.imkit.contract.BasePresenter;

/**
 * 带有Presenter的Fragment基类，暴露出返回Presenter的抽象方法供Presenter的创建
 */

public abstract  class BasePresenterFragment<T extends BasePresenter> extends BaseFragment {
    protected T mPresenter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = createPresenter();
    }

    protected  abstract  T createPresenter();
}
