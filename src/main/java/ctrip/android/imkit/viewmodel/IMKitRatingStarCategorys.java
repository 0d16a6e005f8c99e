package ctrip.android.imkit.viewmodel;

import ctrip.android.imkit.widget.dialog.IMKitRatingTag;

import java.util.ArrayList;

/**
 * One tag category of a star score: its name, shown as the category's header, and its tags.
 */
public class IMKitRatingStarCategorys implements IMKitRatingTag {
    private String categoryName;
    private ArrayList<IMKitRatingStarCategoryTags> tags;

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public ArrayList<IMKitRatingStarCategoryTags> getTags() {
        return tags;
    }

    public void setTags(ArrayList<IMKitRatingStarCategoryTags> tags) {
        this.tags = tags;
    }

    @Override
    public String getTagValue() {
        return categoryName;
    }
}
