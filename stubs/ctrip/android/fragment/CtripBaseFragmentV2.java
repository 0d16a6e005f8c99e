/* Stand-in for the older host app's ctrip.android.fragment.CtripBaseFragmentV2 (not part of this module): the base of the host's fragments. */
package ctrip.android.fragment;

import android.support.v4.app.Fragment;

public class CtripBaseFragmentV2 extends Fragment {
}
