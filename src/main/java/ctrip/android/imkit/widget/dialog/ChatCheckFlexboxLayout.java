/*
 * Flex layout that turns its ChatRatingCheckedTextView children into a single-choice group that
 * cannot be emptied once a choice is made. addView registers this layout as the check listener of
 * each such child. onCheckChanged keeps mSelectChild as the one checked child, unchecks the
 * previous one and tells the listener. Children of other types are laid out but not tracked.
 */
package ctrip.android.imkit.widget.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.flexbox.FlexboxLayout;

import ctrip.android.imkit.widget.CheckableTextView;

/**
 * 单选框
 */
public class ChatCheckFlexboxLayout extends FlexboxLayout implements CheckableTextView.OnCheckChangeListener {

    private ChatRatingCheckedTextView mSelectChild;
    private OnSelectedChangedListener mListener;

    public interface OnSelectedChangedListener {
        void onSelectedChanged(View child);
    }

    public ChatCheckFlexboxLayout(Context context) {
        super(context);
    }

    public ChatCheckFlexboxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatCheckFlexboxLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSelectedListener(OnSelectedChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void addView(final View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // ViewGroup sends every addView overload through this method, so each rating child joins
        // the group however it is added.
        if(child instanceof ChatRatingCheckedTextView) {
            ((ChatRatingCheckedTextView) child).addOnCheckChangeListener(this);
        }
    }

    @Override
    public void onCheckChanged(CheckableTextView checkableTextView, boolean checked) {
        if(!(checkableTextView instanceof ChatRatingCheckedTextView)) {
            return;
        }
        ChatRatingCheckedTextView check = (ChatRatingCheckedTextView) checkableTextView;

        ChatRatingCheckedTextView oldSelectChild = mSelectChild;
        if(checked) {
            // Checking the current selection again returns early, so the listener is not told
            // twice.
            if(check == mSelectChild) {
                return;
            }
            // mSelectChild moves before the old child is unchecked, so any callback from that
            // unchecking finds it already on the new child and skips the else branch.
            mSelectChild = check;
            if(oldSelectChild != null) {
                oldSelectChild.setChecked(false);
            }
            if(mListener != null) {
                mListener.onSelectedChanged(mSelectChild);
            }
        } else {    //设置不能取消
            // Unchecking the selected child checks it again, so a choice can only move to another
            // child, never be cleared.
            if(check == mSelectChild) {
                mSelectChild = check;
                mSelectChild.setChecked(true);
            }
        }
    }

    /**
     * Null until a child has been checked.
     */
    public ChatRatingCheckedTextView getCheckedItem() {
        return mSelectChild;
    }
}
