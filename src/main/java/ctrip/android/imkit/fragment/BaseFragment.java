/*
 * Common base for IM fragments. It provides a null-safe view lookup and stacks child fragments
 * through FragmentExChangeManager. On start it registers itself as the host activity's current
 * fragment. It keeps the shared static ShowPushConfig.isInIMPage flag in step with resume, pause
 * and hide/show. Removal goes through the host's BackHandlerInterface when there is one. It also
 * sends the message-box update broadcast, opens the person detail page and toggles the shared
 * loading dialog.
 */
package ctrip.android.imkit.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ctrip.android.imkit.contract.BackHandlerInterface;
import ctrip.android.imkit.manager.FragmentExChangeManager;
import ctrip.android.imkit.manager.IMLoadingManager;
import ctrip.android.imkit.mbconfig.ShowPushConfig;
import ctrip.android.imkit.utils.Utils;
import ctrip.base.component.CtripBaseFragment;

public class BaseFragment extends CtripBaseFragment {


    public BaseFragment() {
    }

    /**
     * Generic findViewById with an inferred return type; returns null when parent is null, e.g.
     * getView() before the view exists.
     */
    public <T extends View> T $(View parent, @IdRes int resId) {
        if (parent == null) return null;
        return parent.findViewById(resId);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void addFragment(BaseFragment child) {
        // Uses getActivity() without a null check, so call only while attached; the child goes on
        // top of this fragment.
        FragmentExChangeManager.addFragment(this.getActivity().getSupportFragmentManager(), child, this, true);
    }

    protected void addFragment(BaseFragment child, BaseFragment parent) {
        FragmentExChangeManager.addFragment(this.getActivity().getSupportFragmentManager(), child, parent, true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the fragment that became visible last is the one the activity
        // holds as current.
        if (getActivity() instanceof BackHandlerInterface) {
            ((BackHandlerInterface) getActivity()).setCurrentFragment(this);
        }
    }

    @Override
    public void onResume() {
        // Static flag shared by all IM fragments; onPause clears it and onHiddenChanged follows
        // visibility.
        ShowPushConfig.isInIMPage = true;
        super.onResume();

    }

    @Override
    public void onPause() {
        ShowPushConfig.isInIMPage = false;
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding or showing through a transaction does not call onPause/onResume, so the flag also
        // tracks visibility here.
        ShowPushConfig.isInIMPage = !hidden;
    }

    public String generateTag() {
        return this.getClass().getName();
    }


    /**
     * Base version handles no back press; subclasses override to return true when they consume it.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void dismissSelf() {
        // Lets a BackHandlerInterface activity remove it; otherwise it removes itself through its
        // own fragment manager.
        if (getActivity() instanceof BackHandlerInterface) {
            ((BackHandlerInterface) getActivity()).removeCurrentFragment(this, true);
        } else {
            FragmentExChangeManager.removeFragment(getFragmentManager(), this);
        }

    }

    protected void sendUpdateMessageBoxBroadCast() {
        if (getActivity() != null) {
            Intent msgBoxIntent = new Intent("com.ctrip.messagebox.update");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(msgBoxIntent);
        }
    }

    protected void gotoPersonDetailPage(String uid, String nickname, String iconUrl) {
        if (Utils.checkClickValidate()){
            // Opens only when Utils.checkClickValidate allows the click; the detail page is added
            // with a null parent.
            addFragment(PersonDetailFragment.newInstance(uid, nickname, iconUrl), null);
        }
    }

    protected String generatePageCode() {
        // Empty by default; chat pages override it with their own page code.
        return "";
    }

    protected void refreshLoadingDialog(boolean show) {
        IMLoadingManager.instance().refreshLoadingDialog(getContext(), show);
    }


}
