/* Stand-in for the host app's ctrip.base.component.CtripBaseFragment (not part of this module): the base of the host's fragments. */
package ctrip.base.component;

import androidx.fragment.app.Fragment;

public class CtripBaseFragment extends Fragment {
}
