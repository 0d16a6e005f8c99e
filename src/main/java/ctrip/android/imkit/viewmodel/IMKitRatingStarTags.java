package ctrip.android.imkit.viewmodel;

import java.util.ArrayList;

/**
 * The rating config of one star score: its index (the score), the text shown for it, and its tag
 * categories.
 */
public class IMKitRatingStarTags {
    private int index;
    private String desc;
    private ArrayList<IMKitRatingStarCategorys> categories;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public ArrayList<IMKitRatingStarCategorys> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<IMKitRatingStarCategorys> categories) {
        this.categories = categories;
    }
}
