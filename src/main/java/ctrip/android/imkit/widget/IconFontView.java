/*
 * Text view that shows icon glyphs from an icon font loaded from a raw resource looked up by name
 * at runtime. Every constructor centers the text and applies that font. The code-only constructor
 * also sets black text at 15dp, while the attribute constructors turn off font padding instead.
 * setCode sets the glyph text and setFamily swaps the typeface.
 */
package ctrip.android.imkit.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.annotation.RawRes;
import androidx.appcompat.widget.AppCompatTextView;

import ctrip.android.basebusiness.iconfont.CtripIconFont;

/**
 * 加上了View，用于使用TextView显示iconFont
 */
public class IconFontView extends androidx.appcompat.widget.AppCompatTextView {

    @SuppressLint("ResourceType")
    public IconFontView(Context context) {
        super(context);
        setTextColor(0xff000000);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        // getIdentifier returns 0 when no raw resource has that name, and setFamily then passes 0
        // on to the font parser.
        setFamily(getResources().getIdentifier("ct_font_trippal_app", "raw", getContext().getPackageName()));
    }

    public IconFontView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Text color and size come from the XML attributes here, not from code.
        init(attrs);
    }

    public IconFontView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        setIncludeFontPadding(false);
        setGravity(Gravity.CENTER);
        setFamily(getResources().getIdentifier("ct_font_trippal_app", "raw", getContext().getPackageName()));
    }

    /**
     * 设置图标字符
     */
    public void setCode(String code) {
        setText(code);
    }

    /**
     * 设置使用的字库（raw资源）
     */
    public void setFamily(@RawRes int familyResId) {
        try {
            // A null font leaves the current typeface unchanged. Any Exception from parsing is
            // printed and swallowed, so a bad resource does not propagate out of the constructor.
            Typeface font = CtripIconFont.instance().parseIconFont(getContext(), familyResId);
            if (null != font) {
                setTypeface(font);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
