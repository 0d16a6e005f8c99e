package ctrip.android.imlib.sdk.utils;

import java.util.Calendar;

/**
 * Date helpers of the chat.
 */
public class ChatDateUtil {

    /**
     * A calendar set to now, in the device's time zone.
     */
    public static Calendar getCurrentCalendar() {
        return Calendar.getInstance();
    }
}
