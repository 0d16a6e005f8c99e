/*
 * Holds a titled menu of entries, each with a title, subtitle and URL.
 */
package ctrip.android.imlib.sdk.implus.ai;

import java.util.List;

public class BizOffModel {
    public String menuTitle;
    public List<OffMenu> menuList;

    public static class OffMenu {
        public String title;
        public String subTitle;
        public String url;
    }
}
