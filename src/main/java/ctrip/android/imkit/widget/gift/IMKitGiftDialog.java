/*
 * Bottom-style dialog that hosts a gift view. The constructor only stores the data and callbacks;
 * onCreate inflates the layout, wires the close icon and hands everything to the BaseGiftView. The
 * two update methods pass later results on to that view. Both the close icon and cancel report the
 * close to OnGiftListener with the leavePageWhenFinish flag.
 */
package ctrip.android.imkit.widget.gift;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import ctrip.android.imkit.R;
import ctrip.android.imkit.widget.IMKitFontView;
import ctrip.android.imlib.sdk.implus.ai.GiftInfo;
import ctrip.android.imlib.sdk.implus.ai.Member;
import ctrip.android.kit.utils.IconFont;

import java.util.List;

public class IMKitGiftDialog extends Dialog {

    private List<Member> memberList;
    private long customerScore;
    private List<GiftInfo> giftInfoList;
    private BaseGiftView giftView;
    private BaseGiftView.PresentListener listener;
    /**
     * Passed unchanged to the gift view and to every close callback.
     */
    private boolean leavePageWhenFinish;
    private IMKitFontView closeView;

    private OnGiftListener giftListener;

    public IMKitGiftDialog(@NonNull Context context,
                           boolean leavePageWhenFinish,
                           List<Member> memberList,
                           long customerScore,
                           List<GiftInfo> giftInfoList,
                           BaseGiftView.PresentListener listener,
                           OnGiftListener giftListener
                           ) {
        super(context, R.style.imkitBottomDialog);
        this.leavePageWhenFinish = leavePageWhenFinish;
        this.memberList = memberList;
        this.customerScore = customerScore;
        this.giftInfoList = giftInfoList;
        this.listener = listener;
        this.giftListener = giftListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imkit_dialog_gift);

        giftView = (BaseGiftView) findViewById(R.id.chat_gift_layout);
        closeView = (IMKitFontView) findViewById(R.id.gift_dialog_close);
        closeView.setCode(IconFont.iconGlyph9);
        // The close icon only notifies giftListener and does not dismiss the dialog itself.
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(giftListener != null) {
                    giftListener.onDialogClose(leavePageWhenFinish);
                }
            }
        });

        giftView.setPresentListener(listener, leavePageWhenFinish); // 设置送礼物interface listener
        // Unlike ChatGiftView.setChatGift, this passes true as the last argument.
        giftView.setBaseGift(memberList, customerScore, giftInfoList, true);
       }

    /**
     * giftView is assigned in onCreate, so this method and afterPresent need the dialog to have
     * been created.
     */
    public void updateGiftObtainScore(int giftScore) {
        giftView.upScoreAfterPresent(giftScore);
    }

    public void afterPresent(boolean leavePageWhenFinish) {
        giftView.afterPresent(leavePageWhenFinish);
    }

    /**
     * Replaces the listener given to the constructor. The close icon reads the field at click
     * time, so a later change still takes effect.
     */
    public void setGiftListener(OnGiftListener listener) {
        giftListener = listener;
    }

    @Override
    public void cancel() {
        super.cancel();
        if(giftListener != null) {
            giftListener.onDialogClose(leavePageWhenFinish);
        }
    }

    public interface OnGiftListener {
        void onDialogClose(boolean leavePageWhenFinish);
    }
}
