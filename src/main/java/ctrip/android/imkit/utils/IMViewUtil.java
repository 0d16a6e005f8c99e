/*
 * Static view helpers: they size a view from a ratio, set IMTextView text with a fallback or an
 * auto-hide, apply three text appearances to a price string, and animate a view's height. The
 * sizing and animation code changes the view's existing layout params in place and then sets them
 * back, so that the change is applied; it creates plain ViewGroup.LayoutParams only when the view
 * has none.
 */
package ctrip.android.imkit.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;

import ctrip.android.kit.widget.IMTextView;

public class IMViewUtil {

    /**
     * 自适应宽度，高度会根据宽度进行自适应处理。
     *
     * @param view   View
     * @param width  自适应的宽度
     * @param radios 宽度基础
     */
    public static void scaleView(View view, int width, float radios) {
        // Height is width × radios truncated, e.g. 300 × 0.5 → 150. A zero product (either factor
        // zero) leaves the view unchanged.
        if (view == null || width * radios == 0) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(width, (int) (width * radios));
        } else {
            layoutParams.width = width;
            layoutParams.height = (int) (width * radios);
        }
        view.setLayoutParams(layoutParams);
    }

    /**
     * 自适应高度，宽度会根据高度进行自适应处理。
     *
     * @param view   View
     * @param height 自适应的高度
     * @param radios 宽高比例基础
     */
    public static void scaleViewHight(View view, int height, float radios) {
        // Width is height ÷ radios truncated, e.g. 200 ÷ 0.5 → 400. A zero product returns early,
        // which also avoids dividing by zero.
        if (view == null || height * radios == 0)
            return;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams((int) (height / radios), height);
        } else {
            layoutParams.width = (int) (height / radios);
            layoutParams.height = height;
        }
        view.setLayoutParams(layoutParams);
    }

    /**
     * 自适应宽度，高度会根据宽度进行自适应处理。
     *
     * @param view      View
     * @param width     自适应的宽度
     * @param radios    宽度基础
     * @param marginTop 文字的高度
     */
    public static void scaleViewWithFooter(View view, int width, float radios, int marginTop) {
        // Like scaleView, with marginTop added to the height for the footer text, e.g. 300 × 0.5 +
        // 40 → 190.
        if (view == null || width * radios == 0) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(width, (int) (width * radios) + marginTop);
        } else {
            layoutParams.width = width;
            layoutParams.height = (int) (width * radios) + marginTop;
        }
        view.setLayoutParams(layoutParams);
    }

    /**
     * 查找View，避免强转错误
     *
     * @param root
     * @param idRes
     * @param <T>
     * @return
     */
    public static <T extends View> T $(View root, @IdRes final int idRes) {
        // A null root gives null. Otherwise the found view is returned as the type the caller
        // expects, so a wrong type fails at the caller's assignment.
        if (root == null) return null;
        return root.findViewById(idRes);
    }

    /**
     * 多语言滚动TextView
     */
    public static boolean setMultiText(IMTextView textView, String originText,
                                       String appendText) {
        // Shows appendText when it is non-empty, else originText. It returns false only for a null
        // view.
        if (textView == null) {
            return false;
        }
        if (TextUtils.isEmpty(appendText)) {
            textView.setText(originText);
        } else {
            textView.setText(appendText);
        }
        return true;
    }

    public static boolean setMultiText(IMTextView textView, String originText,
                                       SpannableString appendText) {
        if (textView == null) {
            return false;
        }
        // appendText must be non-null here; an empty one falls back to originText.
        if (appendText.equals(new SpannableString(""))) {
            textView.setText(originText);
        } else {
            textView.setText(appendText);
        }
        return true;
    }

    /**
     * 给金额添加font
     */
    public static SpannableString getSpannablePrice(Context context,
                                                    SpannableString span, int iconFontId, int
                                                            numFontId, int unitFontId) {
        // Splits the passed span in place: the first char takes the icon font, the last the unit
        // font, and the rest the number font, e.g. "¥128元" → "¥" | "128" | "元". At least 3 chars
        // are required so the middle part is never empty; shorter or null input returns null.
        if (span == null || span.length() < 3) {
            return null;
        }
        span.setSpan(new TextAppearanceSpan(context, iconFontId), 0, 1,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        span.setSpan(new TextAppearanceSpan(context, numFontId), 1, span.length() - 1,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        span.setSpan(new TextAppearanceSpan(context, unitFontId),
                span.length() - 1, span.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return span;
    }

    public static ValueAnimator createDropAnimator(final View view, final int start,
                                                   final int end) {
        // Returns null when there is nothing to animate; otherwise starts a 400 ms height
        // animation and returns it so that callers can cancel it.
        if (view == null || start == end) {
            return null;
        }
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.setDuration(400);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame writes the animated height into the view's existing layout params, so
                // the view must already have them.
                int value = (int) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = value;
                view.setLayoutParams(layoutParams);
            }
        });
        // Visibility is chosen once, from the end value, and only applied when the animation ends:
        // collapsing to 0 or less ends GONE, anything else ends VISIBLE.
        final int visibility = end <= 0 ? View.GONE : View.VISIBLE;
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(visibility);
                super.onAnimationEnd(animation);
            }
        });

        animator.start();
        return animator;
    }

    /**
     * Visibility is only changed when isNeedHide is set: GONE for empty text, VISIBLE otherwise.
     * Without that flag, only the text changes.
     */
    public static boolean setText(IMTextView textView, String str, boolean isNeedHide) {
        if (textView == null) {
            return false;
        }
        textView.setText(str);
        if (TextUtils.isEmpty(str) && isNeedHide) {
            textView.setVisibility(View.GONE);
        } else if (isNeedHide) {
            textView.setVisibility(View.VISIBLE);
        }
        return true;
    }
}
