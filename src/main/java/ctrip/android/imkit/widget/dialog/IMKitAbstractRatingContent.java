/*
 * Base for a section of rating content that gets its context, tag layout, dialog params and
 * tag-filling from the IMKitAbstractRatingTest it is built with. Subclasses override the empty
 * hooks initView, onScoreChanged and realRecycle.
 */
package ctrip.android.imkit.widget.dialog;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.flexbox.FlexboxLayout;

import java.util.List;

public abstract class IMKitAbstractRatingContent implements IMKitRatingContentItem {

    private IMKitAbstractRatingTest mRatingTest;

    public IMKitAbstractRatingContent(IMKitAbstractRatingTest ratingTest) {
        mRatingTest = ratingTest;
        // initView runs inside this constructor, before any subclass field initialisers, so an
        // override sees only default field values.
        initView(mRatingTest.getTestView());
    }

    protected LinearLayout getTagRootLayout() {
        return mRatingTest.getTagLayout();
    }

    protected Context getContext() {
        return mRatingTest.getContext();
    }

    protected void initView(View tagView) {

    }

    @Override
    public void onScoreChanged(int score) {

    }

    @Override
    public void recycle() {
        // Subclasses put cleanup in realRecycle rather than overriding recycle.
        realRecycle();
    }

    protected void realRecycle() {

    }

    protected IMKitRatingDialog.IMKitRatingDialogParams getDialogParams()
    {
        return mRatingTest.getDialogParams();
    }

    /**
     * 填充标签
     * @param layout
     * @param tagList
     */
    protected void fillTag(FlexboxLayout layout, List<IMKitRatingTag> tagList) {
        mRatingTest.fillTag(layout, tagList);
    }

    protected void addOtherTag(FlexboxLayout layout) {
        mRatingTest.addOtherTag(layout);
    }

    protected IMKitAbstractRatingTest getRatingTest()
    {
        return mRatingTest;
    }
}
