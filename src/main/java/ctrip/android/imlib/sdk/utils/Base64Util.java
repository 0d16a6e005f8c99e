/*
 * Converts text to and from Base64 over its UTF-8 bytes without line wrapping. A null input gives
 * "". Decoding returns the input itself when it is not valid Base64, and getDecodeStr applies
 * decoding to one map value.
 */
package ctrip.android.imlib.sdk.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Base64 of UTF-8 text, without line breaks.
 */
public class Base64Util {

    public static String encodeStr(String value) {
        if (value == null) {
            return "";
        }
        // NO_WRAP keeps the output on one line; for example, "hi" encodes to "aGk=".
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decodeStr(String value) {
        if (value == null) {
            return "";
        }
        try {
            return new String(Base64.decode(value, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Text that is not valid Base64 comes back unchanged instead of failing.
            return value;
        }
    }

    /**
     * The decoded value of key in params, or "" when absent.
     */
    public static String getDecodeStr(Map<String, ?> params, String key) {
        Object value = params == null ? null : params.get(key);
        // A missing key and a null value both give ""; any other value is turned into a string
        // with String.valueOf and then decoded.
        return value == null ? "" : decodeStr(String.valueOf(value));
    }
}
