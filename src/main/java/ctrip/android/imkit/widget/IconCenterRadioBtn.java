/*
 * Radio button that, when its gravity is exactly CENTER, moves its left compound drawable so that
 * icon and text together sit centred across the view's width. In every other case the icon is
 * placed at the left edge.
 */
package ctrip.android.imkit.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

@SuppressLint("AppCompatCustomView")
public class IconCenterRadioBtn extends RadioButton {

    public IconCenterRadioBtn(Context context) {
        super(context);
    }

    public IconCenterRadioBtn(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public IconCenterRadioBtn(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Index 0 of getCompoundDrawables is the left drawable.
        Drawable drawable = getCompoundDrawables()[0];

        // Stays 0, placing the icon at the left edge, unless gravity equals CENTER exactly.
        int left = 0;
        // Example: width 200, icon 24 and text 76 give left = (200 - 24 -
        // 76) / 2 = 50.
        if(getGravity()==Gravity.CENTER) {
            String str = getText().toString();
            float tw = getPaint().measureText(str);
            left = (int) (getWidth() - drawable.getIntrinsicWidth()-tw)/2;
        }
        // The bounds are set after super.onDraw has already drawn, so the new position applies
        // from the next draw onward; the top stays at 0 with the intrinsic height.
        drawable.setBounds(left,0,drawable.getIntrinsicWidth()+left,drawable.getIntrinsicHeight());
    }
}
