package ctrip.android.imkit.wiget.refreshv2.api;

import android.view.View;

/**
 * The header shown above the content while it is pulled down.
 */
public interface RefreshHeader {

    View getView();
}
