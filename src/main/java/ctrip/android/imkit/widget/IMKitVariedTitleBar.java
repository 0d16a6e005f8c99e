/*
 * A title bar whose background fades from startColor to endColor as the scroll distance passed to
 * onChange grows toward mTotalDistance. As it fades, the back icon and title fade out and back in
 * while their color switches between the two element colors, and the status bar switches light
 * mode. The constructor reads colors, fade distance and title from XML, then inflates the child
 * views and paints the starting state. Back and title clicks are forwarded to an
 * OnTitleClickListener, and setSyncState swaps the title for a sync or offline line.
 */
package ctrip.android.imkit.widget;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatStatusBarUtil;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.kit.utils.ColorUtil;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.utils.IconFont;
import ctrip.android.kit.widget.IMTextView;

public class IMKitVariedTitleBar extends RelativeLayout implements View.OnClickListener {
    /**
     * Scroll distance over which the fade completes; zero or less disables onChange.
     */
    private float mTotalDistance;
    /**
     * 0xffffff has a zero alpha byte, so by default the bar starts fully transparent and fades to
     * the opaque white endColor.
     */
    private int startColor = 0xffffff;
    private int endColor = 0xffffffff;
    private int elementStartColor = 0xffffffff;
    private int elementEndColor = ColorUtil.getColor(R.color.imkit_new_main_text);
    private View titleLayout;
    private String titleText;
    private OnTitleClickListener titleClickListener;
    private IMKitFontView ivBack;
    private IMKitFontView ivTest;
    private IMTextView tvTitle;
    private IMTextView tvSync;
    private LinearLayout llSync;
    private ProgressBar pbSync;
    private View vDivider;
    /**
     * Set once a distance reaches mTotalDistance, letting later distances past the end return
     * without repainting.
     */
    private boolean reachEnd;

