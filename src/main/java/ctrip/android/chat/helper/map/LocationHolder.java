/*
 * Wraps a single IMLocationParams reference in a public, mutable field.
 */
package ctrip.android.chat.helper.map;

public class LocationHolder {

    public IMLocationParams location;

    public LocationHolder(IMLocationParams location) {
        this.location = location;
    }

}
