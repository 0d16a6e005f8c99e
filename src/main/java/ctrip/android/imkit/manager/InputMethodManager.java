/*
 * Declares a class with no fields or methods.
 */
package ctrip.android.imkit.manager;

public class InputMethodManager {

}
