/* Stand-in for the host app's ctrip.foundation.util.DateUtil (not part of this module): the current time as a Calendar. */
package ctrip.foundation.util;

import java.util.Calendar;

public class DateUtil {

    public static Calendar getCurrentCalendar() {
        return Calendar.getInstance();
    }
}
