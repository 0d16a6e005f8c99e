package ctrip.android.imkit.contract;

import ctrip.android.imkit.fragment.BaseFragment;

/**
 * An activity that keeps track of the fragment on top, so that back presses reach it first.
 */
public interface BackHandlerInterface {

    void setCurrentFragment(BaseFragment fragment);

    void removeCurrentFragment(BaseFragment fragment, boolean needRemoveFragment);
}
