/*
 * Data holder for one order-detail action command; every String field starts as an empty string,
 * not null.
 */
package ctrip.android.imkit.widget.customai;

public class OrderDetailCommandModel {
    /**
     * Values for actionType; its default of 0 matches none of them.
     */
    public static final int ACTION_TYPE_URL = 1;
    public static final int ACTION_TYPE_BUS = 2;
    public static final int ACTION_TYPE_OTHER = 3;

    /**
     * 动作名称
     */
    public String title = "";

    /**
     * 命令
     */
    public String command = "";

    /**
     * 跳转url
     */
    public String jumpUrl = "";

    /**
     * 参数
     */
    public String args = "";

    /**
     * 命令类型，1-url，2:总线，3:其他
     */
    public int actionType = 0;

    /**
     * 错误描述
     */
    public String errorDesc = "";

    /**
     * 虚拟按钮Id
     */
    public String actionCode = "";

    /**
     * 业务模型
     */
    public String bu = "";
}
