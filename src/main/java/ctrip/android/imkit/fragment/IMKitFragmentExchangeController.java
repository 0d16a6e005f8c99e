/*
 * Static helpers that build and commit fragment transactions on a caller-supplied FragmentManager:
 * replace, plain add, add that hides the current fragment and pushes a back-stack entry, removal
 * by tag or instance, and a reflective listing of added fragments. Overloads without a container
 * id use android.R.id.content. Every commit goes through commitAllowingStateLoss, so a call made
 * after the host saved its state still commits instead of throwing. The adding variants use the
 * fragment tag as the back-stack entry name, which lets the removeFragment methods pop that entry
 * by name.
 */
package ctrip.android.imkit.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imlib.sdk.IMSDK;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class IMKitFragmentExchangeController {
    public IMKitFragmentExchangeController() {
    }

    public static void replaceFragment(FragmentManager fragmentManager, Fragment fragment, String tag) {

        replaceFragment(fragmentManager, fragment, tag, android.R.id.content);
    }

    /**
     * Replace removes every fragment already in container id before adding the new one, and no
     * back-stack entry is pushed, so Back will not restore the old fragment.
     */
    public static void replaceFragment(FragmentManager fragmentManager, Fragment fragment, String tag, int id) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(id, fragment, tag);
        transaction.commitAllowingStateLoss();
    }

    public static void initFragment(FragmentManager fragmentManager, Fragment fragment, String tag) {

        initFragment(fragmentManager, fragment, tag, android.R.id.content);
    }

    public static void initFragment(FragmentManager fragmentManager, Fragment fragment, String tag, int id) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(id, fragment, tag);
        transaction.commitAllowingStateLoss();
    }

    public static void addFragment(FragmentManager fragmentManager, Fragment fragment, String tag) {

        addFragment(fragmentManager, fragment, android.R.id.content, tag);
    }

    public static void addFragment(FragmentManager fragmentManager, Fragment fragment, int id, String tag) {
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.imkit_anim_fragment_in, R.anim.imkit_anim_fragment_out,
                    R.anim.imkit_anim_fragment_close_in, R.anim.imkit_anim_fragment_close_out);
            // The fragment currently shown in the container is hidden rather than removed, so it
            // keeps its view and state underneath the new one. If it implements
            // OnBackStackChangedListener it is registered so it hears when the new entry is popped
            // and it reappears.
            Fragment f = fragmentManager.findFragmentById(id);
            if (f != null) {
                if (f instanceof FragmentManager.OnBackStackChangedListener) {

                    fragmentManager.addOnBackStackChangedListener((FragmentManager.OnBackStackChangedListener) f);
                }
                transaction.hide(f);
            }
            transaction.add(id, fragment, tag);
            transaction.addToBackStack(tag);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    public static void addFragment(FragmentManager fragmentManager, Fragment fragment, int id, String tag,
                                   int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim) {
        // Negative animation ids are clamped to 0, which setCustomAnimations treats as no
        // animation for that slot; for example (-1, R.anim.x, -5, 0) becomes (0, R.anim.x, 0, 0).
        enterAnim = enterAnim < 0 ? 0 : enterAnim;
        exitAnim = exitAnim < 0 ? 0 : exitAnim;
        popEnterAnim = popEnterAnim < 0 ? 0 : popEnterAnim;
        popExitAnim = popExitAnim < 0 ? 0 : popExitAnim;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(enterAnim, exitAnim, popEnterAnim, popExitAnim);
        Fragment f = fragmentManager.findFragmentById(id);
        if (f != null) {
            if (f instanceof FragmentManager.OnBackStackChangedListener) {
                fragmentManager.addOnBackStackChangedListener((FragmentManager.OnBackStackChangedListener) f);
            }
            transaction.hide(f);
        }
        transaction.add(id, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.commitAllowingStateLoss();
    }

    public static void addWithoutAnimFragment(FragmentManager fragmentManager, Fragment fragment, String tag) {

        addWithoutAnimFragment(fragmentManager, fragment, android.R.id.content, tag);
    }

    public static void addWithoutAnimFragment(FragmentManager fragmentManager, Fragment fragment, int id, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(id, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.commitAllowingStateLoss();
    }

    // 无返回栈，无效果
    public static void addFragmentWithOutBackStack(FragmentManager fragmentManager, Fragment fragment, int id, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(id, fragment, tag);
        transaction.commitAllowingStateLoss();
    }

    // 有返回，且立即执行
    public static void addFragmentImmediately(FragmentManager fragmentManager, Fragment fragment, int id, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(id, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.commitAllowingStateLoss();

        // Runs the queued commit synchronously, so the fragment is attached and findable by tag as
        // soon as this method returns.
        fragmentManager.executePendingTransactions();

    }

    // 无返回栈
    public static void addWithoutStackFragment(FragmentManager fragmentManager, Fragment fragment, int id, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(id, fragment, tag);
        transaction.commitAllowingStateLoss();
    }

    public static void removeFragment(FragmentManager fragmentManager, String tag) {
        if (fragmentManager != null) {
            try {
                if (fragmentManager != null && fragmentManager.findFragmentByTag(tag) != null) {
                    // This pops the entry named tag and every
                    // entry above it. Any failure here is swallowed so the direct remove below
                    // still runs.
                    fragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            } catch (Exception e) {
            }
            // popBackStack is only queued, so the fragment may still be found here; it is removed
            // explicitly and pending transactions are run so it is gone when the method returns.
            // With no fragment under tag, nothing happens.
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(fragment);
                transaction.commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
            }

        }

    }

    public static void removeFragment(FragmentManager fragmentManager, Fragment fragment) {
        if (fragmentManager != null) {
            // The tag comes from the fragment itself; it is the name used for its back-stack entry
            // by the adding helpers above.
            String tag = fragment.getTag();
            try {
                if (fragmentManager != null && fragmentManager.findFragmentByTag(tag) != null) {
                    fragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            } catch (Exception e) {
            }
            try {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(fragment);
                transaction.commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
                // After the given instance is removed, a different fragment may still hold the
                // same tag, for example when the same tag was added twice; that one is removed
                // too. Any exception in this block is swallowed.
                Fragment f = fragmentManager.findFragmentByTag(tag);
                if (f != null) {
                    transaction = fragmentManager.beginTransaction();
                    transaction.remove(f);
                    transaction.commitAllowingStateLoss();
                    fragmentManager.executePendingTransactions();
                }

            } catch (Exception e) {
            }
        }
    }

    public static ArrayList<Fragment> getAllFragments(FragmentActivity activity) {
        ArrayList<Fragment> fragmentList = null;
        if (activity != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if (fragmentManager != null) {
                try {
                    // getDeclaredField only searches the runtime class of the manager, not its
                    // superclasses, so the lookup depends on which FragmentManager class the
                    // activity returns.
                    Class clazz = fragmentManager.getClass();
                    Field f = clazz.getDeclaredField("mAdded");
                    f.setAccessible(true);

                    fragmentList = new ArrayList<>();
                    if (f.get(fragmentManager) != null) {
                        fragmentList.addAll((ArrayList<Fragment>) f.get(fragmentManager));
                    }
                } catch (Exception e) {
                    if (IMSDK.isTest()) {
                        LogUtil.e("Exception", e);
                    }
                }
            }
        }

        // Returns null when activity is null or the reflective lookup throws before the list is
        // created, and an empty list when the field exists but holds null.
        return fragmentList;

    }
}
