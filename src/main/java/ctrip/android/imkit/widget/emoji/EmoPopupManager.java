/*
 * Keeps one preview popup at a time in a lazily created singleton; popupWindow and anchor are its
 * shared state, set by show and cleared by dismiss. Each show first dismisses the previous
 * preview, then builds the content, hooks the anchor's parent so lifting the finger closes it, and
 * places it centred above the anchor cell.
 */
package ctrip.android.imkit.widget.emoji;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.view.gif.GifImageView;

/**
 * The enlarged preview shown above an emoji cell while it is long-pressed. It closes when the
 * finger lifts, and then lets the emoji pagers page again.
 */
public class EmoPopupManager {
    private static EmoPopupManager instance;
    private PopupWindow popupWindow;
    private View anchor;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized EmoPopupManager instance() {
        if (instance == null) {
            instance = new EmoPopupManager();
        }
        return instance;
    }

    public void showClassicEmojiPop(View view, ClassicEmojiItemInfo item) {
        if (view == null || item == null) {
            return;
        }
        Context context = view.getContext();
        TextView content = new TextView(context);
        content.setText(item.getValue());
        content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
        content.setGravity(Gravity.CENTER);
        show(view, content, DensityUtils.dp2px(context, 72));
    }

    /**
     * Returns false, showing nothing, when the emotion has no name.
     */
    public boolean showGifEmotionPop(View view, GifEmotionItemInfo info) {
        if (view == null || info == null || info.getName() == null) {
            return false;
        }
        Context context = view.getContext();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        int size = DensityUtils.dp2px(context, 96);
        GifImageView gif = new GifImageView(context);
        content.addView(gif, new LinearLayout.LayoutParams(size, size));
        TextView des = new TextView(context);
        des.setText(info.getDes());
        des.setGravity(Gravity.CENTER);
        content.addView(des, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The GIF is loaded into the view already placed in the popup content.
        EmotionDownloader.getInstance().loadEmotionGif(gif, info);
        show(view, content, DensityUtils.dp2px(context, 128));
        return true;
    }

    private void show(View view, View content, int size) {
        dismiss();
        content.setBackgroundResource(R.drawable.imkit_emoji_pop_bg);
        // Neither focusable nor touchable, so the finger stays on the grid below and its later up
        // and cancel events still reach the parent's listener; the transparent background leaves
        // only the content's own background visible.
        popupWindow = new PopupWindow(content, size, size, false);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setTouchable(false);
        anchor = view;
        ViewParent parent = view.getParent();
        // This replaces any touch listener the parent had; returning false leaves each event to
        // the parent's normal handling, so scrolling and clicks behave as before.
        if (parent instanceof View) {
            ((View) parent).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        dismiss();
                    }
                    return false;
                }
            });
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Centred above the cell in window coordinates: a cell at (200, 800), 60 pixels wide, with
        // a 216 pixel popup gives x = 200 + 30 - 108 = 122 and y = 800 - 216 = 584.
        int x = location[0] + view.getWidth() / 2 - size / 2;
        int y = location[1] - size;
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            // Clearing the fields makes a second dismiss do nothing.
            popupWindow = null;
        }
        if (anchor != null) {
            anchor.setSelected(false);
            // Every EmotionViewPager among the ancestors is made scrollable again, not only the
            // nearest, so nested pagers are all released.
            for (ViewParent p = anchor.getParent(); p != null; p = p.getParent()) {
                if (p instanceof EmotionViewPager) {
                    ((EmotionViewPager) p).setScrollable(true);
                }
            }
            anchor = null;
        }
    }
}
