/*
 * Wraps FragmentManager transactions for showing, swapping and removing fragments. Each
 * transaction is committed with commitAllowingStateLoss, so it may run after state is saved but
 * can be lost if the activity is later restored. Adds and replaces use the fragment's generateTag
 * value as its tag, and removeFragment later finds the fragment by that tag.
 */
package ctrip.android.imkit.manager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ctrip.android.imkit.R;
import ctrip.android.imkit.fragment.BaseFragment;
import ctrip.android.imkit.utils.LogUtil;

public class FragmentExChangeManager {
    // 添加Fragment
    public static void addFragment(FragmentManager fragmentManager, BaseFragment fragment, boolean hasAnimation) {
        addFragment(fragmentManager, fragment, null, hasAnimation);
    }

    // 添加Fragment
    public static void addFragment(FragmentManager fragmentManager, BaseFragment fragment, BaseFragment containerFragment, boolean hasAnimation) {
        try {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if (hasAnimation) {
                // The four animations cover enter, exit, pop-enter and pop-exit, so pressing back
                // also animates.
                ft.setCustomAnimations(R.anim.imkit_anim_fragment_in, R.anim.imkit_anim_fragment_out, R.anim.imkit_anim_fragment_close_in, R.anim.imkit_anim_fragment_close_out);
            }

            // With a container, the container is hidden and the transaction is pushed on the back
            // stack, so back restores the container; without one, the fragment is added over the
            // activity content with no back-stack entry.
            if (containerFragment != null) {
                ft.hide(containerFragment);
                ft.addToBackStack(fragment.generateTag());
                ft.add(containerFragment.getId(), fragment, fragment.generateTag());
            } else {
                ft.add(android.R.id.content, fragment, fragment.generateTag());
            }
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            // An IllegalStateException is logged, and the fragment is not shown.
            LogUtil.e("error when add fragment", e);
        }

    }

    // 替换Fragment
    public static void replaceFragment(FragmentManager fragmentManager, BaseFragment fragment, BaseFragment containerFragment) {
        try {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Swaps the container's content without a back-stack entry or animation; with no
            // container it falls back to a plain add.
            if (containerFragment != null) {
                ft.replace(containerFragment.getId(), fragment, fragment.generateTag());
            } else {
                ft.add(android.R.id.content, fragment, fragment.generateTag());
            }
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            LogUtil.e("error when replace fragment", e);
        }
    }

    // 移除fragment
    public static void removeFragment(FragmentManager fragmentManager, Fragment fragment){
        if(fragmentManager == null){
            return;
        }

        String tag = fragment.getTag();

        if(fragmentManager != null){
            try {
                Fragment fragmentByTag = fragmentManager.findFragmentByTag(tag);
                if (fragmentByTag != null) {
                    // Pops entries down to and including the one named by the tag, undoing a
                    // back-stack add; failures here are ignored.
                    fragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            } catch (Exception e) {
            }
        }

        try {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Removes the fragment directly as well, for fragments that were added without a
            // back-stack entry.
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commitAllowingStateLoss();
            // Runs the commit now so the lookup by tag below sees the result.
            fragmentManager.executePendingTransactions();
            fragment = fragmentManager.findFragmentByTag(tag);
            // If a fragment still has this tag, it is removed too, and that removal also runs at
            // once.
            if (fragment != null) {
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(fragment);
                fragmentTransaction.commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
            }
        } catch (Exception e) {
            LogUtil.e("error when remove fragment", e);
        }
    }
}
