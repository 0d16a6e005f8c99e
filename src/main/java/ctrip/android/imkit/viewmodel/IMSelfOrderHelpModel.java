package ctrip.android.imkit.viewmodel;

import java.util.List;

/**
 * One self-help order entry of the stored config "key_save_self_help_order", parsed with
 * fastjson: the biz types that show the self-help card, and the card's title.
 */
public class IMSelfOrderHelpModel {

    private List<Integer> bizType;
    private String title;

    public List<Integer> getBizType() {
        return bizType;
    }

    public void setBizType(List<Integer> bizType) {
        this.bizType = bizType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
