/*
 * Shows a horizontal row of rating items, each a text view with an icon above and an optional
 * caption, and turns touches into a rating from 1 to the item count. Unselected icons come from
 * one resource array and selected icons from another; both have defaults and can be replaced by
 * XML attributes. Changing the rating resets every item to its unselected icon and caption, then
 * gives the first N items the selected icon chosen by N. Decoded icons are cached per position or
 * index and rescaled by target density and an optional scale factor. Listeners hear each rating
 * change, including touches and the initial rating.
 */
package ctrip.android.imkit.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;

public class IMKitRatingBar extends LinearLayout {

    private final static int DEFAULT_RATING_NUM = 5;
    private final static String DEFAULT_TEXT_COLOR = "#666666";
    private final static int DEFAULT_TEXT_SIZE = 11;
    private final static int DEFAULT_MARGIN = 8;

    /**
     * Multiplies the target density used for icons; the float constructor sets it before init.
     */
    private float mScale = 1.0f;
    private int mRatingSize = DEFAULT_RATING_NUM;
    private int mRatingValue = 0;
    private int mRatingMargin;
    private int mRatingHeight;
    private int mRatingWidth;

    private int mDrawableTitleTextColor;
    private int mDrawableTitleTextSize;
    private int mDrawableTitlePadding;
    private int[] mBackgroundDrawables;
    private int[] mDrawables;
    private String[] mDrawableTitles;
    private SparseArray<BitmapDrawable> mDefaultStateDrawableCache = new SparseArray<>();
    /**
     * Selected-state icons keyed by icon index; unselected icons are keyed by item position.
     */
    private SparseArray<BitmapDrawable> mDrawableCache = new SparseArray<>();

    private ArrayList<IMTextView> mItemViews;

    private OnRatingChangedListener mListener;

    public IMKitRatingBar(Context context) {
        super(context);
        init(context, null);
    }

    public IMKitRatingBar(Context context, float scale) {
        super(context);
        mScale = scale;
        init(context, null);
    }

    public IMKitRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public IMKitRatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.setOrientation(HORIZONTAL);
        mItemViews = new ArrayList<>();

        mRatingMargin = DensityUtils.dp2px(context, DEFAULT_MARGIN);

        // Defaults loaded first so initAttrs only needs to override them when the attributes name
        // another array.
        TypedArray backgroundTypeArrays = getResources().obtainTypedArray(R.array.imkit_rating_background_icons);
        int size = backgroundTypeArrays.length();
        mBackgroundDrawables = new int[size];
        for (int i=0; i<size; i++) {
            mBackgroundDrawables[i] = backgroundTypeArrays.getResourceId(i, 0);
        }
        backgroundTypeArrays.recycle();

        TypedArray typedArray = getResources().obtainTypedArray(R.array.imkit_rating_icons);
        int length = typedArray.length();
        mDrawables = new int[length];
        for (int i=0; i<length; i++) {
            mDrawables[i] = typedArray.getResourceId(i, 0);
        }
        typedArray.recycle();

        initAttrs(context, attrs);

        initViews(context);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        try {
            // Without attrs the text color, text size, title padding and captions keep their zero
            // or null values, and the rating count stays at its default.
            if (attrs != null) {
                TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.IMKitRatingBar);
                mRatingSize = ta.getInt(R.styleable.IMKitRatingBar_im_rating_number, DEFAULT_RATING_NUM);
                mRatingValue = ta.getInt(R.styleable.IMKitRatingBar_im_rating, 0);
                mRatingMargin = ta.getDimensionPixelSize(R.styleable.IMKitRatingBar_im_rating_margin, mRatingMargin);
                mRatingHeight = ta.getDimensionPixelSize(R.styleable.IMKitRatingBar_im_rating_height, 0);
                mRatingWidth = ta.getDimensionPixelSize(R.styleable.IMKitRatingBar_im_rating_width, 0);

                mDrawableTitleTextColor = ta.getColor(R.styleable.IMKitRatingBar_im_rating_text_color, Color.parseColor(DEFAULT_TEXT_COLOR));
                mDrawableTitleTextSize = ta.getDimensionPixelSize(R.styleable.IMKitRatingBar_im_rating_text_size,
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE, context.getResources().getDisplayMetrics()));
                int padding = DensityUtils.dp2px(context, DEFAULT_MARGIN);
                mDrawableTitlePadding = ta.getDimensionPixelSize(R.styleable.IMKitRatingBar_im_rating_drawable_title_padding, padding);

