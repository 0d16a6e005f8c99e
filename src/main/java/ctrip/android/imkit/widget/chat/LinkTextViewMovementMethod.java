/*
 * Handles touches on link text so that a ClickableSpan fires only on a short tap. A press held
 * past the long-press timeout is still consumed, but the link is not clicked. A down or up touch
 * over a link records or checks the press time; touches elsewhere go to the default scroll
 * handling. The single shared instance keeps one down time for every TextView that uses it.
 */
package ctrip.android.imkit.widget.chat;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

public class LinkTextViewMovementMethod extends LinkMovementMethod {
    /**
     * The instance is created on the first getInstance call and shared after that.
     */
    static LinkTextViewMovementMethod sInstance;
    private long mLastActionDownTime;

    public static LinkTextViewMovementMethod getInstance() {
        if (sInstance == null)
            sInstance = new LinkTextViewMovementMethod();

        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
        boolean result = false;
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_DOWN) {
            // The touch point is turned into a character offset: padding is subtracted and scroll
            // is added to get layout coordinates.
            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // Only spans covering that exact offset count, and only the first one is clicked.
            ClickableSpan[] links = buffer.getSpans(off, off,
                    ClickableSpan.class);
            if (links != null && links.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    long current = System.currentTimeMillis();
                    // a press held past the long-press timeout does not trigger the link
                    if (current - mLastActionDownTime > ViewConfiguration
                            .getLongPressTimeout()) {
                        result = true;
                    } else
                        links[0].onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    mLastActionDownTime = System.currentTimeMillis();
                }
                // Down and up over a link are always reported as handled, whether or not the click
                // fired.
                result = true;
            } else {
                // The result of the default handling is dropped here, so down and up outside a
                // link report not handled.
                Touch.onTouchEvent(widget, buffer, event);
            }
        } else {
            // Moves and other actions report whatever the default scroll handling returns.
            result = Touch.onTouchEvent(widget, buffer, event);
        }

        return result;
    }
}