    public IMKitVariedTitleBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Without attrs the defaults stay, mTotalDistance is zero and the bar is painted in
        // endColor at once.
        if(null != attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IMVariedTitle);
            mTotalDistance = a.getDimension(R.styleable.IMVariedTitle_im_title_whole_distance, mTotalDistance);
            startColor = a.getColor(R.styleable.IMVariedTitle_im_title_start_color, startColor);
            endColor = a.getColor(R.styleable.IMVariedTitle_im_title_end_color, endColor);
            elementStartColor = a.getColor(R.styleable.IMVariedTitle_im_element_start_color, elementStartColor);
            elementEndColor = a.getColor(R.styleable.IMVariedTitle_im_element_end_color, elementEndColor);
            titleText = a.getString(R.styleable.IMVariedTitle_im_title_text);
            a.recycle();
        }
        initChildViews(context);
    }

    public interface OnTitleClickListener {
        void onBackClick();
        void onTitleTextClick();
    }

    public void setOnTitleClickListener(OnTitleClickListener titleClickListener) {
        this.titleClickListener = titleClickListener;
    }

    private void initChildViews(Context context) {
        // Inflating with attachToRoot true returns this view itself, so titleLayout is the bar
        // whose background onChange recolors.
        titleLayout = LayoutInflater.from(context).inflate(R.layout.imkit_varied_title_bar, this, true);
        ivBack = (IMKitFontView) titleLayout.findViewById(R.id.title_back);
        ivBack.setCode(IconFont.ICON_BACK);
        ivTest=(IMKitFontView)titleLayout.findViewById(R.id.title_test);
        ivTest.setCode(IconFont.ICON_TEST);
        tvTitle = (IMTextView) titleLayout.findViewById(R.id.title_text);
        tvSync = (IMTextView) titleLayout.findViewById(R.id.title_sync_text);
        llSync = (LinearLayout) titleLayout.findViewById(R.id.title_sync_layout);
        pbSync = (ProgressBar) titleLayout.findViewById(R.id.title_sync_progress);
        vDivider = titleLayout.findViewById(R.id.title_bottom_divider);

        // listeners
        ivBack.setOnClickListener(this);
        tvTitle.setOnClickListener(this);

        // initial text and color
        titleLayout.setBackgroundColor(mTotalDistance == 0 ? endColor : startColor);
        ivBack.setTextColor(elementStartColor);
        ivTest.setTextColor(elementStartColor);
        tvTitle.setText(titleText);
        tvTitle.setTextColor(elementStartColor);
        vDivider.setAlpha(0);
    }

    // 平滑渐变过渡的算法
    @ColorInt
    private int calculateBackground(float distance) {
        // ArgbEvaluator interpolates each ARGB channel by the fraction, e.g. 0.5 gives the color
        // halfway between startColor and endColor.
        ArgbEvaluator evaluator = new ArgbEvaluator();
        return (int) evaluator.evaluate(distance, startColor, endColor);
    }

    public void onChange(int distance) {
        // A distance equal to the end still repaints to set the final state; only distances beyond
        // it, once the end was reached, are skipped.
        if(mTotalDistance <=0 || (distance > mTotalDistance && reachEnd)) {
            return;
        }

        // With mTotalDistance 200, distance 50 gives rate 0.25 and alpha 1 - 0.5 = 0.5 in start
        // colors; distance 150 gives 0.75 and alpha 2 * 0.75 - 1 = 0.5 in end colors; anything
        // above 200 is capped at rate 1.
        float lastRate = Math.min(distance/mTotalDistance, 1);
        reachEnd = distance >= mTotalDistance;

        titleLayout.setBackgroundColor(calculateBackground(lastRate));
        vDivider.setAlpha(lastRate);
        // Back icon and title fade out through the first half and back in through the second,
        // switching color at 0.5 where their alpha is zero, so the swap is not seen.
        if (lastRate <= 0.5) {
            // set to white
            ChatStatusBarUtil.setStatusBarLightMode((Activity) getContext(), false);
            float alpha = 1 - lastRate * 2;
            ivBack.setAlpha(alpha);
            tvTitle.setAlpha(alpha);
            tvTitle.setTextColor(elementStartColor);
            tvSync.setTextColor(elementStartColor);
            ivBack.setTextColor(elementStartColor);
            ivTest.setTextColor(elementStartColor);
        } else {
            // set to black
            ChatStatusBarUtil.setStatusBarLightMode((Activity) getContext(), true);
            float alpha = 2 * lastRate - 1;
            ivBack.setAlpha(alpha);
            tvTitle.setAlpha(alpha);
            tvTitle.setTextColor(elementEndColor);
            tvSync.setTextColor(elementEndColor);
            ivBack.setTextColor(elementEndColor);
            ivTest.setTextColor(elementEndColor);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until a listener is set; this class is registered only on the back
        // icon and the title.
        if (titleClickListener == null) {
            return;
        }
        int vId = v.getId();

        if (vId == R.id.title_back) {
            // 返回按钮
            titleClickListener.onBackClick();

        } else if (vId == R.id.title_text) {
            // 标题
            titleClickListener.onTitleTextClick();
        }
    }

    public void setTitleText(String str) {
        if (tvTitle != null) {
            tvTitle.setText(str);
        }
    }


    public void setSyncState(String str, boolean isSync, boolean isNetNotConnected) {
        LogUtil.d("isSync = " + isSync + " & isNetNotConnected = " + isNetNotConnected);
        // No network overrides the sync flag: the title is hidden and the sync row shows str
        // followed by the offline text in parentheses.
        if (isNetNotConnected) {
            tvTitle.setVisibility(GONE);
            llSync.setVisibility(VISIBLE);
            tvSync.setVisibility(VISIBLE);

            tvSync.setText(str + String.format("(%s)", StringResUtil.getString(R.string.imkit_chat_list_net_unavaliable)));
        } else {
            // While syncing the row shows the fixed sync text in place of the title; when neither
            // applies the title returns and the row is hidden.
            if (isSync){
                tvTitle.setVisibility(GONE);
                tvSync.setVisibility(VISIBLE);
                llSync.setVisibility(VISIBLE);
                tvSync.setText(StringResUtil.getString(R.string.imkit_chat_list_sync));
            } else {
                tvTitle.setVisibility(VISIBLE);
                llSync.setVisibility(GONE);
            }
        }
    }
}
