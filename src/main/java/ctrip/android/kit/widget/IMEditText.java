/*
 * EditText that, in the IBU app, sets line spacing to 1.2 times with no extra pixels; init runs
 * after each super constructor, so this replaces line spacing given in XML or a style. Outside the
 * IBU app it is a plain EditText.
 */
package ctrip.android.kit.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import ctrip.android.imlib.sdk.utils.APPUtil;

/**
 * 适配国际化 IM文本输入框
 */
@SuppressLint("AppCompatCustomView")
public class IMEditText extends EditText {

    public IMEditText(Context context) {
        super(context);
        init();
    }

    public IMEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IMEditText(Context context, AttributeSet attrs, int defStyleAttr) {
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
