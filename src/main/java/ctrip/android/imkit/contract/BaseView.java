package ctrip.android.imkit.contract;

import android.content.Context;

/**
 * Base of every screen view that a presenter talks to; the fragments answer getContext.
 */
public interface BaseView {

    Context getContext();
}
