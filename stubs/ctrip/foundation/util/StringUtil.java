/* Stand-in for the host app's ctrip.foundation.util.StringUtil (not part of this module): null-safe string checks. */
package ctrip.foundation.util;

public class StringUtil {

    /**
     * Two nulls are equal; a null and a string are not.
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
