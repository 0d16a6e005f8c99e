/*
 * Declares an empty public class with no fields or methods.
 */
package ctrip.android.imkit.widget.dialog;

public class IMKitRatingCollectManager {
}
