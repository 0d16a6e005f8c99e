/*
 * Callback that ChatMeasureFrameLayout invokes after each of its measure passes.
 */
package ctrip.android.imkit.widget.dialog;

public interface ChatMeasureFinish {
    void onMeasureFinish();
}
