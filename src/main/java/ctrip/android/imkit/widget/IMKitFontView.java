/*
 * Shows icon glyphs as text. init loads an icon typeface from a raw resource named
 * ct_font_im_ctrip, setCode takes the glyph string, and setColorFilter tints the glyph by changing
 * the text colour.
 */
package ctrip.android.imkit.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import ctrip.android.basebusiness.iconfont.CtripIconFont;

public class IMKitFontView extends AppCompatTextView {
    public IMKitFontView(Context context) {
        super(context);
        init();
    }
    public IMKitFontView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IMKitFontView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        setIncludeFontPadding(false);
        setGravity(Gravity.CENTER);
        // The resource is looked up by name at run time, so the id is 0 when the app package has
        // no such raw resource.
        int resource = getResources().getIdentifier("ct_font_im_ctrip", "raw", getContext().getPackageName());
        setFamily(resource);
    }

    public void setCode(String code){
        setText(code);
    }

    /**
     * Tints the icon: the glyph is text, so the tint is its text colour.
     */
    public void setColorFilter(int color) {
        setTextColor(color);
    }

    public void setFamily(int resId){
        Typeface typeface = null;
        // A parsing failure is printed and swallowed, and a null typeface is ignored, so in both
        // cases the view keeps its current typeface.
        try {
            typeface = CtripIconFont.instance().parseIconFont(getContext(),resId);
            if (typeface != null) {
                setTypeface(typeface);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
