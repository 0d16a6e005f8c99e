/*
 * Base fragment with a view lookup that accepts null and helpers that add and remove fragments,
 * either through an activity implementing BackHandlerInterface or through FragmentExChangeManager.
 * onStart records the fragment as the activity's current one. onBackPressed returning false means
 * the press was not handled.
 */
package ctrip.android.imkit.view.fragment;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.View;

import ctrip.android.fragment.CtripBaseFragmentV2;
import ctrip.android.imkit.contract.BackHandlerInterface;
import ctrip.android.imkit.manager.FragmentExChangeManager;

/**
 * Fragment基类
 */
public class BaseFragment extends CtripBaseFragmentV2 {

    public <T extends View> T $(View view, @IdRes int id){
        // Unchecked cast: a wrong target type fails with ClassCastException at the caller's
        // assignment, and a null view returns null.
        return view == null ? null : (T) view.findViewById(id);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void addFragment(BaseFragment fragment) {
        // Needs an attached activity, since getActivity() is dereferenced here.
        FragmentExChangeManager.addFragment(getActivity().getSupportFragmentManager(), fragment, this, true);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() instanceof BackHandlerInterface) {
            ((BackHandlerInterface) getActivity()).setCurrentFragment(this);
        }
    }

    public String generateTag() {
        // Every instance of the same class gets the same tag.
        return getClass().getName();
    }

    public boolean onBackPressed() {
        return false;
    }

    public void dismissSelf() {
        if (getActivity() instanceof BackHandlerInterface) {
            ((BackHandlerInterface) getActivity()).removeCurrentFragment(this, true);
        } else {
            FragmentExChangeManager.removeFragment(getFragmentManager(), this);
        }
    }

}
