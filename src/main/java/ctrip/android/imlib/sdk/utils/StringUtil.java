package ctrip.android.imlib.sdk.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;

/**
 * String helpers of the SDK and the chat UI.
 */
public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Also true for the text "null", which servers send for a missing value.
     */
    public static boolean isEmptyInNull(String value) {
        return isEmpty(value) || "null".equalsIgnoreCase(value.trim());
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String toLowerCase(String value) {
        return value == null ? null : value.toLowerCase(Locale.US);
    }

    public static int toInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long toLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Masks about a third of a user id after its first third: "abcdefg" gives "ab***fg", "ab" gives
     * "a*"; empty and one-character ids are returned as they are.
     */
    public static String encryptUID(String uid) {
        if (TextUtils.isEmpty(uid) || uid.length() == 1) {
            return uid;
        }
        if (uid.length() == 2) {
            return uid.charAt(0) + "*";
        }
        int offset = uid.length() / 3;
        StringBuilder sb = new StringBuilder(uid.substring(0, offset));
        int paddingLen = Math.min(offset + 1, uid.length() - offset);
        for (int i = 0; i < paddingLen; i++) {
            sb.append('*');
        }
        sb.append(uid.substring(offset + paddingLen));
        return sb.toString();
    }

    public static String getFirstNonNullString(String... values) {
        if (values != null) {
            for (String value : values) {
                if (!TextUtils.isEmpty(value)) {
                    return value;
                }
            }
        }
        return "";
    }

    public static boolean isUrl(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        String lower = value.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * An http(s) URL on one of the app's own hosts (the example.* domains the app serves from).
     */
    public static boolean isCtripURL(String url) {
        if (!isUrl(url)) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        return host != null && (host.endsWith(".example") || host.equals("example"));
    }

    /**
     * True when the value holds both digits and letters, and nothing else.
     */
    public static boolean isDigitAndLetterMix(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        boolean digit = false;
        boolean letter = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '0' && c <= '9') {
                digit = true;
            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                letter = true;
            } else {
                return false;
            }
        }
        return digit && letter;
    }

    /**
     * Seconds as "m:ss", for example 75 gives "1:15"; empty for none.
     */
    public static String formatVideoTime(long seconds) {
        if (seconds <= 0) {
            return "";
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A byte count as "512B", "1.5K", "2.3M" or "1.1G".
     */
    public static String sizeFormatNum2String(long size) {
        if (size < 1024) {
            return size + "B";
        }
        if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.1fK", size / 1024.0);
        }
        if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1fM", size / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.1fG", size / (1024.0 * 1024 * 1024));
    }
}
