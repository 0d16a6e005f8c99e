/*
 * A foreground colour span that also enables fake bold, so the covered text is coloured and
 * emboldened without needing a bold typeface.
 */
package ctrip.android.imkit.widget.dialog;

import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.NonNull;

public class IMKitRatingNameSpan extends ForegroundColorSpan {
    public IMKitRatingNameSpan(int color) {
        super(color);
    }


    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        super.updateDrawState(ds);
        ds.setFakeBoldText(true);
    }
}
