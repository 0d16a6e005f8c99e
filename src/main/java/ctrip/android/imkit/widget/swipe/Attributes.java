/*
 * Declares the Single or Multiple mode that swipe item managers get and set.
 */
package ctrip.android.imkit.widget.swipe;

public class Attributes {

    public enum Mode {
        Single,
        Multiple
    }
}
