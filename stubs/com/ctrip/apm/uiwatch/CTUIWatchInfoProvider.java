/* Stand-in for the host app's com.ctrip.apm.uiwatch.CTUIWatchInfoProvider (not part of this module): what a screen tells the host's page-render watcher (edges to ignore, extra page info). */
package com.ctrip.apm.uiwatch;

import java.util.Map;

public interface CTUIWatchInfoProvider {

    /** Share of the screen height at the top that the watcher ignores. */
    float getWatchEdgeTopIgnore();

    /** Share of the screen height at the bottom that the watcher ignores. */
    float getWatchEdgeBottomIgnore();

    /** Extra page information reported with the watch, or null. */
    Map<String, String> getWatchPageExtUserInfo();
}
