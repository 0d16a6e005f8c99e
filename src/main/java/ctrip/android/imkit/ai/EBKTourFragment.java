/*
 * Tour variant of the EBK base fragment whose only addition is a factory that stores the given
 * options as arguments.
 */
package ctrip.android.imkit.ai;

import ctrip.android.imkit.ChatActivity;

public class EBKTourFragment extends EBKBaseFragment {

	public static EBKTourFragment newInstance(ChatActivity.Options options) {
		EBKTourFragment fragment = new EBKTourFragment();
		fragment.setArguments(options);
		return fragment;
	}

}
