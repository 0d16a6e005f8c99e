/*
 * Base fragment that builds its presenter once in onCreate, after the super call, so subclasses
 * can use mPresenter from then on.
 */
package ctrip.android.imkit.fragment;

import android.os.Bundle;

import androidx.annotation.Nullable;

import ctrip.android.imkit.contract.BasePresenter;

public abstract class BasePresenterFragment<T extends BasePresenter> extends BaseFragment {

    protected T mPresenter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = createPresenter();
    }

    protected abstract T createPresenter();

}
