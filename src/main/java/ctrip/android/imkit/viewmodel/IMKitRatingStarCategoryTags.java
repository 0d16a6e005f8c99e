/*
 * Holds one rating tag's text, which also serves as its tag value.
 */
package ctrip.android.imkit.viewmodel;

import ctrip.android.imkit.widget.dialog.IMKitRatingTag;

/**
 * One selectable rating tag of a category.
 */
public class IMKitRatingStarCategoryTags implements IMKitRatingTag {
    private String tagContent;

    public String getTagContent() {
        return tagContent;
    }

    public void setTagContent(String tagContent) {
        this.tagContent = tagContent;
    }

    /**
     * The tag value is the content itself, so two tags with equal text give the same value.
     */
    @Override
    public String getTagValue() {
        return tagContent;
    }
}
