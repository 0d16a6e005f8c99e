/*
 * Holds a converted audio file path and its measured duration.
 */
package ctrip.android.imkit.widget.dialog.audio2text;

public class Audio2TextResult {
    public int time;
    public String path;
}
