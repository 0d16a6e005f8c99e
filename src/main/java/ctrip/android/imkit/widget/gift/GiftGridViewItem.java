/*
 * Grid cell that shows one gift's image, name and score, with a highlighted frame when the gift is
 * selected. setGift binds a gift and keeps its id and score, so callers can read them back from
 * the view.
 */
package ctrip.android.imkit.widget.gift;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imlib.sdk.implus.ai.GiftInfo;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMTextView;

public class GiftGridViewItem extends LinearLayout {

    private View imageLayout;
    private ImageView imageView;
    private IMTextView title, subTitle;
    /**
     * Both stay 0 until setGift runs.
     */
    private long giftId = 0;
    private int giftScore = 0;

    public GiftGridViewItem(Context context) {
        super(context);
    }

    public GiftGridViewItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GiftGridViewItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        imageLayout = findViewById(R.id.gift_image_layout);
        imageView = (ImageView) findViewById(R.id.gift_image);
        title = (IMTextView) findViewById(R.id.gift_title);
        subTitle = (IMTextView) findViewById(R.id.gift_subtitle);
    }

    /**
     * Needs onFinishInflate to have run first, since that is where the child views it writes to
     * are looked up.
     */
    public void setGift(GiftInfo giftInfo, int giftIndex, boolean chose) {
        giftId = giftInfo.giftId;
        giftScore = giftInfo.giftScore;

        IMImageLoaderUtil.displayCommonImg(giftInfo.giftUrl, imageView);
        title.setText(giftInfo.giftName);
        // A score of 0 shows the localized free label, and any other score is shown as its number.
        subTitle.setText(
                giftInfo.giftScore == 0 ?
                        StringResUtil.getString2(R.string.key_im_servicechat_gift_forfree) :
                        ""+giftInfo.giftScore
        );

        // The background is cleared when the gift is not selected, because a reused cell may still
        // carry the highlight from an earlier gift.
        if(chose) {
            imageLayout.setBackgroundResource(R.drawable.chat_gift_chosed_square);
        }
        else {
            imageLayout.setBackgroundResource(0);
        }
    }

    public long getGiftId() {
        return giftId;
    }

    public int getGiftScore() {
        return giftScore;
    }
}
