/*
 * Holds the ordered emoji code table that ChatEmojiPan pages through. It also has a helper that
 * deletes text in an EditText by sending it a delete key event.
 */
package ctrip.android.imkit.widget.emoji;

import android.view.KeyEvent;
import android.widget.EditText;

public class EmojiUtils {

    /**
     * The order sets where each code appears in the grid. Each -1 is read by the panel as a delete
     * cell. With 21 cells per page, these entries sit at indices 20, 41 and 51, the last cell of
     * each of the three pages.
     */
    public static int[] emojis = new int[]{
            0x1F601,
            0x1F602,
            0x1F603,
            0x1F604,
            0x1F605,
            0x1F606,
            0x1F609,
            0x1F60A,
            0x1F60B,
            0x1F60D,
            0x1F618,
            0x1F61A,
            0x1F60F,
            0x1F623,
            0x1F625,
            0x1F62A,
            0x1F62B,
            0x1F60C,
            0x1F61C,
            0x1F61D,
            -1,
            0x1F612,
            0x1F613,
            0x1F614,
            0x1F632,
            0x1F616,
            0x1F61E,
            0x1F624,
            0x1F622,
            0x1F62D,
            0x1F628,
            0x1F629,
            0x1F630,
            0x1F631,
            0x1F633,
            0x1F635,
            0x1F621,
            0x1F620,
            0x1F637,
            0x1F44C,
            0x1F44D,
            -1,
            0x1F64F,
            0x1F4AA,
            0x1F47F,
            0x1F47B,
            0x1F49D,
            0x1F381,
            0x1F382,
            0x1F388,
            0x1F4B0,
            -1
    };

    public static void backspace(EditText editText) {
        if(editText != null) {
            // Action 0 is ACTION_DOWN, sent with KEYCODE_DEL and the soft-keyboard flag, so the
            // EditText handles it as the keyboard's delete key. A null EditText is skipped.
            KeyEvent event = new KeyEvent(0L, 0L, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                    KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
            editText.dispatchKeyEvent(event);
        }
    }
}
