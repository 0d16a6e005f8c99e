/*
 * Pull-to-refresh callbacks: a check whether refresh may start, and a notice when it begins.
 */
package ctrip.android.imkit.widget.pulltorefresh.interfaces;

import android.view.View;

import ctrip.android.imkit.widget.pulltorefresh.support.PtrFrameLayout;

public interface PtrListener {
	void onRefreshBegin(PtrFrameLayout frame);
	boolean checkCanDoRefresh(final PtrFrameLayout frame, final View content, final View header);
}
