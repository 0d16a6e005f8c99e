/*
 * Receives the UI stages of a pull-to-refresh from a PtrFrameLayout: reset, prepare, begin and
 * complete. It also gets position changes, carrying the touch state, a status byte and the
 * position indicator, and a toggle for showing header text.
 */
package ctrip.android.imkit.widget.pulltorefresh.interfaces;

import ctrip.android.imkit.widget.pulltorefresh.support.PtrFrameLayout;
import ctrip.android.imkit.widget.pulltorefresh.support.PtrPositionIndicator;

public interface PtrUIListener {

  void onUIReset(PtrFrameLayout frame);

  void onUIRefreshPrepare(PtrFrameLayout frame);

  void onUIRefreshBegin(PtrFrameLayout frame);

  void onUIRefreshComplete(PtrFrameLayout frame);

  void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrPositionIndicator ptrPositionIndicator);

  void enableText(boolean showText, PtrFrameLayout ptrFrameLayout);
}