                int backgroundId = ta.getResourceId(R.styleable.IMKitRatingBar_im_rating_background_drawable, 0);
                // Resource ids are positive, so 0 means the attribute was absent and the default
                // array stays.
                if (backgroundId > 0) {
                    TypedArray typedArray = getResources().obtainTypedArray(backgroundId);
                    int size = typedArray.length();
                    mBackgroundDrawables = new int[size];
                    for (int i=0; i<size; i++) {
                        mBackgroundDrawables[i] = typedArray.getResourceId(i, 0);
                    }
                    typedArray.recycle();
                }

                int drawableResId = ta.getResourceId(R.styleable.IMKitRatingBar_im_rating_drawable, 0);
                if (drawableResId > 0) {
                    TypedArray typedArray = getResources().obtainTypedArray(drawableResId);
                    int size = typedArray.length();
                    mDrawables = new int[size];
                    for (int i=0; i<size; i++) {
                        mDrawables[i] = typedArray.getResourceId(i, 0);
                    }
                    typedArray.recycle();
                }

                int id = ta.getResourceId(R.styleable.IMKitRatingBar_im_rating_title, 0);
                if (id > 0) mDrawableTitles = context.getResources().getStringArray(id);

                ta.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews(Context context) {
        if (mRatingSize <= 0) {
            return;
        }

        // The requested rating is set aside and the field zeroed so setRating does not skip it as
        // unchanged and the default pass below shows the zero-rating captions.
        int rating = mRatingValue;
        mRatingValue = 0;
        addItemView(context);
        setDefaultStateDrawable();
        setDefaultStateTitle();
        setRating(rating);
    }

    /**
     * Re-applies the density scaling to every drawable in the given cache.
     */
    private void resetDrawableInfo(SparseArray<BitmapDrawable> cache) {
        int size = cache.size();

        for (int i=0; i<size; i++) {
            int key = cache.keyAt(i);
            BitmapDrawable drawable = cache.get(key);
            if (drawable != null) {
                initDrawableState(drawable);
            }
        }
    }

