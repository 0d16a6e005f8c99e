/*
 * TextView that uses a 1.2 line-spacing multiplier in the IBU app, applied after each super
 * constructor so it overrides spacing from XML or a style. It also adds setEnabled overloads that
 * set the text color along with the enabled state, and setText forwards to TextView in both apps.
 */
package ctrip.android.kit.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import ctrip.android.imlib.sdk.utils.APPUtil;

/**
 * 适配国际化 IM文本通用框架
 */
@SuppressLint("AppCompatCustomView")
public class IMTextView extends TextView {

    public IMTextView(Context context) {
        super(context);
        init();
    }

    public IMTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IMTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // 国际化调整
        if (APPUtil.isIBUAPP()) {
            setLineSpacing(0, 1.2f);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (APPUtil.isIBUAPP()) {
            super.setText(text, type);
        } else {
            super.setText(text, type);
        }
    }

    /**
     * 专门提供setEnable方法适配修改文字颜色
     *
     * @param enable       是否enable
     * @param disableColor 禁用颜色
     * @param enableColor  可用颜色
     */
    public void setEnabled(boolean enable, @ColorInt int disableColor, @ColorInt int enableColor) {
        // Picks the color from the new state: setEnabled(false, grey, black) disables the view and
        // paints its text grey.
        super.setEnabled(enable);
        // setTextColor(int) replaces any ColorStateList, so state-based colors from XML stop
        // applying after this call.
        setTextColor(enable ? enableColor : disableColor);
    }

    /**
     * 设置enable状态并设置文字颜色
     *
     * @param enable    是否enable
     * @param textColor 文字颜色
     */
    public void setEnabled(boolean enable, @ColorInt int textColor) {
        super.setEnabled(enable);
        // The color is applied whatever the value of enable.
        setTextColor(textColor);
    }

}
