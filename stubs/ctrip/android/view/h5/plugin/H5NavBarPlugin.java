/* Stand-in for the host app's ctrip.android.view.h5.plugin.H5NavBarPlugin (not part of this module): one item of a navigation/side bar menu. */
package ctrip.android.view.h5.plugin;

public class H5NavBarPlugin {

    public static class NavBarItem {
        public int imageResId;
        public String tagName;
        public String title;
    }
}
