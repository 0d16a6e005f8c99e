/*
 * Exposes the string value a rating tag contributes.
 */
package ctrip.android.imkit.widget.dialog;

public interface IMKitRatingTag {
    String getTagValue();

}
