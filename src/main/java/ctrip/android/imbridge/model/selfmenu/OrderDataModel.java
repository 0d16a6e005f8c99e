/*
 * Holds order actions shown under a title, with an int auto-show flag that defaults to 0 and a
 * title that defaults to empty.
 */
package ctrip.android.imbridge.model.selfmenu;

import java.util.List;

public class OrderDataModel {
    /**
     * 是否自动显示
     */
    public int isAutoShow = 0;

    /**
     * 展示标题
     */
    public String displayTitle = "";

    public List<ActionOrder.Action> orderInfo;
}
