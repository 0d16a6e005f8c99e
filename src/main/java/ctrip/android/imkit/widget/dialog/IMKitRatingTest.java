/*
 * The contract a rating dialog uses to get its body view, pass it params and score changes, handle
 * dismissal, and ask whether it can submit and what feedback it gathered.
 */
package ctrip.android.imkit.widget.dialog;

import android.view.View;

import java.util.HashMap;

public interface IMKitRatingTest {
    View getTestView();

    void setData(IMKitRatingDialog.IMKitRatingDialogParams params);

    void onDismiss();

    void onScoreChanged(int score);

    boolean canSubmit();

    HashMap<String, String> getUserFeedback();

}
