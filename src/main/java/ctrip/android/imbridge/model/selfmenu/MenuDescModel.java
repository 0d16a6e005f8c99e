/*
 * Describes a self-service menu: its product interface path, whether an order must be chosen, and
 * its business type codes. It also has two first-level entries, one for FAQ and one for order
 * actions, and each entry has a title, a description and a request path. The chooseOrder flag is
 * kept as a String, not a boolean.
 */
package ctrip.android.imbridge.model.selfmenu;

import java.util.List;

public class MenuDescModel {

    /**
     * 产品接口路径
     */
    public String prodRootPath;

    /**
     * 是否要选订单
     */
    public String chooseOrder;

    /**
     * 一级菜单描述
     */
    public MenuInfo menuInfo;

    public List<Integer> bizType;


    public static class MenuInfo {
        public MenuModel faqInfo;
        public MenuModel orderAction;
    }

    public static class MenuModel {
        public String title;
        public String desc;
        public String soaUrl;
    }
}
