/*
 * Plain holder pairing a section title with its tip entries.
 */
package ctrip.android.imkit.widget.customai;

import java.util.List;

public class FLTRightSectionModel {
    public String title;
    public List<FLTRightSectionTipModel> questionList;
}
