/*
 * Plain holder for one category tab: a flag string, its icon and selection state.
 */
package ctrip.android.imkit.widget.emoji;

import android.graphics.drawable.Drawable;

public class CategoryIndicatorModel {
    public String flag = null;
    public Drawable icon = null;
    public boolean isSelected = false;

    public CategoryIndicatorModel(){}

}
