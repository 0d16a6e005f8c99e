/*
 * Button whose constructors run init after super, so in the IBU app a 1.2 line-spacing multiplier
 * with no added spacing overrides any line spacing set from XML attributes or styles; elsewhere it
 * behaves as a plain Button.
 */
package ctrip.android.kit.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import ctrip.android.imlib.sdk.utils.APPUtil;

/**
 * 适配国际化 IM按钮
 */
@SuppressLint("AppCompatCustomView")
public class IMButton extends Button {

    public IMButton(Context context) {
        super(context);
        init();
    }

    public IMButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IMButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // 国际化调整
        if (APPUtil.isIBUAPP()) {
            setLineSpacing(0, 1.2f);
        }
    }

}
