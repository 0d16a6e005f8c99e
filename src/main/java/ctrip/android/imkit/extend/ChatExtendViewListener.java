/*
 * Single-method click callback through which extension views hand over the tapped View.
 */
package ctrip.android.imkit.extend;

import android.view.View;

public interface ChatExtendViewListener {
    void onClick(View v);
}