    private void addItemView(Context context) {
        mItemViews.clear();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Every item except the last gets a right margin, so the row has exactly item count minus
        // one gaps, matching processTouch's width math.
        layoutParams.rightMargin = mRatingMargin;

        for (int i = 0; i < mRatingSize; i++) {
            IMTextView itemView = new IMTextView(context);
            itemView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDrawableTitleTextSize);
            itemView.setTextColor(mDrawableTitleTextColor);
            itemView.setCompoundDrawablePadding(mDrawableTitlePadding);
            itemView.setGravity(Gravity.CENTER_HORIZONTAL);

            if (i == (mRatingSize - 1)) {
                addView(itemView);
            } else {
                addView(itemView, layoutParams);
            }

            mItemViews.add(itemView);
        }
    }

    private void setDefaultStateDrawable() {
        int itemCount = mItemViews.size();
        if (itemCount <= 0 || mBackgroundDrawables == null || mBackgroundDrawables.length <= 0) {
            return;
        }

        for (int i = 0; i < itemCount; i++) {
            IMTextView view = mItemViews.get(i);
            BitmapDrawable drawable = getDefaultStateDrawable(i);
            initDrawableState(drawable);

            view.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }
    }

    private BitmapDrawable getDefaultStateDrawable(int position) {
        BitmapDrawable cachedDrawable = mDefaultStateDrawableCache.get(position);
        if (cachedDrawable == null) {
            // Positions past the end reuse the last icon: with 3 icons and 5 items, positions 3
            // and 4 use index 2.
            int index = Math.min(position, mBackgroundDrawables.length - 1);
            int resId = mBackgroundDrawables[index];

            cachedDrawable = (BitmapDrawable) getResources().getDrawable(resId);
            initDrawableState(cachedDrawable);

            mDefaultStateDrawableCache.put(position, cachedDrawable);
        }

        return cachedDrawable;
    }

    private void initDrawableState(BitmapDrawable drawable) {
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        // Screens at 360 dpi or more draw icons as if the screen were 360 dpi, others as 240, both
        // times mScale; a higher target density draws the bitmap smaller.
        if (densityDpi >= 360) {
            drawable.setTargetDensity((int) (360 * mScale));
        } else {
            drawable.setTargetDensity((int) (240 * mScale));
        }

        drawable.invalidateSelf();
    }

    private void setDefaultStateTitle() {
        int tvSize = mItemViews.size();
        if (mDrawableTitles == null || mDrawableTitles.length <= 0 || tvSize <= 0) return;

        for (int i = 0; i < mRatingSize; i++) {
            // Captions only show while no rating is set; once rated, the text and the gap above it
            // are cleared so only icons remain.
            if (mRatingValue > 0) {
                mItemViews.get(i).setText("");
                mItemViews.get(i).setCompoundDrawablePadding(0);
            } else {
                mItemViews.get(i).setCompoundDrawablePadding(mDrawableTitlePadding);
                // Captions past the end of the array reuse the last one.
                int index = Math.min(i, mDrawableTitles.length - 1);
                mItemViews.get(i).setText(mDrawableTitles[index]);
            }
        }
    }

    public void setOnRatingChangedListener(OnRatingChangedListener listener) {
        mListener = listener;
    }

    public int getRatingValue() {
        return mRatingValue;
    }

    public void setRating(int Rating) {
        // Ignored when unchanged, out of the 0 to item count range, or when there are no items or
        // selected icons; a rating of 0 is accepted and leaves all items unselected.
        if (Rating == mRatingValue || mItemViews.size() <= 0 || Rating < 0 || Rating > mItemViews.size() ||
                mDrawables == null || mDrawables.length <= 0 ) {
            return;
        }

        if (Rating != mRatingValue) {
            mRatingValue = Rating;

            // Resetting first clears icons from a previous higher rating before the lower items
            // are lit again.
            setDefaultStateDrawable();
            setDefaultStateTitle();
            for (int i = 0; i < Rating; i++) {
                // All lit items share one icon picked by the total rating: rating 3 with 5 icons
                // gives items 0 to 2 the icon at index 2; a rating beyond the array uses the last
                // icon.
                int num = Math.min(mRatingValue - 1, mDrawables.length - 1);
                mItemViews.get(i).setCompoundDrawablesWithIntrinsicBounds(null, getBitmapDrawable(num), null, null);
            }

            if (mListener != null) mListener.onRatingChanged(mRatingValue);
        }
    }

    private BitmapDrawable getBitmapDrawable(int index) {
        BitmapDrawable cachedDrawable = mDrawableCache.get(index);
        if (cachedDrawable == null) {
            int resId = mDrawables[index];
            cachedDrawable = (BitmapDrawable) getResources().getDrawable(resId);
            initDrawableState(cachedDrawable);

            mDrawableCache.put(index, cachedDrawable);
        }

        return cachedDrawable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch event, including moves, updates the rating from its x position, and
        // returning true consumes it so child views never receive touches.
        processTouch(event.getX());
        return true;
    }

    private void processTouch(float x) {
        int contentWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();

        // Touches in the left padding select 1 and touches in the right padding select the full
        // count.
        if (x < getPaddingLeft()) {
            setRating(1);
        } else if (x > (getMeasuredWidth() - getPaddingRight())) {
            setRating(mRatingSize);
        }else {
            if (mRatingSize <= 0) return;
            int totalMarginWidth = (mRatingSize - 1) * mRatingMargin;
            int itemWidth = (contentWidth - totalMarginWidth) / mRatingSize;
            // Divides the offset by one item plus its margin and rounds up: width 500, no padding,
            // 5 items, 20 px margins gives item width (500 - 80) / 5 = 84, and x = 150 yields 150
            // / 104 = 1.44, so rating 2.
            int value = (int) Math.ceil((x - getPaddingLeft()) / (itemWidth + mRatingMargin));
            setRating(value);
        }
    }

    public interface OnRatingChangedListener {
        void onRatingChanged(int value);
    }
}
