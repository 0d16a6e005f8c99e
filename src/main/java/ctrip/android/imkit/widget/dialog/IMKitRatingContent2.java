/*
 * Rating content for the B and C versions that uses a single content item for every score. That
 * item is a C item when the A/B version is "C" and a B item otherwise. Score changes are forwarded
 * to it after the base class handles them, and tag building is delegated to it entirely. setData
 * applies the same solved-layout rule as IMKitRatingContent.
 */
package ctrip.android.imkit.widget.dialog;

import android.content.Context;
import android.view.View;

import ctrip.android.imkit.widget.customai.IMKitRateDialog;

import java.util.HashMap;

public class IMKitRatingContent2 extends IMKitAbstractRatingTest2 {


    private IMKitRatingContentItem contentItem;
    /**
     * Set after super(...) returns and before the constructor body, so it is available to isTestBC
     * at construction.
     */
    private String chatRatingTest = getDialogParams().getAbVersion();

    public IMKitRatingContent2(Context ctx,
                               IMKitRatingEventChannel eventChannel,
                               IMKitRatingDialog.IMKitRatingDialogParams dialogParams) {
        super(ctx, eventChannel, dialogParams);
        // Because isTestBC requires "B" or "C", this reduces to the version being "C".
        boolean isCTest = isTestBC() && "C".equals(chatRatingTest);

        if (isCTest) {
            contentItem = new IMKitRatingTest2C(this);
        } else {
            contentItem = new IMKitRatingTest2B(this);
        }

    }

    protected boolean isNeedBizType() {
        return true;
    }

    @Override
    protected void initView(View container) {

    }

    @Override
    protected void buildUserSelectTags(HashMap<String, String> feedback) {
        // There is no score split here; the single item handles every score.
        contentItem.buildUserSelectTags(feedback);
    }

    @Override
    public void onScoreChanged(int score) {
        super.onScoreChanged(score);
        contentItem.onScoreChanged(score);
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
     * True only when the A/B version is exactly "B" or "C".
     */
    protected boolean isTestBC() {
        IMKitRateDialog.ServiceUser user = getDialogParams().getServiceUser();
        if (!user.isSupplier && user.isBot) {
        }
        return "B".equals(chatRatingTest) || "C".equals(chatRatingTest);
    }

}
