/* Stand-in for the host app's map component's ctrip.android.map.CtripMapNavBarView (not part of this module): the map's navigation bar (no routes in this stand-in; it shows a label). */
package ctrip.android.map;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CtripMapNavBarView extends LinearLayout {

    public CtripMapNavBarView(Context context) {
        super(context);
        TextView label = new TextView(context);
        label.setText("Navigation");
        addView(label);
    }
}
