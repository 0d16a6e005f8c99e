/*
 * The two map back ends the location screen chooses between.
 */
package ctrip.android.imkit.location;

public enum MapType {
	Baidu,
	Google
}
