/*
 * Rating content that routes score changes and feedback-tag building by score. Scores above 3 go
 * to a positive item, and scores of 3 or less go to a negative item. Both are the same B item
 * unless the A/B version is "C", in which case the negative side gets a C item. setData shows the
 * solved layout for every version except B and C, where only supplier service users see it.
 */
package ctrip.android.imkit.widget.dialog;

import android.content.Context;
import android.view.View;

import ctrip.android.imkit.widget.customai.IMKitRateDialog;

import java.util.HashMap;

public class IMKitRatingContent extends IMKitAbstractRatingTest {

    private IMKitRatingContentItem mPositiveTest;
    private IMKitRatingContentItem mNegativeTest;
    /**
     * Field initializers run after super(...) returns and before the constructor body, so this
     * value is set in time for isTestBC in the constructor.
     */
    private String chatRatingTest = getDialogParams().getAbVersion();

    public IMKitRatingContent(Context ctx,
                              IMKitRatingEventChannel eventChannel,
                              IMKitRatingDialog.IMKitRatingDialogParams dialogParams) {
        super(ctx, eventChannel, dialogParams);

        // isTestBC already requires "B" or "C", so this is true only for version "C".
        boolean isCTest = isTestBC() && "C".equals(chatRatingTest);
        mPositiveTest = new IMKitRatingTestB(this);
        if (isCTest) {
            mNegativeTest = new IMKitRatingTestC(this);
        } else {
            mNegativeTest = mPositiveTest;
        }

    }

    private boolean isNeedBizType() {
        return true;
    }

    @Override
    protected void initView(View container) {

    }

    @Override
    protected void buildUserSelectTags(HashMap<String, String> feedback) {
        // The split uses the submit model's score. For example, a score of 4 uses the positive
        // item and a score of 3 uses the negative item.
        if (getDialogParams().getSubmitRateModel().score > 3) {
            mPositiveTest.buildUserSelectTags(feedback);
        } else {
            mNegativeTest.buildUserSelectTags(feedback);
        }
    }

    @Override
    public void onScoreChanged(int score) {
        super.onScoreChanged(score);
        if (score > 3) {
            mPositiveTest.onScoreChanged(score);
        } else {
            mNegativeTest.onScoreChanged(score);
        }
    }

    @Override
    public void setData(final IMKitRatingDialog.IMKitRatingDialogParams params) {
        super.setData(params);
        if (isTestBC()) {
            if (params.getServiceUser().isSupplier) {
                getSolvedLayout().setVisibility(View.VISIBLE);
            }
        } else {
            getSolvedLayout().setVisibility(View.VISIBLE);
        }
    }

    /**
     * The result depends only on the A/B version: it is true only for exactly "B" or "C".
     */
    private boolean isTestBC() {
        IMKitRateDialog.ServiceUser user = getDialogParams().getServiceUser();
        if (!user.isSupplier && user.isBot) {
        }
        return "B".equals(chatRatingTest) || "C".equals(chatRatingTest);
    }

}
