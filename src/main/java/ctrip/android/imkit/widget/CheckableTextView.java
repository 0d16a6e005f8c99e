/*
 * Makes a text view that toggles a checked state on every click and exposes it as the drawable
 * state state_checked, so a state-list background can style it. setChecked notifies the registered
 * listeners only when the value actually changes. The checked flag is kept across instance-state
 * saves together with the frozen text.
 */
package ctrip.android.imkit.widget;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;

public class CheckableTextView extends IMTextView implements View.OnClickListener, Checkable {
    private boolean mChecked = false;
    /**
     * Merged into the drawable state while checked, for selectors keyed on state_checked.
     */
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };
    private ArrayList<OnCheckChangeListener> mListener;
    private StateListDrawable mBackgroundDrawable;


    /**
     * Every constructor makes the view its own click listener, so a later call to
     * setOnClickListener replaces the toggle.
     */
    public CheckableTextView(final Context context) {
        super(context);
        setOnClickListener(this);
    }

    public CheckableTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);

    }

    public CheckableTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(this);
    }

    /**
     * Empties the listener list but keeps it, so later adds still work.
     */
    public void clearListener() {
        if (mListener != null) {
            mListener.clear();
        }
    }

    @Override
    public void setChecked(final boolean checked) {
        // Setting the same value again does nothing: no redraw and no callbacks. The drawable
        // state is refreshed before listeners are told, and they run in the order they were added.
        if (checked != mChecked) {
            mChecked = checked;
            refreshDrawableState();
            if (mListener != null) {
                for (OnCheckChangeListener l : mListener) {
                    if (l == null) {
                        continue;
                    }
                    l.onCheckChanged(this, mChecked);
                }
            }
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    /**
     * Creates the list on first use and ignores null or already added listeners.
     */
    public void addOnCheckChangeListener(OnCheckChangeListener l) {
        if (mListener == null) {
            mListener = new ArrayList<>();
        }
        if (l != null && !mListener.contains(l)) {
            mListener.add(l);
        }
    }

    @Override
    protected int[] onCreateDrawableState(final int extraSpace) {
        // Asks the parent for one extra slot so state_checked can be merged in without overflowing
        // the array.
        final int superState[] = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(superState, CHECKED_STATE_SET);
        }
        return superState;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public void onClick(final View v) {
        toggle();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Force our ancestor class to save its state
        setFreezesText(true);
        // The checked flag is wrapped in SavedState around the parent's own state.
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState ss = new SavedState(superState);
        ss.checked = isChecked();
        return (ss);
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        // Casts without checking, so the state passed in must be the SavedState built above.
        // Restoring goes through setChecked, which fires listeners when the value differs.
        final SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        setChecked(ss.checked);
        requestLayout();
    }

    public interface OnCheckChangeListener {
        public void onCheckChanged(CheckableTextView button, boolean checked);
    }

    /**
     * Adds the checked flag to the parent's saved state; it is written and read as a boxed Boolean
     * with writeValue and readValue, after the parent's data on both sides.
     */
    static class SavedState extends BaseSavedState {
        boolean checked;

        SavedState (final Parcelable superState) {
            super(superState);
        }

        private SavedState (final Parcel in) {
            super(in);
            checked = (Boolean) in.readValue(null);
        }

        @Override
        public void writeToParcel (final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeValue(checked);
        }

        @Override
        public String toString () {
            return "CompoundButton.SavedState{"
                    +Integer.toHexString(System.identityHashCode(this))+" checked="+checked+"}";
        }

        /**
         * Parcelable requires this to rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel (final Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray (final int size) {
                return new SavedState[size];
            }
        };
    }
}
