/*
 * A single rating section that writes its selections into a feedback map, reacts to score changes,
 * and releases its resources on recycle.
 */
package ctrip.android.imkit.widget.dialog;

import java.util.HashMap;

public interface IMKitRatingContentItem {
    void buildUserSelectTags(HashMap<String, String> map);

    void recycle();

    void onScoreChanged(int score);

}
