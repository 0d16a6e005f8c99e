/*
 * Checkable text view that also carries an int index; createTag in IMKitAbstractRatingContent2
 * sets it to the option's position in its item's list.
 */
package ctrip.android.imkit.widget.dialog;

import android.content.Context;
import android.util.AttributeSet;

import ctrip.android.imkit.widget.CheckableTextView;

public class ChatRatingCheckedTextView extends CheckableTextView {
    /**
     * Stays 0 until setIndex is called.
     */
    private int index;

    public ChatRatingCheckedTextView(Context context) {
        super(context);
    }

    public ChatRatingCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatRatingCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
